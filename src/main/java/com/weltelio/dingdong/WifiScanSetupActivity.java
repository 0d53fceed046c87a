/*
 * Activity that defines public string constants named like intent or bundle keys and, on creation,
 * inflates the activity_wifi_scan_setup layout. Its Wi-Fi, text view, network and socket client
 * fields stay at their initial values, so NETWORK_ID is 0 and the strings are "".
 */
package com.weltelio.dingdong;

import android.app.Activity;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.widget.TextView;

import com.zentevan.lib.connect.SocketClient;

public class WifiScanSetupActivity extends Activity {
	public static final String TAG_BUNDLE = "TAG_BUNDLE";//Bundle
	public static final String TAG_IP = "TAG_IP";
	public static final String TAG_SSID = "TAG_SSID";
	public static final String TAG_SSID_TARGET = "TAG_SSID_TARGET";
	public static final String TAG_NETWORK_ID = "TAG_NETWORK_ID";
	private static final String TAG = "WifiScanSetupActivity";
	WifiManager mManager;
	TextView textView,textConnectStatus;
	String IP="";
	String SSID="";
	int NETWORK_ID=0;
	String SSID_TARGET ="";
	private String connect_ssid_targe ="";
	private String connect_ssid_now ="";
	//裝置連線的連線物件
	private SocketClient sc;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is inflated, but none of the fields declared above, which include the
		// WifiManager, the text views, the IP, SSID and network id values and the SocketClient,
		// are assigned here.
		setContentView(R.layout.activity_wifi_scan_setup);
	}
}
