/*
 * Reads and switches a camera's motion-detection alarm over the camera's CGI HTTP interface, off
 * the UI thread. AlarmOnTask looks up the camera's address and credentials in default shared
 * preferences under keys built from "cam" plus the camera number, downloads the current
 * motion-detection config, and parses it into parallel name/value arrays. In status mode it only
 * records on or off under cam<N>_alarm; otherwise it sends a set command that repeats the fetched
 * settings with the enable flag changed. Both responses pass through files in the enclosing
 * activity's private storage, and onPostExecute reads the second one, reports any error in a Toast
 * and deletes both files.
 */
package talvofen.foscamwear;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Acts as the outer instance whose openFileOutput and getFilesDir the inner task calls for its
 * temporary files.
 */
public class Alarmutils extends AppCompatActivity {
    /**
     * Copies is into os in 1024-byte chunks until read returns -1. Any exception is caught and
     * dropped, so the caller gets no error signal; neither stream is closed here, so callers close
     * both.
     */
    public static void CopyStream(InputStream is, OutputStream os) {
        try {
            final int buffer_size = 1024;
            byte[] bytes = new byte[buffer_size];
            for (; ; ) {
                int count = is.read(bytes, 0, buffer_size);
                if (count == -1) {
                    break;
                }
                os.write(bytes, 0, count);

            }
        } catch (Exception ex) {
        }
    }


    /**
     * Inner, non-static class so it can reach the enclosing activity's file methods. The value
     * handed to onPostExecute is always camNR; success or failure travels in fout instead.
     */
    public class AlarmOnTask extends AsyncTask<String, String, String> {
        private final Boolean onlyStatus; // check only alarm status
        private final Boolean alarmON; // true=turn alarm on, false=turn alarm off
        private final Context con;
        private final String camNR; // camera #number
        /**
         * Error text for the user, where empty means no step failed. It is written on the
         * background thread and read in onPostExecute, which treats any non-empty value as an
         * error to show.
         */
        String fout = "";

        AlarmOnTask(Boolean onlyStatus, Boolean alarmON, String camNR, Context c) {
            this.onlyStatus = onlyStatus;
            this.alarmON = alarmON;
            this.camNR = camNR;
            con = c;
        }

        @Override
        protected String doInBackground(String... param) {
            Log.e("Hub", "alarmontask9 " + camNR);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);
            // Each setting is read per camera number, e.g. camNR "2" reads cam2_ip, cam2_port,
            // cam2_username and cam2_password.
            String camip = prefs.getString("cam" + camNR + "_ip", "");
            String camport = prefs.getString("cam" + camNR + "_port", "");
            String camun = prefs.getString("cam" + camNR + "_username", "");
            String campw = prefs.getString("cam" + camNR + "_password", "");
            // Fetches the current motion-detection settings so the set command can resend them
            // unchanged apart from the enable flag.
            String alarm_config = "http://" + camip + ":" + camport + "/cgi-bin/CGIProxy.fcgi?cmd=getMotionDetectConfig&usr=" + camun + "&pwd=" + campw;

            String alarm_string = null;
            try {
                URL alarm_URL = new URL(alarm_config);
                HttpURLConnection aconn = (HttpURLConnection) alarm_URL.openConnection();
                // 30-second connect and read limits stop an unreachable camera from stalling the
                // task indefinitely; a timeout arrives as an IOException, caught by the outer
                // handler.
                aconn.setConnectTimeout(30000);
                aconn.setReadTimeout(30000);
                aconn.setInstanceFollowRedirects(true);
                InputStream is = aconn.getInputStream();
                String filename = "alarmcfg" + camNR + ".txt";
                // The response is spooled to alarmcfg<N>.txt, named per camera so tasks for
                // different cameras write different files, and is then read back below.
                FileOutputStream os = openFileOutput(filename, Context.MODE_PRIVATE);
                CopyStream(is, os);
                os.close();
                is.close();
                // get the config from the camera into XML string
                String yourFilePath = getFilesDir() + "/" + filename;
                File yourFile = new File(yourFilePath);
                String aBuffer = "";
                try {
                    FileInputStream fIn = new FileInputStream(yourFile);
                    BufferedReader myReader = new BufferedReader(new InputStreamReader(fIn));
                    String aDataRow = "";
                    // Lines are joined without separators, so the parser below sees the whole
                    // document as one string.
                    while ((aDataRow = myReader.readLine()) != null) {
                        aBuffer += aDataRow;
                    }
                    myReader.close();
                    Integer mezokezd = 0;
                    Integer mezobezar = 0;
                    Integer ertekkezd = 0;
                    Integer ertekbezar = 0;
                    String mezonev = "";
                    // 44 slots, one per closing tag in the response: XMLfield gets the tag name
                    // and XMLsource its text, at the same index.
                    String[] XMLsource = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                            "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                            "", "", "", "", "", "", "", "", "", "", "", ""};
                    String[] XMLfield = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                            "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                            "", "", "", "", "", "", "", "", "", "", "", ""};

                    Integer j = 0;

                    // The scan starts at index 2. An opening '<' records mezokezd, the next '>'
                    // sets mezobezar and ertekkezd and so mezonev, and a '</' takes the text
                    // between ertekkezd and the '<' as the value and stores the pair at j.
                    // Example: for "xx<r><k>5</k></r>", "</k>" stores ("k","5") at 0, and "</r>"
                    // finds ertekkezd already reset to 0, so it stores ("","") at 1.
                    for (int i = 2; i < aBuffer.length(); i++) {
                        if (aBuffer.substring(i, i + 1).equals("<") && !(aBuffer.substring(i + 1, i + 2).equals("/"))) {
                            mezokezd = i;
                            mezobezar = 0;
                        } else if (aBuffer.substring(i, i + 1).equals("<") && aBuffer.substring(i + 1, i + 2).equals("/")) {

                            ertekbezar = i;
                            String mezoertek;

                            if (ertekkezd != 0) {
                                mezoertek = aBuffer.substring(ertekkezd + 1, ertekbezar);
                            } else {
                                mezoertek = "";
                                mezonev = "";
                            }
                            XMLsource[j] = mezoertek;
                            XMLfield[j] = mezonev;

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
                    // XML ready
                    // only status was required
                    if (onlyStatus) {
                        // The second parsed value is taken as the enable flag: "1" stores "on",
                        // and anything else, including an empty slot, stores "off". No command is
                        // sent in this mode.
                        prefs.edit().putString("cam" + camNR + "_alarm", XMLsource[1].equals("1") ? "on" : "off").apply();
                        return camNR;
                    } else {
                        // The preference is updated before the command is sent, so it shows the
                        // requested state even if the request below fails.
                        if (alarmON == false) {
                            alarm_string = "http://" + camip + ":" + camport + "/cgi-bin/CGIProxy.fcgi?cmd=setMotionDetectConfig&isEnable=0";
                            prefs.edit().putString("cam" + camNR + "_alarm", "off").apply();
                        } else {
                            alarm_string = "http://" + camip + ":" + camport + "/cgi-bin/CGIProxy.fcgi?cmd=setMotionDetectConfig&isEnable=1";
                            prefs.edit().putString("cam" + camNR + "_alarm", "on").apply();
                        }
                        // Slots from index 2 onward are copied back as query parameters until the
                        // first empty name, so a container slot with an empty name ends the list
                        // there. Example: names "a","b","" with values "1","5" append "&a=1&b=5".
                        Integer i = 2;
                        while (true) {
                            if (XMLfield[i].equals("")) {
                                break;
                            }
                            alarm_string = alarm_string + "&" + XMLfield[i] + "=" + XMLsource[i];
                            i++;
                        }
                        alarm_string = alarm_string + "&usr=" + camun + "&pwd=" + campw;
                        // the password is masked in the log
                        Log.e("alarmstr", alarm_string.replace("&pwd=" + campw, "&pwd=***"));
                    }
                } catch (IOException e) {

                    // Returning here skips the set command; onPostExecute shows this message.
                    fout = "Couldn't read the alarm config.";
                    return camNR;
                }
            } catch (IOException e) {
                // Covers both the HTTP fetch and opening the alarmcfg file for writing; a
                // status-only run that fails also ends here.
                fout = "Camera " + camNR + ": could not connect to the camera \n -> Check your IP/port/username/password";
                return camNR;
            }
            try {
                // execute alarm ON/OFF command
                URL alarm_URL = new URL(alarm_string);
                HttpURLConnection aconn = (HttpURLConnection) alarm_URL.openConnection();
                aconn.setConnectTimeout(30000);
                aconn.setReadTimeout(30000);
                aconn.setInstanceFollowRedirects(true);
                InputStream is = aconn.getInputStream();
                // save the XML result of the alarm command
                String filename3 = "result" + camNR + ".txt";
                String yourFilePath3 = getFilesDir() + "/" + filename3;
                File yourFile3 = new File(yourFilePath3);
                // Written by path rather than through openFileOutput; both resolve to the
                // activity's private files directory.
                FileOutputStream fos = new FileOutputStream(yourFile3);

                CopyStream(is, fos);
                fos.close();
                is.close();
            } catch (IOException e) {
                Log.e("Hub", "Error getting the image from server : " + e.getMessage());
                // With fout set, onPostExecute skips parsing result<N>.txt and only shows this
                // message.
                fout = "Camera " + camNR + ": could not connect to the camera \n -> Check your IP/port/username/password";
            }
            return camNR;
        }

        @Override
        protected void onPostExecute(String camNRo) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);


            String filename = "result" + camNR + ".txt";
            // The set response is parsed only after a successful set command; status-only runs and
            // failed runs fall through to showing fout, if any.
            if (fout.equals("") && !onlyStatus) {
                String aBuffer = "";
                String[] XMLsource = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                        "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                        "", "", "", "", "", "", "", "", "", "", "", ""};
                String[] XMLfield = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                        "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                        "", "", "", "", "", "", "", "", "", "", "", ""};
                String yourFilePath = getFilesDir() + "/" + filename;


                File yourFile = new File(yourFilePath);
                try {
                    FileInputStream fIn = new FileInputStream(yourFile);
                    BufferedReader myReader = new BufferedReader(new InputStreamReader(fIn));
                    String aDataRow = "";

                    while ((aDataRow = myReader.readLine()) != null) {
                        aBuffer += aDataRow;
                    }
                    myReader.close();
                } catch (IOException e) {
                    // On a read failure aBuffer stays empty, so nothing is parsed, XMLsource[0]
                    // stays "" and matches no case below, and this message is the one shown in the
                    // Toast.
                    fout = "Couldn't read the alarm result";
                }
                Integer mezokezd = 0;
                Integer mezobezar = 0;
                Integer ertekkezd = 0;
                Integer ertekbezar = 0;
                String mezonev = "";
                for (int i = 0; i < 40; i++) {
                    XMLsource[i] = "";
                    XMLfield[i] = "";
                }
                Integer j = 0;

                for (int i = 2; i < aBuffer.length(); i++) {


                    if (aBuffer.substring(i, i + 1).equals("<") && !(aBuffer.substring(i + 1, i + 2).equals("/"))) {
                        mezokezd = i;
                        mezobezar = 0;
                    } else if (aBuffer.substring(i, i + 1).equals("<") && aBuffer.substring(i + 1, i + 2).equals("/")) {

                        ertekbezar = i;
                        String mezoertek;
                        if (ertekkezd != 0) {
                            mezoertek = aBuffer.substring(ertekkezd + 1, ertekbezar);
                        } else {
                            mezoertek = "";
                            mezonev = "";
                        }
                        XMLsource[j] = mezoertek;
                        XMLfield[j] = mezonev;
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


                // The first parsed value is the CGI result code: "0" means success and shows
                // nothing, and other codes are mapped to text.
                if (XMLsource[0].equals("0")) {
                    if (alarmON) {
                    }
                } else {
                    // CGI result error code
                    switch (XMLsource[0]) {
                        // A code not listed here leaves fout as it was, which is empty unless the
                        // file read failed, so the Toast may show no text.
                        case "-1":
                            fout = "CGI request string format error";
                            break;
                        case "-2":
                            fout = "Username or password error";
                            break;
                        case "-3":
                            fout = "Access deny. Are you visitor?";
                            break;
                        case "-4":
                            fout = "CGI execute fail";
                            break;

                        case "-5":
                            fout = "Timeout";
                            break;
                        case "-6":
                            fout = "Reserve";
                            break;
                        case "-7":
                            fout = "Unknown error";
                            break;
                        case "-8":
                            fout = "Reserve";
                            break;
                    }
                    Toast.makeText(con, fout, Toast.LENGTH_LONG).show();
                }
            } else if (!fout.equals("")) {
                Toast.makeText(con, fout, Toast.LENGTH_LONG).show();
            }
            //cleanup
            String filename2 = "result" + camNR + ".txt";
            // Both temp files are deleted on every outcome, so each run starts from a fresh
            // download; delete reports a missing file by returning false rather than throwing.
            File yourFile2 = new File(getFilesDir() + "/" + filename2);
            try {
                yourFile2.delete();
            } catch (Exception e) {
            }
            String filename3 = "alarmcfg" + camNR + ".txt";
            File yourFile3 = new File(getFilesDir() + "/" + filename3);
            try {
                yourFile3.delete();
            } catch (Exception e) {
            }
        }
    }
}
