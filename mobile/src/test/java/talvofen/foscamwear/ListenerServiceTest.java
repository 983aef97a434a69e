/*
 * Drives ListenerService the way the watch does. Each test saves camera slots in the default
 * shared preferences, pointing at CameraStandIn servers of series 9 or series 8, then hands text
 * commands straight to onMessageReceived. Replies are read from Wearable.MessageApi.sentTexts()
 * and pictures from Wearable.DataApi.items(). The service answers after the call returns, so
 * checks poll with TestSupport.waitUntil instead of asserting at once. Wearable.reset runs before
 * each test and the cameras are stopped after it, and the count checks on replies, data items and
 * camera commands rely on starting empty.
 */
package talvofen.foscamwear;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import standin.CameraStandIn;

/** ListenerService: the watch's commands against camera stand-ins of both series. */
@RunWith(RobolectricTestRunner.class)
public class ListenerServiceTest {
    /**
     * Compared with the first eight bytes of each photo asset, before ImageIO decodes the same
     * bytes to check the picture's size.
     */
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
    private ListenerService service;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Runs before the service exists, and later checks such as replies().size() == 2 and
        // items().size() == 1 assume it leaves both lists empty.
        Wearable.reset();
        service = Robolectric.setupService(ListenerService.class);
        // This is the same store the service reads, so keys written here (cam1_pos1, cam2_pos3n,
        // alarm_action) are what it sees on the next command.
        prefs = PreferenceManager.getDefaultSharedPreferences(service);
    }

    @After
    public void tearDown() {
        TestSupport.stopCameras();
    }

    private void send(String message) {
        // Commands travel as raw bytes on /message_path, and every command here is plain ASCII, so
        // the default charset of getBytes does not matter. The call returns before the camera work
        // is done, which is why callers wait for replies.
        service.onMessageReceived(new MessageEvent("peer", "/message_path", message.getBytes()));
    }

    private static List<String> replies() {
        return Wearable.MessageApi.sentTexts();
    }

    private static void awaitReply(String reply) {
        // Matches a whole reply exactly, so the padding and every field of the expected strings
        // are part of what is checked.
        TestSupport.waitUntil(() -> replies().contains(reply));
    }

    private static String last(List<String> list) {
        // Returns null for an empty list, so an assertEquals against it fails rather than
        // throwing.
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    private static CameraStandIn camera(int slot, int series, String name) throws Exception {
        CameraStandIn camera = TestSupport.startCamera(series, name);
        // Every slot made here gets the password "secret", which the cameras accept. The
        // wrong-password test calls saveSlot itself to store another one.
        TestSupport.saveSlot(slot, camera, series, name, "secret");
        return camera;
    }

    @Test
    public void getStatusListsCamerasThenEachCamerasStateAndPresets() throws Exception {
        camera(1, 9, "Garden");
        camera(2, 8, "Door");
        // Slot 1 is series 9 and uses the camN_posK keys, while slot 2 is series 8 and uses the
        // camN_posKn label keys. Each camera gets one set, so the status lines below show which
        // keys each series reads.
        prefs.edit().putString("cam1_alarminfo", "V2").putString("cam1_pos1", "Door").putString("cam1_pos2", "")
                .putString("cam2_pos3n", "Hall").commit();
        // ON is padded with a second space to the width of OFF, and a space follows the slot
        // digit. Switching alarm and IR on first makes slot 1 report 1 and 1, while slot 2 stays
        // at 0 and 0.
        send("ALARM ON  CAM 1 ");
        awaitReply("CAM1 ALARM 1 IR *");
        send("IRSET ON  CAM 1 ");
        awaitReply("CAM1 ALARM * IR 1");

        send("GET STATUS");
        // Each name fills nine characters before its '.': "Garden" takes three spaces of padding
        // and "Door" takes five.
        awaitReply("R.2Garden   .2Door     .");
        // The preset fields are five characters wide. "Door" becomes "Door ", the empty pos2
        // becomes five spaces, and the unset pos3 and pos4 read EMPTY.
        awaitReply("CAM1 ALARM 1 IR 1 Door .     .EMPTY.EMPTY");
        // Only cam2_pos3n is set, so the third field shows "Hall " and the other three read EMPTY.
        awaitReply("CAM2 ALARM 0 IR 0 EMPTY.EMPTY.Hall .EMPTY");
    }

    @Test
    public void wrongPasswordOnSeries9AnswersAlarm3() throws Exception {
        CameraStandIn cam = TestSupport.startCamera(9, "Garden");
        TestSupport.saveSlot(1, cam, 9, "Garden", "wrong");
        send("GET STATUS");
        // Only the alarm field is checked here; the IR digit of the status line may be anything.
        TestSupport.waitUntil(() -> replies().stream().anyMatch(r -> r.startsWith("CAM1 ALARM 3 IR ")));
        send("ALARM ON  CAM 1 ");
        awaitReply("CAM1 ALARM 3 IR *");
        assertFalse(cam.alarmOn());
        // The refused requests leave the camera's command log empty.
        assertTrue(cam.commands().isEmpty());
    }

    @Test
    public void alarmOnOffSeries9V2AndV0KeepOtherConfigAndCountDown() throws Exception {
        CameraStandIn v2 = camera(1, 9, "Garden");
        // olderMotionApi makes this camera accept only the unnumbered motion command. The V0 tag
        // in cam2_alarminfo makes the service send that one.
        CameraStandIn v0 = TestSupport.startCamera(9, "Yard").olderMotionApi();
        TestSupport.saveSlot(2, v0, 9, "Yard", "secret");
        prefs.edit().putString("cam1_alarminfo", "V2").putString("cam2_alarminfo", "V0").commit();

        send("ALARM ON  CAM 1 ");
        awaitReply("CAM1 ALARM 1 IR *");
        // alarm_action counts down the demo budget. After a single ALARM ON it reads 19.
        assertEquals("19", prefs.getString("alarm_action", null));
        send("ALARM ON  CAM 2 ");
        awaitReply("CAM2 ALARM 1 IR *");
        assertTrue(v2.alarmOn() && v0.alarmOn());
        // Only isEnable changes. The cameras' other motion settings (snapInterval 2, sensitivity
        // 1) are still in place after both the ON and the OFF writes.
        assertEquals("1", v2.motionConfig().get("isEnable"));
        assertEquals("2", v2.motionConfig().get("snapInterval"));
        assertEquals("1", v0.motionConfig().get("sensitivity"));

        send("ALARM OFF CAM 1 ");
        awaitReply("CAM1 ALARM 0 IR *");
        send("ALARM OFF CAM 2 ");
        awaitReply("CAM2 ALARM 0 IR *");
        assertFalse(v2.alarmOn() || v0.alarmOn());
        assertEquals("2", v2.motionConfig().get("snapInterval"));
        // The V2 slot is switched with setMotionDetectConfig1, and the V0 slot only ever with
        // setMotionDetectConfig.
        assertTrue(v2.commands().contains("setMotionDetectConfig1"));
        assertTrue(v0.commands().contains("setMotionDetectConfig"));
        assertFalse(v0.commands().contains("setMotionDetectConfig1"));
    }

    @Test
    public void alarmOnOffSeries8AnswersWithTheStatusLineAndAnUnreachableCameraWithAlarm3() throws Exception {
        CameraStandIn cam = camera(1, 8, "Door");
        send("ALARM ON  CAM 1 ");
        // Unlike series 9, which answers IR *, series 8 answers an alarm command with a full
        // status line: IR 0 and four EMPTY presets.
        awaitReply("CAM1 ALARM 1 IR 0 EMPTY.EMPTY.EMPTY.EMPTY");
        assertTrue(cam.alarmOn());
        send("ALARM OFF CAM 1 ");
        awaitReply("CAM1 ALARM 0 IR 0 EMPTY.EMPTY.EMPTY.EMPTY");
        assertFalse(cam.alarmOn());
        assertTrue(cam.commands().contains("set_alarm.cgi"));

        // The slot keeps its address after the camera stops, so GET STATUS reaches nothing and
        // reports alarm 3.
        cam.stop();
        send("GET STATUS");
        awaitReply("CAM1 ALARM 3 IR *");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void getPicSendsA320x180PngDataItemForBothSeries() throws Exception {
        camera(1, 9, "Garden");
        CameraStandIn eight = camera(2, 8, "Door");
        send("GETPIC CAM 1 ");
        // Waits for the first item before asking for the second, so items are stored in slot order
        // and index i lines up with camnr i + 1.
        TestSupport.waitUntil(() -> Wearable.DataApi.items().size() == 1);
        send("GETPIC CAM 2 ");
        TestSupport.waitUntil(() -> Wearable.DataApi.items().size() == 2);
        // Series 8 fetches its picture with one snapshot.cgi call and nothing else.
        assertEquals(List.of("snapshot.cgi"), eight.commands());
        for (int i = 0; i < 2; i++) {
            DataItem item = Wearable.DataApi.items().get(i);
            assertEquals("/image", item.getUri().getPath());
            DataMap map = item.getDataMap();
            assertEquals("" + (i + 1), map.getString("camnr"));
            byte[] png = map.getAsset("photo").getData();
            assertArrayEquals(PNG_SIGNATURE, Arrays.copyOf(png, 8));
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
            assertEquals(320, image.getWidth());
            assertEquals(180, image.getHeight());
        }
    }

    @Test
    public void ptzseMovesAndStopsBothSeries() throws Exception {
        CameraStandIn nine = camera(1, 9, "Garden");
        CameraStandIn eight = camera(2, 8, "Door");
        // digits: left right down up; series 8 codes as the service sends them
        String[][] moves = {{"1000", "left", "ptzMoveLeft", "4"}, {"0100", "right", "ptzMoveRight", "6"},
                {"0010", "down", "ptzMoveDown", "0"}, {"0001", "up", "ptzMoveUp", "2"},
                {"0000", "stop", "ptzStopRun", "1"}};
        for (int i = 0; i < moves.length; i++) {
            String[] m = moves[i];
            // Every PTZSE message causes exactly one camera command. The log therefore grows by
            // one per row, and count tells when this row's command has arrived.
            int count = i + 1;
            // The format is PTZSE, then the slot digit, then the four direction digits, with no
            // spaces.
            send("PTZSE1" + m[0]);
            TestSupport.waitUntil(() -> nine.commands().size() == count);
            assertEquals(m[2], last(nine.commands()));
            assertEquals(m[1], nine.motion());
            send("PTZSE2" + m[0]);
            TestSupport.waitUntil(() -> eight.commands().size() == count);
            assertEquals("decoder_control.cgi?command=" + m[3], last(eight.commands()));
        }
    }

    @Test
    public void caposGoesToPresetByNameOnSeries9AndByCodeOnSeries8() throws Exception {
        CameraStandIn nine = camera(1, 9, "Garden");
        CameraStandIn eight = camera(2, 8, "Door");
        // "Door" appears at both 1 and 4, so moving to preset 4 must still end at the name "Door".
        String[] names = {"Door", "Garden gate", "Street", "Door"};
        SharedPreferences.Editor edit = prefs.edit();
        for (int k = 1; k <= 4; k++) edit.putString("cam1_pos" + k, names[k - 1]);
        edit.commit();
        for (int k = 1; k <= 4; k++) {
            int count = k;
            send("CAPOS " + k + " CAM 1 ");
            TestSupport.waitUntil(() -> nine.commands().size() == count);
            assertEquals(names[k - 1], nine.preset());
            send("CAPOS " + k + " CAM 2 ");
            TestSupport.waitUntil(() -> eight.commands().size() == count);
            // The series 8 codes go 31, 33, 35 and 37 for presets 1 to 4 (29 + 2k).
            assertEquals("decoder_control.cgi?command=" + (29 + 2 * k), last(eight.commands()));
            assertEquals("" + k, eight.preset());
        }
    }

    @Test
    public void irsetSeries9SwitchesIrAndAnswersIr2WhenNothingListens() throws Exception {
        CameraStandIn cam = camera(1, 9, "Garden");
        // A slot saved with a null camera has no camera answering at its address, and an IR
        // command to it answers IR 2.
        TestSupport.saveSlot(2, null, 9, "Gone", "secret");
        send("IRSET ON  CAM 1 ");
        awaitReply("CAM1 ALARM * IR 1");
        assertTrue(cam.irOn());
        send("IRSET OFF CAM 1 ");
        awaitReply("CAM1 ALARM * IR 0");
        assertFalse(cam.irOn());
        send("IRSET ON  CAM 2 ");
        awaitReply("CAM2 ALARM * IR 2");
    }

    @Test
    public void irsetSeries8SwitchesIrAndStatusReportsIt() throws Exception {
        CameraStandIn cam = camera(1, 8, "Door");
        send("IRSET ON  CAM 1 ");
        awaitReply("CAM1 ALARM * IR 1");
        assertTrue(cam.irOn());
        send("GET STATUS");
        awaitReply("CAM1 ALARM 0 IR 1 EMPTY.EMPTY.EMPTY.EMPTY");
        send("IRSET OFF CAM 1 ");
        awaitReply("CAM1 ALARM * IR 0");
        assertFalse(cam.irOn());
        send("GET STATUS");
        awaitReply("CAM1 ALARM 0 IR 0 EMPTY.EMPTY.EMPTY.EMPTY");
        // Both codes, 95 and 94, were sent during the test; this check does not tie either one to
        // on or off.
        assertTrue(cam.commands().containsAll(
                List.of("decoder_control.cgi?command=95", "decoder_control.cgi?command=94")));
    }

    @Test
    public void demoAtZeroAlarmAndStatusAnswerExpiredAndReachNoCamera() throws Exception {
        CameraStandIn cam = camera(1, 9, "Garden");
        // A demo budget of zero turns both commands into EXPIRED answers.
        prefs.edit().putString("alarm_action", "0").commit();
        send("ALARM ON  CAM 1 ");
        send("GET STATUS");
        // After both answers arrive, the test waits 300 ms more and runs the main looper. A third
        // reply or a camera command that came late would then still fail the checks below.
        TestSupport.waitUntil(() -> replies().size() == 2);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("EXPIRED", "EXPIRED"), replies());
        assertTrue(cam.commands().isEmpty());
        // The budget stays at 0; the refused commands do not lower it further.
        assertEquals("0", prefs.getString("alarm_action", null));
    }

    @Test
    public void closeSendsNothingAndAnUnknownMessageToasts() {
        send("CLOSE");
        // Toasts are posted to the main looper, so it has to be idled before the latest toast can
        // be read.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        send("HELLO WORLD");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("DEFAULT-> HELLO WORLD", ShadowToast.getTextOfLatestToast());
        assertTrue(replies().isEmpty());
    }
}
