/*
 * Finds controllable hosts and lets the user pick one. The connection flags in
 * RemoteCtrApplication decide whether the user first chooses Wi-Fi or Bluetooth. After that, and
 * after a Bluetooth enable prompt if one is needed, a DiscoveryTask runs on a background executor
 * while a search dialog collects its ACTION_DISCOVERY_DEVICE broadcasts into a name/IP list
 * without duplicate IPs. The first device found, or a 20-second timer, switches the dialog from
 * searching to results, or to a help prompt when nothing was found. Choosing an entry passes its
 * IP to TransitionActivity, while the exit dialog can restart the search, finish, or stop the
 * network task and kill the process.
 */
package com.garnorex.remotecontrolPRSE.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garnorex.remotecontrolPRSE.R;
import com.garnorex.remotecontrolPRSE.RemoteCtrApplication;
import com.garnorex.remotecontrolPRSE.generic.DiscoveryTask;
import com.garnorex.remotecontrolPRSE.generic.NetworkTask;
import com.garnorex.remotecontrolPRSE.ui.ParrotTextView;
import com.garnorex.remotecontrolPRSE.utils.AppConfig;

import java.util.ArrayList;

public class DiscoveryActivity extends Activity {

	/**
	 * Device-found broadcast, registered in onResume and unregistered in onPause.
	 */
	private static final IntentFilter FILTER_DISCOVERY = new IntentFilter(
			DiscoveryTask.ACTION_DISCOVERY_DEVICE);

	private static final boolean DEBUG = true;
	private static final String TAG = "DiscoveryActivity";
	/**
	 * Matched in onActivityResult to recognise the reply to the Bluetooth enable prompt.
	 */
	private static final int REQUEST_ENABLE_BT = 333;
	private DiscoveryTask mDiscovery;
	/**
	 * Taken from the back_pressed launch extra. When true, onCreate shows the exit dialog instead
	 * of searching, and that dialog's cancel choice finishes this activity.
	 */
	private boolean mIsBackPressed;
	private PowerManager mPowerManager;
	private ListView mDeviceList;
	private ProgressBar mProgressBar;
	private ParrotTextView mInfoText;
	/**
	 * Kept parallel with mListIPs: entry i here is the name shown in the list and entry i there is
	 * its address. Item clicks rely on this when they look up by position. Both lists only grow,
	 * in addClient.
	 */
	private ArrayList<String> mListDevices = new ArrayList<String>();
	private ArrayList<String> mListIPs = new ArrayList<String>();
	private ArrayAdapter<String> mAdapter;
	private TextView mTitleText;
	private Dialog mDialogDiscovery;
	private Dialog mDialogHelp;
	private View mBtnHelp;
	/**
	 * Runs discoveryRunnable on the main thread after the search timeout.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Set only by exit(). onDestroy then kills the process after the normal teardown.
	 */
	private boolean mToExit = false;
	private Dialog mDialogSelect;
	private Dialog mDialogExit;
	// a search that onPause stopped, for onResume to start again
	private boolean mSearchPaused;


	@Override
	protected void onDestroy() {
		Log.e(TAG, " DiscoveryActivity onDestroy");
		// Dismissed here so the dialog's window is not left attached to the destroyed activity.
		if (mDialogDiscovery != null)
			mDialogDiscovery.dismiss();
		super.onDestroy();
		// Runs after super.onDestroy so the activity finishes its own teardown before the process
		// is killed.
		if (mToExit)
			android.os.Process.killProcess(android.os.Process.myPid());

	}

	@Override
	protected void onResume() {
		if (DEBUG) {
			Log.d(TAG, "onResume !");
		}
		registerReceiver(listeningDiscovery, FILTER_DISCOVERY);
		// startDiscovery rebuilds the search dialog and creates a fresh task, because the old one
		// was stopped in onPause.
		if (mSearchPaused)
			startDiscovery();

		super.onResume();
	}

	@Override
	protected void onPause() {
		if (DEBUG) {
			Log.d(TAG, "onPause !");
		}
		// A search counts as running only while the search dialog is up and its progress bar still
		// VISIBLE. showDiscoveryResults sets the bar to INVISIBLE or GONE, so a finished search is
		// not restarted on resume.
		mSearchPaused = mDialogDiscovery != null && mDialogDiscovery.isShowing()
				&& mProgressBar.getVisibility() == View.VISIBLE;
		if (mDiscovery != null)
			mDiscovery.Stop();
		// Drops the pending timeout so it cannot fire while paused; a restarted search posts a new
		// one.
		mHandler.removeCallbacks(discoveryRunnable);
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, and that case is ignored here.
		try {
			unregisterReceiver(listeningDiscovery);
		} catch (IllegalArgumentException e) {

		}
		super.onPause();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (DEBUG) {
			Log.d(TAG, "onCreate !");
		}
		

		setContentView(R.layout.activity_discovery);

		mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

		Button btnOffline = ((Button) findViewById(R.id.btnOffline));
		// Offline mode opens TouchActivity directly, with no search or IP, and only when the
		// configuration enables it. Otherwise the button is removed from the layout.
		if (AppConfig.isEnableOfflineMode(this)) {

			btnOffline.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intentRecovery = new Intent(
							DiscoveryActivity.this, TouchActivity.class);
					startActivity(intentRecovery);
					finish();
				}
			});
		} else {
			btnOffline.setVisibility(View.GONE);
		}

		mIsBackPressed = getIntent().getBooleanExtra("back_pressed", false);

		// With the screen off, no dialog or search is started from onCreate.
		if (mPowerManager.isScreenOn()) {

			if (mIsBackPressed) {
				showExitDialog();
			} else {

				// If the transport is left to the user, the select dialog comes first; otherwise
				// the search starts at once with the fixed transport.
				if (RemoteCtrApplication.USER_TYPE_CONNECTION) {
					showSelectDialog();
				} else {
					startDiscovery();
				}

			}

		}

	}

	private void finishPreviousTask() {
		if (mDiscovery != null)
			mDiscovery.Stop();
	}

	/**
	 * Full shutdown path. It marks the process to be killed in onDestroy, stops the shared network
	 * task and the discovery task, then finishes.
	 */
	private void exit() {
		mToExit = true;
		NetworkTask toBeShutDown = NetworkTask.getInstance();
		if (toBeShutDown != null) {
			toBeShutDown.stop();
		}
		finishPreviousTask();
		finish();
	}

	/**
	 * Buttons of the default-vendor select dialog. A known id fixes the transport and clears
	 * USER_TYPE_CONNECTION, so the startDiscovery call below searches instead of reopening this
	 * dialog. Any other id leaves the flags as they were.
	 */
	View.OnClickListener dialogSelectClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnWiFi:
				RemoteCtrApplication.FORCE_BT = false;
				RemoteCtrApplication.USER_TYPE_CONNECTION = false;
				break;
			case R.id.btnBT:
				RemoteCtrApplication.FORCE_BT = true;
				RemoteCtrApplication.USER_TYPE_CONNECTION = false;
				break;
			default:
				break;
			}
			mDialogSelect.dismiss();
			startDiscovery();
		}
	};

	/**
	 * Closing the select dialog without a choice offers the exit dialog.
	 */
	DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			showExitDialog();

		}
	};

	View.OnClickListener exitDialogClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Change device drops the current connection and search. When the configured type is 0
			// it also restores USER_TYPE_CONNECTION, so the user picks the transport again before
			// the new search.
			case R.id.btnChangeDevice:
				NetworkTask toBeShutDown = NetworkTask.getInstance();
				if (toBeShutDown != null) {
					toBeShutDown.stop();
				}
				finishPreviousTask();
				if (AppConfig.getTypeConnection(DiscoveryActivity.this) == 0) {
					RemoteCtrApplication.USER_TYPE_CONNECTION = true;
				}
				startDiscovery();
				break;
			case R.id.btnQuit:
				exit();
				break;
			// Cancel finishes the activity only when it was opened through the back_pressed extra;
			// otherwise it just closes the dialog.
			case R.id.btnCancel:
				if (mIsBackPressed == true)
					finish();
				break;
			default:
				break;
			}
			mDialogExit.dismiss();
		}

	};

	private AdapterView.OnItemClickListener deviceListOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long id) {

			// pos indexes mListIPs because the list adapter is backed by mListDevices, which holds
			// entries in the same order.
			final String ip = mListIPs.get(pos);
			Log.e(TAG, "onItemClick " + ip);

			mDiscovery.startCheckingIp(ip);

			if (DEBUG) {
				Log.e(TAG, "show mouse");
			}

			// The chosen address travels under TouchActivity's IP extra key, but to
			// TransitionActivity.
			Intent mouse = new Intent(DiscoveryActivity.this, TransitionActivity.class);
			mouse.putExtra(TouchActivity.EXTRAS_IP, ip);
			startActivity(mouse);
			finish();

		}
	};

	private AdapterView.OnItemClickListener selectConnectionListOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long id) {
			// Positions follow selectConnectionDialogArray in showSelectDialog: 0 is Wi-Fi and 1
			// is Bluetooth.
			switch (pos) {
			case 0:
				RemoteCtrApplication.FORCE_BT = false;
				RemoteCtrApplication.USER_TYPE_CONNECTION = false;
				break;
			case 1:
				RemoteCtrApplication.FORCE_BT = true;
				RemoteCtrApplication.USER_TYPE_CONNECTION = false;
				break;
			default:
				break;
			}
			mDialogSelect.dismiss();
			startDiscovery();
		}
	};

	private AdapterView.OnItemClickListener exitListOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long id) {
			// Positions follow exitDialogArray in showExitDialog: 0 is change device, 1 is quit
			// and 2 is cancel.
			switch (pos) {
			case 0:
				finishPreviousTask();
				startDiscovery();
				break;
			case 1:
				exit();

				break;
			case 2:
				// cancel
				if (mIsBackPressed == true)
					finish();

				break;
			default:
				break;
			}
			mDialogExit.dismiss();
		}
	};

	/**
	 * Fires 20 s after a search starts, unless addClient cancelled it. It shows the results, or
	 * the help prompt when the list is empty, and then stops the task.
	 */
	Runnable discoveryRunnable = new Runnable() {

		@Override
		public void run() {
			showDiscoveryResults();
			mDiscovery.Stop();
		}
	};

	private BroadcastReceiver listeningDiscovery = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String ip;
			String name;

			final String action = intent.getAction();
			if (action.equals(DiscoveryTask.ACTION_DISCOVERY_DEVICE)) {

				// Results that arrive while the search dialog is hidden, for example after the
				// help button dismissed it, are dropped.
				if (mDialogDiscovery == null || !mDialogDiscovery.isShowing())
					return;

				ip = intent.getStringExtra(DiscoveryTask.EXTRA_IP);
				name = intent.getStringExtra(DiscoveryTask.EXTRA_NAME);

				Log.d(TAG, "ip = " + ip + " name = " + name);

				addClient(ip, name);

			}

		}

	};

	private void showSelectDialog() {

		// A new dialog is built on each call and assigned to mDialogSelect, which the click
		// listeners dismiss.
		mDialogSelect = new Dialog(this, R.style.Theme_Transparent);

		mDialogSelect.setContentView(R.layout.dialog_select_connection);
		mDialogSelect.setCanceledOnTouchOutside(false);
		// Together with setCanceledOnTouchOutside(false), touches outside the dialog go to the
		// window behind and do not cancel it.
		mDialogSelect.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

		// The default vendor gets separate Wi-Fi and Bluetooth buttons, and the other vendor gets
		// a list. For any other vendor value no choice handler is attached, so only cancel works.
		if (AppConfig.getVendor(DiscoveryActivity.this).equals(
				AppConfig.VENDOR_DEFAULT)) {
			View btnWifi = mDialogSelect.findViewById(R.id.btnWiFi);
			View btnBT = mDialogSelect.findViewById(R.id.btnBT);

			if (btnWifi != null)
				btnWifi.setOnClickListener(dialogSelectClickListener);

			if (btnBT != null)
				btnBT.setOnClickListener(dialogSelectClickListener);
		} else if (AppConfig.getVendor(DiscoveryActivity.this).equals(
				AppConfig.VENDOR_PORSCHE)) {
			ListView selectConnectionList = (ListView) mDialogSelect
					.findViewById(R.id.dialog_select_connection_list);

			String[] selectConnectionDialogArray = {
					getResources().getString(R.string.WiFi_connection),
					getResources().getString(R.string.BT_connection) };

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					R.layout.device_item, R.id.deviceName,
					selectConnectionDialogArray);

			selectConnectionList.setAdapter(adapter);

			selectConnectionList
					.setOnItemClickListener(selectConnectionListOnItemClickListener);

		}

		mDialogSelect.setOnCancelListener(dialogCancelListener);

		mDialogSelect.show();
	}

	private void showExitDialog() {
		mDialogExit = new Dialog(this, R.style.Theme_Transparent);

		mDialogExit.setContentView(R.layout.dialog_exit);
		mDialogExit.setCanceledOnTouchOutside(false);
		mDialogExit.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

		if (AppConfig.getVendor(DiscoveryActivity.this).equals(
				AppConfig.VENDOR_DEFAULT)) {
			LinearLayout btnChangeDevice = (LinearLayout) mDialogExit
					.findViewById(R.id.btnChangeDevice);
			if (btnChangeDevice != null)
				btnChangeDevice.setOnClickListener(exitDialogClickListener);

			LinearLayout btnQuit = (LinearLayout) mDialogExit
					.findViewById(R.id.btnQuit);
			if (btnQuit != null)
				btnQuit.setOnClickListener(exitDialogClickListener);

			LinearLayout btnCancel = (LinearLayout) mDialogExit
					.findViewById(R.id.btnCancel);
			if (btnCancel != null)
				btnCancel.setOnClickListener(exitDialogClickListener);

		} else if (AppConfig.getVendor(DiscoveryActivity.this).equals(
				AppConfig.VENDOR_PORSCHE)) {
			ListView exitList = (ListView) mDialogExit
					.findViewById(R.id.dialog_exit_list);

			String[] exitDialogArray = {
					getResources().getString(R.string.change_device),
					getResources().getString(R.string.quit),
					getResources().getString(R.string.cancel) };

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					R.layout.device_item, R.id.deviceName, exitDialogArray);

			exitList.setAdapter(adapter);

			exitList.setOnItemClickListener(exitListOnItemClickListener);
		}
		// Back inside the exit dialog shuts the app down. Returning false leaves the key to the
		// dialog's own handling as well.
		mDialogExit.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface arg0, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					exit();
				}
				return false;
			}
		});
		mDialogExit.show();
	}

	private void addClient(final String ip, final String name) {

		// Addresses are de-duplicated: a second broadcast for a known IP is ignored, and the first
		// name received is kept.
		for (String ipExt : mListIPs) {
			if (ipExt.equals(ip))
				return;
		}

		Log.e(TAG, "addClient " + name);
		mListDevices.add(name);
		mListIPs.add(ip);
		mAdapter.notifyDataSetChanged();

		// The first new device ends the wait: the timeout is cancelled and results show at once.
		// The task is not stopped here, so later devices still append to the visible list.
		mHandler.removeCallbacks(discoveryRunnable);
		showDiscoveryResults();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// If the user accepts, the search is retried with Bluetooth now on. If the user refuses,
		// configured type 0 lets them pick a transport again, while a fixed type finishes the
		// activity.
		if (requestCode == REQUEST_ENABLE_BT) {
			if (resultCode == RESULT_OK) {

				startDiscovery();

			} else {

				if (AppConfig.getTypeConnection(DiscoveryActivity.this) == 0) {
					showSelectDialog();
				} else {
					finish();
				}

			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@SuppressLint("NewApi")
	public void startDiscovery() {
		// USER_TYPE_CONNECTION still being true means no transport has been chosen, so the select
		// dialog is shown instead of a search.
		if (RemoteCtrApplication.USER_TYPE_CONNECTION)
			showSelectDialog();
		else {
			if (RemoteCtrApplication.FORCE_BT) {
				BluetoothAdapter bluetooth = BluetoothAdapter
						.getDefaultAdapter();
				// With no Bluetooth adapter (null), the search goes ahead without a prompt. When
				// Bluetooth is off, the method returns here and onActivityResult resumes.
				if (bluetooth != null && !bluetooth.isEnabled()) {
					Intent enableBtIntent = new Intent(
							BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
					return;
				}
			}

			// Rebuilt over the same mListDevices, so devices from earlier searches stay listed.
			// With a non-empty list, the timeout shows them as results even if nothing new
			// arrives.
			mAdapter = new ArrayAdapter<String>(this, R.layout.device_item,
					R.id.deviceName, mListDevices);

			showDiscoveryDialog();

			// An unfinished task is stopped first. An AsyncTask instance runs only once, so a new
			// one is created in both branches.
			if (mDiscovery != null
					&& (mDiscovery.getStatus() != AsyncTask.Status.FINISHED)) {
				Log.e(TAG, "mDiscovery != null");
				mDiscovery.Stop();
				mDiscovery = new DiscoveryTask(this);
			} else {

				mDiscovery = new DiscoveryTask(this);
			}
			// From Honeycomb on, execute() runs tasks serially on one thread. The thread pool
			// keeps discovery from waiting behind other AsyncTasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mDiscovery.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				mDiscovery.execute();
			}
			// 20 * 1000 ms gives a 20-second search window before discoveryRunnable shows results.
			mHandler.postDelayed(discoveryRunnable, 20 * 1000);
		}
	}

	public void showDiscoveryDialog() {
		// The dialog object is reused, but setContentView re-inflates its layout. That is why
		// every view field below is looked up again on each call.
		if (mDialogDiscovery == null) {
			mDialogDiscovery = new Dialog(this, R.style.Theme_Transparent);
		}

		mDialogDiscovery.setContentView(R.layout.dialog_discovery);

		mDialogDiscovery.setCanceledOnTouchOutside(false);
		mDialogDiscovery.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

		mTitleText = (TextView) mDialogDiscovery.findViewById(R.id.titleText);
		mTitleText.setText(getString(R.string.dialog_title_Searching_device));

		// Back during a search stops the task and shuts the app down through exit().
		mDialogDiscovery.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface arg0, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (mDiscovery != null)
						mDiscovery.Stop();
					exit();
				}
				return false;
			}

		});

		mDeviceList = (ListView) mDialogDiscovery
				.findViewById(R.id.deviceList);
		mDeviceList.setAdapter(mAdapter);
		mDeviceList.setOnItemClickListener(deviceListOnItemClickListener);
		mProgressBar = (ProgressBar) mDialogDiscovery.findViewById(R.id.pBar);
		mInfoText = (ParrotTextView) mDialogDiscovery
				.findViewById(R.id.linearInfo);

		mBtnHelp = mDialogDiscovery.findViewById(R.id.btnHelp);
		mBtnHelp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Help replaces the search dialog, so broadcasts arriving during help are dropped
				// by listeningDiscovery.
				mDialogDiscovery.dismiss();
				mDialogHelp = new Dialog(DiscoveryActivity.this,
						R.style.Theme_Transparent);
				mDialogHelp.setContentView(R.layout.dialog_help);
				mDialogHelp.setCanceledOnTouchOutside(false);
				mDialogHelp.getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

				mDialogHelp.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface arg0, int keyCode,
							KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							exit();
						}
						return false;
					}
				});

				TextView titleText = (TextView) mDialogHelp
						.findViewById(R.id.titleText);
				titleText.setText(getString(R.string.help));

				View btnQuit = mDialogHelp.findViewById(R.id.btnQuit);
				// Quit from help finishes and kills the process directly rather than going through
				// exit().
				btnQuit.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mDialogHelp.dismiss();
						if (mDiscovery != null)
							mDiscovery.Stop();
						finish();
						android.os.Process.killProcess(android.os.Process
								.myPid());
					}
				});

				View btnSearch = mDialogHelp.findViewById(R.id.btnSearch);
				// Searching again from help re-shows the search dialog through startDiscovery.
				btnSearch.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mDialogHelp.dismiss();
						startDiscovery();
					}
				});

				mDialogHelp.show();

			}
		});

		mDialogDiscovery.show();
	}

	private void showDiscoveryResults() {

		// Skipped while the exit or help dialog is up, so a timeout firing then changes nothing on
		// screen.
		if ((mDialogExit != null && mDialogExit.isShowing())
				|| (mDialogHelp != null && mDialogHelp.isShowing()))
			return;

		// Empty list: the spinner becomes INVISIBLE and keeps its space, and the info text and
		// help button appear. Otherwise these three views are set to GONE, the title changes and
		// the device list is shown.
		if (mListDevices.isEmpty()) {
			Log.e(TAG, " listDevices.isEmpty");

			mProgressBar.setVisibility(View.INVISIBLE);
			mInfoText.setVisibility(View.VISIBLE);
			mBtnHelp.setVisibility(View.VISIBLE);

		} else {
			mProgressBar.setVisibility(View.GONE);
			mInfoText.setVisibility(View.GONE);
			mBtnHelp.setVisibility(View.GONE);
			Log.e(TAG, "Select your device");
			mTitleText
					.setText(getString(R.string.dialog_title_Select_your_device));
			mDeviceList.setVisibility(View.VISIBLE);
			if (AppConfig.getVendor(DiscoveryActivity.this).equals(
					AppConfig.VENDOR_PORSCHE)) {

				mDialogDiscovery.findViewById(R.id.dialog_discovery_layout)
						.setBackgroundResource(
								R.drawable.popup_without_bottom);

				// Height 0 with weight 79 gives the centre frame a share of the parent's spare
				// height in proportion to its siblings' weights.
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 0, 79);

				((FrameLayout) mDialogDiscovery
						.findViewById(R.id.dialog_discovery_center_layout))
						.setLayoutParams(param);

			}

		}

	}

	@Override
	public void onBackPressed() {
		// Back on the activity itself opens the exit dialog instead of finishing.
		showExitDialog();
	}

}
