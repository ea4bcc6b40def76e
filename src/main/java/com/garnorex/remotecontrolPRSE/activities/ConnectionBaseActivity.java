/*
 * Base activity that reacts to the network task's disconnected broadcast with a connection-lost
 * dialog. The receiver is registered only while the activity is resumed. Cancelling the dialog or
 * pressing its search button opens DiscoveryActivity and finishes the current activity, so the
 * user lands on the device search.
 */
package com.garnorex.remotecontrolPRSE.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import com.garnorex.remotecontrolPRSE.R;
import com.garnorex.remotecontrolPRSE.generic.NetworkTask;
import com.garnorex.remotecontrolPRSE.ui.ParrotTextViewWithShadow;

public class ConnectionBaseActivity extends Activity {
	Dialog mConnectionDialog;
	IntentFilter mIntentFilter = new IntentFilter(NetworkTask.ACTION_NOTIFY_STATUS_DISCONNECTED);
	NetworkTask mNetworkTask = NetworkTask.getInstance();

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onPause, so a disconnect broadcast sent while this activity is in the
		// background shows no dialog. Keep the pairing: unregisterReceiver throws
		// IllegalArgumentException for a receiver that is not registered.
		registerReceiver(mReceiver, mIntentFilter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mReceiver);
	}

	public void displayConnectionLost() {
		
		// a further broadcast replaces the dialog that is shown
		if (mConnectionDialog != null)
			mConnectionDialog.dismiss();
		mConnectionDialog = new Dialog(this, R.style.Theme_Transparent);
		mConnectionDialog.setContentView(R.layout.dialog_conn);
		// Cancel, for example from the back key, leads to the same place as the search button:
		// discovery opens and this screen is dropped.
		mConnectionDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				Intent intentDiscovery = new Intent(ConnectionBaseActivity.this, DiscoveryActivity.class);
				startActivity(intentDiscovery);
				finish();
			}
		});

		ParrotTextViewWithShadow btnSearch = (ParrotTextViewWithShadow) mConnectionDialog.findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentDiscovery = new Intent(ConnectionBaseActivity.this, DiscoveryActivity.class);
				startActivity(intentDiscovery);				
				// The button path dismisses explicitly, whereas cancel has already closed the
				// dialog. This keeps the dialog's window from outliving the finishing activity.
				mConnectionDialog.dismiss();
				finish();
			}
		});

		mConnectionDialog.show();	

	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			displayConnectionLost();		

		}

	};

}
