/*
 * Checks the Bluetooth path and crash reporting against Robolectric's shadow Bluetooth adapter and
 * sockets. The tests cover the request to enable Bluetooth, the list of bonded devices, an RFCOMM
 * handshake, a failed connect and a silent ACRA report on low memory. The socket tests use the
 * shadow streams of socket(), on the one fixed address, as the receiver's side of the app's
 * connection. After each test, any NetworkTask left running is stopped.
 */
package com.garnorex.remotecontrolPRSE;

import static com.garnorex.remotecontrolPRSE.TestReceiver.await;
import static com.garnorex.remotecontrolPRSE.TestReceiver.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Build;
import android.widget.ListView;
import android.widget.TextView;

import com.garnorex.remotecontrolPRSE.activities.DiscoveryActivity;
import com.garnorex.remotecontrolPRSE.activities.TouchActivity;
import com.garnorex.remotecontrolPRSE.activities.TransitionActivity;
import com.garnorex.remotecontrolPRSE.generic.NetworkTask;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothAndReportTest {

    private static final String ADDRESS = "00:11:22:33:44:55";
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @After
    public void stop() {
        // NetworkTask.getInstance() is static, so a connection left by one test would otherwise
        // still exist when the next test starts.
        if (NetworkTask.getInstance() != null) NetworkTask.getInstance().stop();
    }

    /**
     * Each call makes a socket for the same fixed address with a fresh UUID. The tests push the
     * receiver's reply into its shadow streams and read the phone's request from them.
     */
    private BluetoothSocket socket() throws IOException {
        return adapter.getRemoteDevice(ADDRESS).createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    @Test
    public void bluetoothOffAsksToSwitchItOn() {
        // With the adapter off, choosing Bluetooth must first start ACTION_REQUEST_ENABLE for a
        // result rather than search.
        shadowOf(adapter).setEnabled(false);
        ActivityController<DiscoveryActivity> discovery = Robolectric.buildActivity(DiscoveryActivity.class).setup();
        dialog().findViewById(R.id.btnBT).performClick();
        Intent request = shadowOf(discovery.get()).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());

        // A refused request returns to the connection choice. An accepted one, with the adapter
        // now on, goes straight to the searching dialog.
        shadowOf(discovery.get()).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertNotNull(dialog().findViewById(R.id.btnWiFi));
        assertTrue(dialog().isShowing());

        dialog().findViewById(R.id.btnBT).performClick();
        request = shadowOf(discovery.get()).getNextStartedActivityForResult().intent;
        shadowOf(adapter).setEnabled(true);
        shadowOf(discovery.get()).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(discovery.get().getString(R.string.dialog_title_Searching_device),
                ((TextView) dialog().findViewById(R.id.titleText)).getText().toString());
    }

    @Test
    public void bondedDevicesAreListedAndPickingOneConnectsOverRfcomm() throws Exception {
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice car = ShadowBluetoothDevice.newInstance(ADDRESS);
        shadowOf(car).setName("MyCar");
        // The second device has no name and is expected to be listed as EmptyName. A Set has no
        // fixed order, so the MyCar item is looked up by name before it is clicked.
        shadowOf(adapter).setBondedDevices(Set.of(car, ShadowBluetoothDevice.newInstance("00:11:22:33:44:66")));
        ActivityController<DiscoveryActivity> discovery = Robolectric.buildActivity(DiscoveryActivity.class).setup();
        dialog().findViewById(R.id.btnBT).performClick();
        ListView list = dialog().findViewById(R.id.deviceList);
        await(() -> list.getAdapter().getCount() == 2);
        List<Object> names = new ArrayList<>(List.of(list.getAdapter().getItem(0), list.getAdapter().getItem(1)));
        assertTrue(names.contains("EmptyName"));

        shadowOf(list).performItemClick(names.indexOf("MyCar"));
        Intent transition = shadowOf(discovery.get()).getNextStartedActivity();
        // The Bluetooth address reaches TransitionActivity in the same IP extra that the Wi-Fi
        // tests use.
        assertEquals(ADDRESS, transition.getStringExtra("IP"));

        // The reply is queued before TransitionActivity starts. It uses the layout TestReceiver
        // sends over TCP: the PSCS tag, then version 1, status 1, width 800 and height 480 as
        // big-endian ints.
        DataOutputStream reply = new DataOutputStream(shadowOf(socket()).getInputStreamFeeder());
        reply.write("PSCS".getBytes());
        for (int v : new int[] {1, 1, 800, 480}) reply.writeInt(v);
        Robolectric.buildActivity(TransitionActivity.class, transition).setup();
        await(() -> NetworkTask.getInstance().isConnected());
        // The phone's request is read back as PSCC, version 1, then the length and bytes of
        // Build.MODEL. The 800 width from the reply must end up in NetworkTask.sWidth.
        DataInputStream sent = new DataInputStream(shadowOf(socket()).getOutputStreamSink());
        byte[] tag = new byte[4];
        sent.readFully(tag);
        assertEquals("PSCC", new String(tag));
        assertEquals(1, sent.readInt());
        byte[] name = new byte[sent.readInt()];
        sent.readFully(name);
        assertEquals(Build.MODEL, new String(name));
        assertEquals(800, NetworkTask.sWidth);
    }

    @Test
    public void aFailedBluetoothConnectShowsConnectionLost() throws Exception {
        // The static FORCE_BT flag is set before the screen starts. The connect is held blocked so
        // that the close below happens while it is still pending.
        RemoteCtrApplication.FORCE_BT = true;
        shadowOf(adapter).setEnabled(true);
        shadowOf(socket()).blockConnect();
        TransitionActivity screen = Robolectric.buildActivity(TransitionActivity.class,
                new Intent().putExtra("IP", ADDRESS)).setup().get();
        socket().close(); // the receiver is not there: the connect fails
        shadowOf(socket()).unblockConnect();
        // The connection-lost dialog is recognised by its Search button. Clicking it must return
        // to discovery and finish the screen.
        await(() -> dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.btnSearch) != null);
        dialog().findViewById(R.id.btnSearch).performClick();
        assertEquals(DiscoveryActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void lowMemoryIsReportedThroughAcra() {
        List<CrashReportData> reports = new ArrayList<>();
        // Swaps ACRA's sender for one that keeps each report in this list, so the test can read
        // the report's fields.
        ACRA.getErrorReporter().setReportSender(report -> reports.add(report));
        Robolectric.buildActivity(TouchActivity.class).setup().get().onLowMemory();
        await(() -> !reports.isEmpty());
        // A low-memory report must be silent, so its IS_SILENT field reads true.
        assertEquals("true", reports.get(0).getProperty(ReportField.IS_SILENT));
    }
}
