/*
 * Activity with fields for a WifiManager, a list view and adapter, a socket client, a JSON object
 * and a dialog, none of which onCreate assigns. It calls only the base Activity setup and sets no
 * content view.
 */
package com.weltelio.dingdong;

import android.app.Activity;
import android.app.Dialog;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zentevan.lib.connect.SocketClient;

import java.util.ArrayList;

import org.json.JSONObject;

public class WifiScanActivity extends Activity {
	private static final String TAG = "WifiScanActivity";
	WifiManager mManager;
	ListView list_device;
	ListAdapter adapter;
	TextView textView;
	ArrayList<String> al=new ArrayList<String>();
	String IP="";
	String SSID="";
    private String connect_ssid_targe ="";
    private String connect_ssid_now ="";
	//裝置連線的連線物件
	private SocketClient sc;
	private JSONObject deviceJA;
	private Dialog setupDiloag;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}
}
