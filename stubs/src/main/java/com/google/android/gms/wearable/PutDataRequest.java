/** Stand-in for Play services' wearable PutDataRequest: a path and the DataMap to store there. */
package com.google.android.gms.wearable;

import android.net.Uri;

public class PutDataRequest {
    private final String path;
    private final DataMap dataMap;
    private boolean urgent;

    PutDataRequest(String path, DataMap dataMap) {
        this.path = path;
        this.dataMap = dataMap;
    }

    public PutDataRequest setUrgent() {
        urgent = true;
        return this;
    }

    public Uri getUri() {
        return new Uri.Builder().scheme("wear").authority("local").path(path).build();
    }

    /** The item this request stores, with a copy of its DataMap as it is now. */
    DataItem toDataItem() {
        Uri uri = getUri();
        DataMap map = dataMap.copy();
        return new DataItem() {
            @Override
            public Uri getUri() {
                return uri;
            }

            @Override
            public DataMap getDataMap() {
                return map;
            }
        };
    }
}
