/*
 * Registers itself on channel 5 when constructed and drives the system vibrator from each frame.
 * The last duration parsed from the frame is used: a positive value vibrates for that many
 * milliseconds, and anything else cancels the vibration.
 */
package com.garnorex.remotecontrolPRSE.generic.manager;

import android.content.Context;
import android.os.Vibrator;
import android.util.Log;

import com.garnorex.remotecontrolPRSE.generic.ParrotMux;

public class VibratorManager implements MuxDlciListener {
	
	private static String TAG = "VibratorManager";
	private Context mCtx;
	private Vibrator mVibrator = null;
	public VibratorManager(Context ctx) {
		mCtx = ctx.getApplicationContext();
		ParrotMux.registerDlci(5, this);
	}

	@Override
	public void process(int dlci, byte[] buffer, int bufferLength) {
		int time = 0;
		
		// Reads ints at offsets 3, 10, 17 and so on, keeping only the last one. A frame of 3 bytes
		// or fewer leaves time at 0, which cancels the vibration.
		for (int i = 3; i < bufferLength; i += 7) {
			time = ParrotMux.parseInt(buffer, i);
		}
		Log.d(TAG, "vibrate " + time);

		// The Vibrator is fetched on the first frame and reused for later ones.
		if (mVibrator == null)
			mVibrator  = (Vibrator) mCtx.getSystemService(Context.VIBRATOR_SERVICE);

		if (time > 0)
			mVibrator.vibrate(time);
		else
			mVibrator.cancel();

	}

}
