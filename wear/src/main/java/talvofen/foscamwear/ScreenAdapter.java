/*
 * Builds the pages of a Wear OS two-dimensional pager with one row per camera and three columns
 * per row: an alarm toggle, a camera snapshot and a page with IR and preset position buttons. The
 * constructor stores the per-camera string arrays in static fields, and instantiateItem reads them
 * by row index when the pager asks for a page. Each button or image click sends a plain text
 * command, such as "ALARM ON  CAM 1 ", as the "message" extra of an ACTION_SEND intent through
 * LocalBroadcastManager. Snapshot state is read from, and written to, static fields on
 * MainActivity, so it is shared with that activity.
 */
package talvofen.foscamwear;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.wearable.view.GridPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Adapter where the row picks the camera (index into the arrays) and the column picks which kind
 * of page is built for it.
 */
public class ScreenAdapter extends GridPagerAdapter {
    /**
     * All state is static, so each new adapter overwrites the arrays seen by every earlier adapter
     * and by any listener that is still attached.
     */
    public static String[] cameras;
    /**
     * Alarm state per camera, read both when the page is built and again when the button is
     * clicked: "0" and "1" are the two toggle states, "2" and "3" are connection states, and
     * anything else shows the no connection text.
     */
    public static String[] alarms;
    /**
     * IR state per camera: "1" shows IR ON, "0" shows IR OFF.
     */
    public static String[] irs;
    /**
     * Four preset position labels per camera, joined with dots; see the split in column 2.
     */
    public static String[] poss;
    public static Context mContext;
    /**
     * Picks the round_* layouts and *round drawables when true, and the rect and *button ones when
     * false.
     */
    public static Boolean sround;

    /**
     * Arrays are stored by reference, not copied, and are indexed by the same row, so they must be
     * parallel and at least as long as cams.
     */
    public ScreenAdapter(Context applicationContext, String[] cams, String[] alms, String[] ircs, String[] possi, Boolean round) {
        this.mContext = applicationContext;
        this.cameras = cams;
        this.alarms = alms;
        this.irs = ircs;
        this.poss = possi;
        this.sround = round;
    }

    /**
     * Inflates a fresh view for the given row and column, fills it from the static arrays,
     * attaches listeners that capture row, and adds it to the container. The view itself is
     * returned as the page key that isViewFromObject compares.
     */
    @Override
    public Object instantiateItem(ViewGroup container, final int row, int col) {

        View view = null;
        // Used only by the snapshot page; each click listener builds its own intent instead.
        final Intent messageIntent = new Intent();

        // Columns 0, 1 and 2 are the alarm, snapshot and IR or position pages.
        switch (col){
            case 0:
                if (sround) {
                    view = LayoutInflater.from(mContext).inflate(R.layout.round_button,
                            container, false);
                } else
                    view = LayoutInflater.from(mContext).inflate(R.layout.rect_button,
                            container, false);

                final Button btn = (Button) view.findViewById(R.id.btnAlarm);

                // First pass sets only the text; the block below may overwrite it for states "2"
                // and "3", which fall to the default case here.
                switch (alarms[row]){
                    case "0":   btn.setText(cameras[row] + "\nALARM OFF");
                        break;
                    case "1":   btn.setText(cameras[row] + "\nALARM ON");
                        break;
                    default:    btn.setText("No connection..");
                        break;
                }

                // Background follows the alarm state. For an unknown value none of the four tests
                // match, so the button keeps the layout's own background with the no connection
                // text.
                if (sround) {
                    if (alarms[row].equals("0")) {
                        btn.setBackgroundResource(R.drawable.ground);
                    }
                    if (alarms[row].equals("1")) {
                        btn.setBackgroundResource(R.drawable.rround);
                    }
                    if (alarms[row].equals("2")) {
                        btn.setBackgroundResource(R.drawable.mround);
                        btn.setText(cameras[row] + "\nConnecting...");
                    }
                    if (alarms[row].equals("3")) {
                        btn.setBackgroundResource(R.drawable.mround);
                        btn.setText(cameras[row] + "\nNo connection");
                    }
                }
                else {
                    if (alarms[row].equals("0")) {
                        btn.setBackgroundResource(R.drawable.gbutton);
                    }
                    if (alarms[row].equals("1")) {
                        btn.setBackgroundResource(R.drawable.rbutton);
                    }
                    if (alarms[row].equals("2")) {
                        btn.setBackgroundResource(R.drawable.mbutton);
                        btn.setText(cameras[row] + "\nConnecting...");
                    }
                    if (alarms[row].equals("3")) {
                        btn.setBackgroundResource(R.drawable.mbutton);
                        btn.setText(cameras[row] + "\nNo connection");
                    }
                }

                // The listener reads alarms[row] at click time, not at build time, so it acts on
                // whatever array the static field holds then.
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String action = "";
                        final Intent messageIntent = new Intent();
                        // Only "0" and "1" send a command. On click the button switches to the
                        // in-progress look, and the final state appears only when the page is
                        // rebuilt with new alarm values.
                        switch (alarms[row]){
                            case "0":
                                if (sround)
                                    btn.setBackgroundResource(R.drawable.mround);
                                else
                                    btn.setBackgroundResource(R.drawable.mbutton);
                                btn.setText(cameras[row] + " alarm on\nin progress");
                                // Row 0 gives "ALARM ON  CAM 1 ". The two spaces after ON make it
                                // the same length as "ALARM OFF CAM 1 ", so CAM starts at the same
                                // offset in both.
                                action = "ALARM ON  CAM " + (row+1) + " ";
                                messageIntent.setAction(Intent.ACTION_SEND);
                                messageIntent.putExtra("message", action);
                                // Without a context there is no LocalBroadcastManager to send
                                // through, so the click only changes the button's look.
                                if (mContext!=null)
                                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(messageIntent);
                                break;
                            case "1":
                                if (sround)
                                    btn.setBackgroundResource(R.drawable.mround);
                                else
                                    btn.setBackgroundResource(R.drawable.mbutton);
                                btn.setText(cameras[row] + " alarm off\nin progress");
                                action = "ALARM OFF CAM " + (row+1) + " ";
                                messageIntent.setAction(Intent.ACTION_SEND);
                                messageIntent.putExtra("message", action);
                                if (mContext!=null)
                                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(messageIntent);
                                break;
                        }
                    }
                });
                break;
            // Snapshot page: shows the stored bitmap for this camera, and lets a long press open
            // pan/tilt or a short press toggle auto refresh.
            case 1:
                view = LayoutInflater.from(mContext).inflate(R.layout.cam_image,
                        container, false);

                ImageView iv = (ImageView) view.findViewById(R.id.imageView);
                final ProgressBar pb = (ProgressBar) view.findViewById(R.id.progressBar2);
                final TextView tv5 = (TextView) view.findViewById(R.id.textView5);
                final TextView tv = (TextView) view.findViewById(R.id.textView);
                final TextView tv3 = (TextView) view.findViewById(R.id.textView3);

                // MainActivity.feedOn holds "yes" or "no" as a string; "yes" here shows the OFF
                // label, matching the toggle in the click listener below.
                if (MainActivity.feedOn.equals("yes"))
                    tv5.setText("Autorefresh OFF");

                tv.setText(cameras[row]);
                tv3.setText("Long press to pan/tilt mode");
                // This second setText replaces the hint from the line above. The switch below may
                // replace it again when the camera's flag is set.
                tv3.setText("SP to refresh - LP to pan/tilt");

                boolean getpic = false;

                // Only cameras 1 to 9 map to a MainActivity bitmap and flag; for row 9 and above
                // the image view keeps its layout default.
                switch (row+1) {
                    case 1:  iv.setImageBitmap(MainActivity.im1);
                             if (MainActivity.im1b) tv3.setText("SP auto refresh - LP to pan/tilt");
                        break;
                    case 2:  iv.setImageBitmap(MainActivity.im2);
                             if (MainActivity.im2b) tv3.setText("SP auto refresh - LP to pan/tilt");
                        break;
                    case 3:  iv.setImageBitmap(MainActivity.im3);
                             if (MainActivity.im3b) tv3.setText("SP auto refresh - LP to pan/tilt");
                        break;
                    case 4:  iv.setImageBitmap(MainActivity.im4);
                             if (MainActivity.im4b) tv3.setText("SP auto refresh - LP to pan/tilt");
                        break;
                    case 5:  iv.setImageBitmap(MainActivity.im5);
                             if (MainActivity.im5b) tv3.setText("SP auto refresh - LP to pan/tilt");
                        break;
                    case 6:  iv.setImageBitmap(MainActivity.im6);
                             if (MainActivity.im6b) tv3.setText("SP auto refresh - LP to pan/tilt");
                        break;
                    case 7:  iv.setImageBitmap(MainActivity.im7);
                             if (MainActivity.im7b) tv3.setText("SP auto refresh - LP to pan/tilt");
                        break;
                    case 8:  iv.setImageBitmap(MainActivity.im8);
                             if (MainActivity.im8b) tv3.setText("SP auto refresh - LP to pan/tilt");
                        break;
                    case 9:  iv.setImageBitmap(MainActivity.im9);
                             if (MainActivity.im9b) tv3.setText("SP auto refresh - LP to pan/tilt");
                        break;
                }

                if (getpic) {
                    pb.setVisibility(View.VISIBLE);
                    String action = "GETPIC CAM " + (row+1) + " ";
                    messageIntent.setAction(Intent.ACTION_SEND);
                    messageIntent.putExtra("message", action);
                    if (mContext!=null)
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(messageIntent);
                }

               // Long press starts PTZscreen with camNR set to the 1-based camera number.
               // FLAG_ACTIVITY_NEW_TASK is needed because mContext is an application context, not
               // an activity. Returning true consumes the press, so the short-press listener does
               // not also fire.
               iv.setOnLongClickListener(new View.OnLongClickListener() {
                   @Override
                   public boolean onLongClick(View v) {
                       Intent intent = new Intent(mContext, PTZscreen.class);
                       intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                       tv.setText("Pan/tilt mode");
                       tv3.setText("Short press to exit");
                       Bundle b = new Bundle();
                       b.putInt("camNR", row+1);
                       intent.putExtras(b);
                       mContext.startActivity(intent);
                       return true;

                   }
               });

                // Toggles auto refresh for this camera. When feedOn is "yes" it shows the progress
                // bar, sends "GETPIC CAM n " and sets feedOn to "no". Otherwise it sends "CLOSEn "
                // and sets it back to "yes". Because feedOn is a single static value, one camera's
                // toggle affects the label every other page shows when it is next built.
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String action;
                        final Intent messageIntent = new Intent();

                        if (MainActivity.feedOn.equals("yes")) {
                            pb.setVisibility(View.VISIBLE);
                            tv5.setText("Autorefresh ON");
                            action = "GETPIC CAM " + (row+1) + " ";
                            MainActivity.feedOn="no";
                        }
                        else{
                            // There is no space between CLOSE and the number, so row 2 gives
                            // "CLOSE3 ".
                            action = "CLOSE" + (row+1) + " ";
                            tv5.setText("Autorefresh OFF");
                            MainActivity.feedOn="yes";
                        }

                        messageIntent.setAction(Intent.ACTION_SEND);
                        messageIntent.putExtra("message", action);
                        if (mContext!=null)
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(messageIntent);

                    }
                });
                break;
            // IR and preset page: the round_ir layout is used whatever sround says, and only the
            // backgrounds follow it.
            case 2:
                view = LayoutInflater.from(mContext).inflate(R.layout.round_ir,
                        container, false);

                final Button btnir = (Button) view.findViewById(R.id.button8);
                final TextView tv2 = (TextView) view.findViewById(R.id.textView2);

                tv2.setText(cameras[row]);


                final Button btnpos1 = (Button) view.findViewById(R.id.pos1);
                final Button btnpos2 = (Button) view.findViewById(R.id.pos2);
                final Button btnpos3 = (Button) view.findViewById(R.id.pos3);
                final Button btnpos4 = (Button) view.findViewById(R.id.pos4);

                // The character class makes the split use a literal dot rather than the regex
                // wildcard. For example, "Door.EMPTY.Gate.Yard" gives four parts, and the code
                // indexes pos[0] to pos[3], so each entry needs at least four parts.
                String[] pos = poss[row].split("[.]");    // !!!!! "." je treba CHECKnut drugace, split po obravnavanem zapisu kamere je po piki

                // An EMPTY slot shows "-", and the click listener below uses that text to ignore
                // the press.
                if (pos[0].equals("EMPTY")) {
                    btnpos1.setText("-");
                    if (sround)
                        btnpos1.setBackgroundResource(R.drawable.mround);
                    else
                        btnpos1.setBackgroundResource(R.drawable.mbutton);
                }else {
                    // Spaces are removed from the label, so " Door " shows as "Door".
                    btnpos1.setText(pos[0].replace(" ", ""));
                    if (sround)
                        btnpos1.setBackgroundResource(R.drawable.rround);
                    else
                        btnpos1.setBackgroundResource(R.drawable.rbutton);
                }

                if (pos[1].equals("EMPTY"))  {
                    btnpos2.setText("-");
                    if (sround)
                        btnpos2.setBackgroundResource(R.drawable.mround);
                    else
                        btnpos2.setBackgroundResource(R.drawable.mbutton);
                }else {
                    btnpos2.setText(pos[1].replace(" ", ""));
                    if (sround)
                        btnpos2.setBackgroundResource(R.drawable.rround);
                    else
                        btnpos2.setBackgroundResource(R.drawable.rbutton);
                }

                if (pos[2].equals("EMPTY")) {
                    btnpos3.setText("-");
                    if (sround)
                        btnpos3.setBackgroundResource(R.drawable.mround);
                    else
                        btnpos3.setBackgroundResource(R.drawable.mbutton);
                }else {
                    btnpos3.setText(pos[2].replace(" ", ""));
                    if (sround)
                        btnpos3.setBackgroundResource(R.drawable.rround);
                    else
                        btnpos3.setBackgroundResource(R.drawable.rbutton);
                }

                if (pos[3].equals("EMPTY"))  {
                    btnpos4.setText("-");
                    if (sround)
                        btnpos4.setBackgroundResource(R.drawable.mround);
                    else
                        btnpos4.setBackgroundResource(R.drawable.mbutton);
                }else {
                    btnpos4.setText(pos[3].replace(" ", ""));
                    if (sround)
                        btnpos4.setBackgroundResource(R.drawable.rround);
                    else
                        btnpos4.setBackgroundResource(R.drawable.rbutton);
                }

                    // Any value other than "0" or "1" leaves the IR button with its layout's text
                    // and background.
                    switch (irs[row]){
                        case "1":   btnir.setText("IR ON");
                                    if (sround)
                                        btnir.setBackgroundResource(R.drawable.bround);
                                    else
                                        btnir.setBackgroundResource(R.drawable.bbutton);
                            break;
                        case "0":   btnir.setText("IR OFF");
                                    if (sround)
                                        btnir.setBackgroundResource(R.drawable.sround);
                                    else
                                        btnir.setBackgroundResource(R.drawable.sbutton);
                            break;
                    }


                // A press on a filled slot only restyles this button and sends the preset command.
                // The other three buttons keep their look until the page is rebuilt.
                btnpos1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v){

                        if (!btnpos1.getText().equals("-")) {
                            if (sround)
                                btnpos1.setBackgroundResource(R.drawable.ground);
                            else
                                btnpos1.setBackgroundResource(R.drawable.gbutton);
                            // Slot numbers are 1-based like the camera number, so slot 1 on row 1
                            // gives "CAPOS 1 CAM 2 ".
                            String action = "CAPOS 1 CAM " + (row+1) + " ";
                            final Intent messageIntent = new Intent();
                            messageIntent.setAction(Intent.ACTION_SEND);
                            messageIntent.putExtra("message", action);
                            if (mContext!=null)
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(messageIntent);
                        }
                    }
                });


                btnpos2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v){
                        if (!btnpos2.getText().equals("-")) {
                            if (sround)
                                btnpos2.setBackgroundResource(R.drawable.ground);
                            else
                                btnpos2.setBackgroundResource(R.drawable.gbutton);
                            String action = "CAPOS 2 CAM " + (row+1) + " ";
                            final Intent messageIntent = new Intent();
                            messageIntent.setAction(Intent.ACTION_SEND);
                            messageIntent.putExtra("message", action);
                            if (mContext!=null)
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(messageIntent);
                        }
                    }
                });


                btnpos3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v){
                        if (!btnpos3.getText().equals("-")) {
                            if (sround)
                                btnpos3.setBackgroundResource(R.drawable.ground);
                            else
                                btnpos3.setBackgroundResource(R.drawable.gbutton);
                            String action = "CAPOS 3 CAM " + (row+1) + " ";
                            final Intent messageIntent = new Intent();
                            messageIntent.setAction(Intent.ACTION_SEND);
                            messageIntent.putExtra("message", action);
                            if (mContext!=null)
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(messageIntent);
                        }
                    }
                });


                btnpos4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v){
                        if (!btnpos4.getText().equals("-")) {
                            if (sround)
                                btnpos4.setBackgroundResource(R.drawable.ground);
                            else
                                btnpos4.setBackgroundResource(R.drawable.gbutton);
                            String action = "CAPOS 4 CAM " + (row+1) + " ";
                            final Intent messageIntent = new Intent();
                            messageIntent.setAction(Intent.ACTION_SEND);
                            messageIntent.putExtra("message", action);
                            if (mContext!=null)
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(messageIntent);
                        }
                    }
                });


                // Sends the opposite of the current IR state read at click time, for example
                // "IRSET ON  CAM 1 " when irs[0] is "0". The button's text and background are not
                // changed here.
                btnir.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String action = "";
                        switch (irs[row]){
                            case "0": action = "IRSET ON  CAM " + (row+1) + " ";
                                break;
                            case "1": action = "IRSET OFF CAM " + (row+1) + " ";
                                break;
                        }
                        final Intent messageIntent = new Intent();
                        messageIntent.setAction(Intent.ACTION_SEND);
                        messageIntent.putExtra("message", action);
                        if (mContext!=null)
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(messageIntent);
                    }
                });

                break;
            // Used for any column index other than 0, 1 or 2, and gives a bare button layout with
            // no text or listener.
            default:
                view = LayoutInflater.from(mContext).inflate(R.layout.round_button,
                        container, false);
                break;
        }
        // The same view object is added and returned, so destroyItem and isViewFromObject can work
        // from the returned key alone.
        container.addView(view);
        return view;
    }

    @Override
    public int getColumnCount(int i) {
        // Every row has the same three columns, whatever its index.
        return 3;
    }

    @Override
    public int getCurrentColumnForRow(int r, int currentColumn) {
        return currentColumn; // Stay on the same column when moving between rows.
    }

    @Override
    public void destroyItem(ViewGroup container, int row, int col, Object o) {
        // Removes exactly the view that instantiateItem added, since the key object is that view.
        container.removeView((View) o);
    }

    @Override
    public int getRowCount() {
        // The row count comes from cameras only, so alarms, irs and poss must have at least as
        // many entries, or building a page throws an index error.
        return cameras.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // Identity comparison works because instantiateItem returns the page view itself as its
        // key.
        return view == o;
    }

    /**
     * Sets all nine MainActivity snapshot flags to true. Column 1 reads these flags to choose the
     * auto refresh hint text for cameras 1 to 9.
     */
    private void resetGetpic() {
        MainActivity.im1b = true;
        MainActivity.im2b = true;
        MainActivity.im3b = true;
        MainActivity.im4b = true;
        MainActivity.im5b = true;
        MainActivity.im6b = true;
        MainActivity.im7b = true;
        MainActivity.im8b = true;
        MainActivity.im9b = true;
    }


}
