package talvofen.foscamwear;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the phone service as the data layer does and hands it one message (not a test: its name
 * keeps a plain "mvn test" from running it). -Dmessage="GET STATUS" (the default) picks the message,
 * -Dsettings=FILE a properties file of stored camera settings (cam1_ip=127.0.0.1, cam1_port=8081, ...).
 * Prints what the service sent back: messages, data items and any toast.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServiceRun {
    /**
     * With no reply at all, the run waits this long before printing "(nothing sent back)".
     */
    private static final long MAX_WAIT_MS = 5000;
    private static final long QUIET_MS = 1500;

    @Test
    public void run() throws Exception {
        // Clears what an earlier run in the same JVM left in the static Wearable record, so the
        // counts below start at zero.
        Wearable.reset();
        // An empty value means no settings file, and the stored preferences are left as they are.
        String settings = System.getProperty("settings", "");
        if (!settings.isEmpty()) {
            Properties stored = new Properties();
            try (InputStream in = new FileInputStream(settings)) {
                stored.load(in);
            }
            SharedPreferences.Editor edit =
                    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
            for (String key : stored.stringPropertyNames()) edit.putString(key, stored.getProperty(key));
            edit.commit();
        }
        ListenerService service = Robolectric.setupService(ListenerService.class);
        String message = System.getProperty("message", "GET STATUS");
        System.out.println("sent to the service on /message_path: " + message);
        // The bytes use the platform default charset.
        service.onMessageReceived(new MessageEvent("peer", "/message_path", message.getBytes()));

        // idle the main looper for up to 5 s, or until replies have stopped coming for a while
        long start = System.currentTimeMillis();
        long lastChange = start;
        int seen = 0;
        // Replies can come from background work posted back to the main looper, so the looper is
        // idled over and over. The loop ends after 5 s, or once something was sent and the count
        // has not changed for more than 1.5 s. For example, with one reply at 300 ms the loop ends
        // at about 1.8 s.
        while (System.currentTimeMillis() - start < MAX_WAIT_MS) {
            shadowOf(Looper.getMainLooper()).idle();
            // A toast does not count here, so a reply that is only a toast waits the full 5 s.
            int now = Wearable.MessageApi.sentTexts().size() + Wearable.DataApi.items().size();
            if (now != seen) {
                seen = now;
                lastChange = System.currentTimeMillis();
            } else if (seen > 0 && System.currentTimeMillis() - lastChange > QUIET_MS) {
                break;
            }
            Thread.sleep(20);
        }

        for (String text : Wearable.MessageApi.sentTexts()) System.out.println("message: " + text);
        for (DataItem item : Wearable.DataApi.items()) {
            DataMap map = item.getDataMap();
            Asset photo = map.getAsset("photo");
            System.out.println("data item: " + item.getUri().getPath() + " camnr=" + map.getString("camnr")
                    + " photo=" + (photo == null || photo.getData() == null ? 0 : photo.getData().length) + " bytes");
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) System.out.println("toast: " + toast);
        // Only data items and messages count in seen, so a toast alone does not print this line.
        if (seen == 0 && toast == null) System.out.println("(nothing sent back)");
    }
}
