/*
 * Runs a setup screen that finds a device's own Wi-Fi access point, joins it and sends the device
 * a chain of AT commands over a socket so it can reach the home network. A background thread
 * started in onResume scans every second, fills the list, and for access points named with the
 * device prefixes stores an existing or newly added configuration in the static SSID_TARGET and
 * NETWORK_ID. The connectivity receiver sets isWifiConnected once the phone is on SSID_TARGET and
 * calls socketConnect, which opens the socket only after btn_setup_all has also set isStartCmd.
 * Device replies advance step from 1 to 5, and the send at step 5 records the device, broadcasts
 * topics and closes the screen.
 */
package com.weltelio.dingdong;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.zentevan.lib.connect.OnSocketClientListener;
import com.zentevan.lib.connect.SocketClient;
import com.weltelio.dingdong.lib.device.RingDevice;
import com.xyz.vfhhu.lib.android.MLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Setup screen whose thread, receiver and socket callbacks share the fields below, with no locking
 * between them.
 */
public class WifiScanSetupNewActivity extends Activity {

    private static final String TAG = "WifiScanSetupNewActivity";

    public static final String TAG_BUNDLE = "TAG_BUNDLE";
    public static final String TAG_IP = "TAG_IP";
    public static final String TAG_SSID = "TAG_SSID";
    public static final String TAG_SSID_TARGET = "TAG_SSID_TARGET";
    public static final String TAG_NETWORK_ID = "TAG_NETWORK_ID";

    /**
     * Statics shared by the receiver, the scan thread and the socket listener; onCreate fills IP
     * and SSID from saved values first and from the launch bundle only when a saved value is
     * empty.
     */
    public static String IP = "";
    public static String SSID = "";
    /**
     * Holds the quoted configured SSID of the device network, for example "\"WiFiRemote_ab12\"",
     * so it compares directly with WifiInfo.getSSID().
     */
    public static String SSID_TARGET = "";
    /**
     * -100 marks that no device network id is known yet; every caller checks for it before calling
     * connect.
     */
    public static int NETWORK_ID = -100;

    private SimpleAdapter adapter;
    private ListView scan_list;
    private TextView textView_ssid_ring;
    private TextView textView_ssid;
    private EditText editText_pwd;
    private ImageView imageViewLoad;

    /**
     * Static so the socket listener can reach it through the class name.
     */
    public static WifiManager mManager;

    private SocketClient sc;
    private String connect_ssid_targe = "";
    private String connect_ssid_now = "";

    /**
     * t is the scan thread; isRunThread is its loop flag, cleared in onPause and before a new
     * thread starts in onResume.
     */
    Thread t;
    Thread tScan;
    boolean isRunThread = false;

    AlertDialog dialog;


    BroadcastReceiver receiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            if(ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())){
                NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                // Only Wi-Fi changes matter; on any Wi-Fi event the current state is read again
                // instead of trusting the broadcast's NetworkInfo.
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    ConnectivityManager cman = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo ni = cman.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    WifiInfo wifiInfo = mManager.getConnectionInfo();

                    if(ni.isConnected()){
                        MLog.d(TAG, "-------Connect:" + SSID_TARGET + "  ,  " + mManager.getConnectionInfo().getSSID());
                        // The empty check keeps the screen from treating a connection as the
                        // device link before any device network has been found.
                        if(mManager.getConnectionInfo().getSSID().equals(SSID_TARGET) && !SSID_TARGET.equals("")){
                            String tmp_ssid = getResources().getString(R.string.remote_connected);
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    textView_ssid_ring.setText(mManager.getConnectionInfo().getSSID());
                                }
                            });

                            // The flag is set before socketConnect because socketConnect proceeds
                            // only when this flag and isStartCmd are both true.
                            isWifiConnected = true;
                            socketConnect();
                        }else{
                            // Joined some other network: switch back to the device network if one
                            // is known, otherwise drop the link so the phone does not stay
                            // elsewhere.
                            isWifiConnected = false;
                            if(NETWORK_ID != -100){
                                connect(NETWORK_ID);
                            }else{
                                disconnect();
                            }
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    textView_ssid_ring.setText("");
                                }
                            });
                        }
                    }else{
                        // Wi-Fi link lost: retry the device network when its id is known.
                        isWifiConnected = false;
                        if(NETWORK_ID != -100) {
                            connect(NETWORK_ID);
                        }
                    }
                }
                MLog.d(TAG,"WIFI_STATE_CHANGED_ACTION");
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_scan_setup_new);

        mManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        try
        {
            // If the bundle is missing and a saved value is empty, getString throws; the catch
            // closes the screen.
            Bundle bundle = getIntent().getBundleExtra(TAG_BUNDLE);

            IP = GlobalData.getSaveIp();
            SSID = GlobalData.getSaveSsid();

            if(IP.equals("")){
                IP = bundle.getString(TAG_IP,"");
            }
            if(SSID.equals("")){
                SSID = bundle.getString(TAG_SSID, "");
            }
        }catch (Exception e){
            e.printStackTrace();
            // Returning here leaves the receiver unregistered and the views unset; onDestroy
            // relies on the null view to skip its cleanup.
            finish();
            return;
        }

        IntentFilter filter=new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(receiver, filter);

        // Drops the current connection at start so the phone is free to join the device access
        // point.
        disconnect();

        imageViewLoad = findViewById(R.id.imageViewLoad);
        textView_ssid = findViewById(R.id.textView_ssid);
        editText_pwd = findViewById(R.id.editText_pwd);
        textView_ssid_ring = findViewById(R.id.textView_ssid_ring);
        scan_list = findViewById(R.id.scan_list);

        // Strips surrounding quotes, for example "\"Home\"" becomes "Home"; it assumes a closing
        // quote as well.
        if(SSID.startsWith("\"")){
            SSID = SSID.substring(1, SSID.length() - 1);
        }

        textView_ssid.setText(SSID);
        textView_ssid_ring.setText("");

        String pwd = "";
        if(SSID.equals("dlink3x01") || SSID.equals("\"dlink3x01\"")){
            pwd = "YOUR_WIFI_PASSWORD";
        }

        // A password saved after an earlier accepted setup wins over the default chosen above.
        pwd = GlobalData.getSaveString(WifiScanSetupNewActivity.this, "TAG_SAVE_CMD_PWD", pwd);
        editText_pwd.setText(pwd);

        // Scan results and configured networks need fine location; the scan thread checks again
        // and stops if it is still missing.
        if (ActivityCompat.checkSelfPermission(WifiScanSetupNewActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(WifiScanSetupNewActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        if(t!=null){
            isRunThread = false;
            t.interrupt();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Stops any previous scan thread before a new one is made, so only one thread is meant to
        // update the list.
        if(t!=null){
            isRunThread = false;
            t.interrupt();
        }

        t=new Thread(new Runnable() {
            @Override
            public void run() {
                isRunThread = true;
                boolean bIsScan = false;
                while(isRunThread){
                    if(mManager.isWifiEnabled()){


                        // A scan is requested once per thread; later passes reread the latest
                        // cached results every second.
                        if(!bIsScan){
                            mManager.startScan();
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Log.d("textView_ssid_ring", "----------------------------1");
                                    textView_ssid_ring.setText("");
                                }
                            });
                            bIsScan = true;
                        }

                        List<ScanResult> mWifiScanResultList = mManager.getScanResults();

                        if (ActivityCompat.checkSelfPermission(WifiScanSetupNewActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            // Without permission the thread ends for good; only the next onResume
                            // starts another.
                            return;
                        }
                        List<WifiConfiguration> listWc = mManager.getConfiguredNetworks();
                        WifiInfo wifiInfo = mManager.getConnectionInfo();

                        MLog.d(this, "===============mWifiScanResultList:" + mWifiScanResultList.size());

                        List<Map<String, String>> listItem = new ArrayList<>();
                        for (int i = 0; i < mWifiScanResultList.size(); i++) {
                            String ssid_name = mWifiScanResultList.get(i).SSID;

                            MLog.d(this,"===============" + ssid_name + "," + mWifiScanResultList.get(i).level);

                            Map<String, String> map = new HashMap<>();
                            map.put("ssid", ssid_name);
                            listItem.add(map);

                            // Device access points: make sure a network configuration exists for them
                            if(ssid_name.startsWith("WiFiRemote_") || ssid_name.startsWith("WiFiGateway_")){
                                final String tmp_ssid = ssid_name;
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        textView_ssid_ring.setText(tmp_ssid);
                                    }
                                });

                                // Looks for an existing configuration with the quoted name; if
                                // found, its id becomes the target without adding a duplicate.
                                boolean isAdd = true;
                                List<WifiConfiguration> mWifiList= mManager.getConfiguredNetworks();
                                for (WifiConfiguration wifiConfiguration:mWifiList) {
                                    if( wifiConfiguration.SSID !=null &&  wifiConfiguration.SSID.equals("\"" + ssid_name+"\"")  ){
                                        SSID_TARGET = wifiConfiguration.SSID;
                                        NETWORK_ID = wifiConfiguration.networkId;
                                        isAdd = false;
                                        break;
                                    }
                                }
                                // No configuration yet: add a WPA-PSK one with a high priority,
                                // then read the list again to learn the id the system gave it.
                                if(isAdd){
                                    WifiConfiguration tempConfig = new WifiConfiguration();
                                    tempConfig.SSID = "\"" + ssid_name + "\"";
                                    String password = "1234567890";
                                    tempConfig.preSharedKey ="\"" + password + "\"";
                                    tempConfig.hiddenSSID = false;
                                    tempConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                                    tempConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                                    tempConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                                    tempConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                                    tempConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                                    tempConfig.status = WifiConfiguration.Status.ENABLED;
                                    tempConfig.priority = 100000;

                                    mManager.addNetwork(tempConfig);

                                    List<WifiConfiguration> wifiConfigs = mManager.getConfiguredNetworks();
                                    for (WifiConfiguration wifiConfiguration:wifiConfigs) {
                                        if( wifiConfiguration.SSID !=null &&  wifiConfiguration.SSID.equals("\"" + ssid_name+"\"")  ){
                                            // When several device access points are in range, the
                                            // last one matched in scan order ends up as the
                                            // target.
                                            SSID_TARGET = wifiConfiguration.SSID;
                                            NETWORK_ID = wifiConfiguration.networkId;
                                            break;
                                        }
                                    }

                                }
                            }
                        }
                        // The adapter is built on the worker thread, but only the UI thread
                        // attaches it to the list.
                        adapter = new SimpleAdapter(WifiScanSetupNewActivity.this
                                ,listItem
                                ,R.layout.list_scan
                                ,new String[]{"ssid"}
                                ,new int[]{R.id.ssid});
                        runOnUiThread(new Runnable() {
                            public void run() {
                                scan_list.setAdapter(adapter);
                            }
                        });

                    }else{
                        // While Wi-Fi is off, each pass asks to enable it and shows a toast, once
                        // per second until it is on.
                        mManager.setWifiEnabled(true);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(WifiScanSetupNewActivity.this, R.string.wifi_enable, Toast.LENGTH_SHORT ).show();
                            }
                        });
                    }
                    try {
                        // An interrupt during the sleep ends the loop; an interrupt at any other
                        // moment is caught only by the cleared isRunThread.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
            }
        });

        t.start();

    }

    @Override
    protected void onDestroy() {
        // onCreate closed the screen before it set up its views and receiver.
        if (textView_ssid_ring == null) {
            super.onDestroy();
            return;
        }
        // Stops the animation and closes the socket so no callback acts on a finished screen.
        textView_ssid_ring.setText("");
        if(isStartCmd){
            isStartCmd = false;
            stopRotat();
        }
        if(sc!=null){
            sc.close();
            sc = null;
        }

        unregisterReceiver(receiver);

        // Without location permission the configured list cannot be read, so the previous network
        // is not restored.
        if (ActivityCompat.checkSelfPermission(WifiScanSetupNewActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            super.onDestroy();
            return;
        }
        boolean isFound = false;
        List<WifiConfiguration> listWc = mManager.getConfiguredNetworks();
        // SSID was unquoted in onCreate, so both quoted and bare forms are matched to rejoin the
        // original network.
        for (WifiConfiguration wifiConfiguration:listWc) {
            if( wifiConfiguration.SSID !=null &&
                    (wifiConfiguration.SSID.equals("\"" + SSID + "\"") || wifiConfiguration.SSID.equals(SSID))){
                connect(wifiConfiguration.networkId);
                isFound = true;
                break;
            }
        }

        // The original network is not configured: leave the device access point instead of staying
        // on it.
        if(!isFound){
            disconnect();
        }


        super.onDestroy();
    }

    /**
     * Toggles setup: the first press joins the device network, starts the spinner and tries the
     * socket; a second press stops both. Nothing happens until a device network has been found.
     */
    public void btn_setup_all(View view){
        if(!SSID_TARGET.equals("")){
            if(isStartCmd){
                isStartCmd = false;
                stopRotat();
                if(sc!=null){
                    sc.close();
                    sc = null;
                }
            }else{
                isStartCmd = true;
                // Joining triggers the receiver, which calls socketConnect again once connected;
                // the direct call below only proceeds if the phone is already on the device
                // network.
                if(NETWORK_ID != -100) {
                    connect(NETWORK_ID);
                }
                startRotat();
                socketConnect();
            }
        }
    }

    /**
     * step tracks the command sequence: 0 idle or failed, 1 to 5 for WIFISET, CLOUD, LINK2, BUZZ
     * and RST; step_cmd holds the last command sent.
     */
    int step = 0;
    String step_cmd = "";

    boolean isStartCmd = false;
    boolean isWifiConnected = false;

    /**
     * Called from both the button and the receiver; whichever sets its flag last starts the
     * socket, and a call with either flag false does nothing.
     */
    public void socketConnect(){
        if(isStartCmd && isWifiConnected){
            // Builds the command from the shown fields, for example SSID Home and password secret
            // give "AT+WIFISET=Home;secret".
            final String cmd1 = "AT+WIFISET=" + textView_ssid.getText().toString().trim() + ";" + editText_pwd.getText().toString().trim();
            final String cmd3 = "AT+LINK2=TCP;" + IP + ";5002";
            final String cmd4 = "AT+BUZZ=" + "1";
            socket_new(GlobalData.getSaveString(WifiScanSetupNewActivity.this, GlobalData.TAG_DEVICE_AP_IP, "192.168.4.1"),8080);

            sc.setListener(new OnSocketClientListener() {

                @Override
                public void onSend(String msg, SocketClient client) {
                    MLog.d(this,"----------------------onSend:" + msg);
                    // Step 5 means AT+RST has gone out, so the setup is treated as finished at
                    // send time rather than waiting for a reply.
                    if(step == 5){
                        WifiInfo info = WifiScanSetupNewActivity.mManager.getConnectionInfo();

                        String savedDevices = GlobalData.getSaveString(WifiScanSetupNewActivity.this, "TAG_SAVE_SETUP_DEVICE", "{}");
                        try {

                            // Removes the quotes from the current SSID, for example
                            // "\"WiFiRemote_ab12\"" becomes "WiFiRemote_ab12", used as the key in
                            // the saved device map.
                            final String ssid = info.getSSID().substring(1, info.getSSID().length()-1);
                            JSONObject jo = new JSONObject(savedDevices);

                            try {
                                RingDevice device = null;
                                // An existing entry is reused so its other saved fields are kept;
                                // only the MAC is updated.
                                if(!jo.isNull(ssid)){
                                    device = RingDevice.toClass(jo.optString(ssid));
                                }else{
                                    device = new RingDevice(ssid);
                                }

                                String mac = info.getBSSID();
                                String[] CC = mac.split(":");
                                // Keeps the last three octets of the BSSID, for example
                                // "aa:bb:cc:dd:ee:ff" becomes "ddeeff".
                                mac = CC[3] + CC[4] + CC[5];
                                mac = mac.toLowerCase();
                                device.setMac(mac);
                                jo.put(ssid, device.toJsonString());
                                GlobalData.setSaveString(WifiScanSetupNewActivity.this, "TAG_SAVE_SETUP_DEVICE", jo.toString());

                                // Rebuilds the full topic list from every saved device, taking the
                                // text after the last underscore; keys WiFiRemote_ab12 and
                                // WiFiGateway_cd34 give "ring_ab12,ring_cd34".
                                Iterator<String> mkeys = jo.keys();

                                String topics = "";
                                while (mkeys.hasNext()) {
                                    String key = mkeys.next();
                                    String[] keySp = key.split("_");
                                    String keySuffix = keySp[keySp.length - 1];
                                    if(topics.length() > 0){
                                        topics += ",";
                                    }
                                    topics += "ring_" + keySuffix;
                                }


                                // Hands the topic list to the component listening for this action,
                                // using the data and value extras as a command and its argument.
                                Intent it = new Intent();
                                it.setAction("com.weltelio.dingdong.ForegroundService");
                                it.putExtra("data","setTopic");
                                it.putExtra("value", topics);
                                sendBroadcast(it);
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        }catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        // The screen closes even when reading or saving the device failed.
                        finish();
                    }
                }

                @Override
                public void onData(final String msg, final SocketClient client) {
                    MLog.d(this,"-------------------onData:" + msg);
                    // Waits half a second on the callback thread before answering, giving the
                    // device time between commands.
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {

                            // Each reply must match exactly to send the next command; any other
                            // reply is ignored and the sequence stalls at its current step.
                            if(msg.equals("AT+WIFISET=OK")){
                                // The password is saved only after the device accepts it, so the
                                // next visit starts with a working value.
                                GlobalData.setSaveString(WifiScanSetupNewActivity.this, "TAG_SAVE_CMD_PWD", editText_pwd.getText().toString().trim());
                                step = 2;
                                String cmd2 = "AT+CLOUD=TCP;cloud.example;5000";
                                step_cmd = cmd2;
                                client.send_rn(cmd2);
                            }else if(msg.equals("AT+CLOUD=OK")){
                                step = 3;
                                step_cmd = cmd3;
                                client.send_rn(cmd3);
                            }else if(msg.equals("AT+LINK2=OK")){
                                step = 4;
                                step_cmd = cmd4;
                                client.send_rn(cmd4);
                            }else if(msg.equals("AT+BUZZ=OK")){
                                String cmd5 = "AT+RST";
                                step = 5;
                                step_cmd = cmd5;
                                client.send_rn(cmd5);
                            }else if(step==5){

                            }else{

                            }

                        }
                    });
                }

                @Override
                public void onConnected(SocketClient client) {
                    MLog.d(this,"----------onConnected:");
                    // Connecting always restarts the sequence at step 1 with the WIFISET command.
                    step = 1;
                    step_cmd = cmd1;
                    client.send_rn(cmd1);
                }

                @Override
                public void onClosed(SocketClient client) {
                    MLog.d(this,"----------onClosed:" + isStartCmd);
                }

                @Override
                public void onError(final String msg, SocketClient client) {
                    MLog.d(this,"----------onError:" + msg);
                    // On error the step resets and the client is closed but kept in sc; the next
                    // socket_new or cleanup closes it again.
                    step = 0;

                    if (sc != null) {
                        sc.close();
                    }
                }
            });

            // init runs on its own thread because socketConnect is called from the main thread, by
            // the button or the receiver.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    sc.init();
                }
            }).start();
        }
    }

    /**
     * Looks up a connect-by-id method through reflection and invokes it; it returns the method on
     * success, or null when none is found, invoking fails, or the API level is 16 or below 14, in
     * which case connect falls back to enableNetwork.
     */
    private Method connectWifiByReflectMethod(int netId)
    {
        Method connectMethod = null;
        Method[] methods = mManager.getClass().getDeclaredMethods();
        if(Build.VERSION.SDK_INT >= 17){
            //4.2 and later
            for (Method method : methods) {
                if ("connect".equalsIgnoreCase(method.getName())) {
                    Class<ClassLoader>[] types = (Class<ClassLoader>[]) method.getParameterTypes();
                    // Only methods whose first parameter is int qualify; if several match, the
                    // last one declared wins.
                    if (types != null && types.length > 0 && "int".equalsIgnoreCase(types[0].getName()) == true) {
                        connectMethod = method;
                    }
                }
            }
            if (connectMethod != null) {
                try {
                    // Invoked with a null second argument for the listener parameter.
                    connectMethod.invoke(mManager, netId, null);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }else {
            //4.1: no reflection
            if(Build.VERSION.SDK_INT == 16){
            }else{
                //4.0
                if(Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT < 16){
                    for (Method method : methods) {
                        if ("connectNetwork".equalsIgnoreCase(method.getName())) {
                            Class<ClassLoader>[] types = (Class<ClassLoader>[]) method.getParameterTypes();
                            if (types != null && types.length > 0 && "int".equalsIgnoreCase(types[0].getName()) == true) {
                                connectMethod = method;
                            }
                        }
                    }
                    if (connectMethod != null) {
                        try {
                            // On API 14 and 15 the method takes only the network id.
                            connectMethod.invoke(mManager, netId);
                        } catch (Exception e) {
                            e.printStackTrace();
                            return null;
                        }
                    }
                }
            }
        }

        return connectMethod;
    }

    Thread animT;
    boolean animB = false;
    /**
     * Starts a new scan as well as the spinner, so the list refreshes while setup runs.
     */
    private void startRotat() {
        mManager.startScan();

        // Stops any previous animation thread before starting one, so only one thread changes the
        // image.
        animB = false;
        if(animT!=null){
            animT.interrupt();
        }
        imageViewLoad.setVisibility(View.VISIBLE);

        animT = new Thread(new Runnable() {
            @Override
            public void run() {
                animB = true;
                int kk = 0;
                while(animB){
                    try {
                        // kk cycles 0, 1, 2, 0 and so on, showing tu1, tu2, tu3 in turn every 700
                        // ms.
                        if(kk==0){
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    imageViewLoad.setImageResource(R.drawable.tu1);
                                }
                            });
                        }
                        if(kk==1){
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    imageViewLoad.setImageResource(R.drawable.tu2);
                                }
                            });
                        }
                        if(kk==2){
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    imageViewLoad.setImageResource(R.drawable.tu3);
                                }
                            });
                        }
                        if(kk>=2){
                            kk = 0;
                        }else{
                            kk++;
                        }
                        Thread.sleep(700);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        animT.start();

    }

    private void stopRotat() {
        imageViewLoad.setVisibility(View.GONE);
        animB = false;
        if(animT!=null){
            animT.interrupt();
        }
    }

    /**
     * Tries the reflective connect first; enableNetwork with true also disables the other
     * configured networks.
     */
    private void connect(int NETWORKID) {
        WifiInfo currentConnectedWifi = mManager.getConnectionInfo();
        Method connectMethod = connectWifiByReflectMethod(NETWORKID);
        if (connectMethod == null)
        {
            MLog.d(this,"-----------------------connectMethod null");
            mManager.enableNetwork(NETWORKID, true);
        }
    }

    private void disconnect() {
        mManager.disconnect();
    }

    private void socket_new(String ip, int port) {
        // Closes the old client so only one socket to the device stays open.
        if(sc!=null){
            sc.close();
        }
        sc = new SocketClient(this, ip, port);
    }


    /**
     * Same toggle as the setup button, so pressing it while setup runs stops it.
     */
    public void btnReconnect(View view){

        btn_setup_all(view);

    }

    /**
     * Performs the same socket and animation cleanup as onDestroy before closing; onDestroy then
     * restores the original network.
     */
    public void btnFinish(View view){

        if(isStartCmd){
            isStartCmd = false;
            stopRotat();
        }
        if(sc!=null){
            sc.close();
            sc = null;
        }
        connect_ssid_targe = "";

        finish();
    }

    public void btnGoNav(View view){

        // Opens the navigation screen on top of this one, leaving setup state and threads as they
        // are.
        Intent i = new Intent();
        i.setClass(WifiScanSetupNewActivity.this, NavigationActivity.class);
        WifiScanSetupNewActivity.this.startActivity(i);

    }
    /**
     * Returns the int's bytes lowest first, for example 0x04030201 gives {1, 2, 3, 4}.
     */
    private static byte[] convert2Bytes(int ip) {
        byte b4 = (byte) (ip & 0xff);
        byte b3 = (byte) ((ip >> 8) & 0xff);
        byte b2 = (byte) ((ip >> 16) & 0xff);
        byte b1 = (byte) ((ip >> 24) & 0xff);
        return new byte[]{ b4, b3, b2, b1 };
    }

}
