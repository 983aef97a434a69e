/** Stand-in for Play services' Wearable: the in-process data layer's entry points. */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public class Wearable {
    public static final Api API = new Api();
    public static final com.google.android.gms.wearable.DataApi DataApi = new com.google.android.gms.wearable.DataApi();
    public static final com.google.android.gms.wearable.MessageApi MessageApi = new com.google.android.gms.wearable.MessageApi();
    public static final com.google.android.gms.wearable.NodeApi NodeApi = new com.google.android.gms.wearable.NodeApi();

    /** For a run: forgets sent messages, stored items and all listeners. */
    public static void reset() {
        DataApi.reset();
        MessageApi.reset();
    }
}
