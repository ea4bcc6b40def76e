/*
 * Holds one ActivityController for the activity on screen and replaces it whenever the application
 * records a newly started activity, taking a screenshot of the old one first. The loop sleeps and
 * advances the main looper in 20 ms steps, so background threads and queued main-thread work both
 * progress at roughly real speed. The run ends after the chosen number of seconds with a last
 * screenshot.
 */
package com.garnorex.remotecontrolPRSE;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app the way a phone would: the launcher activity, then each activity it starts, with
 * the main looper run in real time. Run with
 * {@code mvn test -Dtest=StartApp [-Dseconds=N] [-Ddiscovery.address=A]}; each activity's screen is
 * written to {@code target/screen-N-Name.png} when it is left or the run ends.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    /**
     * Counts the screenshots taken so far and numbers each file in order, starting at 1.
     */
    private int shots;

    @Test
    public void run() throws Exception {
        if (System.getProperty("discovery.address") == null) {
            // Only set when none was given, so a -Ddiscovery.address on the command line still
            // applies.
            System.setProperty("discovery.address", "127.0.0.1"); // discovery probes stay on this machine
        }
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<? extends Activity> current = start(launch);
        // The run length comes from the seconds property and defaults to 6, so the loop stops
        // about 6000 ms after it starts.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 6);
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Started activities are recorded on the application's shadow and read one at a time.
            // Each one makes the current screen give way to the next.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                screenshot(current.get());
                current.pause().stop();
                // Only an activity that finished is destroyed. One that started another without
                // finishing is just stopped, as when it goes to the back stack.
                if (current.get().isFinishing()) {
                    current.destroy();
                }
                current = start(next);
            }
        }
        screenshot(current.get());
    }

    private ActivityController<? extends Activity> start(Intent intent) throws Exception {
        // The activity class is loaded from the intent's component name, so only intents that name
        // an Activity subclass can be followed.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        System.out.println("StartApp: activity " + type.getSimpleName());
        // setup() moves the new activity through create, start and resume, and then makes it
        // visible.
        return Robolectric.buildActivity(type, intent).setup();
    }

    private void screenshot(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog is drawn only if it is showing and belongs to this activity, so a
        // dialog left from an earlier screen is not painted over this one.
        if (dialog != null && dialog.isShowing() && ((ContextWrapper) dialog.getContext()).getBaseContext() == activity) {
            View top = dialog.getWindow().getDecorView();
            // The dialog's window is centred on the screen before it is drawn over the activity's
            // view.
            canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        String name = "target/screen-" + (++shots) + "-" + activity.getClass().getSimpleName() + ".png";
        try (FileOutputStream out = new FileOutputStream(name)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("StartApp: screen written to " + name);
    }
}
