/*
 * Shows a still image from one camera on a watch and turns swipes on it into pan/tilt commands,
 * sent as Wearable messages, then asks for and shows a fresh picture. onCreate picks a cached
 * bitmap from MainActivity by the camNR extra and installs a touch listener. For each swipe, the
 * listener sends a start message with step counts, then uses Handler timers to send a stop
 * message, a picture request and a progress-bar reset. Outgoing messages go through
 * SendToDataLayerThread to every connected node, and images come back through onDataChanged as
 * "/image" data items. Each data item's camera number picks one of nine AsyncTask loaders, which
 * decode the asset, store it in the matching MainActivity field and show it. The GoogleApiClient
 * is connected in onStart/onResume, listeners are attached in onConnected, and both are removed
 * before disconnecting in onPause.
 */
package talvofen.foscamwear;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.io.IOException;
import java.io.InputStream;

/**
 * The activity is its own connection, data and message listener, so the same instance is passed to
 * the client builder and to every addListener/removeListener call.
 */
public class PTZscreen extends Activity
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        DataApi.DataListener, com.google.android.gms.wearable.MessageApi.MessageListener {
    /**
     * Camera number from the launching intent; it chooses the cached bitmap and is embedded in
     * every outgoing message. getInt yields 0 when the key is absent, which the switch below
     * treats like any other unmatched value.
     */
    Integer camNR;
    /**
     * Shared by the send threads and the asset loaders, whose blocking await calls rely on it
     * being connected between onStart/onResume and onPause.
     */
    GoogleApiClient googleClient;
    /**
     * Static so the loader tasks can put decoded images into it; it refers to the view of the most
     * recently created screen.
     */
    public static ImageView iv;
    /**
     * Activity context kept for the Toast and for the guard before the start message is sent.
     */
    private Context c;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cam_ptz);
        // Built here but connected only in onStart/onResume; this activity receives both the
        // success and failure callbacks.
        googleClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();




        camNR = getIntent().getExtras().getInt("camNR");

        c = this;



        iv = (ImageView) findViewById(R.id.imageView);

        TextView etxt = (TextView) findViewById(R.id.textView5);

        final ProgressBar pb = (ProgressBar) findViewById(R.id.progressBar2);


        // Values 2 through 9 show the matching cached MainActivity bitmap; 1, the 0 of a missing
        // extra and any other number fall to im1.
        switch (camNR) {
            case 2:
                iv.setImageBitmap(MainActivity.im2);
                break;
            case 3:
                iv.setImageBitmap(MainActivity.im3);
                break;

            case 4:
                iv.setImageBitmap(MainActivity.im4);
                break;
            case 5:
                iv.setImageBitmap(MainActivity.im5);
                break;

            case 6:
                iv.setImageBitmap(MainActivity.im6);
                break;
            case 7:
                iv.setImageBitmap(MainActivity.im7);
                break;

            case 8:
                iv.setImageBitmap(MainActivity.im8);
                break;
            case 9:
                iv.setImageBitmap(MainActivity.im9);
                break;

            default:
            iv.setImageBitmap(MainActivity.im1);
                break;
        }

        // Returning true marks the long click as consumed after the Toast.
        iv.setOnLongClickListener(new View.OnLongClickListener() {
                                      @Override
                                      public boolean onLongClick(View v) {
                                          Toast.makeText(c, "long click", Toast.LENGTH_SHORT).show();
                                          return true;
                                      }
                                  }
        );


        iv.setOnTouchListener(
                new View.OnTouchListener() {
                    // Fields of the listener object, so the down position survives until the
                    // matching up event arrives.
                    float downX = 0, downY=0, upX, upY;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Only down and up are handled; move events are ignored, so a swipe is
                        // measured from its first point to its last.
                        switch (event.getAction()) {

                            case MotionEvent.ACTION_DOWN: {
                                downX = event.getX();
                                downY = event.getY();
                                break;
                            }


                            case MotionEvent.ACTION_UP: {
                                upX = event.getX();
                                upY = event.getY();

                                // Positive deltaX means the finger ended left of where it started,
                                // positive deltaY that it ended higher up; the sign decides which
                                // counter of each axis gets set.
                                float deltaX = downX - upX;
                                float deltaY = downY - upY;

                                // Only an exactly zero movement on both axes counts as a tap and
                                // closes the screen; any other movement, even one pixel, goes on
                                // to send commands.
                                if ((deltaX == 0) && (deltaY == 0)) {
                                    finish();
                                }
                                else {
                                    // At most one counter per axis becomes nonzero, because each
                                    // axis sets one of its two counters or neither.
                                    int balra = 0, jobbra = 0, le = 0, fel = 0;

                                    // Each full 50 px of horizontal travel is one step, cut toward
                                    // zero by integer division. Example: deltaX = -120 gives
                                    // Math.round -120, -120/50 = -2, so balra = 2; deltaX = 75
                                    // gives jobbra = 1; 40 px is under the threshold and gives no
                                    // step.
                                    if (Math.abs(deltaX) > 50) {
                                        //Draai balra/jobbra tízedmásodperc*10
                                        if (deltaX < 0) {
                                            balra = Math.abs(Math.round(deltaX) / 50);
                                        } else {
                                            jobbra = Math.abs(Math.round(deltaX) / 50);
                                        }
                                    }

                                    // Vertical steps use 80 px units in the same way: deltaY =
                                    // -170 gives -170/80 = -2, so fel = 2; deltaY = 90 gives le =
                                    // 1; 80 px exactly is not above the threshold.
                                    if (Math.abs(deltaY) > 80) {
                                        //Draai le/fel tízedmásodperc*10
                                        if (deltaY < 0) {
                                            fel = Math.abs(Math.round(deltaY) / 80);
                                        } else {
                                            le = Math.abs(Math.round(deltaY) / 80);
                                        }
                                    }
                                    // The bar stays visible until three seconds after the stop
                                    // message is sent.
                                    pb.setVisibility(View.VISIBLE);


                                    Intent intent = new Intent();
                                    // The four counts are appended as decimal text after the
                                    // camera number. Example: camNR 3, balra 2, fel 1 gives
                                    // "PTZSE32001". A swipe under both thresholds still sends
                                    // "PTZSE30000".
                                    String message = "PTZSE" + camNR + balra  + jobbra+ le  + fel;

                                    intent.setAction(Intent.ACTION_SEND);
                                    intent.putExtra("message", message);

                                    if ((c != null)) {
                                        // Sent on a separate thread because the node lookup and
                                        // send block on await.
                                        new SendToDataLayerThread("/message_path", message).start();
                                        Log.v("stop", "START DRAAI");
                                    }






                                    // The total step count is the number of seconds before the
                                    // stop message. Example: balra 2 and fel 1 give ossz = 3, so
                                    // the stop goes out after 3000 ms; with zero steps it is
                                    // posted with no delay.
                                    int ossz = balra+jobbra+le+fel;
                                    // Created on the UI thread, so the runnables posted to it run
                                    // there and may change pb.
                                    Handler handler = new Handler();




                                    Runnable r = new Runnable()
                                    {
                                        public void run()
                                        {
                                            Intent intent = new Intent();
                                            // All-zero counts form the stop command; it follows
                                            // the start message after ossz seconds.
                                            String message = "PTZSE" + camNR + "0000";

                                            intent.setAction(Intent.ACTION_SEND);
                                            intent.putExtra("message", message);

                                            new SendToDataLayerThread("/message_path", message).start();

                                            // The nested delays are counted from the stop message:
                                            // the picture request one second later and the bar
                                            // hidden three seconds later. With ossz = 3 that is 4
                                            // s and 6 s after the swipe.
                                            Handler handler = new Handler();
                                            Runnable r = new Runnable() {
                                                public void run() {
                                                    Intent intent = new Intent();
                                                    // The request text ends with a space after the
                                                    // camera number, for example "GETPIC CAM 3 ".
                                                    String message = "GETPIC CAM " + camNR + " ";

                                                    intent.setAction(Intent.ACTION_SEND);
                                                    intent.putExtra("message", message);


                                                    new SendToDataLayerThread("/message_path", message).start();
                                                }

                                            };

                                            handler.postDelayed(r, 1000);


                                            Handler handler2 = new Handler();
                                            Runnable r2 = new Runnable() {
                                                public void run() {
                                                    pb.setVisibility(View.INVISIBLE);
                                                }

                                            };

                                            handler2.postDelayed(r2, 3000);


                                            Log.v("balra", "STOP DRAAI");

                                        }
                                    };

                                    handler.postDelayed(r, ossz *1000);
                                }
                                break;
                            }
                        }
                        // Returning true consumes every touch event, including the ones the switch
                        // does not handle.
                        return true;
                    }
                });




        iv.setOnClickListener
                (
                        new View.OnClickListener() {
                            public void onClick(View v) {
                            }
                        }
                );



    }



    @Override
    public void onMessageReceived(MessageEvent event) {



    }



    @Override
    protected void onStart() {
        super.onStart();
        // Connection is requested here and again in onResume; listeners are attached only once it
        // succeeds, in onConnected.
        googleClient.connect();
    }


    @Override
    protected void onResume() {
        super.onResume();
        googleClient.connect();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Listeners are removed while the client is still connected, and only then is it
        // disconnected; the next onConnected adds them again.
        Wearable.DataApi.removeListener(googleClient, PTZscreen.this);
        Wearable.MessageApi.removeListener(googleClient, this);
        googleClient.disconnect();
    }


    @Override
    public void onConnected(Bundle bundle) {
        // Registering here rather than in onCreate ensures the client is connected, and because
        // onPause removes them, each resume cycle registers them afresh.
        Wearable.DataApi.addListener(googleClient, this);
        Wearable.MessageApi.addListener(googleClient, this);
    }


    @Override
    public void onConnectionSuspended(int cause) {

    }



    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }


    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        // Only changed items on the "/image" path are handled; deletions and other paths are
        // skipped.
        for (DataEvent event : dataEvents) {
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                // DataItem changed
                String path = event.getDataItem().getUri().getPath();
                if ("/image".equals(path)) {
                    // Get the dataItem for this Uri.
                    DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());
                    DataItem item = event.getDataItem();
                    // The camera number arrives as a string and the photo as an Asset reference,
                    // whose bytes are fetched later by the loader task.
                    String ci = DataMapItem.fromDataItem(item).getDataMap().getString("camnr");
                    Asset photoAsset = dataMapItem.getDataMap().getAsset("photo");
                    Log.v("myTag", "GET Message PIC" + ci);
                    // Each value "1" to "9" starts the loader that fills the matching MainActivity
                    // field; for "1" and "2" the im1b/im2b flags are cleared first. Any other
                    // value starts nothing.
                    switch (ci) {
                        case "1":
                            MainActivity.im1b = false;
                            new LoadBitmapAsyncTask1().execute(photoAsset);
                            break;
                        case "2":
                            MainActivity.im2b = false;
                            new LoadBitmapAsyncTask2().execute(photoAsset);
                            break;
                        case "3":
                            new LoadBitmapAsyncTask3().execute(photoAsset);
                            break;
                        case "4":
                            new LoadBitmapAsyncTask4().execute(photoAsset);
                            break;
                        case "5":
                            new LoadBitmapAsyncTask5().execute(photoAsset);
                            break;
                        case "6":
                            new LoadBitmapAsyncTask6().execute(photoAsset);
                            break;
                        case "7":
                            new LoadBitmapAsyncTask7().execute(photoAsset);
                            break;
                        case "8":
                            new LoadBitmapAsyncTask8().execute(photoAsset);
                            break;
                        case "9":
                            new LoadBitmapAsyncTask9().execute(photoAsset);
                            break;
                    }
                }

            }

        }
    }



    /**
     * Reads the asset off the UI thread, since getFdForAsset(...).await() blocks until the data is
     * available. All nine loader classes share this body and differ only in which MainActivity
     * field they fill.
     */
    private class LoadBitmapAsyncTask1 extends AsyncTask<Asset, String, Bitmap> {

        @Override
        protected Bitmap doInBackground(Asset... params) {
            Bitmap bitmap = null;
            // Called with no asset, the task returns null.
            if (params.length > 0) {
                Asset asset = params[0];
                InputStream is = null;

                DataApi.GetFdForAssetResult result =
                        Wearable.DataApi.getFdForAsset(googleClient, asset).await();
                is = result.getInputStream();
                // A missing stream returns null without decoding; onPostExecute then stores null
                // and leaves the view unchanged.
                if (is == null) {
                    return null;
                }
                // decodeStream gives null for data it cannot decode, which onPostExecute handles
                // like a missing stream. A failed close is ignored because decoding has already
                // finished.
                bitmap = BitmapFactory.decodeStream(is);
                try { is.close(); } catch (IOException e) { }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Runs on the UI thread; the cached field is overwritten even with null, but the view
            // only changes for a real bitmap.
            MainActivity.im1 = bitmap;
            if (bitmap != null) {
                iv.setImageBitmap(MainActivity.im1);
            }
        }
    }

    /**
     * Same fetch and decode as LoadBitmapAsyncTask1, but the result goes to MainActivity.im2.
     */
    private class LoadBitmapAsyncTask2 extends AsyncTask<Asset, String, Bitmap> {

        @Override
        protected Bitmap doInBackground(Asset... params) {
            Bitmap bitmap = null;
            if (params.length > 0) {
                Asset asset = params[0];
                InputStream is = null;

                DataApi.GetFdForAssetResult result =
                        Wearable.DataApi.getFdForAsset(googleClient, asset).await();
                is = result.getInputStream();
                if (is == null) {
                    return null;
                }
                bitmap = BitmapFactory.decodeStream(is);
                try { is.close(); } catch (IOException e) { }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null result also replaces the cached im2, which onCreate shows the next time
            // camera 2 is opened.
            MainActivity.im2 = bitmap;
            if (bitmap != null) {
                iv.setImageBitmap(MainActivity.im2);
            }
        }
    }

    /**
     * Same fetch and decode as LoadBitmapAsyncTask1, storing into MainActivity.im3.
     */
    private class LoadBitmapAsyncTask3 extends AsyncTask<Asset, String, Bitmap> {

        @Override
        protected Bitmap doInBackground(Asset... params) {
            Bitmap bitmap = null;
            if (params.length > 0) {
                Asset asset = params[0];
                InputStream is = null;

                DataApi.GetFdForAssetResult result =
                        Wearable.DataApi.getFdForAsset(googleClient, asset).await();
                is = result.getInputStream();
                if (is == null) {
                    return null;
                }
                bitmap = BitmapFactory.decodeStream(is);
                try { is.close(); } catch (IOException e) { }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            MainActivity.im3 = bitmap;
            if (bitmap != null) {
                iv.setImageBitmap(MainActivity.im3);
            }
        }
    }


    /**
     * Same fetch and decode as LoadBitmapAsyncTask1, storing into MainActivity.im4.
     */
    private class LoadBitmapAsyncTask4 extends AsyncTask<Asset, String, Bitmap> {

        @Override
        protected Bitmap doInBackground(Asset... params) {
            Bitmap bitmap = null;
            if (params.length > 0) {
                Asset asset = params[0];
                InputStream is = null;

                DataApi.GetFdForAssetResult result =
                        Wearable.DataApi.getFdForAsset(googleClient, asset).await();
                is = result.getInputStream();
                if (is == null) {
                    return null;
                }
                bitmap = BitmapFactory.decodeStream(is);
                try { is.close(); } catch (IOException e) { }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            MainActivity.im4 = bitmap;
            if (bitmap != null) {
                iv.setImageBitmap(MainActivity.im4);
            }
        }
    }

    /**
     * Sends one message to every node connected at run time; it runs on its own thread because
     * each await blocks until the call completes.
     */
    class SendToDataLayerThread extends Thread {
        String path;
        String message;

        SendToDataLayerThread(String p, String msg) {
            path = p;
            message = msg;
        }

        public void run() {
            // With no connected nodes the loop body never runs, so nothing is sent or logged.
            NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(googleClient).await();
            for (Node node : nodes.getNodes()) {
                // The text is sent as bytes in the platform default charset. Each node's result is
                // awaited and logged separately, so a failure on one node does not stop the sends
                // to the rest.
                MessageApi.SendMessageResult result = Wearable.MessageApi.sendMessage(googleClient, node.getId(), path, message.getBytes()).await();
                if (result.getStatus().isSuccess()) {
                    Log.v("myTag", "Message: {" + message + "} sent to: " + node.getDisplayName());
                } else {
                    // Log an error
                    Log.v("myTag", "ERROR: failed to send Message");
                }
            }
        }
    }


    /**
     * Same fetch and decode as LoadBitmapAsyncTask1, storing into MainActivity.im5.
     */
    private class LoadBitmapAsyncTask5 extends AsyncTask<Asset, String, Bitmap> {

        @Override
        protected Bitmap doInBackground(Asset... params) {
            Bitmap bitmap = null;
            if (params.length > 0) {
                Asset asset = params[0];
                InputStream is = null;

                DataApi.GetFdForAssetResult result =
                        Wearable.DataApi.getFdForAsset(googleClient, asset).await();
                is = result.getInputStream();
                if (is == null) {
                    return null;
                }
                bitmap = BitmapFactory.decodeStream(is);
                try { is.close(); } catch (IOException e) { }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            MainActivity.im5 = bitmap;
            if (bitmap != null) {
                iv.setImageBitmap(MainActivity.im5);
            }
        }
    }

    /**
     * Same fetch and decode as LoadBitmapAsyncTask1, storing into MainActivity.im6.
     */
    private class LoadBitmapAsyncTask6 extends AsyncTask<Asset, String, Bitmap> {

        @Override
        protected Bitmap doInBackground(Asset... params) {
            Bitmap bitmap = null;
            if (params.length > 0) {
                Asset asset = params[0];
                InputStream is = null;

                DataApi.GetFdForAssetResult result =
                        Wearable.DataApi.getFdForAsset(googleClient, asset).await();
                is = result.getInputStream();
                if (is == null) {
                    return null;
                }
                bitmap = BitmapFactory.decodeStream(is);
                try { is.close(); } catch (IOException e) { }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            MainActivity.im6 = bitmap;
            if (bitmap != null) {
                iv.setImageBitmap(MainActivity.im6);
            }
        }
    }


    /**
     * Same fetch and decode as LoadBitmapAsyncTask1, storing into MainActivity.im7.
     */
    private class LoadBitmapAsyncTask7 extends AsyncTask<Asset, String, Bitmap> {

        @Override
        protected Bitmap doInBackground(Asset... params) {
            Bitmap bitmap = null;
            if (params.length > 0) {
                Asset asset = params[0];
                InputStream is = null;

                DataApi.GetFdForAssetResult result =
                        Wearable.DataApi.getFdForAsset(googleClient, asset).await();
                is = result.getInputStream();
                if (is == null) {
                    return null;
                }
                bitmap = BitmapFactory.decodeStream(is);
                try { is.close(); } catch (IOException e) { }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            MainActivity.im7 = bitmap;
            if (bitmap != null) {
                iv.setImageBitmap(MainActivity.im7);
            }
        }
    }

    /**
     * Same fetch and decode as LoadBitmapAsyncTask1, storing into MainActivity.im8.
     */
    private class LoadBitmapAsyncTask8 extends AsyncTask<Asset, String, Bitmap> {

        @Override
        protected Bitmap doInBackground(Asset... params) {
            Bitmap bitmap = null;
            if (params.length > 0) {
                Asset asset = params[0];
                InputStream is = null;

                DataApi.GetFdForAssetResult result =
                        Wearable.DataApi.getFdForAsset(googleClient, asset).await();
                is = result.getInputStream();
                if (is == null) {
                    return null;
                }
                bitmap = BitmapFactory.decodeStream(is);
                try { is.close(); } catch (IOException e) { }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            MainActivity.im8 = bitmap;
            if (bitmap != null) {
                iv.setImageBitmap(MainActivity.im8);
            }
        }
    }

    /**
     * Same fetch and decode as LoadBitmapAsyncTask1, storing into MainActivity.im9.
     */
    private class LoadBitmapAsyncTask9 extends AsyncTask<Asset, String, Bitmap> {

        @Override
        protected Bitmap doInBackground(Asset... params) {
            Bitmap bitmap = null;
            if (params.length > 0) {
                Asset asset = params[0];
                InputStream is = null;

                DataApi.GetFdForAssetResult result =
                        Wearable.DataApi.getFdForAsset(googleClient, asset).await();
                is = result.getInputStream();
                if (is == null) {
                    return null;
                }
                bitmap = BitmapFactory.decodeStream(is);
                try { is.close(); } catch (IOException e) { }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            MainActivity.im9 = bitmap;
            if (bitmap != null) {
                // The shared view shows the image for camera 9 whenever one arrives, whichever
                // camNR this screen was opened with.
                iv.setImageBitmap(MainActivity.im9);
            }
        }
    }

}
