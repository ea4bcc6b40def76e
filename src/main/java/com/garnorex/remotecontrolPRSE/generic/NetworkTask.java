/*
 * Keeps a control link to a remote host alive on a background thread and retries the connection
 * each second until stopped. The link uses TCP port 7101, or an RFCOMM Bluetooth socket when
 * RemoteCtrApplication.FORCE_BT is set. Each pass opens the link, runs a handshake that also
 * reports the remote display size, and applies the selected input mode. It then passes incoming
 * bytes to ParrotMux until a read ends the link. Callers on other threads send framed payloads
 * through write(), which sends nothing until the handshake has set mConnected. A static instance
 * allows one live task at a time, and connection status is broadcast as intents through a stored
 * context.
 */
package com.garnorex.remotecontrolPRSE.generic;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.garnorex.remotecontrolPRSE.RemoteCtrApplication;
import com.garnorex.remotecontrolPRSE.generic.helpers.UinputHelper;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * The AsyncTask takes no parameters and returns no result; Integer progress values are published
 * during the handshake (0 when it starts, 1 when it is accepted).
 */
public class NetworkTask extends AsyncTask<Void, Integer, Void> {

    /**
     * Modes are stored by setCurrentMode and read after each successful handshake; MODE_KEYBOARD
     * and the initial 0 select no UinputHelper setup there.
     */
    public static final int MODE_GAME = 1;
    public static final int MODE_MOUSE = 2;
    public static final int MODE_KEYBOARD = 3;

    public static final String ACTION_NOTIFY_STATUS_CONNECTED = "com.garnorex.remotecontrolPRSE.activities.TutorialActivity.ACTION_NOTIFY_STATUS_CONNECTED";
    public static final String ACTION_NOTIFY_STATUS_DISCONNECTED = "com.garnorex.remotecontrolPRSE.activities.TutorialActivity.ACTION_NOTIFY_STATUS_DISCONNECTED";

    private static final UUID UUID_RFCOMM_SR = UUID.fromString("10002000-3000-4000-5000-600070008A5E");

    private static final String TAG = "NetworkTask";
    private static final boolean DEBUG = true;
    /**
     * Filled from the handshake reply and kept after disconnects; they stay 0 until a reply
     * carrying the display size has been read.
     */
    public static int sWidth = 0;
    public static int sHeight = 0;

    /**
     * The one registered task; stop() clears it only while it still points at the stopping task,
     * so an older task stopping does not unregister a newer one.
     */
    private static NetworkTask sInstance = null;
    private static Context sCtx = null;
    private Socket mSocket = null;
    private BluetoothSocket mSocketBt = null;
    private InputStream mInStream = null;
    /**
     * Volatile because the UI side sets it while the background loop reads it at each
     * reconnection.
     */
    private volatile int mCurrentMode = 0;
    private OutputStream mOutStream = null;
    private boolean mConnected = false;
    private byte[] mDst = null;
    /**
     * 1 keeps the outer loop of doInBackground running; stop() sets it to 0 so the loop ends at
     * its next check.
     */
    private int mRunning;
    public String mIp;
    public static final String ACTION_NEED_EXIT = "com.garnorex.remotecontrolPRSE.activities.TutorialActivity.ACTION_NEED_EXIT";
    private static final int PROTOCOL_VERSION = 1;

    /**
     * Any previous task is stopped first, which closes its sockets and cancels it, so two loops
     * never compete for the same host; the context is held statically for broadcasts.
     */
    public NetworkTask(String ip, Context ctx) {
        if (sInstance != null) {
            sInstance.stop();
        }
        Log.d(TAG, "NetworkTask() " + ip);
        mRunning = 1;
        mIp = ip;
        sInstance = this;
        sCtx = ctx;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public static NetworkTask getInstance() {
        return sInstance;
    }

    /**
     * Also reached from handleBtForcedMode when the RFCOMM connect fails, so a Bluetooth connect
     * failure ends the loop instead of retrying.
     */
    public void disconnect() {
        Log.d(TAG, "disconnect()");

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_NOTIFY_STATUS_DISCONNECTED);
        sCtx.sendBroadcast(broadcastIntent);

        stop();
    }

    /**
     * Frames the payload for the given DLCI and sends it. Calls before the handshake sets
     * mConnected are dropped. The 1024-byte mDst buffer is shared across calls, which is why the
     * method is synchronized.
     */
    public synchronized void write(int dlci, byte[] param, int length) {
        if (mConnected) {
            try {
                // Allocated on first use and then reused; safe to share only because the method
                // holds the object monitor, which closeSockets also takes.
                if (mDst == null)
                    mDst = new byte[1024];

                // The encoder writes the framed bytes into mDst, and its return value is used as
                // the number of bytes to send.
                int len = ParrotMux.muxEncodeFrame(param, length,
                        mDst, dlci);
                if (mOutStream != null) {
                    mOutStream.write(mDst, 0, len);
                } else {
                    Log.d(TAG, "cannot write.");
                }

            } catch (IOException e) {
                Log.e(TAG, "write exeption not connected ...", e);
            }
        }
    }

    /**
     * No-op when there is no open stream; I/O errors are only logged.
     */
    public void flush() {
        if (mOutStream != null) {
            try {
                mOutStream.flush();
            } catch (IOException e) {
                Log.e(TAG, "cannot flush", e);
            }
        }
    }

    /**
     * Closing the sockets makes a blocked read in doInBackground fail or return, and cancel(true)
     * interrupts the thread, which also cuts short the one-second retry sleep.
     */
    public void stop() {
        Log.d(TAG, "stop()");
        mRunning = 0;
        closeSockets();
        cancel(true);
        if (sInstance == this)
            sInstance = null;
    }

    protected void onPreExecute() {
        Log.d(TAG, "onPreExecute()");
        super.onPreExecute();
    }

    protected void onPostExecute(Void result) {
        Log.d(TAG, "onPostExecute()");
        super.onPostExecute(result);
    }

    /**
     * In this mode mIp holds the Bluetooth device address passed to getRemoteDevice; an invalid
     * address throws, and the exception reaches the catch in doInBackground.
     */
    private void handleBtForcedMode() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Log.d(TAG, "BluetoothAdapter: " + bluetoothAdapter.isEnabled());
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(mIp);

        // A socket from an earlier attempt is closed before a new one replaces it.
        if (mSocketBt != null) {
            try {
                mSocketBt.close();
            } catch (IOException exClose) {
                Log.e(TAG, "Socket close: ERROR");
                exClose.printStackTrace();
            }
        }

        BluetoothSocket tmp = null;
        try {
            tmp = device.createRfcommSocketToServiceRecord(UUID_RFCOMM_SR); // RFCOMM socket to the remote device's service record
        } catch (Exception e) {
            Log.e(TAG, "Socket create: ERROR2");
            e.printStackTrace();
        }

        if (tmp != null) {
            mSocketBt = tmp;

            // Discovery is cancelled before connect() because an ongoing scan slows down or
            // disrupts RFCOMM connections.
            if (bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }

            try {
                mSocketBt.connect();
            } catch (IOException exConnect) {
                Log.e(TAG, "Service connect: ERROR");
                disconnect();
                exConnect.printStackTrace();
                try {
                    mSocketBt.close();
                    mSocketBt = null;
                } catch (IOException exClose) {
                    Log.e(TAG, "Socket close: ERROR");
                    exClose.printStackTrace();
                }
                return;
            }
            Log.d(TAG, "Service connected");
        }
    }

    /**
     * In Bluetooth mode only the presence of the socket is checked, and a TCP Socket reports
     * connected for good once it has connected, so the read loop ends mainly when read() returns
     * -1 or throws.
     */
    private boolean isSocketConnected() {
        Log.d(TAG, "check socket connection...");
        if (RemoteCtrApplication.FORCE_BT) {
            return mSocketBt != null;
        } else {
            return mSocket != null && mSocket.isConnected();
        }
    }

    protected Void doInBackground(Void... params) {
        Log.d(TAG, "doInBackground()");
        mRunning = 1;
        Log.d(TAG, "connect to device: " + mIp);
        // The timestamp gives each task's thread its own name in thread dumps and logs.
        Thread.currentThread().setName(String.format("NetworkTask %d", System.currentTimeMillis()));

        while (mRunning == 1 && mIp != null) {
            // A task that finds itself on a daemon thread cancels itself and leaves the loop at
            // once.
            if (Thread.currentThread().isDaemon()) {
                // Break the current loop into interruption
                Thread.currentThread().interrupt();
                this.cancel(true);
                break;
            }
            if (this.isCancelled()) {
                // Break the current loop into cancellation
                break;
            }
            Log.d(TAG, "first while 11111 ...");
            try {

                if (!RemoteCtrApplication.FORCE_BT) {
                    // TCP_NODELAY sends each small input frame at once instead of letting Nagle's
                    // algorithm hold it back. The socket of an earlier attempt is closed first.
                    if (mSocket != null)
                        mSocket.close();
                    // Blocks until connected; a refused or unreachable host throws, is caught
                    // below, and the attempt repeats after the pause.
                    mSocket = new Socket(mIp, 7101);
                    mSocket.setTcpNoDelay(true);
                    mInStream = mSocket.getInputStream();
                    mOutStream = mSocket.getOutputStream();
                    if (!mSocket.isConnected()) {
                        Log.d(TAG, "socket is not connected");
                    }
                } else {
                    handleBtForcedMode();
                    if (mSocketBt != null) {
                        mInStream = mSocketBt.getInputStream();
                        mOutStream = mSocketBt.getOutputStream();
                        if (!mSocketBt.isConnected()) {
                            Log.e(TAG, "BT socket is not connected");
                        }
                    } else {
                        // Without a Bluetooth socket the streams are cleared, so handleConnection
                        // returns false at its first check.
                        mInStream = null;
                        mOutStream = null;
                    }
                }

                /**
                 * Tester si connexion ok et accusé de reception du serveur.
                 */
                if (handleConnection()) {
                    Log.d(TAG, "HandleConnection = true");

                    // Applied after every handshake, so a reconnect restores the mode; in mouse
                    // mode the pointer is placed at the reported display centre, e.g. 1920x1080
                    // gives (960, 540).
                    switch (mCurrentMode) {
                        case MODE_GAME:
                            UinputHelper.setTouchMode();
                            break;

                        case MODE_MOUSE:
                            UinputHelper.setMouseMode();
                            UinputHelper.sendDoUpPoint(0, sWidth/2, sHeight/2);
                            break;
                    }

                    while (isSocketConnected() && !this.isCancelled()) {
                        Log.d(TAG, "inner while 222 ...");
                        int buflen = 128;
                        // A fresh 128-byte buffer per read; only the first read bytes are valid
                        // and passed on.
                        byte[] buffer = new byte[buflen];
                        int read = mInStream.read(buffer);
                        Log.d(TAG, "read : " + read + "  str: " + buffer.toString());
                        // -1 means the peer closed the stream; the loop then falls through to the
                        // retry pause and a new connection.
                        if (read <= 0) {
                            Log.d(TAG, "invalid read go back to connection");
                            break;
                        }
                        ParrotMux.muxDecodeFrame(buffer, read);
                        Log.d(TAG, "read : " + buffer.toString());
                    }
                } else {
                    // A refused handshake asks listeners to exit, but this loop still retries
                    // after the pause unless something stops the task.
                    Log.d(TAG, "tcp connection failed");

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_NEED_EXIT);
                    sCtx.sendBroadcast(broadcastIntent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // the link is down until the next handshake, so write() sends nothing meanwhile
            mConnected = false;
            try {
                // The pause is skipped once cancelled; an interrupt during it is only logged, and
                // the loop condition then decides whether to retry.
                if (!this.isCancelled())
                    Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
        // Runs once the loop ends, whether through stop(), cancellation or a cleared mIp.
        closeSockets();
        Log.d(TAG, "Networktask exited");
        this.cancel(true);
        Thread.currentThread().interrupt();
        return null;
    }

    /**
     * Synchronized with write(), so a frame being written finishes before its stream is closed.
     */
    private synchronized void closeSockets() {
        Log.d(TAG, "close socket");
        try {
            if (mInStream != null) {
                mInStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        mInStream = null;

        try {
            if (mOutStream != null) {
                mOutStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        mOutStream = null;

        // Closing a java.net.Socket's stream also closes that socket, so in TCP mode the stream
        // closes above already release the connection.
        try {
            if (RemoteCtrApplication.FORCE_BT) {
                if (mSocketBt != null) {
                    mSocketBt.close();
                } else if (mSocket != null) {
                    mSocket.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        mSocketBt = null;
        mSocket = null;
        // Clearing mIp ends the outer loop condition, so a task whose sockets were closed this way
        // never reconnects.
        mIp = null;
    }

    /**
     * Reads the first four bytes as a big-endian int, e.g. {0,0,4,56} gives 1080; fewer than four
     * bytes throws BufferUnderflowException.
     */
    static public int toInt(byte[] value) {
        ByteBuffer buf = ByteBuffer.wrap(value);
        return buf.getInt();
    }

    /**
     * Writes the value big-endian into a new 4-byte array, e.g. 1 gives {0,0,0,1}, matching toInt.
     */
    static public byte[] toByte(int sValue) {
        byte[] baValue = new byte[4];
        ByteBuffer buf = ByteBuffer.wrap(baValue);
        return buf.putInt(sValue).array();
    }

    protected void onProgressUpdate(int... values) {
        Log.d(TAG, "onProgressUpdate " + values[0]);
        if (values[0] == 1) {
        }
    }

    /**
     * The client sends "PSCC", the protocol version, the model name length and the name bytes; a
     * 5-byte model name makes 17 bytes in all. The server must answer "PSCS" followed by four
     * big-endian ints (version, status, width, height), 20 bytes in all.
     */
    private boolean handleConnection() {
        Log.d(TAG, "handleConnection");
        if (mOutStream == null || mInStream == null)
            return false;

        publishProgress(0);
        try {
            String clientName = Build.MODEL;

            /**
             * 1 - send start connection command
             */
            mOutStream.write("PSCC".getBytes());

            /**
             * 2 - send protocol version
             */
            mOutStream.write(toByte(PROTOCOL_VERSION));        // PROTOCOL_VERSION = 1

            /**
             * 3 - send client name
             */
            byte[] name = clientName.getBytes();
            // The length counts bytes in the platform default charset, not characters.
            mOutStream.write(toByte(name.length));    // Longueur du nom
            mOutStream.write(name);          // Notre nom en bytes

            if (!RemoteCtrApplication.FORCE_BT) {
                // A very long read timeout (1,000,000 ms) for the reply; expiry throws a
                // SocketTimeoutException, which is caught below and makes the handshake fail.
                mSocket.setSoTimeout(1000000);
            }

            /**
             * Read the server reply; PSCS means the connection is accepted.
             */
            // Each field is read whole, however TCP splits the reply; a closed stream throws.
            DataInputStream in = new DataInputStream(mInStream);
            byte[] buffer = new byte[4];
            Log.i("AI", "2");
            in.readFully(buffer);
            Log.i("AI", "3");
            Log.d(TAG, " handleConnection reply: " + new String(buffer));
            if (buffer[0] == 'P' && buffer[1] == 'S' &&
                    buffer[2] == 'C' && buffer[3] == 'S') {

                /**
                 * Recors socket informations
                 * 0 - Protocol version
                 * 1 - Connection/session status
                 * 2 - Display witdh  - size in pixels
                 * 3 - Display height - size in pixels
                 */
            	int protocol_version=0, cnx_status=0;
				in.readFully(buffer);
                protocol_version = toInt(buffer);

				in.readFully(buffer);
                cnx_status = toInt(buffer);

				in.readFully(buffer);
                sWidth = toInt(buffer);
        		
				in.readFully(buffer);
                sHeight = toInt(buffer);
        		
        		Log.i(TAG,"protocol version = "+protocol_version);
        		Log.i(TAG,"cnx status = "+cnx_status);
        		Log.i(TAG,"width = "+sWidth);
        		Log.i(TAG,"height = "+sHeight);

                if (!RemoteCtrApplication.FORCE_BT) {
                    // Zero means no timeout, so the data loop can wait for input as long as the
                    // link stays open.
                    mSocket.setSoTimeout(0);
                }
                Log.d(TAG, "tcp connection sucessfull");

                // Only status 1 counts as accepted; any other value fails the handshake without a
                // broadcast.
                if(cnx_status == 1){
                    publishProgress(1);
                    mConnected = true;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_NOTIFY_STATUS_CONNECTED);
                    sCtx.sendBroadcast(broadcastIntent);
                    return true;
                }else{
                    mConnected = false;
                    return false;
                }

            } else {
                Log.e(TAG, "not starting PSCS");
            }
        } catch (Exception e) {
            Log.e(TAG, "HandleConnection", e);
            e.printStackTrace();
        }
        // Reached after a reply not starting with PSCS or after an exception; the TCP read timeout
        // is then set to 10 seconds.
        try {
            if (!RemoteCtrApplication.FORCE_BT) {
                mSocket.setSoTimeout(10000);
            }
        } catch (SocketException e) {
            Log.e(TAG, "HandleConnection 2", e);
        }

        return false;
    }

    /**
     * Takes effect at the next successful handshake; the mode of the current connection is not
     * re-applied here.
     */
    public synchronized void setCurrentMode(int mode) {
        mCurrentMode = mode;
    }
}
