/*
 * Sends on/off device settings over the settings channel, DLCI 8, through the NetworkTask
 * singleton; each public method logs and then delegates to sendKey with its own three-letter tag.
 */
package com.garnorex.remotecontrolPRSE.generic.helpers;

import android.util.Log;

import com.garnorex.remotecontrolPRSE.generic.NetworkTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class SettingsHelper {

    private static String TAG = "SettingsHelper";

    private final static int DLCI_SETTINGS = 8;

    public static int sendBacklight(boolean enable) {
        Log.d(TAG, "sendBacklight = " + enable);
        return sendKey("scr", enable);
    }

    public static int sendCrosslinkVideo(boolean enable) {
        Log.d(TAG, "sendCrosslink = " + enable);
        return sendKey("lkv", enable);
    }

    public static int sendCrosslinkAudio(boolean enable) {
        Log.d(TAG, "sendCrosslink = " + enable);
        return sendKey("lka", enable);
    }

    public static int sendFootwell(boolean enable) {
        Log.d(TAG, "sendFootwell = " + enable);
        return sendKey("led", enable);
    }

    /**
     * Payload is the ASCII tag followed by one byte, 1 for true and 0 for false:
     * sendBacklight(true) sends scr plus 0x01, four bytes. Nothing is sent without a NetworkTask
     * instance, and the result is always 0.
     */
    private static int sendKey(String command, boolean param) {
        byte[] v = new byte[1];
        if (param) {
            v[0] = 1;
        } else {
            v[0] = 0;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            if (NetworkTask.getInstance() != null) {
                baos.write(command.getBytes());
                baos.write(v);
                byte[] c = baos.toByteArray();
                NetworkTask.getInstance().write(DLCI_SETTINGS, c, c.length);
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return 0;
    }
}
