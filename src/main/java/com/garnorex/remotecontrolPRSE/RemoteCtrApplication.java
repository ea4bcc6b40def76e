/*
 * Sets process-wide connection-mode flags once at startup from the configured connection type,
 * starts ACRA crash reporting only when the configuration enables it, and holds a portrait flag
 * that other code reads and sets.
 */
package com.garnorex.remotecontrolPRSE;

import android.app.Application;

import com.garnorex.remotecontrolPRSE.utils.AppConfig;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "YOUR_ACRA_FORM_KEY")
public class RemoteCtrApplication extends Application {

	public static boolean FORCE_BT = true; 
	public static boolean USER_TYPE_CONNECTION = true;

	private boolean mIsNormalPortrait = true;

	@Override
	public void onCreate() {
		super.onCreate();

		// Init Acra
		if (AppConfig.isEnableReport(this)) {
			ACRA.init(this);
		}

		// Type 1 fixes Wi-Fi and type 2 fixes Bluetooth, both without asking. Any other value,
		// such as 0, leaves the transport for the user to pick in DiscoveryActivity.
		switch (AppConfig.getTypeConnection(this)) {
		case 1:
			FORCE_BT = false;
			USER_TYPE_CONNECTION = false;
			break;
		case 2:
			FORCE_BT = true;
			USER_TYPE_CONNECTION = false;
			break;
		default:
			FORCE_BT = false;
			USER_TYPE_CONNECTION = true;
			break;
		}

	}

	public boolean isNormalPortraitState() {
		return mIsNormalPortrait;
	}

	public void setOrientation(boolean value) {
		mIsNormalPortrait = value;
	}
}
