/*
 * Runs only in the porsche vendor build, where the connection choice and the exit prompts are
 * lists rather than buttons. Items are picked by index through pick(). The tests cover the search
 * with its popup background, each exit list choice on the discovery and touch screens, and the
 * direct jump from a connected transition screen to the touch screen.
 */
package com.garnorex.remotecontrolPRSE;

import static com.garnorex.remotecontrolPRSE.TestReceiver.await;
import static com.garnorex.remotecontrolPRSE.TestReceiver.dialog;
import static com.garnorex.remotecontrolPRSE.TestReceiver.leave;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.garnorex.remotecontrolPRSE.activities.DiscoveryActivity;
import com.garnorex.remotecontrolPRSE.activities.TouchActivity;
import com.garnorex.remotecontrolPRSE.activities.TransitionActivity;
import com.garnorex.remotecontrolPRSE.generic.NetworkTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;


/** The porsche vendor's build: mvn test -Dvendor=porsche. */
@RunWith(RobolectricTestRunner.class)
public class PorscheTest {

    /**
     * Clicks the item at index item in the ListView with id list inside the given dialog.
     */
    private static void pick(Dialog dialog, int list, int item) {
        shadowOf((ListView) dialog.findViewById(list)).performItemClick(item);
    }

    private static String title() {
        return ((TextView) dialog().findViewById(R.id.titleText)).getText().toString();
    }

    @Test
    public void theConnectionListSearchesAndListsOnAPopupWithoutBottom() throws Exception {
        ActivityController<DiscoveryActivity> discovery = Robolectric.buildActivity(DiscoveryActivity.class).setup();
        // Item 0 of the connection list starts the search.
        pick(dialog(), R.id.dialog_select_connection_list, 0);
        assertEquals(discovery.get().getString(R.string.dialog_title_Searching_device), title());
        ListView list = dialog().findViewById(R.id.deviceList);
        // Sends the discovery reply to UDP port 7100 until the device list has an entry. The name
        // length 5 matches the 5 bytes of MyCar.
        TestReceiver.answerDiscoveryUntil(() -> list.getAdapter().getCount() > 0, TestReceiver.reply("PSCS", 5, "MyCar"));
        assertEquals(R.drawable.popup_without_bottom,
                shadowOf(dialog().findViewById(R.id.dialog_discovery_layout).getBackground()).getCreatedFromResId());
        leave(discovery);
    }

    @Test
    public void theDiscoveryExitList() throws Exception {
        ActivityController<DiscoveryActivity> discovery = Robolectric.buildActivity(DiscoveryActivity.class).setup();
        pick(dialog(), R.id.dialog_select_connection_list, 0);
        discovery.get().onBackPressed();
        Dialog exit = dialog();
        // In the discovery exit list, item 2 closes the prompt and stays, item 0 goes back to
        // searching, and item 1 finishes the activity.
        pick(exit, R.id.dialog_exit_list, 2);
        assertFalse(exit.isShowing());
        assertFalse(discovery.get().isFinishing());

        discovery.get().onBackPressed();
        pick(dialog(), R.id.dialog_exit_list, 0);
        assertEquals(discovery.get().getString(R.string.dialog_title_Searching_device), title());
        assertTrue(dialog().isShowing());

        discovery.get().onBackPressed();
        pick(dialog(), R.id.dialog_exit_list, 1);
        assertTrue(discovery.get().isFinishing());
        leave(discovery);
    }

    @Test
    public void connectedOpensTheTouchScreenAtOnceWhoseExitListWorks() throws Exception {
        try (TestReceiver receiver = new TestReceiver(1, 1280, 720)) {
            TransitionActivity transition = Robolectric.buildActivity(TransitionActivity.class,
                    new Intent().putExtra("IP", "127.0.0.1")).setup().get();
            // A TestReceiver on 7101 accepts the handshake, so the transition screen finishes by
            // itself once it starts TouchActivity.
            await(transition::isFinishing);
            Intent next = shadowOf(transition).getNextStartedActivity();
            assertEquals(TouchActivity.class.getName(), next.getComponent().getClassName());

            TouchActivity touch = Robolectric.buildActivity(TouchActivity.class, next).setup().get();
            touch.onBackPressed();
            // Item 2 closes the prompt and keeps the connection open.
            pick(dialog(), R.id.dialog_exit_list, 2);
            assertFalse(touch.isFinishing());
            assertTrue(NetworkTask.getInstance().isConnected());

            touch.onBackPressed();
            // On the touch screen, item 0 returns to discovery and drops the connection, leaving
            // NetworkTask null.
            pick(dialog(), R.id.dialog_exit_list, 0);
            assertEquals(DiscoveryActivity.class.getName(), shadowOf(touch).getNextStartedActivity().getComponent().getClassName());
            assertNull(NetworkTask.getInstance());
            assertTrue(touch.isFinishing());
        }
        // A second receiver is made because the first was closed with its try block. connect()
        // starts a NetworkTask so that quitting has a connection to drop.
        try (TestReceiver receiver = TestReceiver.connect()) {
            TouchActivity touch = Robolectric.buildActivity(TouchActivity.class).setup().get();
            touch.onBackPressed();
            // Item 1 quits, which also clears NetworkTask.
            pick(dialog(), R.id.dialog_exit_list, 1);
            assertNull(NetworkTask.getInstance());
            assertTrue(touch.isFinishing());
        }
    }
}
