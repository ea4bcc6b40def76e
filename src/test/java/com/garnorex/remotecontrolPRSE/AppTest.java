package com.garnorex.remotecontrolPRSE;

import static com.garnorex.remotecontrolPRSE.TestReceiver.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.garnorex.remotecontrolPRSE.activities.DiscoveryActivity;
import com.garnorex.remotecontrolPRSE.activities.SplashActivity;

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
        choice.findViewById(R.id.btnWiFi).performClick();

        Dialog searching = dialog();
        assertTrue(searching.isShowing());
        assertEquals(discovery.get().getString(R.string.dialog_title_Searching_device),
                ((TextView) searching.findViewById(R.id.titleText)).getText().toString());
        TestReceiver.leave(discovery);
    }

    @Test
    public void cancellingTheChoiceShowsTheExitDialog() {
        Robolectric.buildActivity(DiscoveryActivity.class).setup();
        dialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(dialog().findViewById(R.id.btnQuit));
        assertTrue(dialog().isShowing());
    }
}
