/** Stand-in for Play services' wearable Asset: keeps its bytes. */
package com.google.android.gms.wearable;

public class Asset {
    private final byte[] data;

    private Asset(byte[] data) {
        this.data = data;
    }

    public static Asset createFromBytes(byte[] bytes) {
        return new Asset(bytes);
    }

    public byte[] getData() {
        return data;
    }
}
