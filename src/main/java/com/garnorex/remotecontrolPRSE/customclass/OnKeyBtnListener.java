/*
 * Callback receiving the released key, plus the label and code it reports.
 */
package com.garnorex.remotecontrolPRSE.customclass;

public interface OnKeyBtnListener {
	public void key(KeyBtn btn, String sm, int code);
}
