/*
 * Edits one stored camera slot and probes the camera over HTTP to learn its series and alarm
 * interface. onCreate loads the slot's "cam<n>_" preferences into static views, and the test
 * button copies the typed values into static strings that the background tasks read. GetDeviceInfo
 * tries the series 9 CGI call first. On a connection failure it hands over to GetDeviceInfo8x, and
 * on a reply it starts GetAlarmInfoV2, which can fall back to GetAlarmInfoV0. The result dialogs'
 * OK buttons call saveSettings, while the https box, the preset pickers and the preset label
 * fields write their own keys at once; deleting a slot clears its keys and refreshList moves the
 * next camera down into the gap.
 */
package talvofen.foscamwear;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.ByteArrayBuffer;

/**
 * Many members are static so that saveSettings and the static task classes can reach the views and
 * captured values without an instance. They always point at the most recently created CamSettings,
 * because onCreate overwrites them each time it runs.
 */
public class CamSettings extends AppCompatActivity {

    /**
     * Set in onCreate and used as the Context for dialogs, preferences and private files by
     * saveSettings and by the static tasks. Anything that reads it must therefore run after
     * onCreate has assigned it.
     */
    static Activity activity;
    /**
     * Values captured on the test button from the edit fields, and camconn from the https box's
     * "_conn" key, which the box saves at once. GetDeviceInfo, GetDeviceInfo8x and the alarm tasks
     * read them from here, so they hold what was typed, even before it is saved.
     */
    public static String camip, camport, camun, campw, camname, camconn;
    /**
     * Progress dialog for the connection test. GetDeviceInfo dismisses it when the series 9 call
     * got a reply; on a connection failure it leaves it showing, and GetDeviceInfo8x dismisses it
     * first thing in its onPostExecute. GetPosTask also dismisses it when it finishes.
     */
    public static ProgressDialog dialog;
    /**
     * Static so the static saveSettings can read the typed text when a result dialog's OK button
     * is pressed, after the task that opened the dialog has finished.
     */
    public static EditText ip, port, un, pw, name;
    /**
     * One label field and one button per preset slot, 1 to 4. They are static so selectedPos and
     * the static GetPosTask can relabel the buttons and enable or clear the fields after a choice.
     */
    public static EditText etpos1, etpos2, etpos3, etpos4;
    public static Button btnpos1, btnpos2, btnpos3, btnpos4;
    public static TextView tvhttps;
    /**
     * Slot number taken from the "camNR" intent extra. Every preference key on this screen is
     * "cam" + camno + a suffix; for example, slot 3's IP is stored under "cam3_ip".
     */
    private int camno;
    public static CheckBox cbhttps, cbname;
    /**
     * True when the user keeps a name of their own, and then the success dialogs leave the name
     * field alone. It is loaded from "_customname" and is always the inverse of the cbname box,
     * which flips it.
     */
    public static Boolean customName;
    public static String[] XMLsource={"","","","",
            "","","","","",
            "","","","","",
            "","","","","",
            "","","","","",
            "","","","","",
            "","","","","",
            "","","","","",
            "","","","",""};

    public static String[] XMLfield={"","","","",
            "","","","","",
            "","","","","",
            "","","","","",
            "","","","","",
            "","","","","",
            "","","","","",
            "","","","","",
            "","","","",""};
    /**
     * Never read. GetPosTask uses its own private static PTZposition array.
     */
    public static String[] PTZposition = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
    public static String fout="";
    /**
     * Holds " DEMO" when MainActivity.demo is set, otherwise "". It is appended to the category
     * string passed to the MyTracer trackEvent calls.
     */
    private String strdemo="";

    /**
     * Fills the form from the slot's preferences and attaches every listener. The stored "_serie"
     * value decides how the preset buttons read: series 8 slots show a number such as "Pos3",
     * while other slots show the preset name stored for the camera.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        // setNavigationBarColor exists only from API 21, so older devices keep their default bar
        // colour.
        if (Build.VERSION.SDK_INT >= 21){
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }
        if (MainActivity.demo){strdemo=" DEMO";}else{strdemo="";}
        // Keeps the soft keyboard closed when the screen opens, even though the form starts with
        // edit fields that could take focus.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Must be assigned before any listener or task can run, because the dialogs, saveSettings
        // and the static tasks all reach the activity through this static reference.
        activity=this;
        this.camno=getIntent().getExtras().getInt("camNR");
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        ip = (EditText) findViewById(R.id.ip);
        port = (EditText) findViewById(R.id.port);
        un = (EditText) findViewById(R.id.un);
        pw = (EditText) findViewById(R.id.pw);
        name = (EditText) findViewById(R.id.name);
        cbhttps = (CheckBox) findViewById(R.id.checkBox);
        tvhttps = (TextView) findViewById(R.id.textView5);
        cbname = (CheckBox) findViewById(R.id.checkBox2);
        ip.setText(prefs.getString("cam"+this.camno+"_ip", ""));
        port.setText(prefs.getString("cam"+this.camno+"_port", ""));
        un.setText(prefs.getString("cam"+this.camno+"_username", ""));
        pw.setText(prefs.getString("cam" + this.camno + "_password", ""));
        // Hides the keyboard when Enter is released in the password field. Returning false leaves
        // the key event unconsumed, so the field still handles it in the normal way.
        pw.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    InputMethodManager inputManager =
                            (InputMethodManager) CamSettings.this
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(
                            CamSettings.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                return false;

            }
        });
        name.setText(prefs.getString("cam" + this.camno + "_name", ""));
        this.customName=prefs.getBoolean("cam" + this.camno + "_customname", false);
        // The box shows the inverse of the stored flag. Checked means the name is taken from the
        // camera, so a slot with no "_customname" key (false) starts with the box checked.
        if (this.customName==false) {
            cbname.setChecked(true);
        } else {
            cbname.setChecked(false);
        }

        // Any stored value other than "https", including a missing key, is shown as plain http.
        if (prefs.getString("cam" + this.camno + "_conn", "").equals("https")){
            tvhttps.setText("https://");
            cbhttps.setChecked(true);
        } else {
            tvhttps.setText("http://");
            cbhttps.setChecked(false);
        }

        // Changing this box only updates the in-memory flag. saveSettings writes it to
        // "_customname" with the other fields.
        cbname.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                                          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
                                              if (isChecked == true) {
                                                  name.setEnabled(false);
                                                  customName=false;
                                              } else {
                                                  name.setEnabled(true);
                                                  customName=true;
                                              }
                                          }
        });

        // Unlike the other fields, the scheme is saved the moment the box changes. The test button
        // reads it back from preferences into camconn, so the probe always uses the box's current
        // state even before saveSettings runs.
        cbhttps.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked == true) {
                    prefs.edit().putString("cam"+CamSettings.this.camno+"_conn", "https").apply();
                    tvhttps.setText("https://");
                } else {
                    prefs.edit().putString("cam"+CamSettings.this.camno+"_conn", "http").apply();
                    tvhttps.setText("http://");
                }
            }
        });


                // Checks the username first, then the IP, then the port, and only then starts the
                // probe chain. Spaces are removed from the IP, username and password, but not from
                // the port or the name.
                Button btnTest1 = (Button) findViewById(R.id.button2);
                btnTest1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        camip = "" + ip.getText().toString().replace(" ", "");
                        camport = "" + port.getText();
                        camun = "" + un.getText().toString().replace(" ", "");
                        campw = "" + pw.getText().toString().replace(" ", "");
                        camname = "" + name.getText();
                        camconn = prefs.getString("cam"+CamSettings.this.camno+"_conn", "http");
                        if (!camun.equals("")) {
                            if (camip.equals("")) {
                                AlertDialog.Builder builer = new AlertDialog.Builder(activity);
                                builer.setCancelable(false).setIcon(R.mipmap.redcam).setTitle("IP adres cannot be empty..")
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        });
                                AlertDialog alert = builer.create();
                                alert.show();
                            } else if (camport.equals("") || Integer.parseInt(camport) == 0) {
                                AlertDialog.Builder builer = new AlertDialog.Builder(activity);
                                // fout is the static field, which nothing assigns, so this
                                // message starts with whatever it still holds.
                                builer.setMessage(fout+" \n\nTry foscam deafult port: 80").setCancelable(false)
                                            .setIcon(R.mipmap.redcam).setTitle("Port cannot be empty..")
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                }
                                            });
                                AlertDialog alert = builer.create();
                                alert.show();
                            } else {
                                // The progress dialog is shown here and closed by the tasks. The
                                // slot number is passed to GetDeviceInfo as a string and comes
                                // back unchanged as the argument of its onPostExecute, where it
                                // builds the preference keys.
                                dialog = ProgressDialog.show(activity, "Connecting",
                                        "Please wait...", true);
                                new GetDeviceInfo().execute(""+CamSettings.this.camno);
                            }

                        } else {
                            AlertDialog.Builder builer = new AlertDialog.Builder(activity);
                            builer.setCancelable(false).setIcon(R.mipmap.redcam).setTitle("Username cannot be empty..")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });
                            AlertDialog alert = builer.create();
                            alert.show();
                        }
                    }
                });

        etpos1 = (EditText) findViewById(R.id.etpos1);
        etpos2 = (EditText) findViewById(R.id.etpos2);
        etpos3 = (EditText) findViewById(R.id.etpos3);
        etpos4 = (EditText) findViewById(R.id.etpos4);
        btnpos1 = (Button) findViewById(R.id.btnpos1);
        btnpos2 = (Button) findViewById(R.id.btnpos2);
        btnpos3 = (Button) findViewById(R.id.btnpos3);
        btnpos4 = (Button) findViewById(R.id.btnpos4);

        // Series 8 slots keep a preset number in "_posN" and a label in "_posNn". A slot counts as
        // empty when its label is empty, and only labelled slots enable their label field here.
        if (prefs.getString("cam"+this.camno+"_serie", "").equals("8")) {
            if (prefs.getString("cam" + this.camno + "_pos1n", "").equals("")) {
                btnpos1.setText("   Empty   ");
            } else {
                btnpos1.setText("    Pos"+prefs.getString("cam" + this.camno + "_pos1", "")+"    ");
                etpos1.setEnabled(true);
                etpos1.setText(prefs.getString("cam" + this.camno + "_pos1n", ""));
            }
            if (prefs.getString("cam" + this.camno + "_pos2n", "").equals("")) {
                btnpos2.setText("   Empty   ");
            } else {
                btnpos2.setText("    Pos"+prefs.getString("cam" + this.camno + "_pos2", "")+"    ");
                etpos2.setEnabled(true);
                etpos2.setText(prefs.getString("cam" + this.camno + "_pos2n", ""));
            }
            if (prefs.getString("cam" + this.camno + "_pos3n", "").equals("")) {
                btnpos3.setText("   Empty   ");
            } else {
                btnpos3.setText("    Pos"+prefs.getString("cam" + this.camno + "_pos3", "")+"    ");
                etpos3.setEnabled(true);
                etpos3.setText(prefs.getString("cam" + this.camno + "_pos3n", ""));
            }
            if (prefs.getString("cam" + this.camno + "_pos4n", "").equals("")) {
                btnpos4.setText("   Empty   ");
            } else {
                btnpos4.setText("    Pos"+prefs.getString("cam" + this.camno + "_pos4", "")+"    ");
                etpos4.setEnabled(true);
                etpos4.setText(prefs.getString("cam" + this.camno + "_pos4n", ""));
            }
        } else {

                // Other series store the preset's own name in "_posN" and show it on the button
                // directly. "Empty" appears when the key was never written.
                btnpos1.setText("    "+prefs.getString("cam" + this.camno + "_pos1", "Empty")+"    ");
                btnpos2.setText("    "+prefs.getString("cam" + this.camno + "_pos2", "Empty")+"    ");
                btnpos3.setText("    "+prefs.getString("cam" + this.camno + "_pos3", "Empty")+"    ");
                btnpos4.setText("    "+prefs.getString("cam" + this.camno + "_pos4", "Empty")+"    ");


        }

        // Each label is written to "_posNn" only when its field loses focus. Typing alone saves
        // nothing until focus moves elsewhere.
        etpos1.setOnFocusChangeListener(new View.OnFocusChangeListener (){

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus)
                prefs.edit().putString("cam"+CamSettings.this.camno+"_pos1n", etpos1.getText().toString()).apply();
            }
        });

        etpos2.setOnFocusChangeListener(new View.OnFocusChangeListener (){

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus)
                    prefs.edit().putString("cam"+CamSettings.this.camno+"_pos2n", etpos2.getText().toString()).apply();
            }
        });

        etpos3.setOnFocusChangeListener(new View.OnFocusChangeListener (){

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus)
                    prefs.edit().putString("cam"+CamSettings.this.camno+"_pos3n", etpos3.getText().toString()).apply();
            }
        });

        etpos4.setOnFocusChangeListener(new View.OnFocusChangeListener (){

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus)
                    prefs.edit().putString("cam"+CamSettings.this.camno+"_pos4n", etpos4.getText().toString()).apply();
            }
        });

        // 8xxx cameras use fixed preset numbers, newer ones list their presets from the camera
        btnpos1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (prefs.getString("cam"+CamSettings.this.camno+"_serie", "").equals("8")){
                // Non-digits are dropped and the "0" prefix turns an empty value into 0, which
                // preselects "EMPTY". For example, "" and "Empty" become "0" and then 0, and "3"
                // becomes "03" and then 3.
                selectedPos(""+camno, 1, Integer.parseInt("0"+prefs.getString("cam"+CamSettings.this.camno+"_pos1", "0").replaceAll("\\D", "")));

                // selectedPos only shows the dialog and returns, so this check reads the button
                // text from before the user picks. The dialog's listener sets the field state
                // again once an item is chosen.
                if (!btnpos1.getText().toString().replace(" ","").equals("Empty")){
                    etpos1.setEnabled(true);
                }else{
                    etpos1.setEnabled(false);
                    etpos1.setText("");
                }} else {

                    // Other series fetch the camera's preset list first. The stored name is passed
                    // in so the picker can preselect it, and THREAD_POOL_EXECUTOR lets the fetch
                    // run alongside other AsyncTasks instead of waiting in the serial queue.
                    GetPosTask campos= new GetPosTask(""+camno, 1, prefs.getString("cam"+CamSettings.this.camno+"_pos1", ""), activity);
                    campos.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


                }
            }
        });

        // Same flow as the first button, using the pos2 keys and the second label field and
        // button.
        btnpos2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (prefs.getString("cam"+CamSettings.this.camno+"_serie", "").equals("8")) {
                    selectedPos("" + camno, 2, Integer.parseInt("0" + prefs.getString("cam" + CamSettings.this.camno + "_pos2", "0").replaceAll("\\D", "")));

                    if (!btnpos2.getText().toString().replace(" ", "").equals("Empty")) {
                        etpos2.setEnabled(true);
                    } else {
                        etpos2.setEnabled(false);
                        etpos2.setText("");
                    }
                } else {

                    GetPosTask campos= new GetPosTask(""+camno, 2, prefs.getString("cam"+CamSettings.this.camno+"_pos2", ""), activity);
                    campos.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });

        // Same flow as the first button, using the pos3 keys and the third label field and button.
        btnpos3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (prefs.getString("cam"+CamSettings.this.camno+"_serie", "").equals("8")) {
                    selectedPos("" + camno, 3, Integer.parseInt("0" + prefs.getString("cam" + CamSettings.this.camno + "_pos3", "0").replaceAll("\\D", "")));

                    if (!btnpos3.getText().toString().replace(" ", "").equals("Empty")) {
                        etpos3.setEnabled(true);
                    } else {
                        etpos3.setEnabled(false);
                        etpos3.setText("");
                    }
                } else {

                    GetPosTask campos= new GetPosTask(""+camno, 3, prefs.getString("cam"+CamSettings.this.camno+"_pos3", ""), activity);
                    campos.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });

        // Same flow as the first button, using the pos4 keys and the fourth label field and
        // button.
        btnpos4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (prefs.getString("cam"+CamSettings.this.camno+"_serie", "").equals("8")) {
                    selectedPos("" + camno, 4, Integer.parseInt("0" + prefs.getString("cam" + CamSettings.this.camno + "_pos4", "0").replaceAll("\\D", "")));

                    if (!btnpos4.getText().toString().replace(" ", "").equals("Empty")) {
                        etpos4.setEnabled(true);
                    } else {
                        etpos4.setEnabled(false);
                        etpos4.setText("");
                    }
                } else {

                    GetPosTask campos= new GetPosTask(""+camno, 4, prefs.getString("cam"+CamSettings.this.camno+"_pos4", ""), activity);
                    campos.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });



    }

    /**
     * Shows a radio list of fixed series 8 presets for button cpos of camera cNR and saves the
     * user's choice. Each radio button's id is its index in posname, so id 0 is EMPTY and id 5 is
     * preset 5, and actpos preselects the matching id. A pick writes the number to "_posN" and
     * "Pos" plus the number to "_posNn", or "" and "EMPTY" for id 0. It then updates the button
     * and label field and closes the dialog.
     */
    private void selectedPos(final String cNR, final int cpos, final int actpos) {

        final SharedPreferences prefs1 = PreferenceManager.getDefaultSharedPreferences(activity);

        // Entries left as "" get no radio button, so only EMPTY and Pos 1 to Pos 8 appear. The
        // array length matches the loop bound of 17 used below.
        final String[] posname = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        posname[0] = "EMPTY";
        posname[1] = "Pos 1";
        posname[2] = "Pos 2";
        posname[3] = "Pos 3";
        posname[4] = "Pos 4";
        posname[5] = "Pos 5";
        posname[6] = "Pos 6";
        posname[7] = "Pos 7";
        posname[8] = "Pos 8";

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(activity).inflate(R.layout.posdialog, null, false);
                RadioGroup rg = (RadioGroup) view.findViewById(R.id.radiogroup);

        RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
        for(int i=0; i<17; i++){
            if (!posname[i].equals("")) {

                RadioButton rb = new RadioButton(activity);
                rb.setText(posname[i]);
                rb.setId(i);
                // With actpos 0, EMPTY starts checked. With any value above 8, no button matches
                // and nothing starts checked.
                if (actpos==i){rb.setChecked(true);}
                rg.addView(rb, layoutParams);
            } }

        dialog.setContentView(view);
        dialog.show();

        // The listener is attached only after the buttons are added and one may already be
        // checked. Because of this, the preselection does not fire it, and merely opening the
        // dialog saves nothing.
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (cpos) {

                    case 1:
                        // The id read here is the newly checked button, and it equals the preset
                        // number because each id was set to its posname index.
                        if (rg.getCheckedRadioButtonId()==0){
                            prefs1.edit().putString("cam"+cNR+"_pos1", "").apply();
                            prefs1.edit().putString("cam"+cNR+"_pos1n", "EMPTY").apply();
                            etpos1.setText("");
                            btnpos1.setText("   Empty   ");
                            etpos1.setEnabled(false);} else {
                        // Example: picking Pos 3 for the first button stores "3" in cam<n>_pos1
                        // and "Pos3" in cam<n>_pos1n. It then labels the button "    Pos3    " and
                        // enables the label field with the text Pos3.
                        prefs1.edit().putString("cam"+cNR+"_pos1", ""+rg.getCheckedRadioButtonId()).apply();
                            prefs1.edit().putString("cam"+cNR+"_pos1n", "Pos"+rg.getCheckedRadioButtonId()).apply();
                        etpos1.setText("Pos"+rg.getCheckedRadioButtonId());
                        etpos1.setEnabled(true);
                            btnpos1.setText("    Pos"+rg.getCheckedRadioButtonId()+"    ");
                        }
                        break;
                    case 2:
                        if (rg.getCheckedRadioButtonId()==0){
                            prefs1.edit().putString("cam"+cNR+"_pos2", "").apply();
                            prefs1.edit().putString("cam"+cNR+"_pos2n", "EMPTY").apply();
                            etpos2.setText("");
                            btnpos2.setText("   Empty   ");
                            etpos2.setEnabled(false);} else {
                        prefs1.edit().putString("cam"+cNR+"_pos2", ""+rg.getCheckedRadioButtonId()).apply();
                            prefs1.edit().putString("cam"+cNR+"_pos2n", "Pos"+rg.getCheckedRadioButtonId()).apply();
                        etpos2.setText("Pos"+rg.getCheckedRadioButtonId());
                        etpos2.setEnabled(true);
                            btnpos2.setText("    Pos"+rg.getCheckedRadioButtonId()+"    ");
                        }
                        break;
                    case 3:
                        if (rg.getCheckedRadioButtonId()==0){
                            prefs1.edit().putString("cam"+cNR+"_pos3", "").apply();
                            prefs1.edit().putString("cam"+cNR+"_pos3n", "EMPTY").apply();
                            etpos3.setText("");
                            btnpos3.setText("   Empty   ");
                            etpos3.setEnabled(false);} else {
                        prefs1.edit().putString("cam"+cNR+"_pos3", ""+rg.getCheckedRadioButtonId()).apply();
                            prefs1.edit().putString("cam"+cNR+"_pos3n", "Pos"+rg.getCheckedRadioButtonId()).apply();
                        etpos3.setText("Pos"+rg.getCheckedRadioButtonId());
                        etpos3.setEnabled(true);
                            btnpos3.setText("    Pos"+rg.getCheckedRadioButtonId()+"    ");
                    }
                        break;
                    case 4:
                        if (rg.getCheckedRadioButtonId()==0){
                            prefs1.edit().putString("cam"+cNR+"_pos4", "").apply();
                            prefs1.edit().putString("cam"+cNR+"_pos4n", "EMPTY").apply();
                            etpos4.setText("");
                            btnpos4.setText("   Empty   ");
                            etpos4.setEnabled(false);} else {
                        prefs1.edit().putString("cam"+cNR+"_pos4", ""+rg.getCheckedRadioButtonId()).apply();
                            prefs1.edit().putString("cam"+cNR+"_pos4n", "Pos"+rg.getCheckedRadioButtonId()).apply();
                        etpos4.setText("Pos"+rg.getCheckedRadioButtonId());
                        etpos4.setEnabled(true);
                            btnpos4.setText("    Pos"+rg.getCheckedRadioButtonId()+"    ");
                    }
                        break;
                }
                // Closing on any pick makes the dialog single-choice. Dismissing it without
                // picking leaves every key and view as it was.
                dialog.dismiss();
            }
        });

    }

    /**
     * Writes the form's current contents for slot camno and is called from the result dialogs' OK
     * buttons. A failed probe stores "Connection error" as the name instead of the field text.
     * camtype "8" stores series 8, and any other value stores series 9. It reads the static views,
     * so a CamSettings must have been created, and each key is committed with its own apply().
     */
    public static void saveSettings(int camno, boolean connok, String camtype, String devinfo) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        if (!connok){
            prefs.edit().putString("cam"+camno+"_name", "Connection error").apply();
        } else {
            prefs.edit().putString("cam"+camno+"_name", name.getText().toString()).apply();
        }
        if (camtype.equals("8")){
            prefs.edit().putString("cam"+camno+"_serie", "8").apply();
        } else {
            prefs.edit().putString("cam"+camno+"_serie", "9").apply();
        }
        // Spaces are stripped from the IP, username and password exactly as the test button does,
        // so the stored values match what was probed. The port is stored as typed.
        prefs.edit().putString("cam"+camno+"_ip", ip.getText().toString().replace(" ", "")).apply();
        prefs.edit().putString("cam"+camno+"_port", port.getText().toString()).apply();
        prefs.edit().putString("cam"+camno+"_username", un.getText().toString().replace(" ", "")).apply();
        prefs.edit().putString("cam"+camno+"_password", pw.getText().toString().replace(" ", "")).apply();
        prefs.edit().putString("cam"+camno+"_devinfo", devinfo).apply();
        prefs.edit().putBoolean("cam"+camno+"_customname", customName).apply();
    }

    /**
     * Closes a gap after a delete by moving a camera into an empty slot in front of it. Slots 1 to
     * 9 are checked in order. When slot i has no IP, every key of slot i+1 is copied down and slot
     * i+1 is reset to the defaults used elsewhere ("", "http", "V0", "Empty", false).
     */
    public void refreshList() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Shift the following camera into every empty slot
        for(int i=1;i<10;i++){
            // Only the IP decides whether a slot is empty, so a slot that has other keys but no IP
            // is overwritten as well.
            if(prefs.getString("cam"+i+"_ip", "").equals("")){
                prefs.edit().putString("cam"+i+"_name", prefs.getString("cam"+(i+1)+"_name", "")).apply();
                prefs.edit().putString("cam"+i+"_ip", prefs.getString("cam"+(i+1)+"_ip", "")).apply();
                prefs.edit().putString("cam" + i + "_port", prefs.getString("cam"+(i+1)+"_port", "")).apply();
                prefs.edit().putString("cam" + i + "_username", prefs.getString("cam"+(i+1)+"_username", "")).apply();
                prefs.edit().putString("cam" + i + "_password", prefs.getString("cam"+(i+1)+"_password", "")).apply();
                prefs.edit().putString("cam" + i + "_devinfo", prefs.getString("cam"+(i+1)+"_devinfo", "")).apply();
                prefs.edit().putString("cam" + i + "_serie", prefs.getString("cam"+(i+1)+"_serie", "")).apply();
                prefs.edit().putBoolean("cam" + i + "_customname", prefs.getBoolean("cam"+(i+1)+"_customname",false)).apply();
                prefs.edit().putString("cam" + i + "_conn", prefs.getString("cam"+(i+1)+"_conn", "http")).apply();
                prefs.edit().putString("cam" + i + "_alarminfo", prefs.getString("cam"+(i+1)+"_alarminfo", "V0")).apply();
                prefs.edit().putString("cam" + i + "_pos1", prefs.getString("cam"+(i+1)+"_pos1", "Empty")).apply();
                prefs.edit().putString("cam" + i + "_pos2", prefs.getString("cam"+(i+1)+"_pos2", "Empty")).apply();
                prefs.edit().putString("cam" + i + "_pos3", prefs.getString("cam"+(i+1)+"_pos3", "Empty")).apply();
                prefs.edit().putString("cam" + i + "_pos4", prefs.getString("cam"+(i+1)+"_pos4", "Empty")).apply();
                prefs.edit().putString("cam" + i + "_pos1n", prefs.getString("cam"+(i+1)+"_pos1n", "")).apply();
                prefs.edit().putString("cam" + i + "_pos2n", prefs.getString("cam"+(i+1)+"_pos2n", "")).apply();
                prefs.edit().putString("cam" + i + "_pos3n", prefs.getString("cam"+(i+1)+"_pos3n", "")).apply();
                prefs.edit().putString("cam" + i + "_pos4n", prefs.getString("cam"+(i+1)+"_pos4n", "")).apply();

                // Clearing slot i+1 leaves it IP-less for the next iteration, so the check at i+1
                // pulls slot i+2 down in turn. Example: deleting slot 2 of cameras 1 to 3 first
                // copies 3 into 2 and clears 3. At i=3 the cleared slot then takes slot 4's
                // values, and the shift continues up to slot 10.
                prefs.edit().putString("cam"+(i+1)+"_name", "").apply();
                prefs.edit().putString("cam"+(i+1)+"_ip", "").apply();
                prefs.edit().putString("cam"+(i+1)+"_port", "").apply();
                prefs.edit().putString("cam"+(i+1)+"_username", "").apply();
                prefs.edit().putString("cam"+(i+1)+"_password", "").apply();
                prefs.edit().putString("cam"+(i+1)+"_devinfo", "").apply();
                prefs.edit().putString("cam" + (i + 1) + "_serie", "").apply();
                prefs.edit().putBoolean("cam" + (i + 1) + "_customname", false).apply();
                prefs.edit().putString("cam" + (i + 1) + "_conn", "http").apply();
                prefs.edit().putString("cam" + (i + 1) + "_alarminfo", "V0").apply();
                prefs.edit().putString("cam" + (i + 1) + "_pos1", "Empty").apply();
                prefs.edit().putString("cam" + (i + 1) + "_pos2", "Empty").apply();
                prefs.edit().putString("cam" + (i + 1) + "_pos3", "Empty").apply();
                prefs.edit().putString("cam" + (i + 1) + "_pos4", "Empty").apply();
                prefs.edit().putString("cam" + (i + 1) + "_pos1n", "").apply();
                prefs.edit().putString("cam" + (i + 1) + "_pos2n", "").apply();
                prefs.edit().putString("cam" + (i + 1) + "_pos3n", "").apply();
                prefs.edit().putString("cam" + (i + 1) + "_pos4n", "").apply();
            }
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_som, menu);
        return true;
    }

    /**
     * Only the delete item is handled here. Every other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_del) {
            new AlertDialog.Builder(activity)
                    .setMessage("Are you sure?")
                    .setTitle("Delete camera")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clears the slot's connection keys and its four preset values, then
                            // lets refreshList shift later cameras down. The "_posNn" labels and
                            // "_alarminfo" are not reset here. For slots up to 9 they are
                            // overwritten when refreshList copies slot camno+1 into this now
                            // IP-less slot.
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                            prefs.edit().putString("cam"+camno+"_name", "").apply();
                            prefs.edit().putString("cam"+camno+"_ip", "").apply();
                            prefs.edit().putString("cam"+camno+"_port", "").apply();
                            prefs.edit().putString("cam"+camno+"_username", "").apply();
                            prefs.edit().putString("cam"+camno+"_password", "").apply();
                            prefs.edit().putString("cam"+camno+"_devinfo", "").apply();
                            prefs.edit().putString("cam"+camno+"_serie", "").apply();
                            prefs.edit().putBoolean("cam"+camno+"_customname", false).apply();
                            prefs.edit().putString("cam"+camno+"_conn", "http").apply();
                            prefs.edit().putString("cam"+camno+"_pos1", "Empty").apply();
                            prefs.edit().putString("cam"+camno+"_pos2", "Empty").apply();
                            prefs.edit().putString("cam"+camno+"_pos3", "Empty").apply();
                            prefs.edit().putString("cam"+camno+"_pos4", "Empty").apply();
                            refreshList();
                            // MainActivity.camNR is decremented after the shift so it counts one
                            // camera fewer, and finish() then closes this screen.
                            MainActivity.camNR=MainActivity.camNR-1;
                            finish();
                        }
                    })
                    .setNegativeButton("No", null)
                    .show();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }



    /**
     * Probes a series 9 camera with the getDevInfo CGI command, using the values the test button
     * captured. doInBackground saves the raw reply to devinfo<n>.txt, reads it back and scans it
     * into value and tag-name pairs; fout is set only when the connection fails. onPostExecute
     * then either hands over to GetDeviceInfo8x or reports the result code the camera returned.
     */
    public class GetDeviceInfo extends AsyncTask<String, String, String> {

        /**
         * These arrays, and fout below, shadow the activity's static fields of the same names, so
         * each task instance keeps its own parse results.
         */
        String [] XMLsource={"","","","",
                "","","","","",
                "","","","","",
                "","","","","",
                "","","","","",
                "","","","","",
                "","","","","",
                "","","","","",
                "","","","",""};

        String [] XMLfield={"","","","",
                "","","","","",
                "","","","","",
                "","","","","",
                "","","","","",
                "","","","","",
                "","","","","",
                "","","","","",
                "","","","",""};

        String fout;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... camNR) {

            // Credentials go in the query string. The scheme follows the https checkbox.
            String image_url=camconn+"://"+camip.replace(" ","")+":"+camport+"/cgi-bin/CGIProxy.fcgi?cmd=getDevInfo&usr="+ camun.replace(" ","")+"&pwd="+ campw.replace(" ","");
            // Any spaces left after the stripping, such as spaces inside the port text, are sent
            // as %20.
            image_url=image_url.replace(" ","%20");
            int i=0;
            for(i=0;i<40;i++){
                XMLsource[i]="";
                XMLfield[i]="";
            }
            fout="";
            try {

                URL imageUrl = new URL(image_url);
                HttpURLConnection conn = (HttpURLConnection) imageUrl
                        .openConnection();
                // Ten seconds to connect and ten seconds for each read. A timeout throws an
                // IOException and therefore takes the series 8 path.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setInstanceFollowRedirects(true);

                String filename = "devinfo"+camNR[0]+".txt";
                // getInputStream throws an IOException for an unreachable host or an HTTP error
                // status. Either case lands in the outer catch and sets fout.
                InputStream is = conn.getInputStream();
                try {

                    // The reply passes through a private file rather than going straight into a
                    // string. A failure while copying is only logged, and the read below then sees
                    // whatever part of the reply was written.
                    FileOutputStream os = openFileOutput(filename, Context.MODE_PRIVATE);
                    Alarmutils.CopyStream(is, os);
                    os.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                conn.disconnect();

                String yourFilePath = getFilesDir() + "/" + filename;
                File f = new File(yourFilePath);
                String aBuffer = "";

                // Lines are joined without separators, so a tag split across lines still reads as
                // one tag. If the file cannot be read, aBuffer stays empty and the scan finds no
                // pairs.
                try {
                    FileInputStream fIn = new FileInputStream(f);
                    BufferedReader myReader = new BufferedReader(
                            new InputStreamReader(fIn));
                    String aDataRow;

                    while ((aDataRow = myReader.readLine()) != null) {
                        aBuffer += aDataRow;
                    }
                    myReader.close();

                } catch (IOException e) {
                }
                Log.e("Hub3", aBuffer);
                Integer mezokezd = 0, mezobezar = 0, ertekkezd = 0, ertekbezar = 0;
                String mezonev = "", mezoertek = "";
                for(i=0;i<40;i++){
                    XMLsource[i]="";
                    XMLfield[i]="";
                }
                // Simple tag scan: each closing tag stores the preceding value and its tag name
                Integer j = 0;
                // mezokezd marks the last opening "<", mezobezar and ertekkezd mark its ">", and
                // zero means unset. Each "</" stores the text between that ">" and the "</"
                // together with the tag name, or an empty pair when no opening tag is pending.
                // Example: for "<X><result>0</result></X>" the scan starts at index 2, sees "<" at
                // 3 and ">" at 10, giving the name "result", then "</" at 12, giving the value
                // "0". Entry 0 is therefore ("0","result"), and "</X>" adds ("","").
                for(i=2;i<aBuffer.length();i++){
                    if (aBuffer.substring(i, i+1).equals("<")  && !aBuffer.substring(i+1, i+2).equals("/")){mezokezd=i;mezobezar=0;}
                    else if (aBuffer.substring(i, i+1).equals("<")  && aBuffer.substring(i+1, i+2).equals("/")) {
                        ertekbezar = i;
                        if (ertekkezd!=0){
                            mezoertek=aBuffer.substring(ertekkezd+1, ertekbezar);}
                        else {mezoertek = "";
                            mezonev="";
                        }
                        XMLsource[j]=mezoertek;
                        XMLfield[j]=mezonev;
                        ertekkezd=0;mezokezd=0;mezobezar=0;j++;
                    }
                    if (aBuffer.substring(i, i+1).equals(">") && mezokezd!=0) {
                        mezobezar = i;
                        ertekkezd = i;
                    }
                    if (mezokezd!=0 && mezobezar!=0) {
                        mezonev=aBuffer.substring(mezokezd+1, mezobezar);
                    }
                }

            } catch (IOException e) {
                fout="Could not connect to the camera \n -> Check your IP / port";
            }
            // The slot number is returned unchanged so onPostExecute can build its preference keys
            // from it.
            return camNR[0];

        }
        @Override
        protected void onProgressUpdate(String... progress) {
        }
        @Override
        protected void onPostExecute(String fcamNR) {
            // A non-empty fout means the series 9 call never got a reply, so the same captured
            // values are tried on the series 8 interface. The progress dialog stays up for that
            // task to close.
            if (!fout.equals("")) {
                if(MainActivity.gotrace){MyTracer.getInstance().trackEvent("Foscam wear"+strdemo, "Camera type9xgoto8x", " connection error");}
                new GetDeviceInfo8x().execute(""+camno);
            } else {
                dialog.dismiss();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                // Series 9 is stored as soon as the camera answered, before the result code is
                // checked, so even a login error marks the slot as series 9.
                prefs.edit().putString("cam"+fcamNR+"_serie", "9").apply();
                // XMLsource[0] holds the first closed tag's value, the CGI result code, and "0"
                // means success. The other fields are read by position: index 1 as the camera
                // type, 3 as the name and 12 as the software, so the order of tags in the reply
                // decides what is shown and stored.
                if (XMLsource[0].equals("0")) {
                    if(MainActivity.gotrace){MyTracer.getInstance().trackEvent("Foscam wear"+strdemo, "Camera type", " "+XMLsource[1]);}
                    AlertDialog.Builder builer = new AlertDialog.Builder(activity);
                    builer.setMessage("Camera type: "+XMLsource[1]+" \nCamera name: "+XMLsource[3]+" \nSoftware: "+XMLsource[12]).setCancelable(false)
                            .setIcon(R.mipmap.greencam).setTitle("Connection OK")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Unless the name is custom, the camera's own name replaces
                                    // the field before saveSettings reads it. XMLsource[1], the
                                    // camera type, is stored as the device info.
                                    if (customName==false) {
                                        name.setText(XMLsource[3]);
                                    }
                                        saveSettings(camno, true,"9",XMLsource[1] );
                                        getWindow().setSoftInputMode(
                                                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                                    }
                            });

                    final AlertDialog alert = builer.create();
                    alert.show();
                    // Starts as soon as the dialog appears, not after OK, and uses the same
                    // captured values to find out which alarm command the camera answers.
                    new GetAlarmInfoV2().execute(fcamNR);
                } else {
                    if(MainActivity.gotrace){MyTracer.getInstance().trackEvent("Foscam"+strdemo, "Camera 9x fout", " "+XMLsource[0]);}
                    // A code not listed here leaves fout empty, so the error dialog then shows
                    // only its title.
                    switch ( XMLsource[0]) {
                        case "-1": fout = "CGI request string format error";break;
                        case "-2": fout = "Username or password error";break;
                        case "-3": fout = "Access deny \n\n Too many users are online?";break;
                        case "-4": fout = "CGI execute fail";break;
                        case "-5": fout = "Timeout";break;
                        case "-6": fout = "Reserve";break;
                        case "-7": fout = "Unknown error";break;
                        case "-8": fout = "Reserve";break;
                    }


                    AlertDialog.Builder builer = new AlertDialog.Builder(activity);
                    builer.setMessage(fout).setCancelable(false)
                            .setIcon(R.mipmap.redcam).setTitle("Connection error")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Saves the typed values with the name "Connection error" and
                                    // series 9, so the slot keeps what was tried.
                                    saveSettings(camno, false, "9", "");
                                }
                            });

                    final AlertDialog alert = builer.create();
                    alert.show();
                }
            }

        }
    }



    /**
     * Probes the series 8 interface, get_params.cgi, with the same captured values, sending them
     * in the query string and also as HTTP credentials. doInBackground only stores the reply in
     * devinfo<n>.txt. onPostExecute reads that file line by line, and a first line starting with
     * "var" counts as success.
     */
    public class GetDeviceInfo8x extends AsyncTask<String, String, String> {

        String [] XMLsource={"","","","",
                "","","","","",
                "","","","","",
                "","","","","",
                "","","","","",
                "","","","","",
                "","","","","",
                "","","","","",
                "","","","",""};

        String [] XMLfield={"","","","",
                "","","","","",
                "","","","","",
                "","","","","",
                "","","","","",
                "","","","","",
                "","","","","",
                "","","","","",
                "","","","",""};

        String fout;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... camNR) {

            // Unlike GetDeviceInfo, spaces are also removed from the port here.
            String image_url=camconn+"://"+camip.replace(" ","")+":"+camport.replace(" ","")+"/get_params.cgi?user="+ camun.replace(" ","")+"&pwd="+ campw.replace(" ","");
            image_url=image_url.replace(" ","%20");
            fout="";
            int timeoutConnection = 10000;
            // Ten-second connect and socket timeouts. A timeout raises an IOException, which sets
            // fout in the catch below.
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutConnection);
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);


            DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
            CredentialsProvider provider = new BasicCredentialsProvider();
            UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(camun, campw);
            // AuthScope.ANY offers the credentials to any host and realm that asks for them, so an
            // HTTP authentication challenge is answered as well as the query parameters being
            // sent.
            provider.setCredentials(AuthScope.ANY, credentials);
            httpclient.setCredentialsProvider(provider);
            try {

                HttpResponse res = httpclient.execute(new HttpGet(URI.create(image_url)));

                // A 401 means the credentials were still refused. Any other status that comes with
                // a body is saved as the reply.
                if (res.getStatusLine().getStatusCode() == 401) {
                    fout="Could not connect to the camera \n -> Unauthorized (check username/password)";
                }
                else if(res.getEntity() != null) {

                    String filename = "devinfo"+camNR[0]+".txt";
                    File file = new File(getFilesDir() + "/"+filename);

                    try {
                        file.delete();
                    } catch (Exception e) {
                    }


                    InputStream is = res.getEntity().getContent();

                    BufferedInputStream bis = new BufferedInputStream(is);
                    // Bytes are collected one at a time into a buffer that starts at 50 bytes and
                    // grows as needed, then written to the file in a single call.
                    ByteArrayBuffer baf = new ByteArrayBuffer(50);
                    int current = 0;
                    while ((current = bis.read()) != -1) {
                        baf.append((byte) current);
                    }

                    FileOutputStream fos = new FileOutputStream(file);
                    fos.write(baf.toByteArray());
                    fos.close();

                }

            } catch (IOException e) {
                fout="Could not connect to the camera \n -> Check IP adres or dns / Port";
            } finally {
                // Shutting down the connection manager releases the client's connections whether
                // the request succeeded or threw.
                httpclient.getConnectionManager().shutdown();

            }

            return camNR[0];

        }
        @Override
        protected void onProgressUpdate(String... progress) {
        }
        @Override
        protected void onPostExecute(String fcamNR) {
            // Closes the progress dialog that the test button opened and that GetDeviceInfo left
            // showing.
            dialog.dismiss();
            String strdemo="";
            if (MainActivity.demo){strdemo=" DEMO";}
            if (!fout.equals("")) {


                // Both messages set in doInBackground are longer than 60 characters, and
                // characters 37 to 50 are the first 14 after "-> ". For example, the 401 message
                // yields "Unauthorized (" and the connection message yields "Check IP adres".
                if( fout.length() > 60){if(MainActivity.gotrace){MyTracer.getInstance().trackEvent("Foscam"+strdemo, fout.substring(37, 51), " connection error");}}

                AlertDialog.Builder builer = new AlertDialog.Builder(activity);
                builer.setMessage(fout+" \n\nTry foscam deafult port: 80").setCancelable(false)
                        .setIcon(R.mipmap.redcam).setTitle("Connection error")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                if (customName==false) {
                                    name.setText("Camera" + camno);
                                }
                                    // The name field shows "Camera" plus the slot number, for
                                    // example Camera3. saveSettings still stores "Connection
                                    // error" as the name, because connok is false, and records the
                                    // slot as series 8.
                                    saveSettings(camno, false, "8", "");
                                    getWindow().setSoftInputMode(
                                            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

                            }
                        });

                final AlertDialog alert = builer.create();
                alert.show();
            } else {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                // Read before the write below, so the preset reset happens only on the first
                // successful series 8 probe of this slot.
                boolean wasSerie8 = prefs.getString("cam"+fcamNR+"_serie", "").equals("8");
                prefs.edit().putString("cam"+fcamNR+"_serie", "8").apply();
                // A successful 8xxx probe of a slot that was not series 8 yet resets all four
                // stored preset numbers to "0", which means none.
                if (!wasSerie8) {
                    prefs.edit().putString("cam"+fcamNR+"_pos1", "0").apply();
                    prefs.edit().putString("cam"+fcamNR+"_pos2", "0").apply();
                    prefs.edit().putString("cam"+fcamNR+"_pos3", "0").apply();
                    prefs.edit().putString("cam"+fcamNR+"_pos4", "0").apply();
                }
                // Reads the file that doInBackground wrote. camno and fcamNR are the same slot
                // number, one taken from the activity and the other passed through the task.
                String yourFilePath = getFilesDir() + "/devinfo"+camno+".txt";
                BufferedReader br = null;
                try {
                    br = new BufferedReader(new FileReader(yourFilePath));
                } catch (FileNotFoundException e) {
                }
                String line;
                int i = 0;
                // Each reply line fills one entry, in order. If the file could not be opened, br
                // is null and readLine throws; the catch then leaves XMLsource empty, so the
                // unauthorized message is shown.
                try {
                    while ((line = br.readLine()) != null) {
                        XMLsource[i] = line;
                        i++;
                    }
                    br.close();
                } catch (Exception e) {

                }
                // An empty first line, or a missing reply file, is treated as refused credentials.
                if (XMLsource[0].equals("")){
                    AlertDialog.Builder builer = new AlertDialog.Builder(activity);
                    builer.setMessage("Unauthorized (check username/password").setCancelable(false)
                            .setIcon(R.mipmap.redcam).setTitle("Connection error")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });

                    final AlertDialog alert = builer.create();
                    alert.show();
                } else if (XMLsource[0].startsWith("var")){
                    // XMLsource[1], the second reply line, is shown as the software, and
                    // XMLsource[3], the fourth, is used as the source of the name.
                    if(MainActivity.gotrace){MyTracer.getInstance().trackEvent("Foscam"+strdemo, "Software", " "+XMLsource[1]);}
                    AlertDialog.Builder builer = new AlertDialog.Builder(activity);
                    builer.setCancelable(false)
                            .setMessage("Camera type: Foscam 8xxx \nCamera name: "+XMLsource[3]+" \nSoftware: "+XMLsource[1])
                            .setIcon(R.mipmap.greencam).setTitle("Connection OK")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {

                                    // Unless the user chose a custom name, strips an 11-character
                                    // prefix and the trailing "';" from line 3 to get the bare
                                    // name. A line shorter than 11 chars would throw.
                                    if (customName==false) {
                                        name.setText(XMLsource[3].substring(11, XMLsource[3].length()).replace("';", ""));
                                    }
                                    // Saves the slot as a successful series 8 probe with no device
                                    // info text.
                                    saveSettings(camno, true,"8","" );
                                }
                            });
                    final AlertDialog alert = builer.create();
                    alert.show();

                } else {
                    // fout is empty on this path, so this dialog shows only its title.
                    AlertDialog.Builder builer = new AlertDialog.Builder(activity);
                    builer.setMessage(fout).setCancelable(false)
                            .setIcon(R.mipmap.redcam).setTitle("Connection error")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });

                    final AlertDialog alert = builer.create();
                    alert.show();
                }
            }

        }
    }


    /**
     * Asks a series 9 camera for getMotionDetectConfig1 to learn which motion-detection command it
     * supports. Being static, it reaches the activity only through the static activity field and
     * the captured cam* strings. A reply whose first value is anything but "-3" stores "V2" in
     * "_alarminfo". A connection failure or "-3" starts GetAlarmInfoV0 instead.
     */
    public static class GetAlarmInfoV2 extends AsyncTask<String, String, String> {

        String fout;
        String [] XMLsource={"","","","",
                "","","","","",
                "","","","","",
                "","","","","",
                "","","","","",
                "","","","","",
                "","","","","",
                "","","","","",
                "","","","",""};

        String [] XMLfield={"","","","",
                "","","","","",
                "","","","","",
                "","","","","",
                "","","","","",
                "","","","","",
                "","","","","",
                "","","","","",
                "","","","",""};
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... camNR) {

            String image_url=camconn+"://"+camip.replace(" ","")+":"+camport+"/cgi-bin/CGIProxy.fcgi?cmd=getMotionDetectConfig1&usr="+ camun.replace(" ","")+"&pwd="+ campw.replace(" ","");
            int i=0;
            for(i=0;i<40;i++){
                XMLsource[i]="";
                XMLfield[i]="";
            }
             fout="";

            try {

                URL imageUrl = new URL(image_url);
                HttpURLConnection conn = (HttpURLConnection) imageUrl
                        .openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setInstanceFollowRedirects(true);

                // GetAlarmInfoV0 uses the same file name, but it starts only from this task's
                // onPostExecute, so the two tasks never write the file at the same time.
                String filename = "alarminfo" + camNR[0] + ".txt";

                File file = new File(activity.getFilesDir() + "/"+filename);

                try {
                    file.delete();
                } catch (Exception e) {
                }

                // An HTTP error status or a timeout throws here and goes to the outer catch, which
                // leads to the V0 fallback.
                InputStream is = conn.getInputStream();
                try {

                    FileOutputStream os = activity.openFileOutput(filename, Context.MODE_PRIVATE);
                    Alarmutils.CopyStream(is, os);
                    os.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                conn.disconnect();

                String yourFilePath = activity.getFilesDir() + "/" + filename;
                File f = new File(yourFilePath);
                String aBuffer = "";

                try {
                    FileInputStream fIn = new FileInputStream(f);
                    BufferedReader myReader = new BufferedReader(
                            new InputStreamReader(fIn));
                    String aDataRow;

                    while ((aDataRow = myReader.readLine()) != null) {
                        aBuffer += aDataRow;
                    }
                    myReader.close();

                } catch (IOException e) {
                }
                Log.e("Hub3",aBuffer);
                Integer mezokezd = 0, mezobezar = 0, ertekkezd = 0, ertekbezar = 0;
                String mezonev = "", mezoertek = "";
                for(i=0;i<40;i++){
                    XMLsource[i]="";
                    XMLfield[i]="";
                }
                Integer j = 0;
                // Same tag scan as in GetDeviceInfo. Only XMLsource[0], the first closed tag's
                // value, is used afterwards.
                for(i=2;i<aBuffer.length();i++){
                    if (aBuffer.substring(i, i+1).equals("<")  && !aBuffer.substring(i+1, i+2).equals("/")){mezokezd=i;mezobezar=0;}
                    else if (aBuffer.substring(i, i+1).equals("<")  && aBuffer.substring(i+1, i+2).equals("/")) {
                        ertekbezar = i;
                        if (ertekkezd!=0){
                            mezoertek=aBuffer.substring(ertekkezd+1, ertekbezar);}
                        else {mezoertek = "";
                            mezonev="";
                        }
                        XMLsource[j]=mezoertek;
                        XMLfield[j]=mezonev;
                        ertekkezd=0;mezokezd=0;mezobezar=0;j++;
                    }
                    if (aBuffer.substring(i, i+1).equals(">") && mezokezd!=0) {
                        mezobezar = i;
                        ertekkezd = i;
                    }
                    if (mezokezd!=0 && mezobezar!=0) {
                        mezonev=aBuffer.substring(mezokezd+1, mezobezar);
                    }
                }
            } catch (IOException e) {
                fout="Could not connect to the camera \n -> Check your IP / port";
                Log.e("Hub3",fout);
            }
            return camNR[0];
        }
        @Override
        protected void onProgressUpdate(String... progress) {
        }
        @Override
        protected void onPostExecute(String fcamNR) {

            String strdemo="";
            if (MainActivity.demo){strdemo=" DEMO";}
            // Both a failed connection and the value "-3" fall back to the older command. Any
            // other reply, including another error code such as "-2", records V2.
            if (!fout.equals("")) {

                Log.e("Hub3","will be V0 alarm");
                new GetAlarmInfoV0().execute(fcamNR);


                if(MainActivity.gotrace){MyTracer.getInstance().trackEvent("Foscam"+strdemo, "Camera alarmV2", " check V0");}
            } else {

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                if (XMLsource[0].equals("-3")){
                    if(MainActivity.gotrace){MyTracer.getInstance().trackEvent("Foscam"+strdemo, "Camera alarmV2", " check V0");}
                    new GetAlarmInfoV0().execute(fcamNR);
                    Log.e("Hub3","will be V0 alarm");
                } else {
                    prefs.edit().putString("cam" + fcamNR + "_alarminfo", "V2").apply();
                    Log.e("Hub3", "V2 alarm");
                }

            }

        }
    }

    /**
     * Tries the getMotionDetectConfig command after the V2 probe gave up. Any reply that reaches
     * the camera stores "V0", whatever its result code. A connection failure writes nothing and
     * only records a tracking event, so the slot's earlier "_alarminfo" value stays in place.
     */
    public static class GetAlarmInfoV0 extends AsyncTask<String, String, String> {

        String fout;
        String [] XMLsource={"","","","",
                "","","","","",
                "","","","","",
                "","","","","",
                "","","","","",
                "","","","","",
                "","","","","",
                "","","","","",
                "","","","",""};
        String [] XMLfield={"","","","",
                "","","","","",
                "","","","","",
                "","","","","",
                "","","","","",
                "","","","","",
                "","","","","",
                "","","","","",
                "","","","",""};

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... camNR) {

            // Same request as the V2 probe, differing only in the command name.
            String image_url=camconn+"://"+camip.replace(" ","")+":"+camport+"/cgi-bin/CGIProxy.fcgi?cmd=getMotionDetectConfig&usr="+ camun.replace(" ","")+"&pwd="+ campw.replace(" ","");
            int i=0;
            for(i=0;i<40;i++){
                XMLsource[i]="";
                XMLfield[i]="";
            }
            fout="";

            try {

                URL imageUrl = new URL(image_url);
                HttpURLConnection conn = (HttpURLConnection) imageUrl
                        .openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setInstanceFollowRedirects(true);


                String filename = "alarminfo" + camNR[0] + ".txt";

                File file = new File(activity.getFilesDir() + "/"+filename);

                try {
                    file.delete();
                } catch (Exception e) {
                }

                InputStream is = conn.getInputStream();
                try {

                    FileOutputStream os = activity.openFileOutput(filename, Context.MODE_PRIVATE);
                    Alarmutils.CopyStream(is, os);
                    os.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                conn.disconnect();

                String yourFilePath = activity.getFilesDir() + "/" + filename;
                File f = new File(yourFilePath);
                String aBuffer = "";

                try {
                    FileInputStream fIn = new FileInputStream(f);
                    BufferedReader myReader = new BufferedReader(
                            new InputStreamReader(fIn));
                    String aDataRow;

                    while ((aDataRow = myReader.readLine()) != null) {
                        aBuffer += aDataRow;
                    }
                    myReader.close();

                } catch (IOException e) {
                }
                Log.e("Hub3",aBuffer);
                Integer mezokezd = 0, mezobezar = 0, ertekkezd = 0, ertekbezar = 0;
                String mezonev = "", mezoertek = "";
                for(i=0;i<40;i++){
                    XMLsource[i]="";
                    XMLfield[i]="";
                }
                Integer j = 0;
                for(i=2;i<aBuffer.length();i++){
                    if (aBuffer.substring(i, i+1).equals("<")  && !aBuffer.substring(i+1, i+2).equals("/")){mezokezd=i;mezobezar=0;}
                    else if (aBuffer.substring(i, i+1).equals("<")  && aBuffer.substring(i+1, i+2).equals("/")) {
                        ertekbezar = i;
                        if (ertekkezd!=0){
                            mezoertek=aBuffer.substring(ertekkezd+1, ertekbezar);}
                        else {mezoertek = "";
                            mezonev="";
                        }
                        XMLsource[j]=mezoertek;
                        XMLfield[j]=mezonev;
                        ertekkezd=0;mezokezd=0;mezobezar=0;j++;
                    }
                    if (aBuffer.substring(i, i+1).equals(">") && mezokezd!=0) {
                        mezobezar = i;
                        ertekkezd = i;
                    }
                    if (mezokezd!=0 && mezobezar!=0) {
                        mezonev=aBuffer.substring(mezokezd+1, mezobezar);
                    }
                }
            } catch (IOException e) {
                fout="Could not connect to the camera \n -> Check your IP / port";
            }
            return camNR[0];
        }
        @Override
        protected void onProgressUpdate(String... progress) {
        }
        @Override
        protected void onPostExecute(String fcamNR) {

            String strdemo="";
            if (MainActivity.demo){strdemo=" DEMO";}
            // Only the connection outcome matters here. The parsed XMLsource values are not
            // consulted before "V0" is written.
            if (!fout.equals("")) {
                if(MainActivity.gotrace){MyTracer.getInstance().trackEvent("Foscam"+strdemo, "Camera alarmV0V2", " connection error");}

            } else {

                    if(MainActivity.gotrace){MyTracer.getInstance().trackEvent("Foscam"+strdemo, "Camera alarmV0", " OK");}
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                    prefs.edit().putString("cam"+fcamNR+"_alarminfo", "V0").apply();
                    Log.e("Hub3","V0 alarm");
            }

        }
    }



    /**
     * Fetches a series 9 camera's preset list and shows it as a picker for one of the four preset
     * buttons. Unlike the probe tasks, it reads the saved connection settings from preferences, so
     * it uses what was last saved rather than what is typed. doInBackground fills the shared
     * PTZposition list. onPostExecute builds radio buttons from that list, saves the chosen name
     * to "_posN" and deletes the temporary reply file.
     */
    public static class GetPosTask extends AsyncTask<String, String, String> {

        String fout = "";
        private final String camNR;
        /**
         * The array is static, so it is shared across all instances. Each fetch clears it before
         * filling it, so names from an earlier, longer list do not appear in the picker.
         */
        private static String[] PTZposition = {"","","","","","","","","","","","","","","","",""};
        /**
         * pos is the button, 1 to 4, that the choice is for. actpos is the stored preset name,
         * used to preselect the matching entry.
         */
        private final int pos;
        private final String actpos;
        /**
         * Context for preferences, files and the picker dialog; the preset buttons pass the
         * activity here.
         */
        private final Context con;

        GetPosTask(String camNR, int posNR, String ActPos,  Context c) {
            this.camNR = camNR;
            this.pos = posNR;
            this.actpos = ActPos;
            con=c;
        }


        @Override
        protected String doInBackground(String... param) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);
            String camip = prefs.getString("cam" + camNR + "_ip", "");
            String camport = prefs.getString("cam" + camNR + "_port", "");
            String camun = prefs.getString("cam" + camNR + "_username", "");
            String campw = prefs.getString("cam" + camNR + "_password", "");
            String httpconn = prefs.getString("cam" + camNR + "_conn", "http");

            // No space stripping or %20 replacement here, since saveSettings already removed
            // spaces from the saved IP, username and password.
            String ir_string = httpconn+"://" + camip + ":" + camport + "/cgi-bin/CGIProxy.fcgi?cmd=getPTZPresetPointList&usr=" + camun + "&pwd=" + campw;

            try {
                URL imageUrl = new URL(ir_string);
                HttpURLConnection conn = (HttpURLConnection) imageUrl
                        .openConnection();
                // Thirty-second timeouts, longer than the probes' ten seconds.
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.setInstanceFollowRedirects(true);

                InputStream is = conn.getInputStream();

                // result<n>.txt is deleted again in onPostExecute, whether or not the fetch
                // worked.
                String filename = "result" + camNR + ".txt";
                FileOutputStream os = con.openFileOutput(filename, Context.MODE_PRIVATE);
                Alarmutils.CopyStream(is, os);
                os.close();
                is.close();

                File f = new File(con.getFilesDir() + "/" + filename);
                String aBuffer = "";

                try {

                    FileInputStream fIn = new FileInputStream(f);
                    BufferedReader myReader = new BufferedReader(
                            new InputStreamReader(fIn));
                    String aDataRow = "";

                    while ((aDataRow = myReader.readLine()) != null) {
                        aBuffer += aDataRow;
                    }
                    myReader.close();

                    Integer mezokezd = 0, mezobezar = 0, ertekkezd = 0, ertekbezar = 0;
                    String mezonev = "", mezoertek = "";
                    String[] XMLsource = {"","","","",
                            "","","","","",
                            "","","","","",
                            "","","","","",
                            "","","","","",
                            "","","","","",
                            "","","","","",
                            "","","","","",
                            "","","","",""};
                    String[] XMLfield = {"","","","",
                            "","","","","",
                            "","","","","",
                            "","","","","",
                            "","","","","",
                            "","","","","",
                            "","","","","",
                            "","","","","",
                            "","","","",""};
                    Integer j = 0;
                    // actPos starts at 1 because index 0 holds EMPTY, and each matching tag takes
                    // the next index in the order it appears in the reply.
                    Integer actPos=1;
                    Arrays.fill(PTZposition, "");
                    PTZposition[0] = "EMPTY";

                    // Values of tags whose name starts with "point" are the camera's preset names
                    for (int i = 2; i < aBuffer.length(); i++) {
                        if (aBuffer.substring(i, i + 1).equals("<") && !aBuffer.substring(i + 1, i + 2).equals("/")) {
                            mezokezd = i;
                            mezobezar = 0;
                        } else if (aBuffer.substring(i, i + 1).equals("<") && aBuffer.substring(i + 1, i + 2).equals("/")) {
                            ertekbezar = i;
                            if (ertekkezd != 0) {
                                mezoertek = aBuffer.substring(ertekkezd + 1, ertekbezar);
                            } else {
                                mezoertek = "";
                                mezonev = "";
                            }
                            XMLsource[j] = mezoertek;
                            XMLfield[j] = mezonev;
                            // The length check keeps substring(0, 5) in range; names shorter than
                            // five characters could not match anyway. Example: tags point0 and
                            // point1 holding Door and Gate make PTZposition EMPTY, Door, Gate,
                            // with the rest left empty.
                            if (mezonev.length()>4){
                                if (mezonev.substring(0, 5).equals("point")) {
                                    PTZposition[actPos] = mezoertek;
                                    actPos++;
                                }
                            }
                            ertekkezd = 0;
                            mezokezd = 0;
                            mezobezar = 0;
                            j++;
                        }
                        if (aBuffer.substring(i, i + 1).equals(">") && mezokezd != 0) {
                            mezobezar = i;
                            ertekkezd = i;
                        }
                        if (mezokezd != 0 && mezobezar != 0) {
                            mezonev = aBuffer.substring(mezokezd + 1, mezobezar);
                        }
                    }


                } catch (IOException e) {
                    // The two failures set different messages, but fout is only tested for
                    // emptiness, so either one simply suppresses the picker.
                    fout = "Couldn't read the alarm config."+camip;
                }

            } catch (IOException e) {
                fout = "Camera "+ camNR+": could not connect to the camera \n -> Check your IP/port/username/password";
            }


            return camNR;
        }


        @Override
        protected void onPostExecute(final String camNRo) {

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);

            if (fout.equals("")) {


                final Dialog dialog = new Dialog(con);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                View view = LayoutInflater.from(con).inflate(R.layout.posdialog, null, false);
                RadioGroup rg = (RadioGroup) view.findViewById(R.id.radiogroup);

                RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
                // Only non-empty entries get a radio button, and each button's id is its index, so
                // the checked id indexes PTZposition directly.
                for (int i = 0; i < 17; i++) {
                    if (!PTZposition[i].equals("")) {

                        RadioButton rb = new RadioButton(con);

                        rb.setText(PTZposition[i]);
                        // A stored "" matches no entry, so a slot previously cleared with EMPTY
                        // opens with nothing preselected.
                        if (actpos.equals(PTZposition[i])) {
                            rb.setChecked(true);
                        }
                        rb.setId(i);
                        rg.addView(rb, layoutParams);
                    }
                }

                dialog.setContentView(view);
                dialog.show();


                // The listener is attached after the preselection, so opening the picker saves
                // nothing on its own.
                rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        switch (pos) {

                            case 1:

                                // Example: choosing Door stores "Door". Choosing EMPTY first
                                // stores "EMPTY" and then overwrites it with "", while the button
                                // still shows "EMPTY".
                                prefs.edit().putString("cam" + camNR + "_pos1", PTZposition[rg.getCheckedRadioButtonId()]).apply();
                                if (PTZposition[rg.getCheckedRadioButtonId()].equals("EMPTY")) {
                                    prefs.edit().putString("cam" + camNR + "_pos1", "").apply();
                                }
                                btnpos1.setText("    " + PTZposition[rg.getCheckedRadioButtonId()] + "    ");
                                break;
                            case 2:

                                prefs.edit().putString("cam" + camNR + "_pos2", PTZposition[rg.getCheckedRadioButtonId()]).apply();
                                if (PTZposition[rg.getCheckedRadioButtonId()].equals("EMPTY")) {
                                    prefs.edit().putString("cam" + camNR + "_pos2", "").apply();
                                }
                                btnpos2.setText("    " + PTZposition[rg.getCheckedRadioButtonId()] + "    ");

                                break;
                            case 3:

                                prefs.edit().putString("cam" + camNR + "_pos3", PTZposition[rg.getCheckedRadioButtonId()]).apply();
                                if (PTZposition[rg.getCheckedRadioButtonId()].equals("EMPTY")) {
                                    prefs.edit().putString("cam" + camNR + "_pos3", "").apply();
                                }
                                btnpos3.setText("    " + PTZposition[rg.getCheckedRadioButtonId()] + "    ");

                                break;
                            case 4:

                                prefs.edit().putString("cam" + camNR + "_pos4", PTZposition[rg.getCheckedRadioButtonId()]).apply();
                                if (PTZposition[rg.getCheckedRadioButtonId()].equals("EMPTY")) {
                                    prefs.edit().putString("cam" + camNR + "_pos4", "").apply();
                                }
                                btnpos4.setText("    " + PTZposition[rg.getCheckedRadioButtonId()] + "    ");
                                break;
                        }
                        dialog.dismiss();
                    }

                });

            }
            // Inside this static class, dialog refers to the activity's static progress dialog,
            // because the picker's local variable is out of scope here. It is dismissed whenever
            // one has been created.
            if (dialog!=null) {
                dialog.dismiss();}

            // The temporary reply file is removed after every fetch, successful or not.
            String filename = "result" + camNR + ".txt";

            File file = new File(con.getFilesDir() + "/" + filename);
            try {
                file.delete();
            } catch (Exception e) {
            }

        }


    }

}
