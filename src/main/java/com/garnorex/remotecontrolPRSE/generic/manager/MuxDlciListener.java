/*
 * Callback that ParrotMux.registerDlci stores for a channel; it receives the channel number, a
 * buffer and its valid length.
 */
package com.garnorex.remotecontrolPRSE.generic.manager;

public interface MuxDlciListener {
	public void process(int dlci, byte[] buffer, int bufferLength);
}
