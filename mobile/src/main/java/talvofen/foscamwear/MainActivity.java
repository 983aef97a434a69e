package talvofen.foscamwear;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

/**
 * Camera list of the phone app: one card per configured slot, and a button that opens CamSettings
 * for the next free slot.
 */
public class MainActivity extends AppCompatActivity {
    /** Trial build: the watch commands are limited (see ListenerService). Nothing turns it off. */
    public static boolean demo = true;
    public static boolean gotrace = true;
    /** Number of configured cameras, slots 1 to camNR. */
    public static int camNR = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Button btnAdd = (Button) findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The watch has nine picture slots and the service reads one digit
                if (camNR < 9) {
                    Bundle b = new Bundle();
                    // This is the count from the last onResume, so it opens the slot after the
                    // last card. With two cameras listed it opens slot 3.
                    b.putInt("camNR", camNR + 1);
                    Intent intent1 = new Intent(MainActivity.this, CamSettings.class);
                    intent1.putExtras(b);
                    startActivity(intent1);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Counts slots from 1 upward while cam<n>_ip is non-empty and stops at the first empty
        // one, so the slots must have no gaps. The count never goes past 9, the same cap the add
        // button uses.
        camNR = 0;
        while (camNR < 9 && !prefs.getString("cam" + (camNR + 1) + "_ip", "").equals("")) {
            camNR++;
        }
        String[] cams = new String[camNR];
        for (int i = 0; i < camNR; i++) {
            cams[i] = prefs.getString("cam" + (i + 1) + "_name", "");
        }
        RecyclerView rv = (RecyclerView) findViewById(R.id.recyclerView);
        // The adapter is rebuilt on every resume, so cameras added or deleted in CamSettings show
        // up on return.
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(new ListAdapter(cams, "Cameras", this));
    }
}
