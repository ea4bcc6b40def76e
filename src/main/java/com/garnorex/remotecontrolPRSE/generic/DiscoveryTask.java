/*
 * Finds remote devices in one of two ways: a UDP probe broadcast on port 7100 every few seconds,
 * whose replies are parsed for a device name, or, when Bluetooth is forced, the list of bonded
 * Bluetooth devices. Each find goes through publishProgress to onProgressUpdate, which records the
 * (name, address) pair in two parallel lists and sends an ACTION_DISCOVERY_DEVICE broadcast. The
 * static sRunning flag is shared by all instances; Stop clears it and calls notify to wake any
 * pending wait, so the background loop exits after at most one socket timeout.
 */
package com.garnorex.remotecontrolPRSE.generic;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;

import com.garnorex.remotecontrolPRSE.RemoteCtrApplication;

import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

public class DiscoveryTask extends AsyncTask<Void, String, Void> {
	private static final String TAG = "DiscoveryTask";

	private static final boolean DEBUG = true;

	private static final int UDP_MAX_PACKET_SIZE = 1500;
	/**
	 * One receive buffer shared by every instance; it is zeroed and reattached to the packet
	 * before each receive.
	 */
	private static final byte[] DATA_RESPONSE = new byte[UDP_MAX_PACKET_SIZE];
	private static final int PROTOCOL_VERSION = 1;

	/**
	 * Probe layout: bytes 0-3 hold "PSCC", and bytes 4-7 hold PROTOCOL_VERSION as a big-endian int
	 * (only byte 7 is set, so the int is 1).
	 */
	@SuppressLint("NewApi")
	private static byte[] sDataProbe = new byte[8];

	private static final int PORT = 7100;

	private static final int SLEEP_BETWEEN_PROBES = 5000;

	private Context mContext;

	private DatagramPacket mPacket = null;
	private DatagramSocket mBsocket = null;

	private ArrayList<String> mListNamesDevices;
	private ArrayList<String> mListIPs;
	private String mCheckingIp = null;

	/**
	 * Static, so a Stop on any instance ends the loop of whichever task is running.
	 */
	private static boolean sRunning = true;

	private static DiscoveryTask sInstance;

	public static final String EXTRA_NAME = "remote_name";
	public static final String EXTRA_IP = "remote_ip";
	public static final String ACTION_DISCOVERY_DEVICE = "com.garnorex.remotecontrolPRSE.generic.ACTION_DISCOVERED_DEVICE";

	private static final void logd(String l) {
		if (DEBUG)
			Log.d(TAG, l);
	}

	public DiscoveryTask(Context ctx) {
		logd("create " + TAG);
		mContext = ctx;
		mListNamesDevices = new ArrayList<String>();
		mListIPs = new ArrayList<String>();
		// The latest constructed task replaces any earlier one as the value returned by
		// getInstance.
		sInstance = this;
	}

	public static DiscoveryTask getInstance() {
		return sInstance;
	}

	public boolean isRunning() {
		return sRunning;
	}

	/**
	 * @return the mListNamesDevices
	 */
	public ArrayList<String> getListNamesDevices() {
		// Returns the live list that onProgressUpdate changes on the UI thread; index i matches
		// index i of getListIPs.
		return mListNamesDevices;
	}

	/**
	 * @return the mListIPs
	 */
	public ArrayList<String> getListIPs() {
		return mListIPs;
	}

	public void startCheckingIp(String ip) {
		mCheckingIp = ip;
	}

	void displayInt(String str, int t) {
		// Prints the most significant byte first, e.g. 0xC0A80001 prints as 192.168.0.1.
		Log.d(TAG, str + " " + ((t >> 24) & 0xff) + "." + ((t >> 16) & 0xff) + "." + ((t >> 8) & 0xff) + "." + (t & 0xff));
	}

	// Broadcast to 255.255.255.255, or to 192.168.43.255 when no Wi-Fi address is set; the system
	// property discovery.address replaces both
	private InetAddress getBroadcastAddress() throws UnknownHostException {
		String address = System.getProperty("discovery.address");
		if (address != null)
			return InetAddress.getByName(address);
		// Starts as 255.255.255.255.
		byte[]   quads = new byte[ 4 ];
		for ( int k = 0; k < 4; k++ )
			quads[ k ] = (byte) 0xFF;
		
		WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		WifiInfo  my_wifi_info = wm.getConnectionInfo();
        String myOwnIp = Formatter.formatIpAddress(my_wifi_info.getIpAddress());
		Log.d(TAG,"myOwnIp : "+ myOwnIp);
		if (myOwnIp.equals("0.0.0.0")) {
			/* Hotspot case */
			quads[0] = (byte) 192;
			quads[1] = (byte) 168;
			quads[2] = (byte) 43;
		}
		
		return InetAddress.getByAddress(quads);
	}

	/**
	 * Publishes each bonded device, with its Bluetooth MAC address in the IP slot; publishes
	 * nothing if there is no adapter or it is disabled.
	 */
	private void getBTPairedDevices() throws Exception {
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (btAdapter != null && btAdapter.isEnabled()) {
			Log.d(TAG, "My BT name: " + btAdapter.getName() + " address: " + btAdapter.getAddress());
			Set<BluetoothDevice> bondedDevices = btAdapter.getBondedDevices();
			for (BluetoothDevice device : bondedDevices) {
				Log.i("AI", "name: " + device.getName() + " address: " + device.getAddress());
				String targetName = device.getName();
				// Keeps a null or empty name from reaching onProgressUpdate, which handles an
				// empty name differently.
				if (TextUtils.isEmpty(targetName))
					targetName = "EmptyName";

				publishProgress(targetName, device.getAddress());
			}
		}
	}

	@Override
	protected Void doInBackground(Void... v) {
		logd("doInBackground()");
		Thread.currentThread().setName(String.format("%s %d", TAG, System.currentTimeMillis()));

		/* Wi-Fi discovery unless BT is forced */
		if (RemoteCtrApplication.FORCE_BT == false) {
		
			WifiManager wi_fi_mgr = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
			WifiManager.MulticastLock multicast_lock = wi_fi_mgr.createMulticastLock("DiscoveryLock");
			multicast_lock.setReferenceCounted(true);
			multicast_lock.acquire();
			
			InetAddress myAddr = null;
			try {
				WifiInfo my_wifi_info = wi_fi_mgr.getConnectionInfo();
				String myOwnIp = Formatter.formatIpAddress(my_wifi_info.getIpAddress());
				Log.d(TAG,"myOwnIp : "+ myOwnIp);
				if (myOwnIp.equals("0.0.0.0")) {
					logd("myOwnIp : forced to 192.168.43.1");
					myOwnIp="192.168.43.1";
				}
				myAddr = InetAddress.getByName(myOwnIp);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Resets the shared flag, so each run starts active even after an earlier Stop.
			sRunning = true;
		
			int i = 0;
			// i only grows when a bind fails, so there are at most 3 attempts with a 5 s wait
			// after each failure; Stop's notify can end a wait early.
			while ((mBsocket == null || mBsocket.isBound() == false) &&
					i < 3 && sRunning == true) { // try up to 3 times to bind
				try {
					logd("attempt bind UDP socket");
					mBsocket = new DatagramSocket(PORT);
					mBsocket.setBroadcast(true);
					// set a socket timeout so we can check regularly if
					// doInBackground should return
					mBsocket.setSoTimeout(1000);
				} catch (Exception ex) {
					ex.printStackTrace();
					try {
						Log.w(TAG, "Unable to bind UDP socket attempt " + (i + 1));
						synchronized (this) {
							wait(5000);
							i++;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
	
			if (mBsocket == null || mBsocket.isBound() == false) {
				Log.e(TAG, "Unable to bind UDP socket");
				multicast_lock.release();
				return null;
			} else {
				sDataProbe[0] = 'P';
				sDataProbe[1] = 'S';
				sDataProbe[2] = 'C';
				sDataProbe[3] = 'C';
				sDataProbe[7] = PROTOCOL_VERSION;
	
				// Zero on the first pass, so the first probe goes out at once; later passes wait 5
				// s.
				int sleep = 0;
				/* we loop here until the stop flag is set */
				while (sRunning) {
					try {
						/* we enter here only after sleep (except the first iteration) */
						if (sleep != 0) {
							synchronized (this) {
								wait(sleep);
							}
						}
						sleep = SLEEP_BETWEEN_PROBES;
	
						// Checked again after the wait because Stop's notify can wake it.
						if (!sRunning)
							break;
						// The broadcast address is worked out again for every probe, so a change
						// in the Wi-Fi state takes effect on the next cycle.
						mPacket = new DatagramPacket(sDataProbe, sDataProbe.length,	getBroadcastAddress(), PORT);
						mBsocket.send(mPacket);
						logd("PSCC sent !");
						
						// The receive loop runs until 1 s passes with no packet; then the timeout
						// ends it and the next probe is sent.
						mPacket = new DatagramPacket(new byte[UDP_MAX_PACKET_SIZE], UDP_MAX_PACKET_SIZE);

						/* receive loop */
						while (sRunning) {
							try {
								Arrays.fill(DATA_RESPONSE, (byte) 0); // clear the buffer before each receive
								// setData also resets the packet length to the full buffer, which
								// receive needs, since each receive shrinks the length to the
								// bytes received.
								mPacket.setData(DATA_RESPONSE);
								// this will block until packet is received or timeout occurs
								mBsocket.receive(mPacket);
								if (mPacket.getAddress().equals(myAddr)) {
									logd("Received my own PSCC");
									continue;
								} else {
									logd("Received something from someone else");
									int len = mPacket.getLength();
									byte[] b = mPacket.getData();
									// The reply header is 12 bytes: "PSCS", then a big-endian int
									// version, then a big-endian int name length. A reply of
									// exactly 12 bytes, with no name, is rejected.
									if (len <= 12) {
										Log.w(TAG,	"Received reply is too short ! Length " + len + " : " + new String(b, 0, b.length));
										continue;
									}
									String psc = new String(b, 0, 4);
									if (psc == null || !psc.equals("PSCS")) {
										Log.w(TAG, "Received reply doesn't start with PSCS");
										continue;
									}
									int protoVersion = ByteBuffer.wrap(b, 4, 4).getInt();
									logd("received protoVersion " + protoVersion);
									int nameLength = ByteBuffer.wrap(b, 8, 4).getInt();
									logd("received namelength " + nameLength);
									// Keeps the name within the bytes received; for len 20, a name
									// length of 8 is accepted and 9 is rejected.
									if (nameLength < 0 || nameLength > len - 12) {
										Log.w(TAG, "Received reply has invalid name length " + nameLength);
										continue;
									}
									String name = new String(b, 12, nameLength);
									String ip = mPacket.getAddress().getHostAddress();
									logd("received name " + name + " from ip " + ip);
									// regular case
									publishProgress(name, ip);
								}
							} catch (InterruptedIOException iioe) {
								// on timeout, go back to the outer loop which checks sRunning
								Log.w(TAG, "sotimeout !");
								break; /* wait recreating the UDP packet */
							}
						} /* receive loop end */

					} catch (SocketException ex) {
						// An unreachable network is logged and the outer loop keeps probing after
						// the usual wait.
						if (ex.getMessage() != null
								&& ex.getMessage().contains("ENETUNREACH")) {
							Log.e(TAG,"Unable to discover SmartRemote devices : is hotspot enabled ?");
						} else
							ex.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}/* Entire loop end */
				multicast_lock.release();
				logd("Discovery exited");
				if (mBsocket != null)
					mBsocket.close();
			}
		} else {
			/* BT mode */
			Log.d(TAG, "BT mode enabled");
			try {
				getBTPairedDevices();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	// not an override of AsyncTask.onPostExecute(Void)
	protected void onPostExecute(Long result) {
	}

	/**
	 * synchronized because notify needs the monitor; it also makes getInstance return null
	 * afterwards.
	 */
	public synchronized void Stop() {
		logd("Stop flag set, " + TAG + " will terminate ASAP");
		sRunning = false;
		this.notify();
		mCheckingIp = null;
		sInstance = null;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		// The values are (name, address). The else branch clears both lists instead of adding.
		if (values[0] != "") {
			logd(" onProgressUpdate " + values[0] + " " + values[1]);

			if (!mListIPs.isEmpty()) {
				for (String ip : mListIPs) {
					logd("the same IP");
					if (ip.equals(values[0]))
						return;
				}
			}
			// The two lists only grow together, and only for an address not yet listed, which
			// keeps them index-aligned.
			if (!mListIPs.contains(values[1])) {
				mListNamesDevices.add(values[0]);
				mListIPs.add(values[1]);
			}
			
			// Notify listeners of the discovered device
			Intent intent = new Intent();
			intent.setAction(ACTION_DISCOVERY_DEVICE);
			intent.putExtra(EXTRA_NAME, values[0]);
			intent.putExtra(EXTRA_IP, values[1]);
			mContext.sendBroadcast(intent);
		} else {
			mListNamesDevices.clear();
			mListIPs.clear();
			logd("clear list IPs and names");
		}
	}

}
