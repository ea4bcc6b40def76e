package com.garnorex.remotecontrolPRSE;

import static com.garnorex.remotecontrolPRSE.TestReceiver.answerDiscoveryUntil;
import static com.garnorex.remotecontrolPRSE.TestReceiver.await;
import static com.garnorex.remotecontrolPRSE.TestReceiver.dialog;
import static com.garnorex.remotecontrolPRSE.TestReceiver.leave;
import static com.garnorex.remotecontrolPRSE.TestReceiver.reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.garnorex.remotecontrolPRSE.activities.DiscoveryActivity;
import com.garnorex.remotecontrolPRSE.activities.TouchActivity;
import com.garnorex.remotecontrolPRSE.activities.TransitionActivity;
import com.garnorex.remotecontrolPRSE.generic.NetworkTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WifiTest {

    @Test
    public void discoveryListsTheReceiverAndPickingItConnects() throws Exception {
        ActivityController<DiscoveryActivity> discovery = Robolectric.buildActivity(DiscoveryActivity.class).setup();
        dialog().findViewById(R.id.btnWiFi).performClick();
        ListView list = dialog().findViewById(R.id.deviceList);
        answerDiscoveryUntil(() -> list.getAdapter().getCount() > 0,
                new byte[] {'P', 'S', 'C', 'S', 0, 0, 0, 1, 0, 0, 0, 0}, // too short
                reply("PSCX", 4, "Nope"), // not PSCS
                reply("PSCS", 5, "Long"), // name past the end
                reply("PSCS", 5, "MyCar"));
        // Exactly one entry shows that the three malformed replies were dropped, not listed under
        // a bad name; the loop above stops as soon as the count goes past 0.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("MyCar", list.getAdapter().getItem(0));
        assertEquals(View.GONE, dialog().findViewById(R.id.pBar).getVisibility());

        // Picking the entry starts TransitionActivity. Its intent is kept so that the same extras
        // build that activity below once the receiver is listening.
        shadowOf(list).performItemClick(0);
        Intent transition = shadowOf(discovery.get()).getNextStartedActivity();
        assertEquals(TransitionActivity.class.getName(), transition.getComponent().getClassName());
        leave(discovery);

        // The 1280 and 720 given here must come back as NetworkTask.sWidth and sHeight, so the
        // screen size travels from the receiver to the app through the handshake.
        try (TestReceiver receiver = new TestReceiver(1, 1280, 720)) {
            TransitionActivity screen = Robolectric.buildActivity(TransitionActivity.class, transition).setup().get();
            View root = screen.findViewById(R.id.root);
            // A click listener on the root is the sign the test waits for that the handshake has
            // finished; only after it are the receiver's recorded fields and NetworkTask's size
            // read.
            await(() -> root.hasOnClickListeners());
            // The receiver records what the phone sent in the handshake: its tag, its version and
            // Build.MODEL as the client name.
            assertEquals("PSCC", receiver.tag);
            assertEquals(1, receiver.version);
            assertEquals(Build.MODEL, receiver.clientName);
            assertEquals(R.drawable.tut2, shadowOf(root.getBackground()).getCreatedFromResId());
            assertEquals(1280, NetworkTask.sWidth);
            assertEquals(720, NetworkTask.sHeight);

            // Once connected, a click on the root moves on to TouchActivity.
            root.performClick();
            assertEquals(TouchActivity.class.getName(),
                    shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void noReplyShowsHelpWhoseSearchSearchesAgain() throws Exception {
        ActivityController<DiscoveryActivity> discovery = Robolectric.buildActivity(DiscoveryActivity.class).setup();
        dialog().findViewById(R.id.btnWiFi).performClick();
        Dialog searching = dialog();
        assertEquals(View.INVISIBLE, searching.findViewById(R.id.btnHelp).getVisibility());

        // idleFor moves only the main looper's clock, by 20 seconds, without real waiting. This
        // fires the no-reply timeout, which must show the info panel and the help button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(View.VISIBLE, searching.findViewById(R.id.linearInfo).getVisibility());
        assertEquals(View.VISIBLE, searching.findViewById(R.id.btnHelp).getVisibility());
        // Unlike idleFor, this sleep passes real time.
        Thread.sleep(1500);

        searching.findViewById(R.id.btnHelp).performClick();
        Dialog help = dialog();
        assertTrue(help.isShowing());
        // Search in the help dialog returns to the same searching dialog, which must still be
        // showing with its progress bar visible and help hidden again, as it was before the
        // timeout.
        help.findViewById(R.id.btnSearch).performClick();
        assertTrue(searching.isShowing());
        assertEquals(View.VISIBLE, searching.findViewById(R.id.pBar).getVisibility());
        assertEquals(View.INVISIBLE, searching.findViewById(R.id.btnHelp).getVisibility());
        leave(discovery);
    }

    @Test
    public void aSearchLeftAndResumedSearchesAgain() throws Exception {
        ActivityController<DiscoveryActivity> discovery = Robolectric.buildActivity(DiscoveryActivity.class).setup();
        dialog().findViewById(R.id.btnWiFi).performClick();
        Thread.sleep(500); // the search is under way
        // After a leave and a resume, a reply must still reach the list, which shows that resuming
        // starts a new search.
        leave(discovery);
        discovery.resume();
        ListView list = dialog().findViewById(R.id.deviceList);
        answerDiscoveryUntil(() -> list.getAdapter().getCount() > 0, reply("PSCS", 5, "MyCar"));
        leave(discovery);
    }

    @Test
    public void anOlderTaskStopsItselfAndARefusedOneClosesItsSocketBeforeRetrying() throws Exception {
        // Constructing newer makes it the instance. Stopping older afterwards must neither replace
        // it nor cancel it, and only stopping newer clears getInstance() to null. The second
        // older.stop() checks that a repeated stop does not throw.
        NetworkTask older = new NetworkTask("127.0.0.1", RuntimeEnvironment.getApplication());
        NetworkTask newer = new NetworkTask("127.0.0.1", RuntimeEnvironment.getApplication());
        older.stop();
        assertSame(newer, NetworkTask.getInstance());
        assertFalse(newer.isCancelled());
        newer.stop();
        older.stop();
        assertNull(NetworkTask.getInstance());

        // This receiver refuses the connection; phoneClosed becoming true shows that the task
        // closed its socket after the refusal.
        try (TestReceiver receiver = new TestReceiver(0, 1280, 720)) {
            new NetworkTask("127.0.0.1", RuntimeEnvironment.getApplication()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            await(() -> receiver.phoneClosed);
        }
    }

    @Test
    public void aRefusedConnectionGoesBackToDiscovery() throws Exception {
        try (TestReceiver receiver = new TestReceiver(0, 1280, 720)) {
            Intent intent = new Intent().putExtra("IP", "127.0.0.1");
            TransitionActivity screen = Robolectric.buildActivity(TransitionActivity.class, intent).setup().get();
            // The refusal is awaited because it arrives from the network, not within setup(). The
            // activity must then finish and start DiscoveryActivity.
            await(screen::isFinishing);
            assertEquals(DiscoveryActivity.class.getName(),
                    shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
