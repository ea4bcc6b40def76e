/*
 * Static getters that read build settings from app resources on every call: splash delay, report,
 * offline and settings switches, connection type and vendor name. Nothing is cached, so each value
 * follows the resources that the given context resolves.
 */
package com.garnorex.remotecontrolPRSE.utils;

import android.content.Context;

import com.garnorex.remotecontrolPRSE.R;

public class AppConfig {
    public static final String VENDOR_DEFAULT = "default";
    public static final String VENDOR_PORSCHE = "porsche";

    public static int getSplashDelay(Context context) {
        return context.getResources().getInteger(R.integer.splash_delay);
    }

    public static boolean isEnableReport(Context context) {
        return context.getResources().getBoolean(R.bool.enable_google_report);
    }

    public static boolean isEnableOfflineMode(Context context) {
        return context.getResources().getBoolean(R.bool.enable_offline_mode);
    }

    public static boolean isEnableSettings(Context context) {
        return context.getResources().getBoolean(R.bool.enable_settings);
    }

    /**
     * Returns the stored integer code as is; no mapping to connection kinds happens here.
     */
    public static int getTypeConnection(Context context) {
        return context.getResources().getInteger(R.integer.type_connection);
    }

    public static String getVendor(Context context) {
        return context.getResources().getString(R.string.vendor);
    }

}
