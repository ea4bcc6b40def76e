package com.garnorex.remotecontrolPRSE.generic.manager;

public interface MuxDlciListener {
	public void process(int dlci, byte[] Buffer, int BufferLength);
}
