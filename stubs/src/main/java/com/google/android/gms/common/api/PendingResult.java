/** Stand-in for Play services' PendingResult: holds a result that is already computed. */
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        // The callback runs at once, not later on the main looper.
        callback.onResult(result);
    }
}
