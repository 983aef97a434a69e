/*
 * Runs the phone app's screens under Robolectric as a user would: MainActivity's camera list and
 * add button, and CamSettings's connection test, preset pickers, check boxes and delete menu.
 * Slots are written straight into the default shared preferences with TestSupport.saveSlot, or by
 * pressing the test button against a CameraStandIn listening on loopback. Results are read back
 * from those preferences and from the alert dialogs the screens show. Connection tests finish off
 * the main thread, so the helpers wait for a result dialog with the expected title before checking
 * it. Runner changes only how org.apache.http classes are loaded.
 */
package talvofen.foscamwear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.CameraStandIn;

/** The phone app's jobs, run as a user runs them: the camera list and CamSettings. */
@RunWith(PhoneAppTest.Runner.class)
public class PhoneAppTest {
    /** Takes org.apache.http whole from the app's httpclient, as a device does, not partly from android-all. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            // Keeps the default configuration and only adds org.apache.http to the packages that
            // Robolectric's loader does not take over itself.
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage("org.apache.http").build();
        }
    }

    /**
     * This is the store the activities read and write, so the tests can seed slots here and read
     * saved settings back.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() {
        TestSupport.stopCameras();
    }

    private static CamSettings openSettings(Intent intent) {
        // setup takes the activity through create, start and resume, so the screen is filled from
        // the slot's preferences before the test uses it. The tests then drive it through
        // CamSettings's static fields rather than the returned instance.
        return Robolectric.buildActivity(CamSettings.class, intent).setup().get();
    }

    private static Intent slotIntent(int slot) {
        // Carries the slot number in the camNR extra, the same way MainActivity's add button and
        // the list cards do.
        return new Intent(RuntimeEnvironment.getApplication(), CamSettings.class).putExtra("camNR", slot);
    }

    /** Fills the connection fields and presses the test button. */
    private static void test(String port, String user, String password) {
        // The address is always loopback, where the cameras listen, so only the port decides which
        // camera answers.
        CamSettings.ip.setText("127.0.0.1");
        CamSettings.port.setText(port);
        CamSettings.un.setText(user);
        CamSettings.pw.setText(password);
        CamSettings.activity.findViewById(R.id.button2).performClick();
    }

    /** Waits for the next result dialog (one with the given title) and returns it. */
    private static AlertDialog awaitDialog(String title) {
        // All three conditions are needed, because until the probe's result appears the latest
        // alert dialog may be an older one that is dismissed or has another title.
        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The tests read preferences right after ok(), so they rely on this call giving the
        // click's work a pass.
        TestSupport.waitUntil(() -> true);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsOneCardPerCameraAndOpensItsSettings() {
        // No camera is attached and the list contacts none. The name "Connection error" is what
        // marks the card red below.
        TestSupport.saveSlot(1, null, 9, "Connection error", "secret");
        TestSupport.saveSlot(2, null, 8, "Door", "secret");
        prefs.edit().putString("cam1_devinfo", "FI9821W").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        RecyclerView rv = main.findViewById(R.id.recyclerView);
        assertEquals(2, rv.getChildCount());
        View card1 = rv.getChildAt(0), card2 = rv.getChildAt(1);
        assertEquals("Connection error", text(card1, R.id.TextView5));
        // Series 9 is labelled "HD H.264" and series 8 "MJPEG", and cam1_devinfo fills the model
        // line.
        assertEquals("HD H.264", text(card1, R.id.textView6));
        assertEquals("FI9821W", text(card1, R.id.TextView));
        // The card named "Connection error" gets the red icon, while the working slot gets the
        // green one.
        assertEquals(R.mipmap.redcam, shadowOf(((ImageView) card1.findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId());
        assertEquals("Door", text(card2, R.id.TextView5));
        assertEquals("MJPEG", text(card2, R.id.textView6));
        assertEquals(R.mipmap.greencam, shadowOf(((ImageView) card2.findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId());

        // The card body and its second image both open CamSettings for that card's slot: 2 for the
        // second card, 1 for the first.
        card2.findViewById(R.id.cv1).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CamSettings.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("camNR", 0));
        card1.findViewById(R.id.imageView2).performClick();
        assertEquals(1, shadowOf(main).getNextStartedActivity().getIntExtra("camNR", 0));
    }

    @Test
    public void addOpensTheNextSlotAndTheSavedCameraIsListed() throws Exception {
        CameraStandIn camera = TestSupport.startCamera(9, "Garden");
        // With slot 1 filled, the add button has to offer slot 2.
        TestSupport.saveSlot(1, null, 8, "Door", "secret");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.btnAdd).performClick();
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(2, intent.getIntExtra("camNR", 0));

        openSettings(intent);
        test("" + camera.port(), "admin", "secret");
        ok(awaitDialog("Connection OK"));
        // pause and resume run onResume again, which counts the filled slots and rebuilds the
        // list.
        controller.pause().resume();

        RecyclerView rv = controller.get().findViewById(R.id.recyclerView);
        assertEquals(2, rv.getChildCount());
        assertEquals("Garden", text(rv.getChildAt(1), R.id.TextView5));
        assertEquals(2, MainActivity.camNR);
    }

    @Test
    public void emptyUsernameIpOrPortShowsItsDialogAndSavesNothing() {
        openSettings(slotIntent(1));
        // The username is checked first. The IP is checked next, once the username is filled in.
        test("88", "", "secret");
        assertEquals("Username cannot be empty..", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        CamSettings.ip.setText("");
        CamSettings.un.setText("admin");
        CamSettings.activity.findViewById(R.id.button2).performClick();
        assertEquals("IP adres cannot be empty..", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // A port of "0" counts as empty. None of the three failures writes cam1_ip.
        test("0", "admin", "secret");
        assertEquals("Port cannot be empty..", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("", prefs.getString("cam1_ip", ""));
    }

    @Test
    public void seriesNineTestShowsTheCameraAndOkSavesTheSlot() throws Exception {
        CameraStandIn camera = TestSupport.startCamera(9, "Garden");
        openSettings(slotIntent(1));
        // Both fields contain spaces. They are saved below as "admin" and "secret", without the
        // spaces.
        test("" + camera.port(), " admin ", "sec ret");
        AlertDialog dialog = awaitDialog("Connection OK");
        // The message lists the camera type, name and software version, each followed by a space
        // and a line break.
        assertEquals("Camera type: StandInCam9 \nCamera name: Garden \nSoftware: 1.11.1.8", message(dialog));
        ok(dialog);
        // cam1_alarminfo arrives after the other keys, so waiting for it means the whole slot is
        // written.
        TestSupport.waitUntil(() -> prefs.contains("cam1_alarminfo"));

        assertFalse(CamSettings.dialog.isShowing());
        assertEquals("127.0.0.1", prefs.getString("cam1_ip", ""));
        assertEquals("" + camera.port(), prefs.getString("cam1_port", ""));
        assertEquals("admin", prefs.getString("cam1_username", ""));
        assertEquals("secret", prefs.getString("cam1_password", ""));
        assertEquals("Garden", prefs.getString("cam1_name", ""));
        assertEquals("9", prefs.getString("cam1_serie", ""));
        assertEquals("StandInCam9", prefs.getString("cam1_devinfo", ""));
        assertEquals("V2", prefs.getString("cam1_alarminfo", ""));
    }

    @Test
    public void olderCameraRecordsV0AndACustomNameIsKept() throws Exception {
        CameraStandIn camera = TestSupport.startCamera(9, "Garden").olderMotionApi();
        openSettings(slotIntent(1));
        // Ticking the name box enables the name field, and the typed "Backyard" then wins over the
        // name the camera reports.
        CamSettings.cbname.performClick();
        CamSettings.name.setText("Backyard");
        test("" + camera.port(), "admin", "secret");
        ok(awaitDialog("Connection OK"));
        TestSupport.waitUntil(() -> prefs.contains("cam1_alarminfo"));

        assertEquals("Backyard", prefs.getString("cam1_name", ""));
        assertEquals("V0", prefs.getString("cam1_alarminfo", ""));
    }

    @Test
    public void wrongPasswordIsReportedAndOkSavesAConnectionError() throws Exception {
        CameraStandIn nine = TestSupport.startCamera(9, "Garden");
        CameraStandIn eight = TestSupport.startCamera(8, "Door");
        openSettings(slotIntent(1));
        test("" + nine.port(), "admin", "wrong");
        AlertDialog dialog = awaitDialog("Connection error");
        assertEquals("Username or password error", message(dialog));
        ok(dialog);
        // A failed test still saves the slot after OK, with the name "Connection error", which the
        // list shows with the red icon.
        assertEquals("Connection error", prefs.getString("cam1_name", ""));
        assertEquals("9", prefs.getString("cam1_serie", ""));

        // The same slot is tested again, now against the series 8 camera, so cam1_serie changes
        // from 9 to 8.
        test("" + eight.port(), "admin", "wrong");
        // Waits for the progress dialog to close, so the dialog found next belongs to the second
        // probe.
        TestSupport.waitUntil(() -> !CamSettings.dialog.isShowing());
        dialog = awaitDialog("Connection error");
        assertTrue(message(dialog), message(dialog).contains("Unauthorized (check username/password)"));
        ok(dialog);
        assertEquals("Connection error", prefs.getString("cam1_name", ""));
        assertEquals("8", prefs.getString("cam1_serie", ""));
    }

    @Test
    public void seriesEightFallbackProbeShowsTheAliasAndSavesItUnlessTheNameIsCustom() throws Exception {
        CameraStandIn camera = TestSupport.startCamera(8, "Door");
        openSettings(slotIntent(1));
        test("" + camera.port(), "admin", "secret");
        AlertDialog dialog = awaitDialog("Connection OK");
        // On this path the name and software lines show the camera's raw script lines, and the
        // type is fixed at "Foscam 8xxx".
        assertEquals("Camera type: Foscam 8xxx \nCamera name: var alias='Door'; \nSoftware: var sys_ver='11.37.2.65';", message(dialog));
        ok(dialog);

        // The saved name is the alias value taken out of "var alias='Door';".
        assertEquals("Door", prefs.getString("cam1_name", ""));
        assertEquals("8", prefs.getString("cam1_serie", ""));
        // A series 8 slot saved this way gets cam1_pos1 "0".
        assertEquals("0", prefs.getString("cam1_pos1", ""));

        CamSettings.cbname.performClick();
        CamSettings.name.setText("Front");
        test("" + camera.port(), "admin", "secret");
        ok(awaitDialog("Connection OK"));
        assertEquals("Front", prefs.getString("cam1_name", ""));
    }

    @Test
    public void nothingListeningShowsTheConnectionErrorAndClosesTheProgress() {
        openSettings(slotIntent(1));
        // Nothing listens on port 1, so the connection is refused at once.
        test("1", "admin", "secret");
        AlertDialog dialog = awaitDialog("Connection error");
        assertTrue(message(dialog), message(dialog).startsWith("Could not connect to the camera"));
        // The progress dialog is closed even when the probe fails.
        assertFalse(CamSettings.dialog.isShowing());
    }

    @Test
    public void httpsBoxIsSavedAtOnceAndNameBoxTogglesTheNameField() {
        openSettings(slotIntent(1));
        // The https choice is written to cam1_conn as soon as the box is clicked, with no test
        // needed, and the label before the address switches with it.
        CamSettings.cbhttps.performClick();
        assertEquals("https", prefs.getString("cam1_conn", ""));
        assertEquals("https://", CamSettings.tvhttps.getText().toString());
        CamSettings.cbhttps.performClick();
        assertEquals("http", prefs.getString("cam1_conn", ""));
        assertEquals("http://", CamSettings.tvhttps.getText().toString());

        CamSettings.cbname.performClick();
        assertTrue(CamSettings.name.isEnabled());
        CamSettings.cbname.performClick();
        assertFalse(CamSettings.name.isEnabled());
    }

    /** With https ticked both probes open TLS (first byte 0x16), and the custom-name choice is saved with the slot. */
    @Test
    public void httpsTestSpeaksTlsAndTheNameChoiceIsSaved() throws Exception {
        List<Integer> firstBytes = new CopyOnWriteArrayList<>();
        // Port 0 picks a free port, with a backlog of 5, on loopback. The server never answers, so
        // both probes fail after sending their first bytes.
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                while (true) {
                    try (Socket s = server.accept()) {
                        firstBytes.add(s.getInputStream().read());
                    } catch (IOException e) {
                        // Closing the server at the end of the try block makes accept throw, which
                        // ends this thread.
                        return;
                    }
                }
            }).start();
            openSettings(slotIntent(1));
            CamSettings.cbhttps.performClick();
            CamSettings.cbname.performClick();
            test("" + server.getLocalPort(), "admin", "secret");
            ok(awaitDialog("Connection error"));
        }
        // Exactly two connections arrived, one for each probe.
        assertEquals(Arrays.asList(0x16, 0x16), firstBytes);
        assertTrue(prefs.getBoolean("cam1_customname", false));
        openSettings(slotIntent(1));
        // On reopening, the https box comes up ticked from cam1_conn, while the name box comes up
        // unticked although cam1_customname is true.
        assertFalse(CamSettings.cbname.isChecked());
        assertTrue(CamSettings.cbhttps.isChecked());
    }

    private static RadioGroup picker() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The preset picker is the latest dialog, and its choices are the children of this
        // RadioGroup.
        return dialog.findViewById(R.id.radiogroup);
    }

    @Test
    public void seriesEightPresetsUseTheFixedPickerAndSaveTheirLabels() {
        TestSupport.saveSlot(1, null, 8, "Door", "secret");
        // A stored label of "Empty" makes choice 0 the checked one. The fixed picker has nine
        // choices, with ids matching their positions.
        prefs.edit().putString("cam1_pos1", "Empty").commit();
        openSettings(slotIntent(1));
        CamSettings.btnpos1.performClick();
        RadioGroup rg = picker();
        assertEquals(0, rg.getCheckedRadioButtonId());
        assertEquals(9, rg.getChildCount());
        // Choice 3 stores the code "3" in cam1_pos1 and the label "Pos3" in cam1_pos1n, and the
        // button shows the label with four spaces on each side.
        rg.findViewById(3).performClick();
        assertEquals("3", prefs.getString("cam1_pos1", ""));
        assertEquals("Pos3", prefs.getString("cam1_pos1n", ""));
        assertEquals("    Pos3    ", CamSettings.btnpos1.getText().toString());

        // The typed label is saved when the field loses focus, so moving focus to the IP field is
        // what writes "Gate".
        CamSettings.etpos1.requestFocus();
        CamSettings.etpos1.setText("Gate");
        CamSettings.ip.requestFocus();
        assertEquals("Gate", prefs.getString("cam1_pos1n", ""));

        CamSettings.btnpos1.performClick();
        // Choice 0 clears the code, stores EMPTY as the label and puts " Empty " with three spaces
        // on each side on the button.
        picker().findViewById(0).performClick();
        assertEquals("", prefs.getString("cam1_pos1", "x"));
        assertEquals("EMPTY", prefs.getString("cam1_pos1n", ""));
        assertEquals("   Empty   ", CamSettings.btnpos1.getText().toString());
    }

    @Test
    public void otherSeriesPresetsListTheCameraPresets() throws Exception {
        CameraStandIn camera = TestSupport.startCamera(9, "Garden");
        TestSupport.saveSlot(1, camera, 9, "Garden", "secret");
        openSettings(slotIntent(1));
        CamSettings.btnpos1.performClick();
        // The series 9 picker is filled from the camera's own preset list after it answers, so the
        // test waits until the group has children.
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != null && picker() != null && picker().getChildCount() > 0);
        RadioGroup rg = picker();
        // Entry 0 is EMPTY. Choosing a named entry stores the name itself in cam1_pos1.
        assertEquals("EMPTY", ((TextView) rg.getChildAt(0)).getText().toString());
        assertEquals("Garden gate", ((TextView) rg.getChildAt(2)).getText().toString());
        rg.getChildAt(2).performClick();
        assertEquals("Garden gate", prefs.getString("cam1_pos1", ""));
        assertEquals("    Garden gate    ", CamSettings.btnpos1.getText().toString());

        Dialog first = ShadowDialog.getLatestDialog();
        CamSettings.btnpos2.performClick();
        // Waits for a new dialog, so picker() reads the second picker rather than the first.
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != first);
        picker().getChildAt(0).performClick();
        assertEquals("", prefs.getString("cam1_pos2", "x"));
        assertEquals("    EMPTY    ", CamSettings.btnpos2.getText().toString());
    }

    @Test
    public void deleteAsksThenClosesTheGapAndTheListShowsTheRest() {
        TestSupport.saveSlot(1, null, 9, "Garden", "secret");
        TestSupport.saveSlot(2, null, 8, "Door", "secret");
        TestSupport.saveSlot(3, null, 9, "Street", "secret");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView rv = controller.get().findViewById(R.id.recyclerView);
        // The second card is slot 2, "Door", so that is the slot deleted.
        rv.getChildAt(1).findViewById(R.id.cv1).performClick();
        CamSettings settings = openSettings(shadowOf(controller.get()).getNextStartedActivity());

        shadowOf(settings).clickMenuItem(R.id.action_del);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete camera", shadowOf(dialog).getTitle().toString());
        ok(dialog);

        assertTrue(settings.isFinishing());
        // Slot 3 moves down into slot 2 and the old slot 3 is emptied, leaving the slots filled
        // without a gap.
        assertEquals("Street", prefs.getString("cam2_name", ""));
        assertEquals("9", prefs.getString("cam2_serie", ""));
        assertEquals("", prefs.getString("cam3_ip", ""));
        // Resuming recounts the slots, so the list shows two cards with "Street" second.
        controller.pause().resume();
        rv = controller.get().findViewById(R.id.recyclerView);
        assertEquals(2, rv.getChildCount());
        assertEquals("Street", text(rv.getChildAt(1), R.id.TextView5));
    }
}
