/*
 * Shows the app version and decides the device's natural orientation from the current rotation and
 * configuration, storing it on the application object for later screens such as GameFragment. The
 * launch of DiscoveryActivity is a delayed message posted on each resume and removed on each
 * pause. Leaving the splash before the AppConfig delay ends therefore cancels it.
 */
package com.garnorex.remotecontrolPRSE.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.TextView;

import com.garnorex.remotecontrolPRSE.R;
import com.garnorex.remotecontrolPRSE.RemoteCtrApplication;
import com.garnorex.remotecontrolPRSE.utils.AppConfig;

import java.lang.ref.WeakReference;

/**
 * Splash screen showing the application version. Records the device's natural
 * orientation and launches the discovery screen after a configured delay.
 */

public class SplashActivity extends Activity
{
	/*
	 * Message type when removing splash and launching application.
	 */
	public static final int LAUNCH_APP = 111;
	/**
	 * Replaced on every resume, so the field holds the handler whose pending message onPause must
	 * withdraw.
	 */
	private static Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		final TextView version = (TextView) findViewById(R.id.textVersion);

		String rev;
		try
		{
			// The version name read from the package info; if the package lookup fails, the text
			// shows "undetected" instead.
			rev = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.e(getClass().getSimpleName(), "Could not get version from manifest.");
			rev = "undetected";
		}

		version.setText(getString(R.string.version, rev));

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		int rotation = windowManager.getDefaultDisplay().getRotation();
		Configuration config = getResources().getConfiguration();

		// The orientation counts as landscape-natural when an unrotated or half-turned display is
		// in landscape, or a quarter-turned one is in portrait. For example, a display at
		// ROTATION_90 showing landscape matches neither test, so it falls to the portrait branch.
		if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
				&& config.orientation == Configuration.ORIENTATION_LANDSCAPE)
				|| ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
						&& config.orientation == Configuration.ORIENTATION_PORTRAIT))
		{
			Log.d("AI", "A0 orientation: LANDSCAPE");
			((RemoteCtrApplication) getApplication()).setOrientation(false);
		}
		else
		{
			Log.d("AI", "A0 orientation: PORTRAIT");
			((RemoteCtrApplication) getApplication()).setOrientation(true);
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onResume()
	{
		super.onResume();
		mHandler = new SplashHandler(this);
		mHandler.sendEmptyMessageDelayed(LAUNCH_APP, AppConfig.getSplashDelay(this));
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// mHandler is set only in onResume, so it is null only if no resume has run yet in this
		// process.
		if (mHandler != null)
			mHandler.removeMessages(LAUNCH_APP);
	}

	private static class SplashHandler extends Handler
	{
		WeakReference<SplashActivity> mAct;

		SplashHandler(SplashActivity act)
		{
			mAct = new WeakReference<SplashActivity>(act);
		}

		@Override
		public void handleMessage(Message msg)
		{
			// The weak reference keeps the handler from holding the activity alive.
			SplashActivity act = mAct.get();

			switch (msg.what)
			{
			case LAUNCH_APP:
			{
				Intent i = new Intent(act, DiscoveryActivity.class);
				act.startActivity(i);
				act.finish();

				// Called right after startActivity and finish so the change of screen fades
				// instead of using the default transition.
				act.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				break;
			}
			}
		}
	}
}
