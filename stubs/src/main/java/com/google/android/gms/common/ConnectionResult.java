/** Stand-in for Play services' ConnectionResult: the app only receives it on a failed connection. */
package com.google.android.gms.common;

public class ConnectionResult {
}
