/** Stand-in for Play services' WearableListenerService: a Service with empty data-layer callbacks. */
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class WearableListenerService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // Real service returns its binder.
        return null;
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }

    public void onPeerConnected(Node peer) {
    }

    public void onDataChanged(DataEventBuffer dataEvents) {
    }
}
