/*
 * open turns an intent into a running activity by loading the class its component names, so the
 * launcher intent and the one captured from the info click take one path; screenshot draws the
 * decor view into an ARGB_8888 bitmap and writes it as PNG. NATIVE graphics mode makes that
 * drawing produce real pixels, and the qualifiers fix the screen at 400 by 1000 dp.
 */
package ru.ralbefen.bending;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app with Robolectric as the host: the launcher activity named by the manifest, then
 * the k-factor screen through the "info" menu item, saving a screenshot of each under target/.
 * Run it with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1000dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Null when the manifest declares no launcher activity, and open would then fail.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity main = open(launch);
        screenshot(main, "target/main-screen.png");

        shadowOf(main).clickMenuItem(R.id.info);
        Activity info = open(shadowOf(main).getNextStartedActivity());
        screenshot(info, "target/kfactor-screen.png");
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void screenshot(Activity activity, String path) throws Exception {
        View view = activity.getWindow().getDecorView();
        // A view that was never laid out has zero size, and createBitmap would throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The target directory must already exist under the working directory, or the stream
        // cannot be opened.
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + path);
    }
}
