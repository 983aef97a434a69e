package talvofen.foscamwear;

import android.util.Log;

/** Stand-in for the analytics tracker: it only logs each event. */
public class MyTracer {
    private static final MyTracer instance = new MyTracer();

    public static MyTracer getInstance() {
        return instance;
    }

    public void trackEvent(String category, String action, String label) {
        Log.i("MyTracer", category + " | " + action + " | " + label);
    }
}
