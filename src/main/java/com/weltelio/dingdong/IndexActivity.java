/*
 * Shows the saved ring devices as a grid and manages them: adding one through a setup screen or a
 * QR scan, deleting, sharing, and switching a background notification service on or off. The saved
 * devices live as one JSON object in GlobalData under TAG_SAVE_SETUP_DEVICE. refreshList parses
 * that object into deviceJA and items, and btnDel, btnShare, btnFinish and the scan handler then
 * work from that shared state, so refreshList has to run first (onResume calls it). ListMod
 * switches the grid between a view layout with two extra action tiles and a select layout with
 * checkboxes. Unread counts per device come from file timestamps under the Wifi/<mac> and
 * Wave/<mac> folders.
 */
package com.weltelio.dingdong;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.orhanobut.logger.Logger;
import com.snatik.storage.Storage;
import com.weltelio.dingdong.lib.device.RingDevice;
import com.weltelio.dingdong.lib.event.EventOnDecodeAdpcm;
import com.weltelio.dingdong.lib.event.Event_AT_WiFi;
import com.xyz.vfhhu.lib.android.MLog;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xyz.solririo.lib.android.notify_mqtt.isServiceExisted;

public class IndexActivity extends Activity {
    private static final String TAG = "IndexActivity";
    /**
     * True only between onResume and onPause. The receiver acts only while this is false, meaning
     * the screen is not in the foreground.
     */
    private boolean isAct = false;
    /**
     * Grid rows. Device rows hold image, text, ip, device, read_cnt_n and select. Action tiles
     * hold only image and text, so code that reads "device" or "select" must run only on rows
     * built in delete mode.
     */
    private List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
    GridView grid_device;
    /**
     * Either TAG_LIST_MOD_VIEW or TAG_LIST_MOD_DEL. btnDel and btnShare flip it, and refreshList
     * builds the grid according to it.
     */
    private int ListMod = TAG_LIST_MOD_VIEW;

    public static final int TAG_LIST_MOD_VIEW = 0;
    public static final int TAG_LIST_MOD_DEL = 1;

    private CheckBox check_mqtt;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives as long as the activity.
     * It listens for the activity's own action string and expects "data" and "value" string
     * extras.
     */
    public BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;
            if (action.equals("com.weltelio.dingdong.IndexActivity")) {
                if (!isAct) {
                    final String data = intent.getStringExtra("data");
                    final String value = intent.getStringExtra("value");
                    // On "popMqttDialogActivity", every activity in the task is closed and
                    // MqttDialogActivity opens with the "value" extra as the ring MAC.
                    if (data.equals("popMqttDialogActivity")) {
                        finishAffinity();
                        Intent n = new Intent(IndexActivity.this, MqttDialogActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("TAG_RING_ACTION_MAC", value);
                        n.putExtras(bundle);
                        startActivity(n);
                    }
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.d("IndexActivity");
        setContentView(R.layout.activity_index);

        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction("com.weltelio.dingdong.IndexActivity");
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app, such as the ones sent
        // by ForegroundService.
        ContextCompat.registerReceiver(this, this.mReceiver, localIntentFilter, null, null, ContextCompat.RECEIVER_NOT_EXPORTED);

        check_mqtt = findViewById(R.id.check_mqtt);

        GlobalData.SaveWifi(this);

        try {
            ((TextView) IndexActivity.this.findViewById(R.id.textView)).setText(R.string.title_setup);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The same path rule is repeated in refreshList and btnDel. All three must agree, or the
        // unread counts and the deletes would target different folders.
        String path_data = getExternalFilesDir(null).toString();
        String path_root = android.os.Environment.getExternalStorageDirectory().toString();
        Log.d(TAG, "path_data------------" + path_data);
        Log.d(TAG, "path_root------------" + path_root);
        // fall back to a relative path when the app files dir is not under external storage
        if (!path_data.startsWith(path_root))
            path_data = "Android/data/" + getApplicationContext().getPackageName() + "/files";
        // Storage is created lazily here, in refreshList and in btnDel, because any of them can be
        // the first to need it.
        if (storage == null)
            storage = new Storage(getApplicationContext());
        File jsonFile = new File(path_data);
        if (!jsonFile.exists()) {
            jsonFile.mkdirs();
        }
        // The listener is attached before the initial setChecked below. A state change from that
        // call therefore runs it too, and the isServiceExisted check keeps an already running
        // service from being started twice.
        check_mqtt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b) {
                    // A service is only started when none is running. Unchecking does not stop the
                    // service directly; it sends a stopService broadcast that the service is
                    // expected to handle itself.
                    boolean isRunning = isServiceExisted.isServiceExisted(IndexActivity.this,"com.weltelio.dingdong.ForegroundService");
                    if(!isRunning) {
                        Intent intent = new Intent(IndexActivity.this, ForegroundService.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ContextCompat.startForegroundService(IndexActivity.this, intent);
                    }
                } else {
                    Intent intent = new Intent();
                    intent.setAction("com.weltelio.dingdong.ForegroundService");
                    intent.putExtra("data", "stopService");
                    sendBroadcast(intent);
                }
            }
        });
        // The checkbox mirrors whether ForegroundService is actually running each time the
        // activity is created, rather than a stored preference.
        boolean isRunning = isServiceExisted.isServiceExisted(this,"com.weltelio.dingdong.ForegroundService");
        if(isRunning) {
            check_mqtt.setChecked(true);
        } else {
            check_mqtt.setChecked(false);
        }
    }

    public void stop() {
        ServerSocketService.getService().stop();
    }

    private void playing(String file_wave) {
        ServerSocketService.getService().playing(file_wave);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This registration pairs with the unregister in onStop, so the EventBus handlers below
        // only fire while the activity is visible.
        EventBus.getDefault().register(this);
        Logger.d("onStart");
        try {
            // The service may not exist yet on first start, hence the null check. Any exception
            // from clearing its notification is swallowed so that start-up carries on.
            if (ServerSocketService.getService() != null) ServerSocketService.getService().cancelNotificationManager();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ServerSocketService.stopSound();

        // startService runs on every onStart. A service that is already running receives another
        // start request rather than a second instance.
        Intent serviceIntent = new Intent(this, ServerSocketService.class);
        startService(serviceIntent);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        Logger.d("onStop");
        isact = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.d("onResume");
        isAct = true;
        // The grid is rebuilt on every resume, so changes made on other screens, such as newly
        // added devices or read times, show up when returning.
        refreshList();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isAct = false;
    }


    @Override
    public void onBackPressed() {
        // Back goes through the same logic as the finish button, so with no saved devices it asks
        // before leaving.
        btnFinish(null);
    }

    public void refreshList() {
        grid_device = findViewById(R.id.grid_device);
        items = new ArrayList<Map<String, Object>>();

        String path_data = getExternalFilesDir(null).toString();
        String path_root = android.os.Environment.getExternalStorageDirectory().toString();
        if (!path_data.startsWith(path_root))
            path_data = "Android/data/" + getApplicationContext().getPackageName() + "/files";

        if (storage == null)
            storage = new Storage(getApplicationContext());

        // The stored JSON maps a key (the SSID for scanned devices) to a device JSON string that
        // RingDevice.toClass parses. The default "{}" yields an empty grid.
        String DEVICE = GlobalData.getSaveString(IndexActivity.this, "TAG_SAVE_SETUP_DEVICE", "{}");
        try {
            // Each child directory of Wifi and Wave is expected to be named after a device MAC.
            // Files directly inside Wifi or Wave are skipped below.
            List<File> wifiFiles = storage.getFiles(path_data + File.separator + "Wifi");
            List<File> waveFiles = storage.getFiles(path_data + File.separator + "Wave");

            deviceJA = new JSONObject(DEVICE);
            Iterator<String> keys = deviceJA.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String d = deviceJA.optString(key);
                RingDevice o = RingDevice.toClass(d);
                // count files newer than the device's last read time
                int noRead = 0;
                // For example, with read_time 1000, Wifi/<mac> holding files modified at 900 and
                // 1500, and Wave/<mac> holding a.wav at 2000 and b.txt at 3000, noRead is 1 + 1 =
                // 2.
                for (int i = 0; i < wifiFiles.size(); i++) {
                    File file = wifiFiles.get(i);
                    if (!file.isDirectory())
                        continue;
                    String fdir = file.getAbsolutePath();
                    // The folder name is the text after the last "/", compared exactly with the
                    // device MAC. Only the first matching folder is counted, because of the break
                    // below.
                    String dir = fdir.substring(fdir.lastIndexOf("/") + 1);
                    if (!dir.equals(o.getMac()))
                        continue;

                    for (File file2 : file.listFiles()) {
                        if (file2.lastModified() > o.getRead_time()) {
                            noRead++;
                        }
                    }
                    break;
                }
                for (int i = 0; i < waveFiles.size(); i++) {
                    File file = waveFiles.get(i);
                    if (!file.isDirectory())
                        continue;
                    String fdir = file.getAbsolutePath();
                    String dir = fdir.substring(fdir.lastIndexOf("/") + 1);
                    if (!dir.equals(o.getMac()))
                        continue;

                    for (File file4 : file.listFiles()) {
                        // Only paths ending in "wav" count in the Wave folder, while every entry
                        // counts in the Wifi folder.
                        if (!file4.getAbsolutePath().endsWith("wav"))
                            continue;
                        if (file4.lastModified() > o.getRead_time()) {
                            noRead++;
                        }
                    }
                    break;
                }

                Map<String, Object> map = new HashMap<String, Object>();
                map.put("image", R.drawable.main_bbt_type_a);
                map.put("text", o.getName());
                map.put("ip", o.getIp());
                map.put("device", o);
                // read_cnt_n and ip are kept on the row, but the adapters bind only image and
                // text.
                map.put("read_cnt_n", noRead);
                // Every device row starts unselected on each refresh, so selections do not carry
                // across mode switches.
                map.put("select", false);
                items.add(map);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (ListMod == TAG_LIST_MOD_VIEW) {
            // The adapter holds the items list itself. The two action tiles appended after it is
            // created still appear, after all device tiles.
            SimpleAdapter adapter = new SimpleAdapter(this, items, R.layout.grid_item, new String[]{"image", "text"},
                    new int[]{R.id.image, R.id.text});

            Map<String, Object> map = new HashMap<String, Object>();
            map.put("image", R.drawable.main_bbt_type_b);
            map.put("text", getResources().getString(R.string.add_ring_device));
            items.add(map);

            map = new HashMap<String, Object>();
            map.put("image", R.drawable.main_bbt_type_scan);
            map.put("text", getResources().getString(R.string.add_ring_device_scan));
            items.add(map);

            grid_device.setNumColumns(3);
            grid_device.setAdapter(adapter);
            grid_device.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Rows with a "device" entry are devices. Anything else is an action tile,
                    // told apart by comparing its label with the string resources.
                    Map<String, Object> map = items.get(position);
                    if (map.containsKey("device")) {
                        String name = (String) map.get("text");
                        final RingDevice o = (RingDevice) map.get("device");
                        Intent itent = new Intent(IndexActivity.this, SetupListDeviceActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("TAG_SSID", o.getSsid());
                        // Only the SSID is passed on, inside a bundle stored under the TAG_BUNDLE
                        // extra.
                        itent.putExtra("TAG_BUNDLE", bundle);
                        startActivity(itent);
                    } else {
                        String name = (String) map.get("text");
                        if (name.equals(getString(R.string.add_ring_device))) {
                            btnAdd(null);
                        } else if (name.equals(getString(R.string.add_ring_device_scan))) {
                            btnScan(null);
                        }
                    }
                }
            });
        } else if (ListMod == TAG_LIST_MOD_DEL) {
            // Delete/select mode adds no action tiles, so every row here is a device row with a
            // non-null "select". btnDel and btnShare depend on this when they read the selection.
            SimpleAdapter adapter = new SimpleAdapter(this, items, R.layout.grid_item_del, new String[]{"image", "text"},
                    new int[]{R.id.image, R.id.text}) {

                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {
                    if (convertView == null)
                        convertView = View.inflate(IndexActivity.this, R.layout.grid_item_del, null);
                    CheckBox delCheck = convertView.findViewById(R.id.delCheck);
                    final Map<String, Object> map = (Map<String, Object>) getItem(position);
                    // Views are recycled, so the checkbox state is reset from the row map each
                    // time. The click listener writes the new state straight back into that map.
                    delCheck.setChecked((Boolean) map.get("select"));
                    delCheck.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            map.put("select", ((CheckBox) view).isChecked());
                        }
                    });
                    return super.getView(position, convertView, parent);
                }
            };

            grid_device.setNumColumns(3);
            grid_device.setAdapter(adapter);
        }
    }

    /**
     * Parsed device object from the last refreshList. btnDel rebuilds the saved list from it, and
     * btnFinish checks whether it is empty.
     */
    JSONObject deviceJA;
    public void btnAdd(View view) {
        Intent intent = new Intent(this, WifiScanSetupNewActivity.class);
        startActivity(intent);
    }

    private Storage storage;

    /**
     * The first press enters select mode. The second press deletes the checked devices and returns
     * to view mode. The refreshList at the end rebuilds the grid in whichever mode is now set.
     */
    public void btnDel(View view) {
        if( ListMod== TAG_LIST_MOD_VIEW) {
            ListMod = TAG_LIST_MOD_DEL;
        } else if( ListMod== TAG_LIST_MOD_DEL) {
            ListMod = TAG_LIST_MOD_VIEW;

            String path_data = getExternalFilesDir(null).toString();
            String path_root = Environment.getExternalStorageDirectory().toString();
            if (!path_data.startsWith(path_root))
                path_data = "Android/data/" + getApplicationContext().getPackageName() + "/files";

            if (storage == null)
                storage = new Storage(getApplicationContext());

            List<String> devList = new ArrayList<String>();
            for (Map<String, Object> map : items) {
                Boolean select = (Boolean) map.get("select");
                if (select) {
                    RingDevice ring = (RingDevice) map.get("device");
                    devList.add(ring.getMac());

                    MLog.d(this,"--------------------"+ring.getName());
                    // Each selected device's Wifi/<mac> and Wave/<mac> folders are emptied file by
                    // file before the folder itself is deleted.
                    File filew = storage.getFile(path_data + File.separator + "Wifi/" + ring.getMac());
                    if(filew!=null && filew.exists()) {
                        MLog.d(this, "--------------------" + Arrays.toString(filew.listFiles()));
                        for (File file : filew.listFiles()) {
                            file.delete();
                        }
                        filew.delete();
                    }
                    File filev = storage.getFile(path_data + File.separator + "Wave/" + ring.getMac());
                    if(filev!=null && filev.exists()) {
                        MLog.d(this, "--------------------" + Arrays.toString(filev.listFiles()));
                        for (File file : filev.listFiles()) {
                            file.delete();
                        }
                        filev.delete();
                    }
                }
            }
            // The saved list is rebuilt from deviceJA, keeping every entry whose parsed MAC is not
            // in devList. This removes all stored entries that share a selected MAC, whatever
            // their key.
            JSONObject save = new JSONObject();
            Iterator<String> keys = deviceJA.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String d = deviceJA.optString(key);
                RingDevice o = RingDevice.toClass(d);
                if(!devList.contains(o.getMac())) {
                    try {
                        save.put(key, d);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            GlobalData.setSaveString(IndexActivity.this, "TAG_SAVE_SETUP_DEVICE", save.toString());
        }
        refreshList();
    }

    /**
     * Works like btnDel: the first press enters select mode, and the second builds share data from
     * the checked rows and opens ShareActivity.
     */
    public void btnShare(View view) {
        if( ListMod== TAG_LIST_MOD_VIEW) {
            ListMod = TAG_LIST_MOD_DEL;
            refreshList();
        } else if( ListMod== TAG_LIST_MOD_DEL) {
            ListMod = TAG_LIST_MOD_VIEW;

            JSONArray shares = new JSONArray();
            String shareStr = "";
            for(Map<String, Object> map : items) {
                Boolean select = (Boolean) map.get("select");
                if (select) {
                    RingDevice ring = (RingDevice) map.get("device");
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("ssid", ring.getSsid());
                        obj.put("mac", ring.getMac());
                        obj.put("name", ring.getName());
                        // Each share entry is added as a JSON string with ssid, mac and name, not
                        // as a nested object.
                        shares.put(obj.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The type code comes from the SSID prefix: "1" for WiFiRemote_, "2" for
                    // WiFiGateway_, otherwise "0". For example, SSID "WiFiRemote_AA11", MAC "AA11"
                    // and name "Door" give "1,AA11,Door@", the same format the scan handler reads
                    // back.
                    String n = "0";
                    if(ring.getSsid().startsWith("WiFiRemote_")) n="1";
                    if(ring.getSsid().startsWith("WiFiGateway_")) n="2";
                    shareStr+=n+","+ring.getMac()+","+ring.getName()+"@";
                }
            }
            // refreshList must run after the selection has been read. It rebuilds items with
            // select reset to false and shows view mode again.
            refreshList();
            Intent intent = new Intent(IndexActivity.this, ShareActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("TAG_DATA", shares.toString());
            bundle.putString("TAG_DATA_STR", shareStr);
            intent.putExtra("TAG_BUNDLE", bundle);
            startActivity(intent);
        }
    }

    public void ConnectSetup(View view) {
    }

    /**
     * The unit index is floor(log10(size)/log10(1024)). For example, 1536 gives 1.06, so index 1,
     * and 1536/1024 is formatted as "1.5 kB". Zero or negative sizes return "0".
     */
    public static String readableFileSize(long size) {
        if (size <= 0)
            return "0";
        final String[] units = new String[]{"B", "kB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    public static String dateFormat(Date date) {
        // The pattern puts two spaces between the date and the time.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
        return format.format(date);
    }

    public void btnFinish(View view) {
        // With at least one saved device the activity just finishes. With none, the user is asked
        // whether to exit the app.
        if( deviceJA.length()>0) {
            finish();
        } else {
            exitApp();
        }
    }

    AlertDialog alg;
    private void exitApp() {
        // The guard keeps repeated back presses from stacking a second dialog on top of one that
        // is already showing.
        if (alg == null || !alg.isShowing()) {
            alg = new AlertDialog.Builder(this).setTitle(R.string.warning).setMessage(R.string.is_exit)
                    .setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            alg.dismiss();
                            Intent serviceIntent = new Intent(IndexActivity.this, ServerSocketService.class);
                            // Choosing yes stops ServerSocketService and sends the task to the
                            // background instead of finishing the activity.
                            stopService(serviceIntent);
                            moveTaskToBack(true);
                        }
                    }).setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alg.dismiss();
                        }
                    }).show();
        }
    }

    private boolean isact = false;

    /**
     * IntentIntegrator starts ScanActivity for a result. The result comes back through
     * onActivityResult.
     */
    public void btnScan(View view) {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setCaptureActivity(ScanActivity.class);
        integrator.initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result is parsed against the integrator's own request code. A null result means the
        // intent was not a scan and goes to the default handling at the end.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(IntentIntegrator.REQUEST_CODE, resultCode, data);
        if (scanResult != null) {
            // handle scan result
            if(scanResult.getContents()==null) {
                Logger.d("+++++++onActivityResult getContents null");
            } else {
                Logger.d("+++++++onActivityResult " + scanResult.getContents());
                String ret = scanResult.getContents();
                MLog.d(this, "TAG_RET_SCAN OK " + ret);
                try {
                    boolean isNew = false;
                    String DEVICE = GlobalData.getSaveString(IndexActivity.this, "TAG_SAVE_SETUP_DEVICE", "{}");
                    JSONObject saved = new JSONObject(DEVICE);
                    // Scanned text starting with "http" is opened in a viewer. Nothing is saved in
                    // that case.
                    if(ret.startsWith("http")) {
                        Intent it = new Intent(Intent.ACTION_VIEW);
                        it.setData(Uri.parse(ret));
                        startActivity(it);
                    } else {
                        // format: type,mac,name@type,mac,name@
                        int pos = ret.indexOf("@");
                        // Parsing happens only when an "@" exists past the first character. Each
                        // part needs a comma after its first character. A part with fewer than
                        // three fields throws inside the inner try and is skipped, while the other
                        // parts are still read.
                        if(pos>0) {
                            String[] vs = ret.split("@");
                            for(String s : vs) {
                                try {
                                    if(s.length()>0 && s.indexOf(",")>0) {
                                        String[] vss=s.split(",");
                                        String type = vss[0];
                                        String mac = vss[1];
                                        String name = vss[2];
                                        // The SSID is rebuilt from the type code, reversing
                                        // btnShare. For example, "2,BB22,Gate" becomes SSID
                                        // "WiFiGateway_BB22". Unknown types use the bare MAC.
                                        String ssid = mac;
                                        if(type.equals("1")) {
                                            ssid = "WiFiRemote_"+mac;
                                        }
                                        if(type.equals("2")) {
                                            ssid = "WiFiGateway_"+mac;
                                        }
                                        RingDevice o = new RingDevice(ssid);
                                        o.setMac(mac);
                                        o.setName(name);
                                        // Entries are keyed by SSID, so a device that is already
                                        // saved is not overwritten. If every scanned device
                                        // already exists, nothing is saved and nothing is
                                        // broadcast.
                                        if (!saved.has(o.getSsid())) {
                                            saved.put(o.getSsid(), o.toJsonString());
                                            isNew = true;
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        if(isNew) {
                            GlobalData.setSaveString(IndexActivity.this, "TAG_SAVE_SETUP_DEVICE", saved.toString());

                            refreshList();

                            // Topics are built from every saved key, not only the new ones. Each
                            // key's text after its last "_" gets a "ring_" prefix, and the results
                            // are joined with commas. For example, keys "WiFiRemote_AA11" and
                            // "CC33" give "ring_AA11,ring_CC33".
                            DEVICE = GlobalData.getSaveString(IndexActivity.this, "TAG_SAVE_SETUP_DEVICE", "{}");
                            JSONObject j = new JSONObject(DEVICE);
                            Iterator<String> keys = j.keys();
                            String topics = "";
                            while (keys.hasNext()) {
                                String key = keys.next();
                                String[] keyParts = key.split("_");
                                if (topics.length() > 0) topics += ",";
                                topics += "ring_" + keyParts[keyParts.length - 1];
                            }

                            // The full topic list goes to ForegroundService as a "setTopic"
                            // broadcast, the same channel the MQTT checkbox uses for
                            // "stopService".
                            Intent intent = new Intent();
                            intent.setAction("com.weltelio.dingdong.ForegroundService");
                            intent.putExtra("data", "setTopic");
                            intent.putExtra("value", topics);
                            sendBroadcast(intent);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            Logger.d("+++++++onActivityResult null");
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_AT_WiFi event) {
        Toast.makeText(this, event.getMsg(), Toast.LENGTH_SHORT).show();
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventOnDecodeAdpcm event) {
        refreshList();
    }

    private Thread startServiceThread = null;
    public static final int TAG_RET_SCAN = 99;
    private ArrayList<String> sound_list_ar = new ArrayList<String>();
    private int SCAN_CODE = 1999;

    /**
     * Opens NavigationActivity and leaves this activity in the back stack.
     */
    public void btnGoNav(View view) {
        Intent intent = new Intent(IndexActivity.this, NavigationActivity.class);
        startActivity(intent);
    }
}
