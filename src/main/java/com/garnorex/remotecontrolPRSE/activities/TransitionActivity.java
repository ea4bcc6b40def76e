/*
 * Holds the screen between picking a host and controlling it. onCreate starts a fresh NetworkTask
 * for the IP passed in the intent, and the activity then waits for a connected or an exit
 * broadcast. On connection the vendor setting picks the route to TouchActivity: the Porsche vendor
 * goes straight there, while the default vendor first swaps the root background and waits for a
 * tap. An exit broadcast stops the running task and returns to DiscoveryActivity. The receivers
 * are registered only between onResume and onPause, so onResume also checks whether the task
 * connected while they were off.
 */
package com.garnorex.remotecontrolPRSE.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.garnorex.remotecontrolPRSE.R;
import com.garnorex.remotecontrolPRSE.generic.NetworkTask;
import com.garnorex.remotecontrolPRSE.utils.AppConfig;

public class TransitionActivity extends ConnectionBaseActivity {
	private static final String TAG = "TransitionActivity";

	/**
	 * Static, so the reference outlives this activity instance; onCreate replaces it each time a
	 * new IP arrives.
	 */
	private static NetworkTask sNetworkTask;

	IntentFilter mFilter = new IntentFilter(
			NetworkTask.ACTION_NOTIFY_STATUS_CONNECTED);

	private static final IntentFilter EXIT_INTENT_FILTER = new IntentFilter(
			NetworkTask.ACTION_NEED_EXIT);
	private String mIp;
	private ViewGroup mRoot;

	private BroadcastReceiver mExitReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// Stops whatever task is current, then hands control back to host discovery and closes
			// this screen.
			NetworkTask toBeShutDown = NetworkTask.getInstance();
			if (toBeShutDown != null) {
				toBeShutDown.stop();
			}

			Intent intentDiscovery = new Intent(TransitionActivity.this,
					DiscoveryActivity.class);
			startActivity(intentDiscovery);
			finish();
		}
	};

	private BroadcastReceiver mTouchReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// A vendor matching neither constant does nothing, leaving the user on this screen.
			if (AppConfig.getVendor(TransitionActivity.this)
					.equals(AppConfig.VENDOR_DEFAULT)) {
				proceedToTouchActivityDefault();
			} else if (AppConfig.getVendor(TransitionActivity.this).equals(
					AppConfig.VENDOR_PORSCHE)) {
				proceedToTouchActivityPorsche();
			}
		}
	};

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_transition);
		mRoot = (ViewGroup) findViewById(R.id.root);
		// The launching intent must carry extras, since getExtras() is dereferenced directly; a
		// missing IP skips the connection entirely.
		mIp = getIntent().getExtras().getString(TouchActivity.EXTRAS_IP);

		if (mIp != null) {
			// Any earlier task is stopped before the new one starts, so only one connection runs.
			sNetworkTask = NetworkTask.getInstance();
			if (sNetworkTask != null)
				sNetworkTask.stop();
			Log.e(TAG, "onCreate");

			sNetworkTask = new NetworkTask(mIp, this);
			// From Honeycomb on, execute() runs AsyncTasks one at a time on a shared thread, so
			// the long-running network task goes to the thread pool to avoid blocking other tasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				sNetworkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				sNetworkTask.execute();
			}

			Log.e(TAG, "onCreate 2");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The connected broadcast may have fired while the receivers were unregistered, so the
		// task state is checked directly.
		if (NetworkTask.getInstance() != null
				&& NetworkTask.getInstance().isConnected()) {
			if (AppConfig.getVendor(this).equals(AppConfig.VENDOR_DEFAULT)) {
				proceedToTouchActivityDefault();
			} else if (AppConfig.getVendor(this).equals(AppConfig.VENDOR_PORSCHE)) {
				proceedToTouchActivityPorsche();
			}
		}

		registerReceiver(mExitReceiver, EXIT_INTENT_FILTER);
		registerReceiver(mTouchReceiver, mFilter);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; the exception is swallowed here.
		try {
			unregisterReceiver(mTouchReceiver);
			unregisterReceiver(mExitReceiver);
		} catch (IllegalArgumentException e) {
			// it can really be.
		}
	}

	private void proceedToTouchActivityPorsche() {
		Intent mouse = new Intent(TransitionActivity.this, TouchActivity.class);
		mouse.putExtra(TouchActivity.EXTRAS_IP, mIp);
		startActivity(mouse);
		finish();
	}

	/**
	 * Unlike the Porsche route, this one waits: the tap listener on the root carries the IP on to
	 * TouchActivity and finishes this activity.
	 */
	private void proceedToTouchActivityDefault() {
		mRoot.setBackgroundResource(R.drawable.tut2);
		mRoot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent mouse = new Intent(TransitionActivity.this,
						TouchActivity.class);
				mouse.putExtra(TouchActivity.EXTRAS_IP, mIp);
				startActivity(mouse);
				finish();
			}
		});
	}
}
