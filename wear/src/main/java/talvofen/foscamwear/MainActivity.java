/*
 * Connects the watch to the phone over the Wearable data layer and turns the phone's text messages
 * and picture items into the camera grid. The client is built in onCreate and connected in
 * onStart. Once onConnected fires, the activity listens for messages and data items and asks for
 * the status. A camera list fills four parallel per-row arrays and installs a new ScreenAdapter,
 * and later CAMn lines patch one row. Picture items are decoded in the background into the static
 * im1..im9 fields, and local ACTION_SEND broadcasts from the screens are relayed to every
 * connected node.
 */
package talvofen.foscamwear;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.wearable.view.GridViewPager;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.io.IOException;
import java.io.InputStream;

/**
 * Watch main screen: one ScreenAdapter row per camera of the phone. Once connected it asks the
 * phone for the status, shows the phone's replies and pictures, and hands each command that the
 * screens broadcast on to the phone.
 */
public class MainActivity extends Activity
        implements GoogleApiClient.ConnectionCallbacks, MessageApi.MessageListener, DataApi.DataListener {
    /** Last picture of each camera, shown by ScreenAdapter and PTZscreen. */
    public static Bitmap im1, im2, im3, im4, im5, im6, im7, im8, im9;
    public static boolean im1b, im2b, im3b, im4b, im5b, im6b, im7b, im8b, im9b;
    /** "yes" while a picture tap asks for a picture, "no" while it closes the feed. */
    public static String feedOn = "yes";

    /**
     * Built in onCreate, connected in onStart and disconnected in onStop; sendToPhone and the
     * picture task each await calls on it from their own threads.
     */
    GoogleApiClient googleClient;
    GridViewPager pager;
    /**
     * Per-row state indexed by camera number minus one, all four of the same length. They are null
     * until the first camera list arrives, and each new list replaces all four.
     */
    String[] cams, alms, irs, poss;

    /**
     * Registered from onCreate to onDestroy, so it outlasts each connection; the broadcast's
     * "message" extra is relayed unchanged.
     */
    private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sendToPhone(intent.getStringExtra("message"));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        pager = (GridViewPager) findViewById(R.id.pager);
        googleClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .build();
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter(Intent.ACTION_SEND));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connecting is asynchronous, so the listeners and the status request wait for
        // onConnected.
        googleClient.connect();
    }

    @Override
    protected void onStop() {
        // Listeners are removed before disconnecting so no callbacks reach a stopped screen;
        // onConnected adds them again on the next start.
        Wearable.DataApi.removeListener(googleClient, this);
        Wearable.MessageApi.removeListener(googleClient, this);
        googleClient.disconnect();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        super.onDestroy();
    }

    @Override
    public void onConnected(Bundle bundle) {
        Wearable.DataApi.addListener(googleClient, this);
        Wearable.MessageApi.addListener(googleClient, this);
        // Sent on every connect, so each return to the screen asks again.
        sendToPhone("GET STATUS");
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    /** Sends one message to every connected node, off the UI thread because the awaits block. */
    private void sendToPhone(final String message) {
        new Thread() {
            public void run() {
                // Each connected node gets the same bytes, and with no node connected nothing is
                // sent. getBytes uses the default charset, as does the decoding in
                // onMessageReceived.
                for (Node node : Wearable.NodeApi.getConnectedNodes(googleClient).await().getNodes()) {
                    Wearable.MessageApi.sendMessage(googleClient, node.getId(), "/message_path", message.getBytes()).await();
                }
            }
        }.start();
    }

    @Override
    public void onMessageReceived(MessageEvent event) {
        String message = new String(event.getData());
        if (message.equals("EXPIRED")) {
            Toast.makeText(this, "EXPIRED", Toast.LENGTH_LONG).show();
        } else if (message.startsWith("R.") || message.startsWith("S.")) {
            // The camera list: "R." (round) or "S." (square), then per camera its alarm code and
            // a 9-character name, each followed by "."
            int n = (message.length() - 2) / 11;
            cams = new String[n];
            alms = new String[n];
            irs = new String[n];
            poss = new String[n];
            for (int i = 0; i < n; i++) {
                // The 10 characters before each dot: for i = 1 that is substring(13, 23) = "2Door
                // ", so the alarm code is "2" and the trimmed name is "Door".
                String cam = message.substring(2 + 11 * i, 12 + 11 * i);
                alms[i] = cam.substring(0, 1);
                cams[i] = cam.substring(1).trim();
                // IR and presets are not part of the list; these defaults hold until a CAMn line
                // for the row arrives.
                irs[i] = "2";
                poss[i] = "EMPTY.EMPTY.EMPTY.EMPTY";
            }
            // A fresh adapter on every list rebuilds all rows; the "R." prefix picks the round
            // layout.
            pager.setAdapter(new ScreenAdapter(getApplicationContext(), cams, alms, irs, poss, message.startsWith("R.")));
        } else if (message.startsWith("CAM") && cams != null) {
            // "CAMn ALARM a IR i p1.p2.p3.p4": a "*" or a missing part keeps what is shown
            int row = message.charAt(3) - '1';
            if (row >= 0 && row < cams.length) {
                // Fixed offsets apply. In "CAM1 ALARM 1 IR 0 Pos1 .EMPTY.EMPTY.EMPTY" the alarm
                // code sits at 11, the IR state at 16 and the presets start at 18. "CAM2 ALARM 3
                // IR *" has length 17, so it changes only the alarm code.
                if (message.length() > 11 && message.charAt(11) != '*')
                    alms[row] = message.substring(11, 12);
                if (message.length() > 16 && message.charAt(16) != '*')
                    irs[row] = message.substring(16, 17);
                if (message.length() > 18)
                    poss[row] = message.substring(18);
                // An adapter is present here because cams is only set in the branch that installs
                // one.
                pager.getAdapter().notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        for (DataEvent event : dataEvents) {
            // Only changed items on the "/image" path count; deletions and other paths are
            // skipped.
            if (event.getType() == DataEvent.TYPE_CHANGED && "/image".equals(event.getDataItem().getUri().getPath())) {
                DataMap dataMap = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
                // One task is started per item, and the item's "camnr" string picks which im field
                // receives the picture.
                new LoadBitmapAsyncTask(dataMap.getString("camnr")).execute(dataMap.getAsset("photo"));
            }
        }
    }

    /** Decodes a camera's picture off the UI thread and keeps it in im1..im9. */
    private class LoadBitmapAsyncTask extends AsyncTask<Asset, String, Bitmap> {
        private final String camnr;

        LoadBitmapAsyncTask(String camnr) {
            this.camnr = camnr;
        }

        @Override
        protected Bitmap doInBackground(Asset... params) {
            // await blocks, which is fine here because this runs on the task's worker thread.
            InputStream is = Wearable.DataApi.getFdForAsset(googleClient, params[0]).await().getInputStream();
            // The null still reaches onPostExecute, which then clears that camera's picture.
            if (is == null) return null;
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            // A failed close is ignored, since the bitmap is already decoded.
            try { is.close(); } catch (IOException e) { }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Only "1" to "9" store a picture; any other string leaves every field unchanged,
            // though the pager still refreshes.
            switch (camnr) {
                case "1": im1 = bitmap; break;
                case "2": im2 = bitmap; break;
                case "3": im3 = bitmap; break;
                case "4": im4 = bitmap; break;
                case "5": im5 = bitmap; break;
                case "6": im6 = bitmap; break;
                case "7": im7 = bitmap; break;
                case "8": im8 = bitmap; break;
                case "9": im9 = bitmap; break;
            }
            // There is no adapter before the first camera list; the picture is still kept in its
            // field.
            if (pager.getAdapter() != null)
                pager.getAdapter().notifyDataSetChanged();
        }
    }
}
