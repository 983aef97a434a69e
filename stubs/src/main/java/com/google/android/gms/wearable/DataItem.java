/** Stand-in for Play services' wearable DataItem: a stored item's uri and (stand-in only) its DataMap. */
package com.google.android.gms.wearable;

import android.net.Uri;

public interface DataItem {
    Uri getUri();

    DataMap getDataMap();
}
