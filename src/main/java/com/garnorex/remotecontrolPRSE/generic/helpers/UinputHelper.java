/*
 * Turns UI actions into small input-event frames and sends them to the remote side. Each frame is
 * three ints (type, code, value) packed by ParrotMux.intToByteArray and written to NetworkTask on
 * one fixed channel. If no NetworkTask instance exists, the frame is dropped without notice. The
 * EV_KEY, EV_SYN, EV_ABS and EV_REL types, the ABS/SYN codes and BTN_TOUCH use Linux input event
 * numbering. Pointer state is kept in static fields shared by all callers; every mode setter
 * changes those fields and then resends the whole state as one EV_POINTER frame. The touch helpers
 * emit multitouch sequences, and the key helpers follow each key frame with a SYN_REPORT.
 */
package com.garnorex.remotecontrolPRSE.generic.helpers;

import android.util.Log;

import com.garnorex.remotecontrolPRSE.generic.NetworkTask;
import com.garnorex.remotecontrolPRSE.generic.ParrotMux;

public class UinputHelper {
	private static final String TAG = "UinputHelper";
	/**
	 * Channel number passed to NetworkTask.write for every frame sent from here, so the receiver
	 * must listen for uevents on this same channel.
	 */
	private static final int dlci_uevent = 4;
	public static final int KEYCODE_0 = 11;
	public static final int KEYCODE_1 = 2;
	public static final int KEYCODE_2 = 3;
	public static final int KEYCODE_3 = 4;
	public static final int KEYCODE_4 = 5;
	public static final int KEYCODE_5 = 6;
	public static final int KEYCODE_6 = 7;
	public static final int KEYCODE_7 = 8;
	public static final int KEYCODE_8 = 9;
	public static final int KEYCODE_9 = 10;
	public static final int KEYCODE_A = 30;
	public static final int KEYCODE_ALT_LEFT = 56;
	public static final int KEYCODE_ALT_RIGHT = 100;
	public static final int KEYCODE_APOSTROPHE = 40;
	public static final int KEYCODE_AT = 215;
	public static final int KEYCODE_B = 48;
	public static final int KEYCODE_BACK = 158;
	public static final int KEYCODE_BACKSLASH = 43;
	public static final int KEYCODE_BUTTON_A = 240;
	public static final int KEYCODE_BUTTON_B = 241;
	public static final int KEYCODE_BUTTON_C = 242;
	public static final int KEYCODE_BUTTON_MODE = 248;
	public static final int KEYCODE_BUTTON_SELECT = 247;
	public static final int KEYCODE_BUTTON_START = 246;
	public static final int KEYCODE_BUTTON_X = 243;
	public static final int KEYCODE_BUTTON_Y = 244;
	public static final int KEYCODE_BUTTON_Z = 245;
	public static final int KEYCODE_C = 46;
	public static final int KEYCODE_COMMA = 51;
	public static final int KEYCODE_D = 32;
	public static final int KEYCODE_DEL = 14;
	public static final int KEYCODE_DPAD_CENTER = 232;
	public static final int KEYCODE_DPAD_DOWN = 108;
	public static final int KEYCODE_DPAD_LEFT = 105;
	public static final int KEYCODE_DPAD_RIGHT = 106;
	public static final int KEYCODE_DPAD_UP = 103;
	public static final int KEYCODE_E = 18;
	public static final int KEYCODE_ENTER = 28;
	public static final int KEYCODE_EQUALS = 13;
	public static final int KEYCODE_F = 33;
	public static final int KEYCODE_G = 34;
	public static final int KEYCODE_GRAVE = 213;
	public static final int KEYCODE_H = 35;
	public static final int KEYCODE_HOME = 102;
	public static final int KEYCODE_I = 23;
	public static final int KEYCODE_J = 36;
	public static final int KEYCODE_K = 37;
	public static final int KEYCODE_L = 38;
	public static final int KEYCODE_LEFT_BRACKET = 26;
	public static final int KEYCODE_M = 50;
	public static final int KEYCODE_MEDIA_FAST_FORWARD = 208;
	public static final int KEYCODE_MEDIA_NEXT = 163;
	public static final int KEYCODE_MEDIA_PLAY_PAUSE = 201;
	public static final int KEYCODE_MEDIA_PREVIOUS = 165;
	public static final int KEYCODE_MEDIA_REWIND = 168;
	public static final int KEYCODE_MEDIA_STOP = 166;
	public static final int KEYCODE_MENU = 59;
	public static final int KEYCODE_MINUS = 12;
	public static final int KEYCODE_N = 49;
	public static final int KEYCODE_NONE = -1;
	public static final int KEYCODE_O = 24;
	public static final int KEYCODE_P = 25;
	public static final int KEYCODE_PERIOD = 52;
	public static final int KEYCODE_PLUS = 211;
	public static final int KEYCODE_POUND = 228;
	public static final int KEYCODE_Q = 16;
	public static final int KEYCODE_R = 19;
	public static final int KEYCODE_RIGHT_BRACKET = 27;
	public static final int KEYCODE_S = 31;
	public static final int KEYCODE_SEMICOLON = 39;
	public static final int KEYCODE_SHIFT_LEFT = 42;
	public static final int KEYCODE_SHIFT_RIGHT = 54;
	public static final int KEYCODE_SLASH = 53;
	public static final int KEYCODE_SPACE = 57;
	public static final int KEYCODE_STAR = 227;
	public static final int KEYCODE_T = 20;
	public static final int KEYCODE_TAB = 15;
	public static final int KEYCODE_U = 22;
	public static final int KEYCODE_V = 47;
	public static final int KEYCODE_VOLUME_DOWN = 114;
	public static final int KEYCODE_VOLUME_MUTE = 113;
	public static final int KEYCODE_VOLUME_UP = 115;
	public static final int KEYCODE_W = 17;
	public static final int KEYCODE_X = 45;
	public static final int KEYCODE_Y = 21;
	public static final int KEYCODE_Z = 44;
	public static final int SYN_MT_REPORT = 2;
	public static final int SYN_REPORT = 0;
	public static final int ABS_X = 0x00;
	public static final int ABS_Y = 0x01;
	public static final int ABS_MT_TOUCH_MAJOR = 0x30;
	public static final int ABS_MT_TOUCH_MINOR = 0x31;
	public static final int ABS_MT_POSITION_X = 0x35;
	public static final int ABS_MT_POSITION_Y = 0x36;
	public static final int ABS_MT_TRACKING_ID = 0x39;
	public static final int ABS_PRESSURE = 0x18;
	public static final int ABS_MT_PRESSURE = 0x3a;
	public static final int EV_KEY = 0x01;
	public static final int EV_SYN = 0x00;
	public static final int EV_ABS = 0x03;
	public static final int EV_POINTER = 0x10;
	public static final int EV_REL = 0x02;
	/**
	 * These three statics are the pointer state. They are shared by every instance and every
	 * static setter, and sendPointerFrame always sends all of them together rather than only the
	 * changed part.
	 */
	private static boolean sPointerApply = false;
	private static boolean sPointerDisplay = false;
	private static int sPointerImage = 0;
	public static final int BTN_TOUCH = 0x14a;

	public enum KEY_ACTION {
		KEY_RELEASE, KEY_PRESS, KEY_INVALID
	}

	private static void sendPointerFrame() {
		// Packs the two flags into bits 0 and 1, which travel in the code slot while the image
		// travels in the value slot. For example, apply=true with display=false gives 1, and both
		// true gives 3.
		int value = ((sPointerApply ? 1 : 0) | ((sPointerDisplay ? 2 : 0)));
		Log.i(TAG, "apply = " + sPointerApply + "\ndisplay = "
				+ sPointerDisplay + "\npointer_image = " + sPointerImage);
		sendFrame(EV_POINTER, value, sPointerImage);
	}

	/**
	 * An instance method, but it flips the shared static flag, so the toggle is seen by all other
	 * users of this class.
	 */
	public void togglePointerApply() {
		sPointerApply = !sPointerApply;
		sendPointerFrame();
	}

	public void togglePointerDisplay() {
		sPointerDisplay = !sPointerDisplay;
		sendPointerFrame();
	}

	/**
	 * Shows the pointer with apply off and leaves sPointerImage as it was.
	 */
	public static void forcePointer() {
		sPointerDisplay = true;
		sPointerApply = false;
		sendPointerFrame();
	}

	public static void setPointerApply(boolean pointerLock) {
		sPointerApply = pointerLock;
		sendPointerFrame();

	}

	public static void setPointerDisplay(boolean pointerToggle) {
		sPointerDisplay = pointerToggle;
		sendPointerFrame();
	}

	/**
	 * Always shows the pointer and resets the image to 0; only the apply flag follows the
	 * argument.
	 */
	public static void setScrollMode(boolean value) {
		sPointerApply = value;
		sPointerDisplay = true;
		sPointerImage = 0;
		sendPointerFrame();
	}

	/**
	 * Lifts contact 0 with a full sync first, so no touch stays pressed across the mode change.
	 * Then it sets apply, display and image 1.
	 */
	public static void setTouchMode() {
		sendDoUpPoint(0, true);
		sPointerApply = true;
		sPointerDisplay = true;
		sPointerImage = 1;
		sendPointerFrame();
	}

	public static void setMouseMode() {
		sPointerApply = false;
		sPointerDisplay = true;
		sPointerImage = 0;
		sendPointerFrame();
	}

	/**
	 * With true, lifts contact 0 and hides the pointer. With false, turns apply and display on. In
	 * both cases sPointerImage is left unchanged.
	 */
	public static void setKeyboardMode(boolean value) {
		if (value) {
			sendDoUpPoint(0, true);
			sPointerApply = false;
			sPointerDisplay = false;
		} else {
			sPointerApply = true;
			sPointerDisplay = true;
		}
		sendPointerFrame();
	}

	/**
	 * Behaves exactly like setScrollMode, including the image reset to 0.
	 */
	public static void setClickMode(boolean value) {
		setScrollMode(value);
	}

	public static void sendFrame(int type, int code, int value) {
		if (NetworkTask.getInstance() == null)
			return;
		byte[] c = ParrotMux.intToByteArray(type, code, value);
		NetworkTask.getInstance().write(dlci_uevent, c, c.length);
	}

	/**
	 * Frame order for a new contact: touch key down, tracking id, touch major (id + 2, so id 0
	 * gives 2), X, Y and pressure 10. SYN_MT_REPORT then closes this contact, and SYN_REPORT ends
	 * the packet.
	 */
	public static void sendDoDownPoint(int id, int current_x, int current_y) {
		sendFrame(UinputHelper.EV_KEY, UinputHelper.BTN_TOUCH, 1);
		sendFrame(UinputHelper.EV_ABS, UinputHelper.ABS_MT_TRACKING_ID, id);
		sendFrame(UinputHelper.EV_ABS, UinputHelper.ABS_MT_TOUCH_MAJOR, id + 2);
		sendFrame(UinputHelper.EV_ABS, UinputHelper.ABS_MT_POSITION_X,
				current_x);
		sendFrame(UinputHelper.EV_ABS, UinputHelper.ABS_MT_POSITION_Y,
				current_y);
		sendFrame(UinputHelper.EV_ABS, UinputHelper.ABS_MT_PRESSURE, 0xa);
		sendFrame(UinputHelper.EV_SYN, UinputHelper.SYN_MT_REPORT, 0);
		sendFrame(UinputHelper.EV_SYN, UinputHelper.SYN_REPORT, 0);
	}

	/**
	 * Sends the same frames as sendDoDownPoint. With sync false it omits SYN_REPORT, so the caller
	 * can report several contacts and end the packet once.
	 */
	public static void sendDoMovePoint(int id, int current_x, int current_y,
			boolean sync) {
		sendFrame(UinputHelper.EV_KEY, UinputHelper.BTN_TOUCH, 1);
		sendFrame(UinputHelper.EV_ABS, UinputHelper.ABS_MT_TRACKING_ID, id);
		sendFrame(UinputHelper.EV_ABS, UinputHelper.ABS_MT_TOUCH_MAJOR, id + 2);
		sendFrame(UinputHelper.EV_ABS, UinputHelper.ABS_MT_POSITION_X,
				current_x);
		sendFrame(UinputHelper.EV_ABS, UinputHelper.ABS_MT_POSITION_Y,
				current_y);
		sendFrame(UinputHelper.EV_ABS, UinputHelper.ABS_MT_PRESSURE, 0xa);
		sendFrame(UinputHelper.EV_SYN, UinputHelper.SYN_MT_REPORT, 0);
		if (sync)
			sendFrame(UinputHelper.EV_SYN, UinputHelper.SYN_REPORT, 0);
	}

	/**
	 * Release with position: pressure 0 and touch key up come before the MT report, and the packet
	 * is always closed with SYN_REPORT.
	 */
	public static void sendDoUpPoint(int id, int current_x, int current_y) {
		sendFrame(UinputHelper.EV_ABS, UinputHelper.ABS_MT_TRACKING_ID, id);
		sendFrame(UinputHelper.EV_ABS, UinputHelper.ABS_MT_TOUCH_MAJOR, id + 2);
		sendFrame(UinputHelper.EV_ABS, UinputHelper.ABS_MT_POSITION_X,
				current_x);
		sendFrame(UinputHelper.EV_ABS, UinputHelper.ABS_MT_POSITION_Y,
				current_y);
		sendFrame(UinputHelper.EV_ABS, UinputHelper.ABS_MT_PRESSURE, 0x0);
		sendFrame(UinputHelper.EV_KEY, UinputHelper.BTN_TOUCH, 0);
		sendFrame(UinputHelper.EV_SYN, UinputHelper.SYN_MT_REPORT, 0);
		sendFrame(UinputHelper.EV_SYN, UinputHelper.SYN_REPORT, 0);
	}

	/**
	 * Release variant without coordinates. With sync false the caller must send the closing
	 * SYN_REPORT.
	 */
	public static void sendDoUpPoint(int id, boolean sync) {
		sendFrame(UinputHelper.EV_ABS, UinputHelper.ABS_MT_TRACKING_ID, id);
		sendFrame(UinputHelper.EV_ABS, UinputHelper.ABS_MT_TOUCH_MAJOR, id + 2);
		sendFrame(UinputHelper.EV_ABS, UinputHelper.ABS_MT_PRESSURE, 0x0);
		sendFrame(UinputHelper.EV_KEY, UinputHelper.BTN_TOUCH, 0);
		sendFrame(UinputHelper.EV_SYN, UinputHelper.SYN_MT_REPORT, 0);
		if (sync)
			sendFrame(UinputHelper.EV_SYN, UinputHelper.SYN_REPORT, 0);
	}

	/**
	 * Only KEY_PRESS sends 1; KEY_RELEASE and KEY_INVALID both send 0. The SYN_REPORT goes through
	 * sendFrame, so it is dropped the same way when no NetworkTask exists. The return value is
	 * always 0.
	 */
	public static int sendKey(int code, KEY_ACTION action) {
		int value = 0;

		if (action == KEY_ACTION.KEY_PRESS)
			value = 1;

		if (NetworkTask.getInstance() != null) {
			byte[] c = ParrotMux.intToByteArray(UinputHelper.EV_KEY, code, value);
			NetworkTask.getInstance().write(dlci_uevent, c, c.length);
		}
		sendFrame(UinputHelper.EV_SYN, UinputHelper.SYN_REPORT, 0);
		return 0;
	}

	/**
	 * Sends four frames in total: press, SYN_REPORT, release, SYN_REPORT. Always returns 0.
	 */
	public static int sendKeyPressRelease(int code) {
		sendKey(code, KEY_ACTION.KEY_PRESS);
		sendKey(code, KEY_ACTION.KEY_RELEASE);
		return 0;
	}
}
