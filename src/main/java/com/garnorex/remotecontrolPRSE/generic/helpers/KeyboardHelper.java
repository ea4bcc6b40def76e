/*
 * Builds command payloads for the keyboard channel, DLCI 7, and passes each one with its length to
 * the NetworkTask singleton's write. Every payload starts with a three-letter ASCII tag chosen by
 * the method. The tag is followed by arguments packed with ParrotMux helpers: little-endian ints
 * from intToByteArray, and text run through escape, which puts a backslash before each double
 * quote and each backslash. Each method sends nothing when no NetworkTask instance exists, only
 * prints an IOException, and returns 0.
 */
package com.garnorex.remotecontrolPRSE.generic.helpers;

import android.util.Log;

import com.garnorex.remotecontrolPRSE.generic.NetworkTask;
import com.garnorex.remotecontrolPRSE.generic.ParrotMux;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class KeyboardHelper {

    private static String TAG = "KeyboardHelper";

    public static final int DLCI_KEYBOARD = 7;

    /**
     * Payload is "txt", then start, before and count as 12 little-endian bytes, then the escaped
     * text in double quotes. "hi" makes 19 bytes. Nothing is sent without a NetworkTask instance,
     * and the result is always 0.
     */
    public static int SendText(int start, int before, int count, String txt) {

        Log.e(TAG, "MSG_SEND_TEXT " + txt);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // The payload is built only after this check, so without an instance no bytes are
            // assembled at all.
            if (NetworkTask.getInstance() != null) {
                baos.write("txt".getBytes());
                baos.write(ParrotMux.intToByteArray(start,  before,  count));
                baos.write("\"".getBytes());
                baos.write(ParrotMux.escape(txt).getBytes());
                baos.write("\"".getBytes());

                byte[] c = baos.toByteArray();

                NetworkTask.getInstance().write(DLCI_KEYBOARD, c, c.length);
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return 0;
    }

    /**
     * Payload is "slt", then start and end as two little-endian ints: 11 bytes.
     */
    public static int SendSelection(int start, int end) {

        Log.e(TAG, "SendSelection " + start + " " + end);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            if (NetworkTask.getInstance() != null) {
                baos.write("slt".getBytes());
                baos.write(ParrotMux.intToByteArray(start));
                baos.write(ParrotMux.intToByteArray(end));

                byte[] c = baos.toByteArray();

                NetworkTask.getInstance().write(DLCI_KEYBOARD, c, c.length);
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return 0;
    }

    /**
     * Payload is "ctl" followed by the escaped text, with no length and no surrounding quotes:
     * SendControl("a\"b") sends ctl a\"b, which is 7 bytes.
     */
    public static int SendControl(String txt) {

        Log.e(TAG, "SendControl" + txt);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            if (NetworkTask.getInstance() != null) {
                baos.write("ctl".getBytes());
                baos.write(ParrotMux.escape(txt).getBytes());

                byte[] c = baos.toByteArray();

                NetworkTask.getInstance().write(DLCI_KEYBOARD, c, c.length);
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return 0;
    }

    /**
     * Same layout as SendControl but tagged "oki", so the receiver tells the two apart only by the
     * tag; an empty string sends just the 3 tag bytes.
     */
    public static int SendKbdControl(String txt) {

        Log.e(TAG, "SendOKI" + txt);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            if (NetworkTask.getInstance() != null) {
                baos.write("oki".getBytes());
                baos.write(ParrotMux.escape(txt).getBytes());

                byte[] c = baos.toByteArray();

                NetworkTask.getInstance().write(DLCI_KEYBOARD, c, c.length);
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return 0;
    }
}
