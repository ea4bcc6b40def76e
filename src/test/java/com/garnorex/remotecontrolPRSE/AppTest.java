/*
 * Drives the app's screens under Robolectric, from the splash to discovery and the touch pad, and
 * checks which activity each step starts and which dialog is on top. The dialog checks call
 * TestReceiver.dialog(), which returns ShadowDialog's latest dialog, so each step inspects
 * whatever dialog the previous action opened. A test that starts a discovery ends by pausing the
 * activity and waiting, which frees UDP port 7100 for the next test.
 */
package com.garnorex.remotecontrolPRSE;

import static com.garnorex.remotecontrolPRSE.TestReceiver.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.garnorex.remotecontrolPRSE.activities.DiscoveryActivity;
import com.garnorex.remotecontrolPRSE.activities.SplashActivity;
import com.garnorex.remotecontrolPRSE.activities.TouchActivity;
import com.garnorex.remotecontrolPRSE.generic.DiscoveryTask;
import com.garnorex.remotecontrolPRSE.generic.NetworkTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void splashShowsTheVersionThenOpensDiscovery() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals("Version 1.0", ((TextView) splash.findViewById(R.id.textVersion)).getText().toString());

        // The splash waits on the main looper. Idling the looper for exactly the configured
        // splash_delay is what lets the delayed start of DiscoveryActivity run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(splash.getResources().getInteger(R.integer.splash_delay)));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(DiscoveryActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void discoveryOpensWithTheConnectionChoice() throws Exception {
        ActivityController<DiscoveryActivity> discovery = Robolectric.buildActivity(DiscoveryActivity.class).setup();
        Dialog choice = dialog();
        assertTrue(choice.isShowing());
        // Picking Wi-Fi replaces the choice dialog with the searching dialog, so dialog() now
        // returns a different object. A non-null DiscoveryTask instance shows that the search
        // really began.
        choice.findViewById(R.id.btnWiFi).performClick();

        Dialog searching = dialog();
        assertTrue(searching.isShowing());
        assertNotNull(DiscoveryTask.getInstance());
        assertEquals(discovery.get().getString(R.string.dialog_title_Searching_device),
                ((TextView) searching.findViewById(R.id.titleText)).getText().toString());
        TestReceiver.leave(discovery);
    }

    @Test
    public void cancellingTheChoiceShowsTheExitDialog() {
        DiscoveryActivity discovery = Robolectric.buildActivity(DiscoveryActivity.class).setup().get();
        // Cancelling the connection choice must open the exit dialog. Idling the looper lets the
        // cancel handling run before dialog() is read again.
        dialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog().isShowing());
        // Change device goes back to the connection choice, which is recognised by its Wi-Fi
        // button.
        dialog().findViewById(R.id.btnChangeDevice).performClick();
        assertNotNull(dialog().findViewById(R.id.btnWiFi));

        dialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        dialog().findViewById(R.id.btnQuit).performClick();
        assertTrue(discovery.isFinishing());
    }

    @Test
    public void offlineOpensTheTouchScreenWithNoConnection() throws Exception {
        DiscoveryActivity discovery = Robolectric.buildActivity(DiscoveryActivity.class).setup().get();
        discovery.findViewById(R.id.btnOffline).performClick();
        Intent next = shadowOf(discovery).getNextStartedActivity();
        assertEquals(TouchActivity.class.getName(), next.getComponent().getClassName());
        try (TestReceiver receiver = new TestReceiver(1, 1280, 720)) {
            TouchActivity touch = Robolectric.buildActivity(TouchActivity.class, next).setup().get();
            View pad = touch.findViewById(R.id.mouseArea);
            TestReceiver.touch(pad, MotionEvent.ACTION_DOWN, 5, 5);
            TestReceiver.touch(pad, MotionEvent.ACTION_MOVE, 50, 50);
            touch.findViewById(R.id.buttonClick).performClick();
            // Gives any background connect or send time to happen. Offline, NetworkTask stays
            // null, the receiver never reads a handshake tag and no frame arrives.
            Thread.sleep(300);
            assertNull(NetworkTask.getInstance());
            assertNull(receiver.tag);
            assertTrue(receiver.frames().isEmpty());
        }
    }
}
