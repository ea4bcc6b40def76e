package com.garnorex.remotecontrolPRSE;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.garnorex.remotecontrolPRSE.generic.NetworkTask;
import com.garnorex.remotecontrolPRSE.generic.ParrotMux;

import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * A receiver for the tests on 127.0.0.1:7101: answers the handshake with the given status and
 * screen, then keeps every frame the phone sends, checked against the app's own encoder.
 */
public class TestReceiver implements Closeable {

    static {
        System.setProperty("discovery.address", "127.0.0.1");
    }

    public String tag, clientName;
    public int version;
    public volatile boolean phoneClosed;
    private final ServerSocket server = new ServerSocket();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private volatile DataOutputStream out;
    private volatile Socket socket;

    public TestReceiver(int status, int width, int height) throws IOException {
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 7101));
        new Thread(() -> {
            try (Socket socket = server.accept()) {
                this.socket = socket;
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] b = new byte[4];
                in.readFully(b);
                version = in.readInt();
                byte[] name = new byte[in.readInt()];
                in.readFully(name);
                clientName = new String(name);
                tag = new String(b);
                Thread.sleep(300); // a receiver's answer takes a while: the screen is resumed by then
                socket.setTcpNoDelay(true);
                byte[] reply = java.nio.ByteBuffer.allocate(20).put("PSCS".getBytes()).putInt(1).putInt(status)
                        .putInt(width).putInt(height).array();
                for (int i = 0; i < reply.length; i += 2) { // in pieces, as TCP may deliver it
                    socket.getOutputStream().write(reply, i, 2);
                    Thread.sleep(5);
                }
                out = new DataOutputStream(socket.getOutputStream());
                int n;
                while ((n = in.read(b)) > 0) {
                    synchronized (received) {
                        received.write(b, 0, n);
                    }
                }
                phoneClosed = true;
            } catch (IOException | InterruptedException e) {
                // closed
            }
        }).start();
    }

    /** A receiver with the app's NetworkTask connected to it. */
    public static TestReceiver connect() throws IOException {
        TestReceiver receiver = new TestReceiver(1, 1280, 720);
        new NetworkTask("127.0.0.1", org.robolectric.RuntimeEnvironment.getApplication())
                .executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
        await(() -> NetworkTask.getInstance().isConnected());
        return receiver;
    }

    /** The frame that the app's encoder makes of data on dlci. */
    public static byte[] frame(int dlci, byte[] data) {
        byte[] frame = new byte[2 * data.length + 8];
        return Arrays.copyOf(frame, ParrotMux.muxEncodeFrame(data, data.length, frame, dlci));
    }

    /** Sends one frame to the phone on dlci. */
    public void send(int dlci, byte[] data) throws IOException {
        out.write(frame(dlci, data));
        out.flush();
    }

    /** The frames received so far, each as its dlci followed by its payload. */
    public List<byte[]> frames() {
        byte[] all;
        synchronized (received) {
            all = received.toByteArray();
        }
        List<byte[]> frames = new ArrayList<>();
        for (int start = 0; start < all.length; ) {
            int end = start + 1;
            while (end < all.length && all[end] != 0x7E) end++;
            if (end == all.length) break;
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int i = start + 1; i < end; i++) raw.write(all[i] == 0x7D ? all[++i] ^ 0x20 : all[i]);
            byte[] r = raw.toByteArray();
            byte[] payload = Arrays.copyOfRange(r, 2, r.length - 1);
            if (!Arrays.equals(frame(r[0] >> 2, payload), Arrays.copyOfRange(all, start, end + 1))) {
                fail("bad frame at " + start);
            }
            byte[] frame = new byte[payload.length + 1];
            frame[0] = (byte) (r[0] >> 2);
            System.arraycopy(payload, 0, frame, 1, payload.length);
            frames.add(frame);
            start = end + 1;
        }
        return frames;
    }

    /** The input events (type, code, value) received on DLCI 4 since index from. */
    public List<int[]> events(int from) {
        List<int[]> events = new ArrayList<>();
        List<byte[]> frames = frames();
        for (byte[] f : frames.subList(Math.min(from, frames.size()), frames.size())) {
            if (f[0] == 4) events.add(new int[] {ParrotMux.parseInt(f, 1), ParrotMux.parseInt(f, 5), ParrotMux.parseInt(f, 9)});
        }
        return events;
    }

    /** The payloads received on dlci. */
    public List<byte[]> payloads(int dlci) {
        List<byte[]> payloads = new ArrayList<>();
        for (byte[] f : frames()) {
            if (f[0] == dlci) payloads.add(Arrays.copyOfRange(f, 1, f.length));
        }
        return payloads;
    }

    /** The payloads received on dlci, as text. */
    public List<String> texts(int dlci) {
        List<String> texts = new ArrayList<>();
        for (byte[] p : payloads(dlci)) texts.add(new String(p, java.nio.charset.StandardCharsets.ISO_8859_1));
        return texts;
    }

    /** A discovery reply: tag, version 1, the name length given, the name. */
    public static byte[] reply(String tag, int nameLength, String name) {
        return java.nio.ByteBuffer.allocate(12 + name.length()).put(tag.getBytes()).putInt(1).putInt(nameLength)
                .put(name.getBytes()).array();
    }

    /** Sends the replies to the app's discovery port on 127.0.0.1, again and again, until done holds. */
    public static void answerDiscoveryUntil(BooleanSupplier done, byte[]... replies) throws IOException {
        try (java.net.DatagramSocket udp = new java.net.DatagramSocket()) {
            await(() -> {
                for (byte[] r : replies) {
                    try {
                        udp.send(new java.net.DatagramPacket(r, r.length, InetAddress.getLoopbackAddress(), 7100));
                    } catch (IOException e) {
                        throw new AssertionError(e);
                    }
                }
                return done.getAsBoolean();
            });
        }
    }

    public static void touch(android.view.View view, int action, float x, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Drops the link as a receiver that goes away, leaving the phone's NetworkTask running. */
    public void drop() throws IOException {
        server.close();
        socket.close();
    }

    @Override
    public void close() throws IOException {
        server.close();
        if (NetworkTask.getInstance() != null) NetworkTask.getInstance().stop();
    }

    /** Runs the main looper until the condition holds, for 10 s of real time at most. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** Pauses the activity and waits for its discovery to end and free UDP port 7100. */
    public static void leave(org.robolectric.android.controller.ActivityController<?> activity) throws InterruptedException {
        activity.pause();
        Thread.sleep(1500);
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }
}
