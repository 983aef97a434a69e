package talvofen.foscamwear;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import standin.CameraStandIn;

/** Helpers shared by the phone tests: waiting on background tasks, and camera stand-ins. */
final class TestSupport {
    private static final List<CameraStandIn> cameras = new ArrayList<>();

    /** Runs the main looper until the condition holds; fails after 15 s. */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // The looper is idled once before the first check, so posted work runs even when the
            // condition already holds.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The deadline is checked after the condition, so a condition that becomes true on the
            // last pass still succeeds.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts a camera stand-in (user admin, password secret) on a free port. */
    static CameraStandIn startCamera(int series, String name) throws IOException {
        CameraStandIn camera = new CameraStandIn(0, "admin", "secret", series, name).start();
        cameras.add(camera);
        return camera;
    }

    /** Stores slot n as a saved camera pointing at the stand-in, as CamSettings saves it. */
    static void saveSlot(int n, CameraStandIn camera, int series, String name, String password) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("cam" + n + "_ip", "127.0.0.1")
                .putString("cam" + n + "_port", "" + (camera == null ? 1 : camera.port()))
                .putString("cam" + n + "_username", "admin")
                .putString("cam" + n + "_password", password)
                .putString("cam" + n + "_name", name)
                .putString("cam" + n + "_serie", "" + series)
                .commit();
    }

    static void stopCameras() {
        // Stops every camera started since the last call and empties the list for the next test.
        for (CameraStandIn camera : cameras) camera.stop();
        cameras.clear();
    }
}
