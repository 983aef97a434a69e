/*
 * Runs on the phone as a wearable listener. Text messages from the watch on /message_path are
 * split by their first five characters into camera commands: pan and tilt moves, preset positions,
 * motion alarm on or off and status, the infrared light, and snapshots. Cameras are identified by
 * a one-character number and configured in default shared preferences under cam<n>_ keys. Each
 * command is handed to an AsyncTask that builds an HTTP URL from that camera's scheme, ip, port,
 * user and password. The cam<n>_serie preference chooses the URL family: "9", the default, uses
 * the CGIProxy tasks, and any other value uses the 8x tasks built on the Apache client. Results go
 * back either as text replies that SendToDataLayerThread sends to every connected node, or, for
 * snapshots, as a PNG data item that sendPhoto posts under /image. Both return paths use the
 * lazily created googleClient, and tasks for one camera share scratch files such as result<n>.txt
 * in the private files directory.
 */
package talvofen.foscamwear;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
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

import org.apache.http.HttpEntity;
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
 * The tasks are non-static inner classes so they can call this service's openFileOutput,
 * getFilesDir and sendPhoto and can start SendToDataLayerThread. Each task therefore keeps a
 * reference to this service until its onPostExecute has run. A new task type must be an inner
 * class too, or it must be handed a context that offers these calls.
 */
public class ListenerService extends WearableListenerService {
    private static final String HELLO_WORLD_WEAR_PATH = "/hello-world-wear";
    /**
     * These are the data-item path and the asset key that the receiving side has to use to find
     * snapshots. sendPhoto also puts "time" and "camnr" entries into the same item, so one data
     * item carries the image, the moment it was sent and the camera it came from.
     */
    private static final String IMAGE_PATH = "/image";
    private static final String IMAGE_KEY = "photo";
    /**
     * Only the CLOSE command writes this field, and it sets the value back to "no". Other commands
     * leave it as it is.
     */
    private String feedON = "no";
    /**
     * This field is created on first need by initGoogleApiClient, either in onMessageReceived or
     * in sendPhoto. SendToDataLayerThread also uses it for every reply, so a reply can only be
     * sent after one of those two paths has created the client.
     */
    GoogleApiClient googleClient;

    /**
     * Dispatches one watch message. Only /message_path is handled here, and any other path goes to
     * the superclass. Each command only queues one or more tasks and returns at once. The watch
     * hears back only from the tasks' completion code, or, for a status request, partly from the
     * worker thread itself. The client is created before the switch because the replies and photos
     * sent later depend on it.
     */
    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        if (messageEvent.getPath().equals("/message_path")) {
            // new String(byte[]) decodes with the platform default charset, which matches the
            // getBytes call SendToDataLayerThread uses for replies. Every message must be at least
            // five characters long, or the substring below throws StringIndexOutOfBoundsException.
            final String message = new String(messageEvent.getData());
            if (googleClient == null) initGoogleApiClient();
            // All camera settings come from default shared preferences. Each branch below repeats
            // the cam<n>_serie lookup before it chooses a task, so a change to that preference
            // takes effect on the next message.
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ListenerService.this);
            String camNR;
            String IRON;

            // The command is chosen only by the first five characters. Any prefix that matches no
            // case falls to the default branch.
            switch (message.substring(0, 5)) { //Parse message
                case "PTZSE":
                    int camLeft, camUp, camDown, camRight;
                    // Positions in the message are fixed. Index 5 is the camera number, and
                    // indexes 6 to 9 are single digits for left, right, down and up, in that
                    // order. For example, "PTZSE31000" selects camera 3 with left set to 1 and the
                    // other three set to 0. A message shorter than ten characters makes substring
                    // throw, and a non-digit flag makes parseInt throw NumberFormatException.
                    String camNRo = message.substring(5, 6);
                    camLeft = Integer.parseInt(message.substring(6, 7));
                    camRight = Integer.parseInt(message.substring(7, 8));
                    camDown = Integer.parseInt(message.substring(8, 9));
                    camUp = Integer.parseInt(message.substring(9, 10));

                    Log.v("myTag", message);

                    // Any positive flag starts a move, and the flags are checked one by one. A
                    // message with left and up both set therefore queues two separate requests,
                    // and these can reach the camera in either order.
                    if (camLeft > 0) {
                        // A missing cam<n>_serie defaults to "9", so an unconfigured camera takes
                        // the CGIProxy branch. The 8x branch instead passes direction code "4" for
                        // left, and PTZmove8x copies it straight into the command parameter of its
                        // URL.
                        if (prefs.getString("cam" + camNRo + "_serie", "9").equals("9")) {
                            PTZmoveLeft camLeftm = new PTZmoveLeft(camNRo, getBaseContext());
                            // THREAD_POOL_EXECUTOR lets tasks run in parallel. A plain execute()
                            // would queue every AsyncTask in the process on one serial executor,
                            // so a camera that waits out its 30-second timeout would hold up every
                            // later command.
                            camLeftm.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            PTZmove8x camLeftm = new PTZmove8x(camNRo, getBaseContext(), "4");
                            camLeftm.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }

                        Log.v("balra", camLeft + "");
                    }

                    if (camRight > 0) {
                        if (prefs.getString("cam" + camNRo + "_serie", "9").equals("9")) {
                            PTZmoveRight camRightm = new PTZmoveRight(camNRo, getBaseContext());
                            camRightm.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            // For 8x cameras, right is sent as direction code "6".
                            PTZmove8x camLeftm = new PTZmove8x(camNRo, getBaseContext(), "6");
                            camLeftm.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }

                        Log.v("jobbra", camRight + "");
                    }

                    if (camDown > 0) {
                        if (prefs.getString("cam" + camNRo + "_serie", "9").equals("9")) {
                            PTZmoveDown camDownm = new PTZmoveDown(camNRo, getBaseContext());
                            camDownm.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            // For 8x cameras, down is sent as direction code "0".
                            PTZmove8x camLeftm = new PTZmove8x(camNRo, getBaseContext(), "0");
                            camLeftm.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                        Log.v("le", camDown + "");
                    }

                    if (camUp > 0) {
                        if (prefs.getString("cam" + camNRo + "_serie", "9").equals("9")) {
                            PTZmoveUp camUpm = new PTZmoveUp(camNRo, getBaseContext());
                            camUpm.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            // For 8x cameras, up is sent as direction code "2".
                            PTZmove8x camLeftm = new PTZmove8x(camNRo, getBaseContext(), "2");
                            camLeftm.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                        Log.v("fel", camUp + "");
                    }

                    // All four flags at zero means stop. The CGIProxy branch queues
                    // PTZmoveStopRun, and the 8x branch sends direction code "1". No other branch
                    // in this method sends a stop request.
                    if (camUp == 0 && camDown == 0 && camLeft == 0 && camRight == 0) {
                        if (prefs.getString("cam" + camNRo + "_serie", "9").equals("9")) {
                            PTZmoveStopRun camStopRun = new PTZmoveStopRun(camNRo, getBaseContext());
                            camStopRun.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            PTZmove8x camLeftm = new PTZmove8x(camNRo, getBaseContext(), "1");
                            camLeftm.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                        Log.v("stop", camUp + "");
                    }
                    break;

                // The CLOSE command only changes local state. No task is queued and nothing is
                // sent back to the watch.
                case "CLOSE": // Close feed preview
                    Log.e("Hub", "CLOSE");
                    feedON = "no";
                    break;

                case "CAPOS": // Camera set position command

                    // The tracking call goes through MyTracer only when MainActivity.gotrace is
                    // set. Here the demo flag only chooses the event category. In ALARM and GET S,
                    // demo mode also checks a usage counter.
                    if (MainActivity.demo) {
                        if (MainActivity.gotrace)
                            MyTracer.getInstance().trackEvent("Foscam wear DEMO", "CAMPO ACTION", "");
                    } else {
                        if (MainActivity.gotrace)
                            MyTracer.getInstance().trackEvent("Foscam wear", "CAMPO ACTION", "");
                    }

                    // Index 6 holds the preset slot, 1 to 4, and index 12 holds the camera number.
                    // Any other slot character matches no case, and then nothing is sent. The
                    // CGIProxy branch passes the preset name stored in cam<n>_pos<slot>, which is
                    // empty if unset. The 8x branch passes the slot digit itself, and SetPosTask8x
                    // maps that digit to a command code.
                    camNR = message.substring(12, 13);
                    switch (message.substring(6, 7)) {
                        case "1":
                            if (prefs.getString("cam" + camNR + "_serie", "9").equals("9")) {
                                SetPosTask cam1pos = new SetPosTask(camNR, getBaseContext(), prefs.getString("cam" + camNR + "_pos1", ""));
                                cam1pos.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                SetPosTask8x cam1pos = new SetPosTask8x(camNR, getBaseContext(), "1");
                                cam1pos.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                            break;
                        case "2":
                            if (prefs.getString("cam" + camNR + "_serie", "9").equals("9")) {
                                SetPosTask cam2pos = new SetPosTask(camNR, getBaseContext(), prefs.getString("cam" + camNR + "_pos2", ""));
                                cam2pos.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                SetPosTask8x cam1pos = new SetPosTask8x(camNR, getBaseContext(), "2");
                                cam1pos.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                            break;
                        case "3":
                            if (prefs.getString("cam" + camNR + "_serie", "9").equals("9")) {
                                SetPosTask cam3pos = new SetPosTask(camNR, getBaseContext(), prefs.getString("cam" + camNR + "_pos3", ""));
                                cam3pos.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                SetPosTask8x cam3pos = new SetPosTask8x(camNR, getBaseContext(), "3");
                                cam3pos.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                            break;
                        case "4":
                            if (prefs.getString("cam" + camNR + "_serie", "9").equals("9")) {
                                SetPosTask cam4pos = new SetPosTask(camNR, getBaseContext(), prefs.getString("cam" + camNR + "_pos4", ""));
                                cam4pos.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                SetPosTask8x cam4pos = new SetPosTask8x(camNR, getBaseContext(), "4");
                                cam4pos.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                            break;
                    }
                    break;


                case "ALARM": // Active/Deactive alarm command
                    // Outside demo mode the command always runs. In demo mode, alarm_action works
                    // as a countdown. It defaults to "20", and each ALARM that runs stores one
                    // less, so the first one stores "19". After twenty of them the value is "0",
                    // and from then on ALARM and GET S trace EXPIRED and reply "EXPIRED" to the
                    // watch. GET S checks the counter but never lowers it. A non-numeric stored
                    // value makes parseInt throw.
                    if ((!MainActivity.demo) || (MainActivity.demo && !prefs.getString("alarm_action", "20").equals("0"))) {
                        if (MainActivity.demo) {
                            prefs.edit().putString("alarm_action", "" + (Integer.parseInt(prefs.getString("alarm_action", "20")) - 1)).apply();
                            if (MainActivity.gotrace)
                                MyTracer.getInstance().trackEvent("Foscam wear DEMO", "ALARM ACTION", "");
                        } else {
                            if (MainActivity.gotrace)
                                MyTracer.getInstance().trackEvent("Foscam wear", "ALARM ACTION", "");
                        }
                        // Index 14 is the camera number. Indexes 6 to 8 are compared with "OFF",
                        // and any other text in those three places turns the alarm on.
                        camNR = message.substring(14, 15);
                        Boolean alarmON = true;
                        if (message.substring(6, 9).equals("OFF")) {
                            alarmON = false;
                        } else {
                            alarmON = true;
                        }

                        // Cameras 1 to 9 each have a case. Any other camera character falls
                        // through the switch, and nothing is sent, not even an error reply.
                        // Because onlyStatus is false, the task reads the motion configuration,
                        // writes it back with the new state, and then reports the outcome.
                        switch (camNR) {
                            case "1":
                                if (prefs.getString("cam" + camNR + "_serie", "9").equals("9")) {
                                    AlarmOnTask cam1alarm = new AlarmOnTask(false, alarmON, camNR, getBaseContext(), "");
                                    cam1alarm.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    AlarmOnTask8x cam1alarm = new AlarmOnTask8x(false, alarmON, camNR, getBaseContext());
                                    cam1alarm.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                                break;
                            case "2":
                                if (prefs.getString("cam" + camNR + "_serie", "9").equals("9")) {
                                    AlarmOnTask cam2alarm = new AlarmOnTask(false, alarmON, camNR, getBaseContext(), "");
                                    cam2alarm.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    AlarmOnTask8x cam2alarm = new AlarmOnTask8x(false, alarmON, camNR, getBaseContext());
                                    cam2alarm.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                                break;
                            case "3":
                                if (prefs.getString("cam" + camNR + "_serie", "9").equals("9")) {
                                    AlarmOnTask cam3alarm = new AlarmOnTask(false, alarmON, camNR, getBaseContext(), "");
                                    cam3alarm.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    AlarmOnTask8x cam3alarm = new AlarmOnTask8x(false, alarmON, camNR, getBaseContext());
                                    cam3alarm.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                                break;
                            case "4":
                                if (prefs.getString("cam" + camNR + "_serie", "9").equals("9")) {
                                    AlarmOnTask cam4alarm = new AlarmOnTask(false, alarmON, camNR, getBaseContext(), "");
                                    cam4alarm.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    AlarmOnTask8x cam4alarm = new AlarmOnTask8x(false, alarmON, camNR, getBaseContext());
                                    cam4alarm.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                                break;
                            case "5":
                                if (prefs.getString("cam" + camNR + "_serie", "9").equals("9")) {
                                    AlarmOnTask cam5alarm = new AlarmOnTask(false, alarmON, camNR, getBaseContext(), "");
                                    cam5alarm.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    AlarmOnTask8x cam5alarm = new AlarmOnTask8x(false, alarmON, camNR, getBaseContext());
                                    cam5alarm.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                                break;
                            case "6":
                                if (prefs.getString("cam" + camNR + "_serie", "9").equals("9")) {
                                    AlarmOnTask cam6alarm = new AlarmOnTask(false, alarmON, camNR, getBaseContext(), "");
                                    cam6alarm.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    AlarmOnTask8x cam6alarm = new AlarmOnTask8x(false, alarmON, camNR, getBaseContext());
                                    cam6alarm.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                                break;
                            case "7":
                                if (prefs.getString("cam" + camNR + "_serie", "9").equals("9")) {
                                    AlarmOnTask cam7alarm = new AlarmOnTask(false, alarmON, camNR, getBaseContext(), "");
                                    cam7alarm.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    AlarmOnTask8x cam7alarm = new AlarmOnTask8x(false, alarmON, camNR, getBaseContext());
                                    cam7alarm.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                                break;
                            case "8":
                                if (prefs.getString("cam" + camNR + "_serie", "9").equals("9")) {
                                    AlarmOnTask cam8alarm = new AlarmOnTask(false, alarmON, camNR, getBaseContext(), "");
                                    cam8alarm.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    AlarmOnTask8x cam8alarm = new AlarmOnTask8x(false, alarmON, camNR, getBaseContext());
                                    cam8alarm.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                                break;
                            case "9":
                                if (prefs.getString("cam" + camNR + "_serie", "9").equals("9")) {
                                    AlarmOnTask cam9alarm = new AlarmOnTask(false, alarmON, camNR, getBaseContext(), "");
                                    cam9alarm.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    AlarmOnTask8x cam9alarm = new AlarmOnTask8x(false, alarmON, camNR, getBaseContext());
                                    cam9alarm.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                                break;
                        }
                    } else {
                        if (MainActivity.gotrace)
                            MyTracer.getInstance().trackEvent("Foscam wear DEMO", "EXPIRED", "");
                        // The reply thread is started here and not awaited, so this callback
                        // returns while the data-layer send is still in progress.
                        SendToDataLayerThread thread = new SendToDataLayerThread("/message_path", "EXPIRED");
                        thread.start();
                    }
                    break;
                case "GET S": // Get status command
                    if ((!MainActivity.demo) || (MainActivity.demo && !prefs.getString("alarm_action", "20").equals("0"))) {
                        if (MainActivity.demo) {
                            if (MainActivity.gotrace)
                                MyTracer.getInstance().trackEvent("Foscam wear DEMO", "STATUS ACTION", "");
                        } else {
                            if (MainActivity.gotrace)
                                MyTracer.getInstance().trackEvent("Foscam wear", "STATUS ACTION", "");
                        }
                        // camArr builds the list of configured cameras for the watch. That list is
                        // handed to its send thread before any status task is queued.
                        String camstring = camArr();
                        SendToDataLayerThread thread = new SendToDataLayerThread("/message_path", camstring);
                        thread.start();

                        // camArr returns only "S." or "R." when cam1_ip is empty, and in that case
                        // no camera is polled. Otherwise each of cam1 to cam9 with a non-empty ip
                        // is polled on its own. A camera after a gap, such as cam3 set with cam2
                        // empty, is still polled here, even though camArr stopped listing at the
                        // gap.
                        if (!camstring.equals("S.") && !camstring.equals("R.")) {

                            if (!prefs.getString("cam1_ip", "").equals("")) {
                                if (prefs.getString("cam1_serie", "9").equals("9")) {
                                    // With onlyStatus set to true, both alarm task types only read
                                    // the camera state and reply, and the alarmON argument is
                                    // ignored.
                                    AlarmOnTask cam1alarm = new AlarmOnTask(true, false, "1", getApplicationContext(), "");
                                    cam1alarm.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    AlarmOnTask8x cam1alarm = new AlarmOnTask8x(true, false, "1", getBaseContext());
                                    cam1alarm.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }

                            if (!prefs.getString("cam2_ip", "").equals("")) {
                                if (prefs.getString("cam2_serie", "9").equals("9")) {
                                    AlarmOnTask cam2alarm = new AlarmOnTask(true, false, "2", getApplicationContext(), "");
                                    cam2alarm.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    AlarmOnTask8x cam2alarm = new AlarmOnTask8x(true, false, "2", getBaseContext());
                                    cam2alarm.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }

                            if (!prefs.getString("cam3_ip", "").equals("")) {
                                if (prefs.getString("cam3_serie", "9").equals("9")) {
                                    AlarmOnTask cam3alarm = new AlarmOnTask(true, false, "3", getApplicationContext(), "");
                                    cam3alarm.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    AlarmOnTask8x cam3alarm = new AlarmOnTask8x(true, false, "3", getBaseContext());
                                    cam3alarm.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }

                            if (!prefs.getString("cam4_ip", "").equals("")) {
                                if (prefs.getString("cam4_serie", "9").equals("9")) {
                                    AlarmOnTask cam4alarm = new AlarmOnTask(true, false, "4", getBaseContext(), "");
                                    cam4alarm.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    AlarmOnTask8x cam4alarm = new AlarmOnTask8x(true, false, "4", getBaseContext());
                                    cam4alarm.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }

                            if (!prefs.getString("cam5_ip", "").equals("")) {
                                if (prefs.getString("cam5_serie", "9").equals("9")) {
                                    AlarmOnTask cam5alarm = new AlarmOnTask(true, false, "5", getBaseContext(), "");
                                    cam5alarm.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    AlarmOnTask8x cam5alarm = new AlarmOnTask8x(true, false, "5", getBaseContext());
                                    cam5alarm.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }

                            if (!prefs.getString("cam6_ip", "").equals("")) {
                                if (prefs.getString("cam6_serie", "9").equals("9")) {
                                    AlarmOnTask cam6alarm = new AlarmOnTask(true, false, "6", getBaseContext(), "");
                                    cam6alarm.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    AlarmOnTask8x cam6alarm = new AlarmOnTask8x(true, false, "6", getBaseContext());
                                    cam6alarm.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }

                            if (!prefs.getString("cam7_ip", "").equals("")) {
                                if (prefs.getString("cam7_serie", "9").equals("9")) {
                                    AlarmOnTask cam7alarm = new AlarmOnTask(true, false, "7", getBaseContext(), "");
                                    cam7alarm.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    AlarmOnTask8x cam7alarm = new AlarmOnTask8x(true, false, "7", getBaseContext());
                                    cam7alarm.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }

                            if (!prefs.getString("cam8_ip", "").equals("")) {
                                if (prefs.getString("cam8_serie", "9").equals("9")) {
                                    AlarmOnTask cam8alarm = new AlarmOnTask(true, false, "8", getBaseContext(), "");
                                    cam8alarm.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    AlarmOnTask8x cam8alarm = new AlarmOnTask8x(true, false, "8", getBaseContext());
                                    cam8alarm.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }

                            if (!prefs.getString("cam9_ip", "").equals("")) {
                                if (prefs.getString("cam9_serie", "9").equals("9")) {
                                    AlarmOnTask cam9alarm = new AlarmOnTask(true, false, "9", getBaseContext(), "");
                                    cam9alarm.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    AlarmOnTask8x cam9alarm = new AlarmOnTask8x(true, false, "9", getBaseContext());
                                    cam9alarm.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }
                        }
                    } else {
                        if (MainActivity.gotrace)
                            MyTracer.getInstance().trackEvent("Foscam wear DEMO", "EXPIRED", "");
                        SendToDataLayerThread thread = new SendToDataLayerThread("/message_path", "EXPIRED");
                        thread.start();
                    }

                    break;

                case "GETPI": //Take a picture
                    if (MainActivity.demo) {
                        if (MainActivity.gotrace)
                            MyTracer.getInstance().trackEvent("Foscam wear DEMO", "GETPIC ACTION", "");
                    } else {
                        if (MainActivity.gotrace)
                            MyTracer.getInstance().trackEvent("Foscam wear", "GETPIC ACTION", "");
                    }

                    Log.e("Hub", "GETPIC");
                    // Index 11 is the camera number, and cameras other than 1 to 9 are ignored.
                    // The picture reaches the watch as a data item, not as a message reply, and a
                    // failed capture sends nothing back.
                    camNR = message.substring(11, 12);
                    switch (camNR) {
                        case "1":
                            if (prefs.getString("cam" + camNR + "_serie", "9").equals("9")) {
                                GetCameraPicture cam1pic = new GetCameraPicture(camNR, getBaseContext());
                                cam1pic.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                GetCameraPicture8x cam1pic = new GetCameraPicture8x(camNR, getBaseContext());
                                cam1pic.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                            break;
                        case "2":
                            if (prefs.getString("cam" + camNR + "_serie", "9").equals("9")) {
                                GetCameraPicture cam2pic = new GetCameraPicture(camNR, getBaseContext());
                                cam2pic.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                GetCameraPicture8x cam2pic = new GetCameraPicture8x(camNR, getBaseContext());
                                cam2pic.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                            break;
                        case "3":
                            if (prefs.getString("cam" + camNR + "_serie", "9").equals("9")) {
                                GetCameraPicture cam3pic = new GetCameraPicture(camNR, getBaseContext());
                                cam3pic.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                GetCameraPicture8x cam3pic = new GetCameraPicture8x(camNR, getBaseContext());
                                cam3pic.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                            break;
                        case "4":
                            if (prefs.getString("cam" + camNR + "_serie", "9").equals("9")) {
                                GetCameraPicture cam4pic = new GetCameraPicture(camNR, getBaseContext());
                                cam4pic.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                GetCameraPicture8x cam4pic = new GetCameraPicture8x(camNR, getBaseContext());
                                cam4pic.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                            break;
                        case "5":
                            if (prefs.getString("cam" + camNR + "_serie", "9").equals("9")) {
                                GetCameraPicture cam5pic = new GetCameraPicture(camNR, getBaseContext());
                                cam5pic.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                GetCameraPicture8x cam5pic = new GetCameraPicture8x(camNR, getBaseContext());
                                cam5pic.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                            break;
                        case "6":
                            if (prefs.getString("cam" + camNR + "_serie", "9").equals("9")) {
                                GetCameraPicture cam6pic = new GetCameraPicture(camNR, getBaseContext());
                                cam6pic.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                GetCameraPicture8x cam6pic = new GetCameraPicture8x(camNR, getBaseContext());
                                cam6pic.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                            break;
                        case "7":
                            if (prefs.getString("cam" + camNR + "_serie", "9").equals("9")) {
                                GetCameraPicture cam7pic = new GetCameraPicture(camNR, getBaseContext());
                                cam7pic.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                GetCameraPicture8x cam7pic = new GetCameraPicture8x(camNR, getBaseContext());
                                cam7pic.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                            break;
                        case "8":
                            if (prefs.getString("cam" + camNR + "_serie", "9").equals("9")) {
                                GetCameraPicture cam8pic = new GetCameraPicture(camNR, getBaseContext());
                                cam8pic.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                GetCameraPicture8x cam8pic = new GetCameraPicture8x(camNR, getBaseContext());
                                cam8pic.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                            break;
                        case "9":
                            if (prefs.getString("cam" + camNR + "_serie", "9").equals("9")) {
                                GetCameraPicture cam9pic = new GetCameraPicture(camNR, getBaseContext());
                                cam9pic.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                GetCameraPicture8x cam9pic = new GetCameraPicture8x(camNR, getBaseContext());
                                cam9pic.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                            break;
                    }
                    break;

                case "IRSET": //Set IR status
                    if (MainActivity.demo) {
                        if (MainActivity.gotrace)
                            MyTracer.getInstance().trackEvent("Foscam wear DEMO", "IRSET ACTION", "");
                    } else {
                        if (MainActivity.gotrace)
                            MyTracer.getInstance().trackEvent("Foscam wear", "IRSET ACTION", "");
                    }
                    // This uses the same layout as ALARM. Index 14 is the camera, and indexes 6 to
                    // 8 decide the state: "OFF" gives "0" and anything else gives "1". Both task
                    // kinds answer with a reply of the form "CAM<n> ALARM * IR <state>".
                    camNR = message.substring(14, 15);
                    if (message.substring(6, 9).equals("OFF")) {
                        IRON = "0";
                    } else {
                        IRON = "1";
                    }

                    switch (camNR) {
                        case "1":
                            if (prefs.getString("cam" + camNR + "_serie", "9").equals("9")) {
                                IrOnTask cam1ir = new IrOnTask(camNR, getBaseContext(), IRON);
                                cam1ir.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                IrOnTask8x cam1ir = new IrOnTask8x(camNR, getBaseContext(), IRON);
                                cam1ir.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                            break;
                        case "2":
                            if (prefs.getString("cam" + camNR + "_serie", "9").equals("9")) {
                                IrOnTask cam2ir = new IrOnTask(camNR, getBaseContext(), IRON);
                                cam2ir.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                IrOnTask8x cam2ir = new IrOnTask8x(camNR, getBaseContext(), IRON);
                                cam2ir.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                            break;
                        case "3":
                            if (prefs.getString("cam" + camNR + "_serie", "9").equals("9")) {
                                IrOnTask cam3ir = new IrOnTask(camNR, getBaseContext(), IRON);
                                cam3ir.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                IrOnTask8x cam3ir = new IrOnTask8x(camNR, getBaseContext(), IRON);
                                cam3ir.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                            break;
                        case "4":
                            if (prefs.getString("cam" + camNR + "_serie", "9").equals("9")) {
                                IrOnTask cam4ir = new IrOnTask(camNR, getBaseContext(), IRON);
                                cam4ir.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                IrOnTask8x cam4ir = new IrOnTask8x(camNR, getBaseContext(), IRON);
                                cam4ir.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                            break;
                        case "5":
                            if (prefs.getString("cam" + camNR + "_serie", "9").equals("9")) {
                                IrOnTask cam5ir = new IrOnTask(camNR, getBaseContext(), IRON);
                                cam5ir.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                IrOnTask8x cam5ir = new IrOnTask8x(camNR, getBaseContext(), IRON);
                                cam5ir.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                            break;
                        case "6":
                            if (prefs.getString("cam" + camNR + "_serie", "9").equals("9")) {
                                IrOnTask cam6ir = new IrOnTask(camNR, getBaseContext(), IRON);
                                cam6ir.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                IrOnTask8x cam6ir = new IrOnTask8x(camNR, getBaseContext(), IRON);
                                cam6ir.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                            break;
                        case "7":
                            if (prefs.getString("cam" + camNR + "_serie", "9").equals("9")) {
                                IrOnTask cam7ir = new IrOnTask(camNR, getBaseContext(), IRON);
                                cam7ir.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                IrOnTask8x cam7ir = new IrOnTask8x(camNR, getBaseContext(), IRON);
                                cam7ir.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                            break;
                        case "8":
                            if (prefs.getString("cam" + camNR + "_serie", "9").equals("9")) {
                                IrOnTask cam8ir = new IrOnTask(camNR, getBaseContext(), IRON);
                                cam8ir.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                IrOnTask8x cam8ir = new IrOnTask8x(camNR, getBaseContext(), IRON);
                                cam8ir.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                            break;
                        case "9":
                            if (prefs.getString("cam" + camNR + "_serie", "9").equals("9")) {
                                IrOnTask cam9ir = new IrOnTask(camNR, getBaseContext(), IRON);
                                cam9ir.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                IrOnTask8x cam9ir = new IrOnTask8x(camNR, getBaseContext(), IRON);
                                cam9ir.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                            break;
                    }
                    break;


                default:
                    // Any unknown prefix shows the whole payload as a short toast, and nothing is
                    // replied to the watch.
                    Toast.makeText(getApplicationContext(), "DEFAULT-> " + message, Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onMessageReceived(messageEvent);
        }
    }

    // Google Play Services
    private void initGoogleApiClient() {
        // The builder registers only the Wearable API. connect() starts connecting in the
        // background and returns at once, and nothing in this class waits for the connection to
        // finish before using the client.
        googleClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .build();

        googleClient.connect();
    }

    /**
     * Adds no behaviour of its own and only passes the event to the superclass.
     */
    @Override
    public void onPeerConnected(Node peer) {
        super.onPeerConnected(peer);
    }

    /**
     * Builds the camera list reply. It starts with "R." when the round preference is true or
     * unset, and "S." otherwise. One 11-character entry follows per camera: "2", the name cut or
     * padded to nine characters, then ".". Cameras are read from cam1 upward, and the loop stops
     * at the first empty ip. For example, with round unset and only cam1 named "Garage", the
     * result is "R.2Garage   .".
     */
    private String camArr() {
        String cam = "", arrString = "";

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        int i;

        if (prefs.getBoolean("round", true))
            arrString = "R.";
        else
            arrString = "S.";

        for (i = 1; !prefs.getString("cam" + i + "_ip", "").equals(""); i++) {
            // Ten spaces of padding give at least nine characters even for an empty name, so
            // substring(0, 9) cannot throw. Longer names are cut to nine characters. An unset name
            // becomes "Camera" + i, which for camera 1 turns into "Camera1  ".
            cam = prefs.getString("cam" + i + "_name", "Camera" + i) + "          ";
            arrString += "2" + cam.substring(0, 9)+".";
        }

        return arrString;
    }

    /**
     * Moves a CGIProxy camera to a named preset with ptzGotoPresetPoint. The constructor gets the
     * preset name read from cam<n>_pos<slot>. An unset slot still sends a request, with an empty
     * name parameter. The response is only written to result<n>.txt and then deleted. fout is set
     * on an I/O error, but it is never reported to the watch.
     */
    public class SetPosTask extends AsyncTask<String, String, String> {
        // Parameters
        String fout = "";
        private final String camNR;
        private final String posname;
        private final Context con;

        SetPosTask(String camNR, Context c, String posnr) {
            this.camNR = camNR;
            con = c;
            posname = posnr;
        }


        @Override
        protected String doInBackground(String... param) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);
            String camip = prefs.getString("cam" + camNR + "_ip", "");
            String camport = prefs.getString("cam" + camNR + "_port", "");
            String camun = prefs.getString("cam" + camNR + "_username", "");
            String campw = prefs.getString("cam" + camNR + "_password", "");
            String httpconn = prefs.getString("cam" + camNR + "_conn", "http");

            String ir_string = httpconn + "://" + camip + ":" + camport + "/cgi-bin/CGIProxy.fcgi?cmd=ptzGotoPresetPoint&name=" + posname + "&usr=" + camun + "&pwd=" + campw;
            // Spaces are the only characters encoded, as %20. Other URL-reserved characters in a
            // user name, password or preset name go into the query as they stand.
            ir_string = ir_string.replace(" ", "%20");
            try {
                URL imageUrl = new URL(ir_string);
                HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
                // The 30-second connect and read timeouts limit how long an unreachable camera can
                // keep a pool thread busy.
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.setInstanceFollowRedirects(true);
                // getInputStream sends the request. It throws IOException when the host cannot be
                // reached, and, as HttpURLConnection does, for HTTP statuses of 400 and above.
                // Either case sets fout.
                InputStream is = conn.getInputStream();

                // Every task for the same camera uses this one file name in the private files
                // directory. Tasks that run at the same time for one camera therefore write to and
                // delete the same file.
                String filename = "result" + camNR + ".txt";
                FileOutputStream os = openFileOutput(filename, Context.MODE_PRIVATE);

                Alarmutils.CopyStream(is, os);
                is.close();
                os.close();

            } catch (IOException e1) {
                fout = "Camera " + camNR + ": could not connect to the camera " + "\n -> Check your IP/port/username/password";
            }

            // The camera number is returned so that onPostExecute, which runs on the main thread,
            // can rebuild the file name it has to remove.
            return camNR;
        }


        /**
         * AsyncTask makes the fields written in doInBackground visible here, which is how fout
         * reaches the main thread. The success branch is empty, so success and failure end the
         * same way: the file is deleted and nothing is sent to the watch. File.delete returns
         * false rather than throwing when the file does not exist.
         */
        @Override
        protected void onPostExecute(String camNR) {
            if (fout.equals("")) {

            }
            String filename = "result" + camNR + ".txt";
            File file = new File(getFilesDir() + "/" + filename);
            try {
                file.delete();
            } catch (Exception e) { }

        }
    }

	/**
	 * Fetches a snapshot from a CGIProxy camera with snapPicture2 and decodes it straight from the
	 * HTTP stream, without writing a file. doInBackground returns a bitmap or null. Null comes
	 * from a connection error, or from a body that BitmapFactory cannot decode.
	 */
	public class GetCameraPicture extends AsyncTask<String, String, Bitmap> {
		// Parameters
        private String fout="";        
		private final String camNR;		
		private final Context con;
		
		GetCameraPicture(String camNR, Context c) {
			this.camNR = camNR;
			con = c;			
		}				
	
		@Override
		protected Bitmap doInBackground(String... param) {
            Bitmap myBitmap = null;

            Log.e("Hub", "getcamerapicture ");

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);

			String camip = prefs.getString("cam" + camNR+"_ip", "");
	    	String camport = prefs.getString("cam" + camNR+"_port", "");
            String camun = prefs.getString("cam" + camNR+"_username", "");
            String campw = prefs.getString("cam" + camNR+"_password", "");
            String httpconn = prefs.getString("cam" + camNR+"_conn", "http");

	    	String image_url = httpconn + "://" + camip + ":" + camport + "/cgi-bin/CGIProxy.fcgi?cmd=snapPicture2"+ "&usr=" + camun + "&pwd=" + campw;
			image_url = image_url.replace(" ", "%20");
            try {
				URL imageUrl = new URL(image_url);
				HttpURLConnection conn = (HttpURLConnection)imageUrl.openConnection();
				// Snapshots use 10-second timeouts, shorter than the 30 seconds the CGIProxy
				// command tasks allow.
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(10000);
				conn.setInstanceFollowRedirects(true);
				InputStream is = conn.getInputStream();
				// decodeStream reads the body and returns null, not an exception, when the data is
				// not an image. disconnect runs only on the success path, because getInputStream
				// throwing jumps straight to the catch.
				myBitmap = BitmapFactory.decodeStream(is);			    			
		    	conn.disconnect();			    	
		                                                
			} catch (IOException e1) {
				fout="Camera "  + camNR + ": could not connect to the camera "+"\n -> Check your IP/port/username/password";
			}        				
			return myBitmap;
		}
		@Override
		protected void onPreExecute() {
			
		}
		@Override
		protected void onProgressUpdate(String... values) { 			
        }
		@Override
	    protected void onPostExecute(Bitmap mybit) {
	    	// Success needs both an empty fout and a decoded bitmap. The image is scaled to
	    	// exactly 320 by 180 pixels without keeping its aspect ratio. A 1280x720 frame keeps
	    	// its 16:9 shape, but a 640x480 frame is squeezed. The result is then PNG-encoded and
	    	// posted as a data item.
	    	if (fout.equals("") && mybit != null)
                sendPhoto(toAsset(Bitmap.createScaledBitmap(mybit, 320, 180, false)), camNR);
            else {
            }
        }
	}

    /**
     * Does the same job for 8x cameras through snapshot.cgi, using the Apache client. Besides the
     * query parameters, the user name and password are also offered as credentials for any host
     * and realm. A 401 leaves the bitmap null without setting fout, so onPostExecute sends
     * nothing.
     */
    public class GetCameraPicture8x extends AsyncTask<String, String, Bitmap> {
        // Parameters
        private String fout="";
        private final String camNR;
        private final Context con;

        GetCameraPicture8x(String camNR, Context c) {
            this.camNR = camNR;
            con = c;
        }

        @Override
        protected Bitmap doInBackground(String... param) {
            Bitmap bmp = null;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);
            // fout is cleared before the request, so the success test in onPostExecute depends
            // only on this run.
            fout = "";

            String camip = prefs.getString("cam" + camNR + "_ip", "");
            String camport = prefs.getString("cam" + camNR + "_port", "");
            String camun = prefs.getString("cam" + camNR + "_username", "");
            String campw = prefs.getString("cam" + camNR + "_password", "");
            String httpconn = prefs.getString("cam" + camNR + "_conn", "http");

            String image_url = httpconn + "://" + camip + ":" + camport + "/snapshot.cgi?resolution=32&usr=" + camun + "&pwd=" + campw;
            image_url = image_url.replace(" ", "%20");


            // The same 15 seconds is used for the socket read timeout and for the connection
            // timeout.
            int timeoutConnection = 15000;
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutConnection);
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
            CredentialsProvider provider = new BasicCredentialsProvider();
            UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(camun, campw);
            provider.setCredentials(AuthScope.ANY, credentials);
            httpclient.setCredentialsProvider(provider);
            int response = 0;
            try {
                // Spaces were already replaced with %20 above, so a name or password that contains
                // a space still forms a URI that URI.create accepts.
                HttpGet httpget = new HttpGet(URI.create(image_url));
                final HttpResponse res = httpclient.execute(httpget);
                response = res.getStatusLine().getStatusCode();
                if (response != 401) {

                    HttpEntity entity = res.getEntity();

                    if (entity != null) {
                        InputStream is = entity.getContent();
                        // The body is decoded inside the try, before the finally block shuts the
                        // connection manager down. Shutting it down first would close the stream
                        // while the decoder is still reading it.
                        bmp = BitmapFactory.decodeStream(is);
                    }

                }
            } catch (IOException e) {
                fout=e.toString();
            } finally {
                // Shutting down releases the client's connection whatever the outcome, including a
                // 401 whose body was never read.
                httpclient.getConnectionManager().shutdown();
            }
            return bmp;
        }

        @Override
        protected void onPreExecute() {

        }
        @Override
        protected void onProgressUpdate(String... values) {
        }
        @Override
        protected void onPostExecute(Bitmap myBitmap) {



           if (fout.equals("") && myBitmap != null) {
               sendPhoto(toAsset(Bitmap.createScaledBitmap(myBitmap, 320, 180, false)), camNR);
           }else {
           }
        }
    }

	/**
	 * Sends one text message to every watch node connected at the time it runs. The node lookup
	 * and each send are blocking await calls, so a new thread is started per reply rather than
	 * blocking the caller. The send result is checked, but both outcomes are empty, so a failed
	 * send goes unnoticed.
	 */
	class SendToDataLayerThread extends Thread {
	    String path;
        String message;
	    // Constructor to send a message to the data layer
	    SendToDataLayerThread(String p, String msg) {
	        path = p;
            message = msg;
	    }

	    @Override
	    public void run() {
	        // With no connected node the loop body never runs, and the message is dropped.
	        NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(googleClient).await();
	        for (Node node : nodes.getNodes()) {
	            // getBytes uses the platform default charset, the same conversion
	            // onMessageReceived uses on incoming payloads.
	            MessageApi.SendMessageResult result = Wearable.MessageApi.sendMessage(googleClient, node.getId(), path, message.getBytes()).await();
	            if (result.getStatus().isSuccess()) {
	            }
	            else {
	            }
	        }
	    }
	}

    /**
     * Encodes the bitmap as PNG in memory and wraps the bytes in an Asset. PNG is lossless, so the
     * quality value 100 has no effect. The return value is computed before the finally block runs.
     * Closing a ByteArrayOutputStream frees no system resource, so the empty catch can never hide
     * a real failure.
     */
    private static Asset toAsset(Bitmap bitmap) {
        ByteArrayOutputStream byteStream = null;
        try {
            byteStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
            return Asset.createFromBytes(byteStream.toByteArray());
        } finally {
            if (null != byteStream) {
                try {
                    byteStream.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Publishes the snapshot as a data item at /image, so the watch receives it through the data
     * layer rather than as a message. If no client exists yet, it is created here, the same way
     * onMessageReceived does. putDataItem is asynchronous, and its callback is registered but does
     * nothing with either result.
     */
    private void sendPhoto(Asset asset, String camNR) {
        if(googleClient == null)
        initGoogleApiClient();

        // The data layer only reports items whose content changed. The millisecond timestamp makes
        // two snapshots of a still scene differ, so the second one is delivered too.
        long st=System.currentTimeMillis();
        PutDataMapRequest dataMap = PutDataMapRequest.create(IMAGE_PATH);
        dataMap.getDataMap().putAsset(IMAGE_KEY, asset);
        dataMap.getDataMap().putLong("time", st);
        dataMap.getDataMap().putString("camnr", camNR);
        PutDataRequest request = dataMap.asPutDataRequest();
        // setUrgent asks the data layer to sync this item right away rather than batching it.
        request.setUrgent();
        Wearable.DataApi.putDataItem(googleClient, request)
                .setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                    @Override
                    public void onResult(DataApi.DataItemResult dataItemResult) {
                        if (!dataItemResult.getStatus().isSuccess()) {

                        } else {

                        }
                    }
                });
    }

	/**
	 * Switches a CGIProxy camera's infrared LED, using openInfraLed for "1" and closeInfraLed for
	 * "0", and then reports back. If irON is neither value, ir_string stays empty and new URL
	 * throws MalformedURLException. That exception is an IOException, so fout is set and the watch
	 * gets IR 2.
	 */
	public class IrOnTask extends AsyncTask<String, String, String> {
        // Parameters
        String fout = "";
        private final String camNR;
        private final String irON;
		private final Context con;
	
		IrOnTask(String camNR, Context c, String iron) {
	    	this.camNR = camNR;
            con = c;
            irON = iron;
	    }				
	    
			
		@Override
		protected String doInBackground(String... param) {								              	    	
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);

			String camip = prefs.getString("cam" + camNR+"_ip", "");
	    	String camport = prefs.getString("cam" + camNR+"_port", "");
            String camun = prefs.getString("cam" + camNR+"_username", "");
            String campw = prefs.getString("cam" + camNR+"_password", "");
            String httpconn = prefs.getString("cam" + camNR+"_conn", "http");

            String ir_string = "";

            switch (irON) {
                case "1":
                    ir_string = httpconn + "://" + camip + ":" + camport + "/cgi-bin/CGIProxy.fcgi?cmd=openInfraLed&usr=" + camun + "&pwd=" + campw;
                    break;
                case "0":
                    ir_string = httpconn + "://" + camip + ":" + camport + "/cgi-bin/CGIProxy.fcgi?cmd=closeInfraLed&usr=" + camun + "&pwd=" + campw;
                    break;
            }

			ir_string = ir_string.replace(" ", "%20");
			try {
			    URL imageUrl = new URL(ir_string);
				HttpURLConnection conn = (HttpURLConnection)imageUrl.openConnection();
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				conn.setInstanceFollowRedirects(true);							    				
                InputStream is = conn.getInputStream();			    			                
                String filename="result"+camNR+".txt";
                FileOutputStream os = openFileOutput(filename, Context.MODE_PRIVATE);            
                Alarmutils.CopyStream(is, os);                							
                is.close();
				os.close();

                } catch (IOException e1) {
				fout="Camera "  + camNR + ": could not connect to the camera "+"\n -> Check your IP/port/username/password";
			}        				
			return camNR;
		}
		
		@Override
	    protected void onPostExecute(String camNR) {
            // The reply echoes the requested state rather than one read back from the camera. Any
            // request that completes without an IOException counts as success, and a failure
            // replies "IR 2".
            if (fout.equals("")) {
                if (irON.equals("1"))
                    new SendToDataLayerThread("/message_path", "CAM" + camNR + " ALARM * IR 1").start();
                else
                    new SendToDataLayerThread("/message_path", "CAM" + camNR + " ALARM * IR 0").start();
            } else {
                new SendToDataLayerThread("/message_path", "CAM" + camNR + " ALARM * IR 2").start();
            }
            // The file is deleted after either outcome. After a failure the file may not exist,
            // and then delete simply returns false.
            String filename = "result" + camNR + ".txt";
            File file = new File(getFilesDir() + "/" + filename);
            try {
                file.delete();
            } catch (Exception e) { }

        }
	}

    /**
     * The 8x version sends command 94 when irON is "0" and command 95 for any other value, through
     * the Apache client. Unlike IrOnTask, it stores the requested state in cam<n>_ir.
     * AlarmOnTask8x later puts that stored value into its status replies as the IR state.
     */
    public class IrOnTask8x extends AsyncTask<String, String, String> {
        // Parameters
        private String fout="";
        private final String camNR;
        private final String irON;
        private final Context con;

        IrOnTask8x(String camNR, Context c, String iron) {
            this.camNR = camNR;
            con = c;
            irON = iron;
        }



        @Override
        protected String doInBackground(String... param) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);

            fout = "";

            String camip = prefs.getString("cam" + camNR + "_ip", "");
            String camport = prefs.getString("cam" + camNR + "_port", "");
            String camun = prefs.getString("cam" + camNR + "_username", "");
            String campw = prefs.getString("cam" + camNR + "_password", "");
            String httpconn = prefs.getString("cam" + camNR + "_conn", "http");

            String image_url;
            if (irON.equals("0")) {
                // The preference is written before the request is sent, so it changes even when
                // the request then fails. apply() saves it asynchronously.
                image_url = httpconn + "://" + camip + ":" + camport + "/decoder_control.cgi?command=94&usr=" + camun + "&pwd=" + campw;
                prefs.edit().putString("cam" + camNR + "_ir", "0").apply();
            } else {
                image_url = httpconn + "://" + camip + ":" + camport + "/decoder_control.cgi?command=95&usr=" + camun + "&pwd=" + campw;
                prefs.edit().putString("cam" + camNR + "_ir", "1").apply();
            }
            image_url = image_url.replace(" ", "%20");


            int timeoutConnection = 15000;
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutConnection);
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
            CredentialsProvider provider = new BasicCredentialsProvider();
            UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(camun, campw);
            provider.setCredentials(AuthScope.ANY, credentials);
            httpclient.setCredentialsProvider(provider);
            int response = 0;
            try {
                HttpGet httpget = new HttpGet(URI.create(image_url));
                final HttpResponse res = httpclient.execute(httpget);
                // The status code is read but never tested, so a 401 still counts as success. Only
                // an IOException sets fout.
                response = res.getStatusLine().getStatusCode();

                } catch (IOException e) {
                fout=e.toString();
            } finally {
                httpclient.getConnectionManager().shutdown();
            }

         return camNR;
        }


        @Override
        protected void onPreExecute() {

        }
        @Override
        protected void onProgressUpdate(String... values) {
        }
        @Override
        protected void onPostExecute(String myBitmap) {



            // On success the reply echoes the requested state in the same form IrOnTask uses. On
            // failure nothing is sent, whereas IrOnTask replies IR 2.
            if (fout.equals("")) {
                if (irON.equals("1"))
                    new SendToDataLayerThread("/message_path", "CAM" + camNR + " ALARM * IR 1").start();
                else
                    new SendToDataLayerThread("/message_path", "CAM" + camNR + " ALARM * IR 0").start();
            }else {
            }
        }
    }

    /**
     * Maps slot "1" to "4" to command codes 31, 33, 35 and 37, and any other slot to 31. For
     * example, slot "3" sends command=35. The status code is not tested, and nothing is reported
     * to the watch.
     */
    public class SetPosTask8x extends AsyncTask<String, String, String> {
        // Parameters
        private String fout="";
        private final String camNR;
        private final String posnro;
        private final Context con;

        SetPosTask8x(String camNR, Context c, String posnr) {
            this.camNR = camNR;
            con = c;
            posnro = posnr;
        }



        @Override
        protected String doInBackground(String... param) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);

            fout = "";

            String camip = prefs.getString("cam" + camNR + "_ip", "");
            String camport = prefs.getString("cam" + camNR + "_port", "");
            String camun = prefs.getString("cam" + camNR + "_username", "");
            String campw = prefs.getString("cam" + camNR + "_password", "");
            String httpconn = prefs.getString("cam" + camNR + "_conn", "http");

            String posstr;
            switch (posnro) {
                case "1":
                    posstr="31";
                    break;
                case "2":
                    posstr="33";
                    break;
                case "3":
                    posstr="35";
                    break;
                case "4":
                    posstr="37";
                    break;
                default:
                    posstr="31";
                    break;
            }
            String image_url;

            image_url = httpconn + "://" + camip + ":" + camport + "/decoder_control.cgi?command="+posstr+"&usr=" + camun + "&pwd=" + campw;

            image_url = image_url.replace(" ", "%20");


            int timeoutConnection = 15000;
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutConnection);
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
            CredentialsProvider provider = new BasicCredentialsProvider();
            UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(camun, campw);
            provider.setCredentials(AuthScope.ANY, credentials);
            httpclient.setCredentialsProvider(provider);
            int response = 0;
            try {
                HttpGet httpget = new HttpGet(URI.create(image_url));
                final HttpResponse res = httpclient.execute(httpget);
                response = res.getStatusLine().getStatusCode();

            } catch (IOException e) {
                fout=e.toString();
            } finally {
                httpclient.getConnectionManager().shutdown();
            }

            return camNR;
        }


        @Override
        protected void onPreExecute() {

        }
        @Override
        protected void onProgressUpdate(String... values) {
        }
        /**
         * Both branches are empty, so this task ends with no reply, no tracking and no file
         * cleanup. It writes no file in any case.
         */
        @Override
        protected void onPostExecute(String myBitmap) {



            if (fout.equals("")) {

            }else {
            }
        }
    }


    /**
     * Sends ptzMoveLeft for the flag at message index 6. Like the other CGIProxy moves, it writes
     * the response to result<n>.txt and deletes that file in onPostExecute, and it sends no reply
     * to the watch.
     */
    public class PTZmoveLeft extends AsyncTask<String, String, String> {
        // Parameters
        String fout = "";
        private final String camNR;
        private final Context con;

        PTZmoveLeft(String camNR, Context c) {
            this.camNR = camNR;
            con = c;
        }



        @Override
        protected String doInBackground(String... param) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);
            String camip = prefs.getString("cam" + camNR + "_ip", "");
            String camport = prefs.getString("cam" + camNR + "_port", "");
            String camun = prefs.getString("cam" + camNR + "_username", "");
            String campw = prefs.getString("cam" + camNR + "_password", "");
            String httpconn = prefs.getString("cam" + camNR + "_conn", "http");

            String ptz_string = httpconn + "://" + camip + ":" + camport + "/cgi-bin/CGIProxy.fcgi?cmd=ptzMoveLeft&usr=" + camun + "&pwd=" + campw;


            ptz_string = ptz_string.replace(" ", "%20");
            try {
                URL imageUrl = new URL(ptz_string);
                HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.setInstanceFollowRedirects(true);
                InputStream is = conn.getInputStream();

                String filename = "result" + camNR + ".txt";
                FileOutputStream os = openFileOutput(filename, Context.MODE_PRIVATE);

                Alarmutils.CopyStream(is, os);
                is.close();
                os.close();

            } catch (IOException e1) {
                fout = "Camera " + camNR + ": could not connect to the camera " + "\n -> Check your IP/port/username/password";
            }

            return camNR;
        }


        /**
         * On success a tracking event is recorded, but only when gotrace is set, and " DEMO" is
         * added to the category in demo mode. A failure is neither tracked nor reported.
         */
        @Override
        protected void onPostExecute(String camNR) {
            String strdemo;
            if (MainActivity.demo)
                strdemo = " DEMO";
            else
                strdemo = "";

            if (fout.equals("")) {
                if (MainActivity.gotrace)
                    MyTracer.getInstance().trackEvent("Foscam" + strdemo, "PTZmove", " left");
            } else {
            }
            String filename = "result" + camNR + ".txt";
            File file = new File(getFilesDir() + "/" + filename);
            try {
                file.delete();
            } catch (Exception e) { }

        }
    }

    /**
     * Sends ptzMoveRight for the flag at message index 7. On success it tracks a " right" event,
     * using the same rules as PTZmoveLeft.
     */
    public class PTZmoveRight extends AsyncTask<String, String, String> {
        // Parameters
        String fout = "";
        private final String camNR;
        private final Context con;

        PTZmoveRight(String camNR, Context c) {
            this.camNR = camNR;
            con = c;
        }



        @Override
        protected String doInBackground(String... param) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);
            String camip = prefs.getString("cam" + camNR + "_ip", "");
            String camport = prefs.getString("cam" + camNR + "_port", "");
            String camun = prefs.getString("cam" + camNR + "_username", "");
            String campw = prefs.getString("cam" + camNR + "_password", "");
            String httpconn = prefs.getString("cam" + camNR + "_conn", "http");

            String ptz_string = httpconn + "://" + camip + ":" + camport + "/cgi-bin/CGIProxy.fcgi?cmd=ptzMoveRight&usr=" + camun + "&pwd=" + campw;


            ptz_string = ptz_string.replace(" ", "%20");
            try {
                URL imageUrl = new URL(ptz_string);
                HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.setInstanceFollowRedirects(true);
                InputStream is = conn.getInputStream();

                String filename = "result" + camNR + ".txt";
                FileOutputStream os = openFileOutput(filename, Context.MODE_PRIVATE);

                Alarmutils.CopyStream(is, os);
                is.close();
                os.close();

            } catch (IOException e1) {
                fout = "Camera " + camNR + ": could not connect to the camera " + "\n -> Check your IP/port/username/password";
            }

            return camNR;
        }


        @Override
        protected void onPostExecute(String camNR) {
            String strdemo;
            if (MainActivity.demo)
                strdemo = " DEMO";
            else
                strdemo = "";

            if (fout.equals("")) {
                if (MainActivity.gotrace)
                    MyTracer.getInstance().trackEvent("Foscam" + strdemo, "PTZmove", " right");
            } else {
            }
            String filename = "result" + camNR + ".txt";
            File file = new File(getFilesDir() + "/" + filename);
            try {
                file.delete();
            } catch (Exception e) { }

        }
    }

    /**
     * Sends ptzMoveUp for the flag at message index 9. A message with both up and down set queues
     * this task and PTZmoveDown together.
     */
    public class PTZmoveUp extends AsyncTask<String, String, String> {
        // Parameters
        String fout = "";
        private final String camNR;
        private final Context con;

        PTZmoveUp(String camNR, Context c) {
            this.camNR = camNR;
            con = c;
        }



        @Override
        protected String doInBackground(String... param) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);
            String camip = prefs.getString("cam" + camNR + "_ip", "");
            String camport = prefs.getString("cam" + camNR + "_port", "");
            String camun = prefs.getString("cam" + camNR + "_username", "");
            String campw = prefs.getString("cam" + camNR + "_password", "");
            String httpconn = prefs.getString("cam" + camNR + "_conn", "http");

            String ptz_string = httpconn + "://" + camip + ":" + camport + "/cgi-bin/CGIProxy.fcgi?cmd=ptzMoveUp&usr=" + camun + "&pwd=" + campw;


            ptz_string = ptz_string.replace(" ", "%20");
            try {
                URL imageUrl = new URL(ptz_string);
                HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.setInstanceFollowRedirects(true);
                InputStream is = conn.getInputStream();

                String filename = "result" + camNR + ".txt";
                FileOutputStream os = openFileOutput(filename, Context.MODE_PRIVATE);

                Alarmutils.CopyStream(is, os);
                is.close();
                os.close();

            } catch (IOException e1) {
                fout = "Camera " + camNR + ": could not connect to the camera " + "\n -> Check your IP/port/username/password";
            }

            return camNR;
        }


        @Override
        protected void onPostExecute(String camNR) {
            String strdemo;
            if (MainActivity.demo)
                strdemo = " DEMO";
            else
                strdemo = "";

            if (fout.equals("")) {
                if (MainActivity.gotrace)
                    MyTracer.getInstance().trackEvent("Foscam" + strdemo, "PTZmove", " up");
            } else {
            }
            String filename = "result" + camNR + ".txt";
            File file = new File(getFilesDir() + "/" + filename);
            try {
                file.delete();
            } catch (Exception e) { }

        }
    }

    /**
     * Sends ptzMoveDown for the flag at message index 8. It follows the same write-then-delete
     * pattern with result<n>.txt as the other CGIProxy moves.
     */
    public class PTZmoveDown extends AsyncTask<String, String, String> {
        // Parameters
        String fout = "";
        private final String camNR;
        private final Context con;

        PTZmoveDown(String camNR, Context c) {
            this.camNR = camNR;
            con = c;
        }



        @Override
        protected String doInBackground(String... param) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);
            String camip = prefs.getString("cam" + camNR + "_ip", "");
            String camport = prefs.getString("cam" + camNR + "_port", "");
            String camun = prefs.getString("cam" + camNR + "_username", "");
            String campw = prefs.getString("cam" + camNR + "_password", "");
            String httpconn = prefs.getString("cam" + camNR + "_conn", "http");

            String ptz_string = httpconn + "://" + camip + ":" + camport + "/cgi-bin/CGIProxy.fcgi?cmd=ptzMoveDown&usr=" + camun + "&pwd=" + campw;


            ptz_string = ptz_string.replace(" ", "%20");
            try {
                URL imageUrl = new URL(ptz_string);
                HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.setInstanceFollowRedirects(true);
                InputStream is = conn.getInputStream();

                String filename = "result" + camNR + ".txt";
                FileOutputStream os = openFileOutput(filename, Context.MODE_PRIVATE);

                Alarmutils.CopyStream(is, os);
                is.close();
                os.close();

            } catch (IOException e1) {
                fout = "Camera " + camNR + ": could not connect to the camera " + "\n -> Check your IP/port/username/password";
            }

            return camNR;
        }


        @Override
        protected void onPostExecute(String camNR) {
            String strdemo;
            if (MainActivity.demo)
                strdemo = " DEMO";
            else
                strdemo = "";

            if (fout.equals("")) {
                if (MainActivity.gotrace)
                    MyTracer.getInstance().trackEvent("Foscam" + strdemo, "PTZmove", " up");
            } else {
            }
            String filename = "result" + camNR + ".txt";
            File file = new File(getFilesDir() + "/" + filename);
            try {
                file.delete();
            } catch (Exception e) { }

        }
    }

    /**
     * Sends the direction code chosen in onMessageReceived as decoder_control's command: 4 for
     * left, 6 for right, 0 for down, 2 for up and 1 for stop. The status code is not tested, and
     * neither outcome in onPostExecute has any effect.
     */
    public class PTZmove8x extends AsyncTask<String, String, String> {
        // Parameters
        private String fout="";
        private final String camNR;
        private final String posnro;
        private final Context con;

        PTZmove8x(String camNR, Context c, String posnr) {
            this.camNR = camNR;
            con = c;
            posnro = posnr;
        }



        @Override
        protected String doInBackground(String... param) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);

            fout = "";

            String camip = prefs.getString("cam" + camNR + "_ip", "");
            String camport = prefs.getString("cam" + camNR + "_port", "");
            String camun = prefs.getString("cam" + camNR + "_username", "");
            String campw = prefs.getString("cam" + camNR + "_password", "");
            String httpconn = prefs.getString("cam" + camNR + "_conn", "http");

            String image_url;

            image_url = httpconn + "://" + camip + ":" + camport + "/decoder_control.cgi?command="+posnro+"&usr=" + camun + "&pwd=" + campw;

            image_url = image_url.replace(" ", "%20");


            int timeoutConnection = 15000;
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutConnection);
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
            CredentialsProvider provider = new BasicCredentialsProvider();
            UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(camun, campw);
            provider.setCredentials(AuthScope.ANY, credentials);
            httpclient.setCredentialsProvider(provider);
            int response = 0;
            try {
                HttpGet httpget = new HttpGet(URI.create(image_url));
                final HttpResponse res = httpclient.execute(httpget);
                response = res.getStatusLine().getStatusCode();

            } catch (IOException e) {
                fout=e.toString();
            } finally {
                httpclient.getConnectionManager().shutdown();
            }

            return camNR;
        }


        @Override
        protected void onPreExecute() {

        }
        @Override
        protected void onProgressUpdate(String... values) {
        }
        @Override
        protected void onPostExecute(String myBitmap) {



            if (fout.equals("")) {

            }else {
            }
        }
    }


        /**
         * Sends ptzStopRun when all four PTZSE flags are zero. Unlike the four move tasks, it
         * records no tracking event on success.
         */
        public class PTZmoveStopRun extends AsyncTask<String, String, String> {
        // Parameters
        String fout = "";
        private final String camNR;
        private final Context con;

        PTZmoveStopRun(String camNR, Context c) {
            this.camNR = camNR;
            con = c;
        }



        @Override
        protected String doInBackground(String... param) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);
            String camip = prefs.getString("cam" + camNR + "_ip", "");
            String camport = prefs.getString("cam" + camNR + "_port", "");
            String camun = prefs.getString("cam" + camNR + "_username", "");
            String campw = prefs.getString("cam" + camNR + "_password", "");
            String httpconn = prefs.getString("cam" + camNR + "_conn", "http");

            String ptz_string = httpconn + "://" + camip + ":" + camport + "/cgi-bin/CGIProxy.fcgi?cmd=ptzStopRun&usr=" + camun + "&pwd=" + campw;


            ptz_string = ptz_string.replace(" ", "%20");
            try {
                URL imageUrl = new URL(ptz_string);
                HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.setInstanceFollowRedirects(true);
                InputStream is = conn.getInputStream();

                String filename = "result" + camNR + ".txt";
                FileOutputStream os = openFileOutput(filename, Context.MODE_PRIVATE);

                Alarmutils.CopyStream(is, os);
                is.close();
                os.close();

            } catch (IOException e1) {
                fout = "Camera " + camNR + ": could not connect to the camera " + "\n -> Check your IP/port/username/password";
            }

            return camNR;
        }


        @Override
        protected void onPostExecute(String camNR) {


            if (fout.equals("")) {

            } else {

            }
            String filename = "result" + camNR + ".txt";
            File file = new File(getFilesDir() + "/" + filename);
            try {
                file.delete();
            } catch (Exception e) { }

        }
    }


	/**
	 * Reads, and optionally rewrites, a CGIProxy camera's motion-detection setting in up to three
	 * requests. First, getDevState is fetched for infraLedState. Next, the motion configuration is
	 * fetched and its fields are kept in order. With onlyStatus the task replies the state and
	 * stops. Otherwise it sends that configuration back with isEnable replaced, and onPostExecute
	 * reports the camera's result code. A failed device-state fetch does not stop the task, but a
	 * failed configuration fetch ends it before any change is sent.
	 */
	public class AlarmOnTask extends AsyncTask<String, String, String> {
		// Parameters
        String fout="";
        private final Boolean onlyStatus;
	    private final Boolean alarmON;
		private final String camNR;		
		private final Context con;
	
		AlarmOnTask(Boolean onlyStatus, Boolean alarmON, String camNR, Context c, String iron) {
	    	this.onlyStatus = onlyStatus;
	    	this.alarmON = alarmON;
	    	this.camNR = camNR;
	    	con = c;			
	    }				
	    
			
		@Override
		protected String doInBackground(String... param) {
			
								              	    	
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);

			String camip = prefs.getString("cam" + camNR+"_ip", "");
	    	String camport = prefs.getString("cam" + camNR+"_port", "");
            String camun = prefs.getString("cam" + camNR+"_username", "");
            String campw = prefs.getString("cam" + camNR+"_password", "");
            String httpconn = prefs.getString("cam" + camNR+"_conn", "http");

            String alarm_config = httpconn + "://" + camip + ":" + camport + "/cgi-bin/CGIProxy.fcgi?cmd=getDevState&usr=" + camun + "&pwd=" + campw;
			alarm_config = alarm_config.replace(" ", "%20");

            Integer mezokezd, mezobezar, ertekkezd, ertekbezar, j;
            String mezonev, mezoertek, ActAlarmStatus, InfraStatus;

            ActAlarmStatus = "-";
            InfraStatus = "-";
            mezokezd = 0;
            mezobezar = 0;
            ertekkezd = 0;
            ertekbezar = 0;
            mezonev = "";
            // ActAlarmStatus is overwritten to "3" once the motion configuration has been read, so
            // a configuration without an isEnable field reports 3. InfraStatus stays "-" unless an
            // infraLedState field is found.
            ActAlarmStatus = "1";

            // These arrays hold parsed values and tag names, indexed in the order that closing
            // tags appear, with 44 slots each. A response with more closing tags than that makes
            // the parser throw ArrayIndexOutOfBoundsException, which no catch here handles.
            String[] XMLsourceIR = {"", "", "", "", "", "", "", "", "", "", "",
                    "", "", "", "", "", "", "", "", "", "", "",
                    "", "", "", "", "", "", "", "", "", "", "",
                    "", "", "", "", "", "", "", "", "", "", ""};
            String[] XMLfieldIR = {"", "", "", "", "", "", "", "", "", "", "",
                    "", "", "", "", "", "", "", "", "", "", "",
                    "", "", "", "", "", "", "", "", "", "", "",
                    "", "", "", "", "", "", "", "", "", "", ""};
            j = 0;
            try {
			    URL imageUrl = new URL(alarm_config);
				HttpURLConnection conn = (HttpURLConnection)imageUrl.openConnection();
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				conn.setInstanceFollowRedirects(true);							    				
                InputStream is = conn.getInputStream();			    			                
                // The device state is saved to ircfg<n>.txt and then read back from the private
                // files directory to be parsed.
                String filename="ircfg"+camNR+".txt";
                FileOutputStream os = openFileOutput(filename, Context.MODE_PRIVATE);            
                Alarmutils.CopyStream(is, os);                							
                is.close();
				os.close();

                String aBuffer = "";
                File f = new File(getFilesDir() + "/" + filename);
                try {
                    FileInputStream fIn = new FileInputStream(f);
                    BufferedReader myReader = new BufferedReader(
                            new InputStreamReader(fIn));
                    String aDataRow = "";
                    while ((aDataRow = myReader.readLine()) != null) {
                        // Lines are joined without separators, so a tag split across lines is
                        // parsed as if it were on one line, and line breaks never appear in
                        // values.
                        aBuffer += aDataRow;
                    }
                    myReader.close();
                    // Single pass over characters. A '<' not followed by '/' stores the tag start
                    // in mezokezd. The next '>' sets mezobezar and ertekkezd, making the text
                    // between them the tag name. A '<' followed by '/' stores the text after
                    // ertekkezd at index j. For example,
                    // <x><result>0</result><isEnable>1</isEnable></x> gives the names result,
                    // isEnable and "" with the values 0, 1 and "". Scanning starts at index 2, so
                    // a '<' among the first two characters is ignored.
                    for (int i = 2; i < aBuffer.length(); i++) {
                        //Mező kezdete
                        if (aBuffer.substring(i, i + 1).equals("<") && !aBuffer.substring(i + 1, i + 2).equals("/")) {
                            mezokezd = i;
                            mezobezar = 0;
                        }
                        //Új mező
                        if (aBuffer.substring(i, i + 1).equals("<")  && aBuffer.substring(i + 1, i + 2).equals("/")) {
                            ertekbezar = i;
                            // ertekkezd is zero when no opening tag's '>' has been seen since the
                            // last close, as at an outer end tag. In that case both the name and
                            // the value are stored as empty, and that empty name later marks the
                            // end of the field list.
                            if (ertekkezd != 0 )
                                mezoertek = aBuffer.substring(ertekkezd + 1, ertekbezar);
                            else
                                mezoertek = mezonev = "";
                            //Az aktuális mező beleszámlálása
                            XMLsourceIR[j] = mezoertek;
                            XMLfieldIR[j] = mezonev;
                            // Only the infraLedState value is taken from this response into the
                            // status that is reported.
                            if (mezonev.equals("infraLedState"))
                                InfraStatus=mezoertek;
                            ertekkezd = 0;
                            mezokezd = 0;
                            mezobezar = 0;
                            j += 1;
                        }
                        //Érték kezdete
                        if (aBuffer.substring(i, i + 1).equals(">")) {

                            if (mezokezd != 0) {
                                mezobezar = i;
                                ertekkezd = i;
                            }
                        }
                        //Meglett a mező neve
                        if (mezokezd != 0 && mezobezar != 0) {
                            mezonev = aBuffer.substring(mezokezd + 1, mezobezar);
                        }


                    }//Fájl végéig végigolvastuk

                } catch (IOException e) {
                    fout="Couldn't read the ir config."+camip;
                }


			} catch (IOException e1) {
				fout="Camera "  + camNR + ": could not connect to the camera "+"\n -> Check your IP/port/username/password";
			}

            // cam<n>_alarminfo defaults to "V0". Any other value selects getMotionDetectConfig1,
            // and the set request further down makes the same choice.
            if (prefs.getString("cam" + camNR+"_alarminfo", "V0").equals("V0"))
                alarm_config = httpconn + "://" + camip + ":" + camport + "/cgi-bin/CGIProxy.fcgi?cmd=getMotionDetectConfig&usr=" + camun + "&pwd=" + campw;
            else
                alarm_config = httpconn + "://" + camip + ":" + camport + "/cgi-bin/CGIProxy.fcgi?cmd=getMotionDetectConfig1&usr=" + camun + "&pwd=" + campw;


            alarm_config = alarm_config.replace(" ", "%20");

            // The parser positions are cleared so that this second parse starts from the same
            // state as the first.
            mezokezd = 0;
            mezobezar = 0;
            ertekkezd = 0;
            ertekbezar = 0;
            mezonev = "";

            String[] XMLsource = {"", "", "", "", "", "", "", "", "", "", "",
                    "", "", "", "", "", "", "", "", "", "", "",
                    "", "", "", "", "", "", "", "", "", "", "",
                    "", "", "", "", "", "", "", "", "", "", ""};
            String[] XMLfield = {"", "", "", "", "", "", "", "", "", "", "",
                    "", "", "", "", "", "", "", "", "", "", "",
                    "", "", "", "", "", "", "", "", "", "", "",
                    "", "", "", "", "", "", "", "", "", "", ""};
            j = 0;
            try {
                URL imageUrl = new URL(alarm_config);
                HttpURLConnection conn = (HttpURLConnection)imageUrl.openConnection();
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.setInstanceFollowRedirects(true);
                InputStream is = conn.getInputStream();
                // The motion configuration is saved to alarmcfg<n>.txt, which onPostExecute
                // deletes whatever the outcome.
                String filename="alarmcfg"+camNR+".txt";
                FileOutputStream os = openFileOutput(filename, Context.MODE_PRIVATE);
                Alarmutils.CopyStream(is, os);
                is.close();
                os.close();

                String aBuffer = "";
                File f = new File(getFilesDir() + "/" + filename);
                try {
                    FileInputStream fIn = new FileInputStream(f);
                    BufferedReader myReader = new BufferedReader(
                            new InputStreamReader(fIn));
                    String aDataRow = "";
                    while ((aDataRow = myReader.readLine()) != null) {
                        aBuffer += aDataRow;
                    }
                    myReader.close();
                    // From this point a configuration that has no isEnable field reports alarm
                    // status 3. If the file cannot be read, the task returns early and no status
                    // is sent at all.
                    ActAlarmStatus = "3";
                    for (int i = 2; i < aBuffer.length(); i++) {
                        //Mező kezdete
                        if (aBuffer.substring(i, i + 1).equals("<") && !aBuffer.substring(i + 1, i + 2).equals("/")) {
                            mezokezd = i;
                            mezobezar = 0;
                        }
                        //Új mező
                        if (aBuffer.substring(i, i + 1).equals("<")  && aBuffer.substring(i + 1, i + 2).equals("/")) {
                            ertekbezar = i;
                            if (ertekkezd != 0 )
                                mezoertek = aBuffer.substring(ertekkezd + 1, ertekbezar);
                            else
                                mezoertek = mezonev = "";
                            //Az aktuális mező beleszámlálása
                            XMLsource[j] = mezoertek;
                            XMLfield[j] = mezonev;
                            // The value of isEnable, as text, becomes the alarm status reported to
                            // the watch. For example, <isEnable>1</isEnable> reports "1".
                            if (mezonev.equals("isEnable"))
                                ActAlarmStatus=mezoertek;

                            ertekkezd = 0;
                            mezokezd = 0;
                            mezobezar = 0;
                            j += 1;
                        }
                        //Érték kezdete
                        if (aBuffer.substring(i, i + 1).equals(">")) {

                            if (mezokezd != 0) {
                                mezobezar = i;
                                ertekkezd = i;
                            }
                        }
                        //Meglett a mező neve
                        if (mezokezd != 0 && mezobezar != 0) {
                            mezonev = aBuffer.substring(mezokezd + 1, mezobezar);
                        }


                    }//Fájl végéig végigolvastuk

                    if (onlyStatus) {
                        // Each preset name from cam<n>_pos1 to cam<n>_pos4 is padded with five
                        // spaces and cut to five characters, with unset slots reading "EMPTY", and
                        // the four are joined with dots. For example, "Door" in slot 1 and nothing
                        // else gives "Door .EMPTY.EMPTY.EMPTY". The reply is sent from the worker
                        // thread, before onPostExecute runs.
                        String poscfg=((prefs.getString("cam" + camNR+"_pos1","EMPTY")+ "     ").substring(0,5))+"."+
                              ((prefs.getString("cam" + camNR+"_pos2","EMPTY")+ "     ").substring(0,5))+"."+
                    ((prefs.getString("cam" + camNR+"_pos3","EMPTY")+ "     ").substring(0,5))+"."+
                               ((prefs.getString("cam" + camNR+"_pos4","EMPTY")+ "     ").substring(0,5));
                        new SendToDataLayerThread("/message_path", "CAM" + camNR + " ALARM " + ActAlarmStatus + " IR " + InfraStatus + " "+poscfg).start();
                    }

                } catch (IOException e) {
                    fout="Couldn't read the alarm config."+camip;
                    // Returning early skips the set request. onPostExecute then finds fout
                    // non-empty and, unless only the status was wanted, replies ALARM 3.
                    return camNR;
                }


            } catch (IOException e1) {
                fout="Camera "  + camNR + ": could not connect to the camera "+"\n -> Check your IP/port/username/password";
                return camNR;
            }

			if (!onlyStatus) {//ALARM ON/OFF
                if (!alarmON) {
                    if (prefs.getString("cam" + camNR + "_alarminfo", "V0").equals("V0"))
                        alarm_config = httpconn + "://" + camip + ":" + camport + "/cgi-bin/CGIProxy.fcgi?cmd=setMotionDetectConfig&isEnable=0";
                    else
                        alarm_config = httpconn + "://" + camip + ":" + camport + "/cgi-bin/CGIProxy.fcgi?cmd=setMotionDetectConfig1&isEnable=0";
                } else {
                    if (prefs.getString("cam" + camNR + "_alarminfo", "V0").equals("V0"))
                        alarm_config = httpconn + "://" + camip + ":" + camport + "/cgi-bin/CGIProxy.fcgi?cmd=setMotionDetectConfig&isEnable=1";
                    else
                        alarm_config = httpconn + "://" + camip + ":" + camport + "/cgi-bin/CGIProxy.fcgi?cmd=setMotionDetectConfig1&isEnable=1";
                }
                alarm_config = alarm_config.replace(" ", "%20");
                // Fields from index 2 onward are appended as name=value pairs until the first
                // empty name. Indexes 0 and 1 are skipped, which in the example parse above are
                // result and isEnable, so the new isEnable already in the URL is not repeated. The
                // other values are sent back as they were read.
                int i = 2;
                while ( !XMLfield[i].equals("")) {
                    alarm_config += "&" + XMLfield[i] + "=" + XMLsource[i];
                    i=i+1;
                }

                // Logged before the credentials are appended
                Log.e("alarmstr", alarm_config);

                alarm_config+="&usr=" + camun + "&pwd=" + campw;

                try {
			    URL imageUrl = new URL(alarm_config);
				HttpURLConnection conn = (HttpURLConnection)imageUrl.openConnection();
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				conn.setInstanceFollowRedirects(true);							    				
                InputStream is = conn.getInputStream();			    			                
                String filename="result"+camNR+".txt";
				File file = new File(getFilesDir() + "/" + filename);
				// FileOutputStream on getFilesDir() writes the same private file that
				// openFileOutput would. onPostExecute reads it back by this name.
				FileOutputStream os = new FileOutputStream(file);	            
                Alarmutils.CopyStream(is, os);                							
                is.close();
				os.close();
			    }
                catch (IOException e1) {
				    Log.e("Hub","Error getting the image from server : " + e1.getMessage());
				    fout="Camera "  + camNR + ": could not connect to the camera "+"\n -> Check your IP/port/username/password";
			    }
			}
					
    		return camNR;
		}
		
		/**
		 * Only change requests are evaluated here. Status requests already replied from
		 * doInBackground and only have their files removed. On success, the saved set response is
		 * parsed with the same scanner, and its first value decides the reply. This file is read
		 * on the main thread.
		 */
		@Override
		protected void onPostExecute(String camNR) {

            String filename;

            if (!onlyStatus) {
                if (fout.equals("")) {

                    String[] XMLsource = {"", "", "", "", "", "", "", "", "", "", "",
                            "", "", "", "", "", "", "", "", "", "", "",
                            "", "", "", "", "", "", "", "", "", "", "",
                            "", "", "", "", "", "", "", "", "", "", ""};
                    String[] XMLfield = {"", "", "", "", "", "", "", "", "", "", "",
                            "", "", "", "", "", "", "", "", "", "", "",
                            "", "", "", "", "", "", "", "", "", "", "",
                            "", "", "", "", "", "", "", "", "", "", ""};
                    String mezoertek, mezonev;
                    filename = "result" + camNR + ".txt";
                    String yourFilePath = getFilesDir() + "/" + filename;
                    File f = new File(yourFilePath);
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
                    } catch (IOException e) {
                        // If the file cannot be read, aBuffer stays empty and nothing is parsed.
                        // XMLsource[0] is then "", so the reply is ALARM 3 and no error code
                        // matches.
                        fout = "Couldn't read the alarm result";
                    }

                    Integer mezokezd = 0;
                    Integer mezobezar = 0;
                    Integer ertekkezd = 0;
                    Integer ertekbezar = 0;
                    mezonev = "";
                    for (int i = 0; i < 40; i++) {
                        XMLsource[i] = "";
                        XMLfield[i] = "";
                    }
                    Integer j = 0;
                    for (int i = 2; i < aBuffer.length(); i++) {

                        //Mező kezdete
                        if (aBuffer.substring(i, i + 1).equals("<") && !aBuffer.substring(i + 1, i + 2).equals("/")) {
                            mezokezd = i;
                            mezobezar = 0;
                        }
                        //Új mező
                        if (aBuffer.substring(i, i + 1).equals("<") && aBuffer.substring(i + 1, i + 2).equals("/")) {
                            ertekbezar = i;
                            if (ertekkezd != 0)
                                mezoertek = aBuffer.substring(ertekkezd + 1, ertekbezar);
                            else
                                mezoertek = mezonev = "";
                            //Az aktuális mező beleszámlálása
                            XMLsource[j] = mezoertek;
                            XMLfield[j] = mezonev;
                            if (mezonev.equals("isEnabled")) {
                            }
                            if (mezonev.equals("infraLedState")) {
                            }
                            ertekkezd = 0;
                            mezokezd = 0;
                            mezobezar = 0;
                            j += 1;
                        }
                        //Érték kezdete
                        if (aBuffer.substring(i, i + 1).equals(">")) {

                            if (mezokezd != 0) {
                                mezobezar = i;
                                ertekkezd = i;
                            }
                        }
                        //Meglett a mező neve
                        if (mezokezd != 0 && mezobezar != 0) {
                            mezonev = aBuffer.substring(mezokezd + 1, mezobezar);
                        }


                    }//Fájl végéig végigolvastuk

                    // XMLsource[0] holds the value of the first tag closed in the set response.
                    // "0" reports the requested state as ALARM 1 or ALARM 0, and any other value
                    // reports ALARM 3.
                    if (XMLsource[0].equals("0")) {

                        if (alarmON) {
                            new SendToDataLayerThread("/message_path", "CAM" + camNR + " ALARM 1 IR *").start();
                        } else
                            new SendToDataLayerThread("/message_path", "CAM" + camNR + " ALARM 0 IR *").start();
                    }
                    else {
                        new SendToDataLayerThread("/message_path", "CAM" + camNR + " ALARM 3 IR *").start();
                        // Negative codes are turned into text in fout, but that text is not sent
                        // anywhere; the watch only receives ALARM 3.
                        switch (XMLsource[0]) {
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
                    }

                } else {
                    // An error text from any earlier step is reported as ALARM 3 without reading
                    // the set response. This includes a failed device-state fetch, even when the
                    // later requests succeeded.
                    new SendToDataLayerThread("/message_path", "CAM" + camNR + " ALARM 3 IR *").start();
                }
            }
            // Cleanup runs in both modes and for every outcome. A missing file only makes delete
            // return false.
            filename = "result" + camNR + ".txt";
            File file = new File(getFilesDir() + "/" + filename);
            try {
                file.delete();
            } catch (Exception e) { }
            filename = "alarmcfg" + camNR + ".txt";
            File file1 = new File(getFilesDir() + "/" + filename);
            try {
                file1.delete();
            } catch (Exception e) { }
		}
	}

    /**
     * The 8x counterpart uses get_params.cgi and set_alarm.cgi through one Apache client. With
     * onlyStatus it fetches the parameters. Otherwise it sets motion_armed to 0 or 1 and, if the
     * set response has a body, fetches the parameters again. In both cases the parameters end up
     * in alarmcfg<n>.txt, and all replies to the watch are sent from onPostExecute.
     */
    public class AlarmOnTask8x extends AsyncTask<String, String, String> {
        // Parameters
        String fout="";
        private final Boolean onlyStatus;
        private final Boolean alarmON;
        private final String camNR;
        private final Context con;

        AlarmOnTask8x(Boolean onlyStatus, Boolean alarmON, String camNR, Context c) {
            this.onlyStatus = onlyStatus;
            this.alarmON = alarmON;
            this.camNR = camNR;
            con = c;
        }



        @Override
        protected String doInBackground(String... param) {



            // This category suffix is used only by the tracking event recorded when the set
            // request gets a 401.
            String strdemo;
            if (MainActivity.demo)
                strdemo=" DEMO";
            else strdemo="";


            Log.e("Hub","alarmontask8x "+camNR);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);

            String camip = prefs.getString("cam" + camNR+"_ip", "");
            String camport = prefs.getString("cam" + camNR+"_port", "");
            String camun = prefs.getString("cam" + camNR+"_username", "");
            String campw = prefs.getString("cam" + camNR+"_password", "");
            String httpconn = prefs.getString("cam" + camNR+"_conn", "http");
            String filename;
            String alarm_config,alarm_string;

            // The timeouts here are 10 seconds. One client serves up to two requests and is shut
            // down in whichever finally block runs.
            int timeoutConnection = 10000;
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutConnection);
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
            CredentialsProvider provider = new BasicCredentialsProvider();
            UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(camun, campw);
            provider.setCredentials(AuthScope.ANY, credentials);
            httpclient.setCredentialsProvider(provider);



            if (onlyStatus) {
                try {
                    // These URLs pass the user name as user=, whereas the other 8x tasks use usr=.
                    alarm_config = httpconn + "://" + camip + ":" + camport + "/get_params.cgi?user=" + camun + "&pwd=" + campw;
                    alarm_config = alarm_config.replace(" ", "%20");
                    HttpGet httpget = new HttpGet(URI.create(alarm_config));
                    final HttpResponse res = httpclient.execute(httpget);
                    int response = res.getStatusLine().getStatusCode();


                    // A 401 is the only status treated as failure. Any other status, including a
                    // server error, has its body saved as if it were the parameter list.
                    if (response != 401) //Not authorised
                    {
                        filename = "alarmcfg" + camNR + ".txt";
                        File file = new File(getFilesDir() + "/" + filename);
                        try {
                            file.delete();
                        } catch (Exception e) { }
                        HttpEntity resEntity = res.getEntity();
                        InputStream is = resEntity.getContent();
                        BufferedInputStream bis = new BufferedInputStream(is);
                        // ByteArrayBuffer grows past its initial 50 bytes as needed, and the whole
                        // body is held in memory before the file is written.
                        ByteArrayBuffer baf = new ByteArrayBuffer(50);
                        int current = 0;

                        while ((current = bis.read()) != -1) {
                            baf.append((byte) current);
                        }
                        byte[] buffer = baf.toByteArray();
                        FileOutputStream fos = new FileOutputStream(file);
                        fos.write(buffer);
                        fos.close();
                    } else
                        fout = "Could not connect to the camera " + "\n -> Check your IP / port";
                } catch (IOException e1) {
                    fout = e1.toString();
                } finally {
                    httpclient.getConnectionManager().shutdown();
                }
            }
            // onlyStatus end
            else {
                if (!alarmON) {
                    alarm_string = httpconn + "://" + camip + ":" + camport + "/set_alarm.cgi?motion_armed=0&user=" + camun + "&pwd=" + campw;
                } else {
                    alarm_string = httpconn + "://" + camip + ":" + camport + "/set_alarm.cgi?motion_armed=1&user=" + camun + "&pwd=" + campw;
                }
                alarm_string = alarm_string.replace(" ", "%20");
                int response;
                try {

                    HttpGet httpget = new HttpGet(URI.create(alarm_string));
                    final HttpResponse res = httpclient.execute(httpget);
                    response = res.getStatusLine().getStatusCode();


                    if (response == 401) //Nem autorizált
                    {
                        fout = "Could not connect to the camera " + "\n -> Check your IP / port";
                        if (MainActivity.gotrace)
                            MyTracer.getInstance().trackEvent("Foscam" + strdemo, "Camera setalarmcfg", " connection error");
                    }
                    else {
                        HttpEntity resEntity = res.getEntity();
                        // When the set response has no body, the parameters are not fetched and
                        // fout stays empty. onPostExecute then reads whatever alarmcfg<n>.txt
                        // already exists, or replies ALARM 2 if the file is missing.
                        if (resEntity != null) {
                            filename = "result" + camNR + ".txt";
                            File file = new File(getFilesDir() + "/" + filename);
                            try {
                                file.delete();
                            } catch (Exception e) { }
                            InputStream is = resEntity.getContent();
                            BufferedInputStream bis = new BufferedInputStream(is);
                            ByteArrayBuffer baf = new ByteArrayBuffer(50);
                            int current = 0;

                            while ((current = bis.read()) != -1) {
                                baf.append((byte) current);
                            }
                            byte[] buffer = baf.toByteArray();
                            FileOutputStream fos = new FileOutputStream(file);
                            fos.write(buffer);
                            fos.close();
                            // The set response was read to its end before this second execute,
                            // which frees the client's connection for the request that follows.
                            try {
                                alarm_config = httpconn + "://" + camip + ":" + camport + "/get_params.cgi?user=" + camun + "&pwd=" + campw;
                                alarm_config = alarm_config.replace(" ", "%20");
                                final HttpResponse res2 = httpclient.execute(new HttpGet(URI.create(alarm_config)));
                                response = res2.getStatusLine().getStatusCode();


                                if (response != 401) //Nem autorizált
                                {
                                    filename = "alarmcfg" + camNR + ".txt";
                                    file = new File(getFilesDir() + "/" + filename);
                                    try {
                                        file.delete();
                                    } catch (Exception e) { }
                                    resEntity = res2.getEntity();
                                    is = resEntity.getContent();
                                    bis = new BufferedInputStream(is);
                                    baf = new ByteArrayBuffer(50);
                                    current = 0;

                                    while ((current = bis.read()) != -1) {
                                        baf.append((byte) current);
                                    }
                                    buffer = baf.toByteArray();
                                    fos = new FileOutputStream(file);
                                    fos.write(buffer);
                                    fos.close();
                                } else {
                                    fout = "Could not connect to the camera " + "\n -> Check your IP / port";

                                }
                            } catch (IOException e2) {
                                fout = e2.toString();
                            }
                        }
                    }
                } catch (IOException e1) {
                    fout = e1.toString();
                } finally {
                    httpclient.getConnectionManager().shutdown();
                }
            }
            return camNR;
        }


        @Override
        protected void onPostExecute(String camNR) {

            String strdemo;
            if (MainActivity.demo)
                strdemo=" DEMO";
            else strdemo="";


            // Any error text, from an I/O failure or a 401, becomes ALARM 3 with the IR state
            // unknown.
            if (!fout.equals("")) {
                 if (MainActivity.gotrace)  MyTracer.getInstance().trackEvent("Foscam"+strdemo, "Camera alarmcfg", " connection error");
                new SendToDataLayerThread("/message_path", "CAM" + camNR + " ALARM 3 IR *").start();
            } else {

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);

                String yourFilePath = getFilesDir() + "/alarmcfg"+camNR+".txt";

                BufferedReader br = null;
                try {
                    // A missing parameter file gives the separate reply ALARM 2, with no IR or
                    // preset part.
                    br = new BufferedReader(new FileReader(yourFilePath));
                } catch (FileNotFoundException e) {
                    new SendToDataLayerThread("/message_path", "CAM" + camNR + " ALARM 2").start();
                    return;
                };

                String line="_";
                try {
                    // Preset names come from cam<n>_pos1n to cam<n>_pos4n, not the cam<n>_pos1
                    // keys that AlarmOnTask uses, and they are shaped the same way: padded, cut to
                    // five characters and joined with dots.
                    String poscfg=((prefs.getString("cam" + camNR+"_pos1n","EMPTY")+ "     ").substring(0,5))+"."+
                            ((prefs.getString("cam" + camNR+"_pos2n","EMPTY")+ "     ").substring(0,5))+"."+
                            ((prefs.getString("cam" + camNR+"_pos3n","EMPTY")+ "     ").substring(0,5))+"."+
                            ((prefs.getString("cam" + camNR+"_pos4n","EMPTY")+ "     ").substring(0,5));

                    // A reply is sent only for lines exactly equal to one of the two motion_armed
                    // assignments, with the IR value taken from cam<n>_ir, which defaults to "0".
                    // A file containing neither line sends nothing, and a file containing both
                    // sends two replies.
                    while ((line = br.readLine()) != null) {
                        if (line.equals("var alarm_motion_armed=1;")) {
                            new SendToDataLayerThread("/message_path", "CAM" + camNR + " ALARM 1 IR " + prefs.getString("cam" + camNR + "_ir", "0")+" "+poscfg).start();
                        }
                        if (line.equals("var alarm_motion_armed=0;"))
                            new SendToDataLayerThread("/message_path", "CAM" + camNR + " ALARM 0 IR " + prefs.getString("cam" + camNR + "_ir", "0")+" "+poscfg).start();

                    }
                    br.close();
                } catch (Exception e) {
                    // Any exception while reading, not only an I/O error, is reported as ALARM 3.
                    new SendToDataLayerThread("/message_path", "CAM" + camNR + " ALARM 3 IR *").start();
                };

            }

        }

        /**
         * Maps a get_params field name to a fixed position. alarm_motion_armed is 1, and the
         * motion, input, sound, link, mail and http fields follow up to alarm_http_url at 14.
         * alarm_schedule_enable is 15, and then come three schedule entries each for sun through
         * sat, from 16 to 36. Any other name gives 0. For example, alarm_schedule_mon_1 gives 20.
         * The method reads and changes no state.
         */
        public int XMLfiledpos(String fieldname) {

            int posde;

            switch (fieldname) {
                case "alarm_motion_armed": posde=1;
                    break;
                case "alarm_motion_sensitivity": posde=2;
                    break;
                case "alarm_motion_compensation": posde=3;
                    break;
                case "alarm_input_armed": posde=4;
                    break;
                case "alarm_ioin_level": posde=5;
                    break;
                case "alarm_sounddetect_armed": posde=6;
                    break;
                case "alarm_sounddetect_sensitivity": posde=7;
                    break;
                case "alarm_iolinkage": posde=8;
                    break;
                case "alarm_preset": posde=9;
                    break;
                case "alarm_ioout_level": posde=10;
                    break;
                case "alarm_mail": posde=11;
                    break;
                case "alarm_upload_interval": posde=12;
                    break;
                case "alarm_http": posde=13;
                    break;
                case "alarm_http_url": posde=14;
                    break;
                case "alarm_schedule_enable": posde=15;
                    break;
                case "alarm_schedule_sun_0": posde=16;
                    break;
                case "alarm_schedule_sun_1": posde=17;
                    break;
                case "alarm_schedule_sun_2": posde=18;
                    break;
                case "alarm_schedule_mon_0": posde=19;
                    break;
                case "alarm_schedule_mon_1": posde=20;
                    break;
                case "alarm_schedule_mon_2": posde=21;
                    break;
                case "alarm_schedule_tue_0": posde=22;
                    break;
                case "alarm_schedule_tue_1": posde=23;
                    break;
                case "alarm_schedule_tue_2": posde=24;
                    break;
                case "alarm_schedule_wed_0": posde=25;
                    break;
                case "alarm_schedule_wed_1": posde=26;
                    break;
                case "alarm_schedule_wed_2": posde=27;
                    break;
                case "alarm_schedule_thu_0": posde=28;
                    break;
                case "alarm_schedule_thu_1": posde=29;
                    break;
                case "alarm_schedule_thu_2": posde=30;
                    break;
                case "alarm_schedule_fri_0": posde=31;
                    break;
                case "alarm_schedule_fri_1": posde=32;
                    break;
                case "alarm_schedule_fri_2": posde=33;
                    break;
                case "alarm_schedule_sat_0": posde=34;
                    break;
                case "alarm_schedule_sat_1": posde=35;
                    break;
                case "alarm_schedule_sat_2": posde=36;
                    break;
                default: posde=0;
            }
return posde;
        }


    }
}
