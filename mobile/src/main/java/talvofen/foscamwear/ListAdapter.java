/*
 * Lists cameras in a RecyclerView, one card per element of the array passed in, but each card's
 * content comes from default shared preferences keyed by the 1-based camera number, position + 1,
 * not from the array. A card shows the stored name, a red icon when that name is "Connection
 * error" and green otherwise, a stream type from the series setting, and device info. Tapping the
 * card or its second image opens CamSettings with camNR set to the same 1-based number.
 */
package talvofen.foscamwear;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

public class ListAdapter extends RecyclerView.Adapter<ListAdapter.ViewHolder> {
    private String[] dataSource;
    private String titel;
    public static EditText ed5;
    SharedPreferences prefs;
    Context context;
    /**
     * The last inflated item view; click handlers use it only to get a Context for starting
     * CamSettings.
     */
    View myView;


    public ListAdapter(String[] dataArgs, String Ttitel, Context mainActivity) {
        dataSource = dataArgs;
        titel = Ttitel;
        context = mainActivity;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                     int viewType) {
        // create a new view
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.listitem, parent, false);

        myView = view;
        ViewHolder viewHolder = new ViewHolder(view);
        // prefs is assigned here rather than in the constructor, so onBindViewHolder depends on a
        // holder having been created first, which RecyclerView does before any bind.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return viewHolder;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Position 0 maps to camera 1, e.g. key cam1_name with default "Camera1".
        holder.tv.setText(prefs.getString("cam" + (position + 1) + "_name", "Camera" + (position + 1)));

        if (prefs.getString("cam" + (position + 1) + "_name", "Camera" + (position + 1)).equals("Connection error")) {
            holder.iv.setImageResource(R.mipmap.redcam);
        } else {
            holder.iv.setImageResource(R.mipmap.greencam);
        }

        // A missing series defaults to "9", so only a stored "8" shows MJPEG, and every other
        // value shows HD H.264.
        if (prefs.getString("cam" + (position + 1) + "_serie", "9").equals("8")) {
            holder.tv1.setText("MJPEG");
        } else {
            holder.tv1.setText("HD H.264");
        }
        holder.tv2.setText(prefs.getString("cam" + (position + 1) + "_devinfo", "-"));
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // The array sets only the card count; its contents are never read here.
        return dataSource.length;
    }


    // Provide a reference to the views for each data item
    public class ViewHolder extends RecyclerView.ViewHolder {
        protected TextView tv;
        protected TextView tv1;
        protected TextView tv2;
        protected ImageView iv;
        protected ImageView iv2;
        protected CardView cv;


        public ViewHolder(View itemView) {
            super(itemView);

            cv = (CardView) itemView.findViewById(R.id.cv1);

            tv = (TextView) itemView.findViewById(R.id.TextView5);
            tv2 = (TextView) itemView.findViewById(R.id.TextView);
            tv1 = (TextView) itemView.findViewById(R.id.textView6);
            iv = (ImageView) itemView.findViewById(R.id.imageView);
            iv2 = (ImageView) itemView.findViewById(R.id.imageView2);
            iv2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle b = new Bundle();
                    // Adding 1 to the holder's position gives the same camera number the card's
                    // preference keys use.
                    b.putInt("camNR", getPosition() + 1);
                    Context activity = myView.getContext();

                    Intent intent1 = new Intent();
                    intent1.setClass(activity, CamSettings.class);
                    intent1.putExtras(b);
                    activity.startActivity(intent1);
                }
            });

            cv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle b = new Bundle();
                    b.putInt("camNR", getPosition() + 1);
                    Context activity = myView.getContext();

                    Intent intent1 = new Intent();
                    intent1.setClass(activity, CamSettings.class);
                    intent1.putExtras(b);
                    activity.startActivity(intent1);
                }
            });
        }
    }
}
