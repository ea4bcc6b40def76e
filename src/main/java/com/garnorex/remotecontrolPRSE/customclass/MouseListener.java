/*
 * Callback receiving the cursor's absolute position on the remote screen after changes.
 */
package com.garnorex.remotecontrolPRSE.customclass;

public interface MouseListener {
	public void currentPositionMouse(int x, int y);
}
