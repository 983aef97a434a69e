/*
 * Robolectric tests run the watch screens against a Wearable class that the tests control: reset
 * clears it, deliver plays a phone message or data item, and the sent record shows what the watch
 * sent. Each test starts its screens through helpers that record the controllers so close() can
 * tear them down. phone() delivers a message and idles the main looper, and page() flips the pager
 * to a cell and returns its view. expectSent and waitUntil poll because sends leave on their own
 * threads and pictures decode on an AsyncTask.
 */
package talvofen.foscamwear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.wearable.view.GridViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Jobs 15-17: the watch app, with the phone played through the data-layer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WatchAppTest {
    /**
     * Two cameras with alarm code "2" and names padded to nine characters, each followed by a dot:
     * (24 - 2) / 11 = 2 rows.
     */
    private static final String LIST = "R.2Garden   .2Door     .";
    /**
     * Alarm "1" at offset 11, IR "0" at 16, and presets from 18, with only the first preset set.
     */
    private static final String CAM1 = "CAM1 ALARM 1 IR 0 Pos1 .EMPTY.EMPTY.EMPTY";
    private final List<ActivityController<?>> started = new ArrayList<>();
    private GridViewPager pager;

    @Before
    public void reset() {
        // Clears the Wearable record between tests; the im fields and feedOn are static and would
        // otherwise carry over from an earlier test.
        Wearable.reset();
        MainActivity.im1 = MainActivity.im2 = MainActivity.im3 = MainActivity.im4 = MainActivity.im5 = null;
        MainActivity.im6 = MainActivity.im7 = MainActivity.im8 = MainActivity.im9 = null;
        MainActivity.feedOn = "yes";
    }

    /** Closes the screens, so that no receiver of this test stays in the LocalBroadcastManager singleton. */
    @After
    public void close() {
        // Steps through pause, stop and destroy in that order; destroy makes MainActivity
        // unregister its receiver.
        for (ActivityController<?> c : started) c.pause().stop().destroy();
    }

    // ---- main screen ----

    @Test
    public void mainScreenAsksStatusAndShowsReplies() {
        startMain();
        // onConnected sends exactly one message at start.
        assertEquals(Arrays.asList("GET STATUS"), Wearable.MessageApi.sentTexts());
        assertEquals("/message_path", Wearable.MessageApi.sent().get(0).getPath());

        phone(LIST);
        assertEquals(2, pager.getAdapter().getRowCount());
        // Alarm code "2" from the list is expected to read as connecting, with round art because
        // the list began with "R.".
        assertAlarm(0, "Garden\nConnecting...", R.drawable.mround);
        assertAlarm(1, "Door\nConnecting...", R.drawable.mround);

        phone(CAM1);
        // Code "1" gives the red round art, IR "0" reads IR OFF, and each EMPTY preset reads "-".
        assertAlarm(0, "Garden\nALARM ON", R.drawable.rround);
        assertEquals(Arrays.asList("IR OFF", "Pos1", "-", "-", "-"), column2(0));

        // The message ends at the "*" with length 17, so row 1 keeps its IR state and presets and
        // takes only code "3".
        phone("CAM2 ALARM 3 IR *");
        assertAlarm(1, "Door\nNo connection", R.drawable.mround);

        // The "*" keeps alarm code "1" while IR changes to "1".
        phone("CAM1 ALARM * IR 1");
        assertAlarm(0, "Garden\nALARM ON", R.drawable.rround);
        assertEquals(Arrays.asList("IR ON", "Pos1", "-", "-", "-"), column2(0));

        phone("EXPIRED");
        assertEquals("EXPIRED", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void squareListGivesSquareArtAndAPercentInTheNameIsPlainText() {
        startMain();
        // Length 13 gives (13 - 2) / 11 = 1 row, and "S." picks the square art.
        phone("S.2Gate 5%  .");
        assertEquals(1, pager.getAdapter().getRowCount());
        assertAlarm(0, "Gate 5%\nConnecting...", R.drawable.mbutton);
        phone("CAM1 ALARM 0 IR *");
        assertAlarm(0, "Gate 5%\nALARM OFF", R.drawable.gbutton);
        Button btn = page(0, 0).findViewById(R.id.btnAlarm);
        // The label changes to the in-progress text before any reply from the phone.
        btn.performClick();
        assertEquals("Gate 5% alarm on\nin progress", btn.getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imageItemBecomesIm2AndShowsInRow2() {
        startMain();
        phone(LIST);
        Wearable.DataApi.deliver(image("2"));
        // Decoding runs on an AsyncTask, so the test polls until onPostExecute has stored the
        // picture.
        waitUntil(() -> MainActivity.im2 != null);
        assertEquals(Color.RED, MainActivity.im2.getPixel(3, 3));
        assertEquals(null, MainActivity.im1);
        // Column 1 holds the picture, and row 1 is camera 2.
        ImageView iv = page(1, 1).findViewById(R.id.imageView);
        assertSame(MainActivity.im2, ((BitmapDrawable) iv.getDrawable()).getBitmap());
    }

    // ---- buttons ----

    @Test
    public void alarmButtonSendsAlarmOffThenOn() {
        mainWithRows();
        // With code "1" a click asks for alarm off; the trailing space is part of the command.
        page(0, 0).findViewById(R.id.btnAlarm).performClick();
        expectSent("ALARM OFF CAM 1 ");
        phone("CAM1 ALARM 0 IR *");
        page(0, 0).findViewById(R.id.btnAlarm).performClick();
        // After code "0" the same button asks for alarm on, with two spaces after ON.
        expectSent("ALARM OFF CAM 1 ", "ALARM ON  CAM 1 ");
    }

    @Test
    public void pictureTapSendsGetpicThenCloseAndLongPressOpensPtz() {
        mainWithRows();
        View iv = page(0, 1).findViewById(R.id.imageView);
        // The first tap asks for a picture and the second closes the feed, following feedOn.
        iv.performClick();
        expectSent("GETPIC CAM 1 ");
        iv.performClick();
        expectSent("GETPIC CAM 1 ", "CLOSE1 ");

        // A long press on row 1 opens the PTZ screen for camera row + 1 = 2.
        page(1, 1).findViewById(R.id.imageView).performLongClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PTZscreen.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("camNR", 0));
    }

    @Test
    public void irButtonSendsIrsetOnThenOff() {
        mainWithRows();
        // IR "0" makes the button ask for IR on; after IR "1" it asks for off.
        page(0, 2).findViewById(R.id.button8).performClick();
        expectSent("IRSET ON  CAM 1 ");
        phone("CAM1 ALARM * IR 1");
        page(0, 2).findViewById(R.id.button8).performClick();
        expectSent("IRSET ON  CAM 1 ", "IRSET OFF CAM 1 ");
    }

    @Test
    public void presetButtonSendsCaposAndDashSendsNothing() {
        mainWithRows();
        View p = page(0, 2);
        // pos2 shows "-" for EMPTY and sends nothing, so only the pos1 command is recorded.
        p.findViewById(R.id.pos2).performClick();
        p.findViewById(R.id.pos1).performClick();
        expectSent("CAPOS 1 CAM 1 ");
    }

    // ---- PTZ screen ----

    @Test
    public void ptzSwipeSendsMoveStopThenGetpicAndTapCloses() {
        PTZscreen ptz = startPtz();
        View iv = ptz.findViewById(R.id.imageView);
        // The code takes deltaX = down - up: a finger moving right (80 -> 200, deltaX -120) gives
        // the first count, "balra", 120 / 50 = 2, so the camera moves for 2 s.
        touch(iv, 80, 200);
        expectSent("PTZSE22000");
        // One millisecond before the 2 s end, no stop has been sent yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        expectSent("PTZSE22000");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        expectSent("PTZSE22000", "PTZSE20000");
        // One more second brings the picture request for camera 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        expectSent("PTZSE22000", "PTZSE20000", "GETPIC CAM 2 ");

        assertTrue(!ptz.isFinishing());
        // A touch with no horizontal movement closes the PTZ screen.
        touch(iv, 120, 120);
        assertTrue(ptz.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void ptzImageItemReplacesPicture() {
        PTZscreen ptz = startPtz();
        Wearable.DataApi.deliver(image("2"));
        waitUntil(() -> MainActivity.im2 != null);
        assertEquals(Color.RED, MainActivity.im2.getPixel(3, 3));
        ImageView iv = ptz.findViewById(R.id.imageView);
        assertSame(MainActivity.im2, ((BitmapDrawable) iv.getDrawable()).getBitmap());
    }

    // ---- helpers ----

    private void startMain() {
        // setup runs create, start and resume; GET STATUS leaves on a background thread, hence the
        // wait.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(c);
        pager = c.get().findViewById(R.id.pager);
        waitUntil(() -> Wearable.MessageApi.sentTexts().contains("GET STATUS"));
    }

    /** Main screen with two rows, camera 1 alarm on, IR off, preset 1 set; sent list cleared. */
    private void mainWithRows() {
        startMain();
        phone(LIST);
        phone(CAM1);
        // Leaves only the sends made by each test's own clicks.
        Wearable.MessageApi.clearSent();
    }

    private PTZscreen startPtz() {
        ActivityController<PTZscreen> c = Robolectric.buildActivity(PTZscreen.class,
                new Intent(RuntimeEnvironment.getApplication(), PTZscreen.class).putExtra("camNR", 2)).setup();
        started.add(c);
        return c.get();
    }

    /** The phone sends a message on "/message_path". */
    private static void phone(String message) {
        Wearable.MessageApi.deliver("/message_path", message.getBytes());
        // Idling runs work posted to the main thread, so UI updates are in place before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View page(int row, int col) {
        pager.setCurrentItem(row, col);
        // Takes the pager's first child as the page now shown.
        return pager.getChildAt(0);
    }

    private void assertAlarm(int row, String text, int drawable) {
        Button btn = page(row, 0).findViewById(R.id.btnAlarm);
        assertEquals(text, btn.getText().toString());
        // Compares the resource the button background was created from, not its pixels.
        assertEquals(drawable, shadowOf(btn.getBackground()).getCreatedFromResId());
    }

    private List<String> column2(int row) {
        View p = page(row, 2);
        List<String> texts = new ArrayList<>();
        // button8 is the IR toggle and pos1 to pos4 are the presets, in that order.
        for (int id : new int[] {R.id.button8, R.id.pos1, R.id.pos2, R.id.pos3, R.id.pos4})
            texts.add(((TextView) p.findViewById(id)).getText().toString());
        return texts;
    }

    /** Waits until the watch has sent exactly these texts, all on "/message_path". */
    private static void expectSent(String... texts) {
        List<String> want = Arrays.asList(texts);
        // Waits for at least as many sends, then compares the whole list, so an extra or reordered
        // send fails.
        waitUntil(() -> Wearable.MessageApi.sentTexts().size() >= texts.length);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(want, Wearable.MessageApi.sentTexts());
        Wearable.MessageApi.sent().forEach(m -> assertEquals("/message_path", m.getPath()));
    }

    private static void touch(View v, float downX, float upX) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, downX, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, upX, 100, 0));
    }

    /** An "/image" data item as the phone puts it: a real 32x18 red PNG for camera camnr. */
    private static PutDataRequest image(String camnr) {
        Bitmap bmp = Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value has no effect and the red comes back exactly.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
        PutDataMapRequest req = PutDataMapRequest.create("/image");
        req.getDataMap().putAsset("photo", Asset.createFromBytes(png.toByteArray()));
        req.getDataMap().putString("camnr", camnr);
        return req.asPutDataRequest();
    }

    private static void waitUntil(BooleanSupplier condition) {
        // Polls for up to 15 s, idling the main looper each round so callbacks such as
        // onPostExecute run, with a 10 ms sleep between rounds for background threads.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
