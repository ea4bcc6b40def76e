/*
 * Stand-in for the receiver (the car's head unit), a device that can't be had here. It speaks the
 * app's protocol: it answers discovery probes on UDP 7100, accepts the phone on TCP 7101, prints
 * every frame the phone sends, and sends the lines typed on its standard input to the phone.
 *
 *   java stubs/Receiver.java [name] [width] [height]
 *
 * Input lines: "shw TYPE START END TEXT", "slt START END TEXT", "hid", "vib MS".
 */

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class Receiver {

    static final int DLCI_INPUT = 4, DLCI_VIBRATE = 5, DLCI_SENSOR = 6, DLCI_KEYBOARD = 7, DLCI_SETTINGS = 8;
    static final int[] CRC = new int[256];
    static {
        // the reflected CRC-8 of polynomial 0x07 that the frames' FCS uses
        for (int i = 0; i < 256; i++) {
            int crc = i;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xE0 : crc >> 1;
            }
            CRC[i] = crc;
        }
    }

    static String name = "Receiver";
    static int width = 1280, height = 720;
    static volatile OutputStream phone;

    public static void main(String[] args) throws Exception {
        if (args.length > 0) name = args[0];
        if (args.length > 2) {
            width = Integer.parseInt(args[1]);
            height = Integer.parseInt(args[2]);
        }
        Thread discovery = new Thread(Receiver::answerProbes);
        discovery.setDaemon(true);
        discovery.start();
        Thread console = new Thread(Receiver::readConsole);
        console.setDaemon(true);
        console.start();
        try (ServerSocket server = new ServerSocket(7101)) {
            System.out.println("receiver " + name + " " + width + "x" + height + " listening on 7101");
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            }
        }
    }

    static void answerProbes() {
        try (DatagramSocket socket = new DatagramSocket(7100)) {
            byte[] buffer = new byte[1500];
            while (true) {
                DatagramPacket probe = new DatagramPacket(buffer, buffer.length);
                socket.receive(probe);
                if (probe.getLength() != 8 || !new String(buffer, 0, 4, StandardCharsets.US_ASCII).equals("PSCC")) {
                    continue;
                }
                byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
                ByteBuffer reply = ByteBuffer.allocate(12 + nameBytes.length);
                reply.put("PSCS".getBytes(StandardCharsets.US_ASCII)).putInt(1).putInt(nameBytes.length).put(nameBytes);
                socket.send(new DatagramPacket(reply.array(), reply.capacity(), probe.getSocketAddress()));
                System.out.println("probe from " + probe.getAddress().getHostAddress() + ", answered");
            }
        } catch (IOException e) {
            System.out.println("discovery stopped: " + e);
        }
    }

    static void serve(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            byte[] tag = new byte[4];
            in.readFully(tag);
            int version = in.readInt();
            byte[] client = new byte[in.readInt()];
            in.readFully(client);
            System.out.println("handshake " + new String(tag, StandardCharsets.US_ASCII) + " version " + version
                    + " from " + new String(client, StandardCharsets.UTF_8));
            out.write("PSCS".getBytes(StandardCharsets.US_ASCII));
            out.writeInt(1);
            out.writeInt(1);
            out.writeInt(width);
            out.writeInt(height);
            out.flush();
            phone = out;
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            boolean escaped = false;
            int b;
            while ((b = in.read()) >= 0) {
                if (b == 0x7E) {
                    if (frame.size() > 0) print(frame.toByteArray());
                    frame.reset();
                } else if (b == 0x7D) {
                    escaped = true;
                } else {
                    frame.write(escaped ? b ^ 0x20 : b);
                    escaped = false;
                }
            }
            System.out.println("phone disconnected");
        } catch (IOException e) {
            System.out.println("phone connection ended: " + e);
        }
    }

    static int fcs(int address, int type) {
        return 0xFF - CRC[CRC[0xFF ^ address] ^ type];
    }

    static void print(byte[] f) {
        if (f.length < 3 || (f[f.length - 1] & 0xFF) != fcs(f[0] & 0xFF, f[1] & 0xFF)) {
            System.out.println("bad frame of " + f.length + " bytes");
            return;
        }
        int dlci = (f[0] & 0xFF) >> 2;
        ByteBuffer data = ByteBuffer.wrap(f, 2, f.length - 3).slice().order(ByteOrder.LITTLE_ENDIAN);
        StringBuilder line = new StringBuilder("dlci " + dlci + ":");
        if (dlci == DLCI_INPUT) {
            while (data.remaining() >= 12) {
                line.append(" type=").append(data.getInt()).append(" code=").append(data.getInt())
                        .append(" value=").append(data.getInt());
            }
        } else {
            byte[] tag = new byte[Math.min(3, data.remaining())];
            data.get(tag);
            String t = new String(tag, StandardCharsets.US_ASCII);
            line.append(' ').append(t);
            int ints = t.equals("acc") || t.equals("txt") ? 3 : t.equals("slt") ? 2 : 0;
            for (int i = 0; i < ints && data.remaining() >= 4; i++) {
                line.append(' ').append(data.getInt());
            }
            byte[] rest = new byte[data.remaining()];
            data.get(rest);
            if (dlci == DLCI_SETTINGS && rest.length == 1) {
                line.append(' ').append(rest[0]);
            } else if (rest.length > 0) {
                line.append(' ').append(new String(rest, StandardCharsets.UTF_8));
            }
        }
        System.out.println(line);
    }

    static void readConsole() {
        try (BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = console.readLine()) != null) {
                String[] w = line.trim().split(" ", line.trim().startsWith("shw") ? 5 : 4);
                ByteArrayOutputStream payload = new ByteArrayOutputStream();
                int dlci = DLCI_KEYBOARD;
                payload.write(w[0].getBytes(StandardCharsets.US_ASCII));
                if (w[0].equals("shw") && w.length >= 4) {
                    ints(payload, Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
                    quoted(payload, w.length > 4 ? w[4] : "");
                } else if (w[0].equals("slt") && w.length >= 3) {
                    ints(payload, Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                    quoted(payload, w.length > 3 ? w[3] : "");
                } else if (w[0].equals("vib") && w.length == 2) {
                    dlci = DLCI_VIBRATE;
                    ints(payload, Integer.parseInt(w[1]));
                } else if (!w[0].equals("hid")) {
                    System.out.println("unknown command: " + line);
                    continue;
                }
                send(dlci, payload.toByteArray());
                System.out.println("sent to the phone on dlci " + dlci + ": " + line.trim());
            }
        } catch (IOException | NumberFormatException e) {
            System.out.println("console stopped: " + e);
        }
    }

    static void ints(ByteArrayOutputStream out, int... values) {
        ByteBuffer b = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        for (int v : values) b.putInt(v);
        out.writeBytes(b.array());
    }

    static void quoted(ByteArrayOutputStream out, String text) {
        out.write('"');
        out.writeBytes(text.replace("\\", "\\\\").replace("\"", "\\\"").getBytes(StandardCharsets.UTF_8));
        out.write('"');
    }

    static void send(int dlci, byte[] data) throws IOException {
        OutputStream out = phone;
        if (out == null) {
            System.out.println("no phone connected");
            return;
        }
        int address = (dlci << 2) | 3, type = 0xEF;
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x7E);
        for (int b : new int[] {address, type}) escape(frame, b);
        for (byte b : data) escape(frame, b & 0xFF);
        escape(frame, fcs(address, type));
        frame.write(0x7E);
        synchronized (Receiver.class) {
            out.write(frame.toByteArray());
            out.flush();
        }
    }

    static void escape(ByteArrayOutputStream frame, int b) {
        if (b == 0x7E || b == 0x7D) {
            frame.write(0x7D);
            b ^= 0x20;
        }
        frame.write(b);
    }
}
