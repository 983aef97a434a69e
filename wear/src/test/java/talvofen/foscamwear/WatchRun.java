/*
 * Runs the watch app's main activity under Robolectric on a small watch screen and lets its queued
 * work settle. It then prints the messages sent to the phone and each visible TextView's text, and
 * saves a PNG of the drawn window.
 */
package talvofen.foscamwear;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.wearable.Wearable;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the watch app's main screen on a 320x320 watch, prints what it sent to the phone and the
 * texts it shows, and writes the screen to target/watch-main.png. No phone answers here.
 * Not a *Test: run it with -Dtest=WatchRun (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h320dp-mdpi")
public class WatchRun {
    @Test
    public void run() throws IOException, InterruptedException {
        Wearable.reset();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A hundred looper idles with 10 ms sleeps give about a second for background threads to
        // post results and for those posts to run before the screen is read.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        for (String m : Wearable.MessageApi.sentTexts()) System.out.println("sent to phone: " + m);

        View decor = main.getWindow().getDecorView();
        printTexts(decor);
        // An unlaid-out view reports zero size, and createBitmap rejects zero dimensions, hence
        // the floor of 1.
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        // The directory named by buildDir, default target, must already exist or FileOutputStream
        // throws.
        String file = System.getProperty("buildDir", "target") + "/watch-main.png";
        try (OutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen " + bmp.getWidth() + "x" + bmp.getHeight() + " written to " + file);
    }

    private static void printTexts(View v) {
        // A hidden or gone view skips its whole subtree, since the recursion below is never
        // reached.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            String text = ((TextView) v).getText().toString();
            // Line breaks become " / ", so "A\nB" prints as "A / B".
            if (!text.isEmpty())
                System.out.println("screen " + v.getClass().getSimpleName() + ": " + text.replace("\n", " / "));
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
    }
}
