/*
 * Renders the camera list once for inspection instead of asserting anything. It can load a
 * properties file into the default shared preferences, then starts MainActivity, prints every
 * visible non-empty text on the screen and draws the whole window into a PNG.
 */
package talvofen.foscamwear;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the phone app under Robolectric, the host here (README: -Dtest=PhoneRun): prints what the
 * camera list shows and writes target/phone-main.png. -Dsettings=FILE gives the stored settings.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class PhoneRun {
    @Test
    public void run() throws Exception {
        if (System.getProperty("settings") != null) {
            Properties settings = new Properties();
            settings.load(new FileInputStream(System.getProperty("settings")));
            android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
            // Every value is stored as a string, so a file can fill the slot keys such as cam1_ip
            // and cam1_name directly.
            for (String key : settings.stringPropertyNames()) editor.putString(key, settings.getProperty(key));
            editor.commit();
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = main.getWindow().getDecorView();
        print(screen);
        // The bitmap takes the decor view's laid-out size, which follows the screen fixed by the
        // qualifiers; at mdpi that is one pixel per dp.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        String png = System.getProperty("buildDir", "target") + "/phone-main.png";
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to " + png);
    }

    private static void print(View view) {
        // Walks the view tree depth first and skips hidden and empty TextViews. Button labels are
        // printed too, since buttons are TextViews.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
            System.out.println("screen: " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
