/*
 * Handles frames from the keyboard channel that tell the app to show the soft keyboard with text,
 * update the selection, or hide the keyboard. A quoted text may span several frames, so state
 * persists between calls to process: the current mode, a pending-escape flag and a static byte
 * buffer that accumulates the text. When an unescaped closing quote arrives, the buffer is
 * unescaped through ParrotMux and passed to TouchActivity on the UI thread, and the state is
 * reset. startKeyboardListening must run before any frames arrive; stopKeyboardListening removes
 * the registration.
 */
package com.garnorex.remotecontrolPRSE.generic.manager;

import android.app.Activity;
import android.util.Log;

import com.garnorex.remotecontrolPRSE.activities.TouchActivity;
import com.garnorex.remotecontrolPRSE.generic.ParrotMux;
import com.garnorex.remotecontrolPRSE.generic.helpers.KeyboardHelper;

public class KeyboardManager implements MuxDlciListener {
	private static String TAG = "KeyboardManager";
	Activity mActivity;
	/**
	 * These hold the values of the last parsed header. They are static, so they are shared across
	 * instances; "slt" frames leave sInputType unchanged.
	 */
	private static int sInputType = 0;
	private static int sSelStart = 0;
	private static int sSelEnd = 0;

	private static enum TEXT_TYPE {
		SHOW, SLT, NONE
	};

	/**
	 * NONE means the next frame must start with a header. SHOW or SLT means the next frame
	 * continues a text, and its bytes are appended from index 0.
	 */
	private TEXT_TYPE mCurrentType = TEXT_TYPE.NONE;
	/**
	 * Set when a frame ends in a backslash. The next frame then starts its scan at index 1, so an
	 * escaped quote at index 0 does not end the text.
	 */
	private boolean mJumpNextCharacter = false;
	private static byte[] sSavedBuffer;

	public KeyboardManager(Activity activity) {
		mActivity = activity;
	}

	public void startKeyboardListening() {
		ParrotMux.registerDlci(KeyboardHelper.DLCI_KEYBOARD, this);
	}

	public void stopKeyboardListening() {
		ParrotMux.unRegisterDlci(KeyboardHelper.DLCI_KEYBOARD);

	}

	@Override
	public void process(int dlci, byte[] buffer, int bufferLength) {
		// Rejects an empty frame or one whose declared length exceeds the array, before any index
		// is read.
		if (buffer == null || bufferLength <= 0 || bufferLength > buffer.length) {
			Log.e(TAG, "invalid frame length: " + bufferLength);
			return;
		}
		Log.e(TAG, "Mux_DecodeData : DLCI " + dlci + " Mux decode data Buffer = "
				+ (char) buffer[0] + " " + new String(buffer));
		// The three-byte command tag. Shorter frames get "", which matches no command and only
		// reaches a branch when a continuation is pending.
		String str = bufferLength >= 3 ? new String(buffer, 0, 3) : "";

		// While a "shw" text is pending, every frame lands here whatever its first bytes are.
		if (str.equals("shw") || mCurrentType == TEXT_TYPE.SHOW) {
			int i;
			if (mCurrentType == TEXT_TYPE.NONE) {
				/*
				 * "shw" + <InputType> + <Selection start
				 * position> + <Selection end position> + <Text content>
				 */
				if (bufferLength < 16) {
					Log.e(TAG, "invalid string ...");
					return;
				}
				// The header fields sit at offsets 3, 7 and 11, the opening quote at 15, and the
				// text begins at 16.
				sInputType = ParrotMux.parseInt(buffer, 3);
				sSelStart = ParrotMux.parseInt(buffer, 7);
				sSelEnd = ParrotMux.parseInt(buffer, 11);

				if (buffer[15] != '\"') {
					Log.e(TAG, "invalid string ...");
					return;
				}
				i = 16;
			} else {
				if (mJumpNextCharacter) {
					i = 1;
					mJumpNextCharacter = false;
				} else
					i = 0;
			}
			// The scan stops at the first quote not preceded by a backslash. For continuation
			// bytes ab\"c" it skips index 3 and stops at i=5, so ab\"c is kept.
			for (; i < bufferLength && buffer[i] != '\"'; i++) {
				if (buffer[i] == '\\') {
					if (i < bufferLength -1) {
						i++;
					} else {
						mJumpNextCharacter = true;
					}
				}
			}
			int oldLengthBuffer = 0;
			if (sSavedBuffer != null) {
				oldLengthBuffer = sSavedBuffer.length;
			}
			// The buffer grows by the new text bytes only. For example, a header frame with its
			// closing quote at 18 adds 18 - 16 = 2 bytes.
			byte[] nextSavedBuffer = new byte[oldLengthBuffer + 
			                                  (mCurrentType == TEXT_TYPE.NONE ? i - 16 : i)];
			if (sSavedBuffer != null)
				System.arraycopy(sSavedBuffer, 0, nextSavedBuffer, 0,
						sSavedBuffer.length);
			sSavedBuffer = nextSavedBuffer;
			if (mCurrentType == TEXT_TYPE.NONE) {
				System.arraycopy(buffer, 16, sSavedBuffer, oldLengthBuffer, i - 16);
			} else {
				System.arraycopy(buffer, 0, sSavedBuffer, oldLengthBuffer, i);
			}

			// No closing quote was found, so the buffer and mode are kept for the next frame.
			if (i >= bufferLength) {
				Log.i(TAG, "end reach, wait for next frame");
				mCurrentType = TEXT_TYPE.SHOW;
			} else {
				// The text is complete. Any bytes after the closing quote are ignored, and the
				// state is cleared for the next header.
				String text = new String(sSavedBuffer);
				sSavedBuffer = null;
				mCurrentType = TEXT_TYPE.NONE;
                                text = ParrotMux.unEscape(text);
				final String ftxt = text;
				// this frame's values: a further frame may change the fields before run()
				final int inputType = sInputType, selStart = sSelStart, selEnd = sSelEnd;
				mActivity.runOnUiThread(new Runnable() {
                                	@Override
					public void run() {
						((TouchActivity) mActivity).showKeyboard(inputType,
								ftxt, selStart, selEnd);
					}
				});
			}
		} else if (str.equals("slt") || mCurrentType == TEXT_TYPE.SLT) {
			int i;

			// The "slt" header has no input type: the selection fields are at 3 and 7, the opening
			// quote at 11, and the text starts at 12.
			if (mCurrentType == TEXT_TYPE.NONE) {
				if (bufferLength < 12) {
					Log.e(TAG, "invalid string ...");
					return;
				}
				sSelStart = ParrotMux.parseInt(buffer, 3);
				sSelEnd = ParrotMux.parseInt(buffer, 7);
				if (buffer[11] != '\"') {
					Log.e(TAG, "invalid string ..." + buffer[11]);
					return;
				}
				i = 12;
			} else {
				if (mJumpNextCharacter) {
					i = 1;
					mJumpNextCharacter = false;
				} else
					i = 0;
			}
			// Applies the same escape-aware scan as the "shw" branch, with mJumpNextCharacter
			// carried across frames.
			for (; i < bufferLength && buffer[i] != '\"'; i++) {
				if (buffer[i] == '\\') {
					if (i < bufferLength -1) {
						i++;
					} else {
						mJumpNextCharacter = true;
					}
				}
				
			}
			int oldLengthBuffer = 0;
			if (sSavedBuffer != null) {
				oldLengthBuffer = sSavedBuffer.length;
			}
			byte[] nextSavedBuffer = new byte[oldLengthBuffer +
			                                  (mCurrentType == TEXT_TYPE.NONE ? i - 12: i)];
			if (sSavedBuffer != null) {
				System.arraycopy(sSavedBuffer, 0, nextSavedBuffer, 0,
						sSavedBuffer.length);
			}
			sSavedBuffer = nextSavedBuffer;
			if (mCurrentType == TEXT_TYPE.NONE)
				System.arraycopy(buffer, 12, sSavedBuffer, oldLengthBuffer, i - 12);
			else
				System.arraycopy(buffer, 0, sSavedBuffer, oldLengthBuffer, i);

			// Without a closing quote the "slt" text waits for the next frame, as in the "shw"
			// case.
			if (i >= bufferLength) {
				Log.i(TAG, "end reach, wait for next frame");
				mCurrentType = TEXT_TYPE.SLT;
			} else {
				String text = new String(sSavedBuffer);
				mCurrentType = TEXT_TYPE.NONE;
				sSavedBuffer = null;
                                text = ParrotMux.unEscape(text);
				final String ftxt = text;
				// Copies this frame's selection before posting, because a later frame may
				// overwrite the static fields before run() executes.
				final int selStart = sSelStart, selEnd = sSelEnd;
				mActivity.runOnUiThread(new Runnable() {

					public void run() {
						((TouchActivity) mActivity)
								.selectionKeyboard(ftxt, selStart, selEnd);
					}
				});
			}
		} else if (str.equals("hid")) {

			// "hid" needs no payload and does not touch the pending text state.
			mActivity.runOnUiThread(new Runnable() {

				public void run() {
					((TouchActivity) mActivity).switchToMouseMode();
				}
			});
		} else {
			if (bufferLength >= 3) {
				Log.e(TAG, "unhandled keyboard stuff len: "+bufferLength+" value: "+ (char)buffer[0]+" "+ (char)buffer[1]+ " "+(char) buffer[2]);
			} else {
				Log.e(TAG, "unhandled keyboard stuff len: "+bufferLength);
			}
			
		}
	}
}
