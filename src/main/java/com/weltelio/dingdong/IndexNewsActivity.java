/*
 * Shows the recorded ring events and voice messages stored under the app's files folder, in its
 * Wifi and Wave subfolders, newest first, and plays or deletes them. On start, initData loads the
 * saved devices. The activity then opens setup if there are none, or restarts ServerSocketService
 * if there are. refreshList scans both folders into a time-keyed TreeMap, keeps only files whose
 * name prefix matches a saved device's mac, and builds one row map per file. It binds either a
 * view-mode adapter, where a tap plays or stops a wav through the service, or a delete-mode
 * adapter with checkboxes. items, adapter, playing_index and ListMod are shared by the list
 * callbacks, the EventBus handlers and the delete buttons, so playing_index must be remapped
 * whenever items is rebuilt.
 */
package com.weltelio.dingdong;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;
import com.snatik.storage.Storage;
import com.zentevan.lib.imaadpcm.MyWave;
import com.weltelio.dingdong.lib.device.RingDevice;
import com.weltelio.dingdong.lib.event.EventMediaPlayCompltion;
import com.weltelio.dingdong.lib.event.Event_AT_Sound;
import com.weltelio.dingdong.lib.event.Event_AT_WiFi;
import com.xyz.vfhhu.lib.android.MLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class IndexNewsActivity extends Activity {
    private static final String TAG = "IndexNewsActivity";
    private SimpleAdapter adapter;
    /**
     * Keys are millisecond times parsed from file names, ordered descending by refreshList so
     * iteration yields the newest file first; equal times are pushed apart by 1 ms.
     */
    private TreeMap<Long, File> FileMap;
    /**
     * Saved devices keyed by mac, which is matched against the text before the first underscore of
     * each file name; files with no entry here are left out of the list.
     */
    private TreeMap<String, RingDevice> macDevMap;

    /**
     * True only between onResume and onPause; mReceiver acts only while it is false.
     */
    private boolean isAct = false;

    /**
     * Row in items whose file is marked as playing, or -1 when none is.
     */
    private int playing_index = -1;

    private Storage storage;
    /**
     * One map per row with keys time, file, select, playing, name, volt (a drawable id), image,
     * PlayTime and msg; refreshList replaces the whole list, so indices into it are valid only
     * until the next refresh.
     */
    private List<Map<String, Object>> items = new ArrayList<>();

    /**
     * Chooses which adapter and which buttons refreshList sets up.
     */
    private int ListMod = TAG_LIST_MOD_VIEW;

    /**
     * Kept so exitApp does not open a second confirmation while one is showing.
     */
    AlertDialog alg;
    public static final int TAG_LIST_MOD_VIEW = 0;
    public static final int TAG_LIST_MOD_DEL = 1;

    /**
     * Saved device JSON; if it is null or empty when onStart runs, the setup screen is opened.
     */
    private JSONObject deviceJA;

    public static final String TAG_SSID = "TAG_SSID";
    public static final String TAG_BUNDLE = "TAG_BUNDLE";

    /**
     * Registered as not exported in onCreate and unregistered in onDestroy. When the activity is
     * not in the foreground and the data extra is popMqttDialogActivity, it finishes this task's
     * activities and opens MqttDialogActivity, passing the value extra on as the mac.
     */
    public BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((action != null) && action.equals("com.weltelio.dingdong.IndexNewsActivity")) {
                if(!isAct) {
                    String strAction = intent.getStringExtra("data");
                    String strMac = intent.getStringExtra("value");
                    if ("popMqttDialogActivity".equals(strAction)) {
                        // Runs before startActivity, so the dialog activity is started with this
                        // task's stack already being closed.
                        finishAffinity();
                        Intent i = new Intent(IndexNewsActivity.this, MqttDialogActivity.class);
                        Bundle b=new Bundle();
                        b.putString("TAG_RING_ACTION_MAC",strMac);
                        i.putExtras(b);
                        startActivity(i);
                    }
                }
            }
        }
    };

    private boolean isact = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.clearLogAdapters();
        Logger.addLogAdapter(new AndroidLogAdapter());
        Logger.d(TAG);

        setContentView(R.layout.activity_index_news);

        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction("com.weltelio.dingdong.IndexNewsActivity");
        ContextCompat.registerReceiver(this, mReceiver, localIntentFilter, null, null, ContextCompat.RECEIVER_NOT_EXPORTED);

        GlobalData.SaveWifi(this);

        // The token arrives asynchronously, after onCreate has returned; a failed fetch is only
        // logged, and a null or empty token is never sent to the server.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();

                        // Log and send to server
                        Logger.d( token);
                        if (token != null && token.length()>0) {
                            MyFirebaseMessagingService.sendRegistrationToServer(IndexNewsActivity.this, token);
                        }
                    }
                });

                // If the external files folder is not under the external storage root, a relative
                // path is used instead; refreshList repeats the same rule, so both read and write
                // the same Wave and Wifi folders.
                String dir = getExternalFilesDir(null).toString();
        if(!dir.startsWith(Environment.getExternalStorageDirectory().toString())){
            dir = "Android/data/"+getApplicationContext().getPackageName()+"/files";
        }
        if(storage==null) storage = new Storage(getApplicationContext());
        storage.createDirectory(dir + File.separator +"Wave");
        storage.createDirectory(dir + File.separator +"Wifi");

        TextView tvv = findViewById(R.id.textViewVer);
        String myVersionName = "";   // initialize String
        // If the package lookup fails, the version label keeps its layout text.
        try {
            myVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            tvv.setText("v"+myVersionName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so the event handlers below run only while
        // the activity is visible.
        EventBus.getDefault().register(IndexNewsActivity.this);

        try{
            if(ServerSocketService.getService()!=null)
                ServerSocketService.getService().cancelNotificationManager();
        }catch (Exception e){
            e.printStackTrace();
        }

        // Must run before the deviceJA check below, which reads what it loads.
        this.initData();

        // Defaults to true, so the first launch always opens setup once; the flag is cleared
        // before the setup screen opens.
        boolean mIsFirstData = GlobalData.getSaveBoolean(this, "TAG_IS_FIRST_USE",true);

        if(mIsFirstData || this.deviceJA == null || this.deviceJA.length() <= 0) {
            GlobalData.setSaveBoolean(this, "TAG_IS_FIRST_USE",false);
            btnSetup(null);
        }else{
            try{
                if(ServerSocketService.getService()!=null) {
                    ServerSocketService.getService().cancelNotificationManager();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            //Service ReStart
            ServerSocketService.stopSound();
            Intent i = new Intent(this, ServerSocketService.class);
            startService(i);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(IndexNewsActivity.this);
        isact = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // From here on, mReceiver's broadcasts switch to the dialog activity. The exception catch
        // also covers a service that is not running.
        isAct = false;
        try {
            ServerSocketService.getService().cancelNotificationManager();
        }catch (Exception e){

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isAct = true;
        // Reloads the list so files written while the activity was away appear.
        this.refreshList();
    }

    @Override
    public void onBackPressed() {
        // In delete mode, back returns to the normal list instead of asking to exit.
        if(ListMod == TAG_LIST_MOD_DEL){
            btnDelModExit(null);
        }else {
            exitApp();
        }
    }

    private void exitApp(){
        // The dialog cannot be cancelled by touching outside it. Yes stops the service and
        // finishes this activity; No only closes the dialog.
        if(alg == null || !alg.isShowing()) {
            alg = new AlertDialog.Builder(IndexNewsActivity.this)
                    .setTitle(R.string.warning)
                    .setMessage(R.string.is_exit)
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            alg.dismiss();
                            Intent intent = new Intent(IndexNewsActivity.this, ServerSocketService.class);
                            stopService(intent);
                            finish();
                        }
                    })
                    .setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            alg.dismiss();
                        }
                    })
                    .show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        playing_index = -1;
        // Playback is stopped only when the service instance exists.
        if(ServerSocketService.getService() != null) {
            ServerSocketService.getService().stop();
        }

        unregisterReceiver(mReceiver);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_AT_WiFi event) {
        String msg = event.getMsg();
        Toast.makeText(IndexNewsActivity.this, msg, Toast.LENGTH_SHORT).show();

        // Reloads the list after showing the message; a WiFi event may come with new files.
        refreshList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_AT_Sound event) {
        refreshList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventMediaPlayCompltion event) {
        // Clears the finished row's playing flag so getView draws it unhighlighted. If the row is
        // on screen, its view, found by position relative to the first visible row, is also reset
        // at once. Either way no row is marked as playing afterwards.
        if(playing_index > -1) {
            ((Map<String, Object>) adapter.getItem(playing_index)).put("playing", false);
            ListView listView = findViewById(R.id.sound_list);

            if (playing_index >= listView.getFirstVisiblePosition() && playing_index <= listView.getLastVisiblePosition()) {//播放中的item若有显示在视窗中
                View view = listView.getChildAt(playing_index - listView.getFirstVisiblePosition());//通过这个方法 传入指定的下标来对其对应的item布局进行相应的修改
                view.findViewById(R.id.item_layout).setBackgroundResource(R.drawable.msg_b);
                playing_index = -1;
            }else{
                playing_index = -1;
            }
        }
    }

    private Thread _thStartService = null;

    /**
     * Parses the saved JSON, default "{}", whose values are device strings given to
     * RingDevice.toClass. Devices are keyed by their own mac, not by the JSON key, so two entries
     * with the same mac keep the later one. If parsing fails, deviceJA keeps its earlier value,
     * null on first use, and macDevMap keeps any devices added before the failure.
     */
    private void initData() {

        String str = GlobalData.getSaveString(this, "TAG_SAVE_SETUP_DEVICE", "{}");
        MLog.d(this, "-------deviceAS:"+str);

        try {
            this.macDevMap = new TreeMap<>();

            this.deviceJA = new JSONObject(str);
            Iterator<String> iterator = this.deviceJA.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String jitem = this.deviceJA.optString(key);
                RingDevice dev = RingDevice.toClass(jitem);

                this.macDevMap.put(dev.getMac(), dev);
            }
        }catch (JSONException je){
            je.printStackTrace();
        }
    }

    /**
     * Rebuilds items from the files on disk and swaps in a fresh adapter for the current ListMod,
     * so every change of mode, deletion or new file goes through here. Any exception inside,
     * including a bad file name, ends the refresh with the error toast.
     */
    public void refreshList() {

        String[] fileSizeUnits = {"B", "kB", "MB", "GB", "TB"};
        ListView listView = findViewById(R.id.sound_list);

        String dir = getExternalFilesDir(null).toString();
        if(!dir.startsWith(Environment.getExternalStorageDirectory().toString())){
            dir = "Android/data/"+getApplicationContext().getPackageName()+"/files";
        }

        if(storage==null) storage = new Storage(getApplicationContext());
        if(storage == null){
            Toast.makeText(this, "資料錯誤 storage is null", Toast.LENGTH_LONG).show();
            return;
        }
        try {

            // Each entry returned is treated as a subfolder; only the files directly inside
            // subfolders are collected, one level deep.
            List<File> storageDirectoriesStr = storage.getFiles(dir + File.separator + "Wifi");
            List<File> storageDirectoriesWav = storage.getFiles(dir + File.separator + "Wave");

            // Reverse order makes iteration run from the latest time to the earliest.
            FileMap = new TreeMap<>(Collections.<Long>reverseOrder());
            for (int i=0;i<storageDirectoriesStr.size();i++) {
                File fs = storageDirectoriesStr.get(i);
                if(fs.isDirectory()){
                    File[] files1 = fs.listFiles();
                    for(File f1: files1){
                        // Names that cannot be parsed map to 0, so they all collide at 0 and end
                        // up at 0, 1, 2 and so on, at the bottom of the list.
                        long ts = this.filename2time(f1);

                        int fst_cnt =0;
                        // Example: a second file stamped 1000 goes in at 1001, and a third at
                        // 1002. After more than 1000 bumps the loop stops, and put replaces
                        // whatever file holds that key.
                        while(FileMap.containsKey(ts)){//如果產生時間相同則後面一筆只加1ms
                            fst_cnt ++;
                            ts = this.fileSameTime(ts);
                            if(fst_cnt > 1000){
                                break;
                            }
                        }

                        FileMap.put(ts, f1);
                    }
                }
            }

            // Only names ending in wav are taken from the Wave subfolders, so the .adpcm files
            // removed in btnDelModDel never appear as rows.
            for (int i=0;i<storageDirectoriesWav.size();i++) {
                File fs = storageDirectoriesWav.get(i);
                if(fs.isDirectory()){
                    File[] files1 = fs.listFiles();
                    for(File f1: files1){
                        //Only add wav....
                        if(f1.getAbsolutePath().endsWith("wav")) {
                            long ts = this.filename2time(f1);

                            int fst_cnt =0;
                            while(FileMap.containsKey(ts)){//如果產生時間相同則後面一筆只加1ms
                                fst_cnt ++;
                                ts = this.fileSameTime(ts);
                                if(fst_cnt > 1000){
                                    break;
                                }
                            }

                            FileMap.put(ts, f1);

                        }
                    }
                }
            }

            // The file that is playing keeps its highlight, and playing_index follows it to its new row.
            File playing_file = playing_index > -1 ? (File) items.get(playing_index).get("file") : null;
            // The old row is read above before items is replaced below. If the playing file is
            // gone, playing_index stays -1.
            playing_index = -1;
            items = new ArrayList<Map<String, Object>>();

            long nowTimeStamp = 0;
            for (Map.Entry<Long, File> entry : FileMap.entrySet()) {
                long tss = entry.getKey();
                File f = entry.getValue();

                nowTimeStamp = Math.max(nowTimeStamp, tss);

                // The extension is whatever follows the last dot (a name without one is its own
                // extension), and the mac is whatever precedes the first underscore.
                String fName = f.getAbsolutePath().substring(f.getAbsolutePath().lastIndexOf("/") + 1);
                // Example: for a name like a.b.wav, mm is a and ext is wav.
                String[] sPos = fName.split("\\.");
                String mm = sPos[0];
                String ext = sPos[sPos.length - 1];

                String rel, mac;
                String name, volt;
                rel = mm.split("_")[0];

                //FileName --> DeviceNo
                mac = rel;

                // A prefix with no saved device makes get return null, and getName then throws, so
                // the file is skipped.
                try {
                    name = macDevMap.get(mac).getName();
                    volt = macDevMap.get(mac).getVolt();
                }catch (Exception e){
                    //Actually, That exception is No Ring we defined~
                    continue;
                }

                String msg = "";

                //Read Wave File Info...
                if (f.getAbsolutePath().endsWith("wav")) {
                    // The last 50 bytes of a wav are decoded as UTF-8. If they hold @@@@@ after
                    // position 0, the text between the first and second marker replaces the device
                    // voltage, e.g. a tail ending @@@@@2.95@@@@@ gives 2.95. Files shorter than 50
                    // bytes fail the seek and keep the device value.
                    byte[] bytes = new byte[50];

                    try {
                        RandomAccessFile randomAccessFile = new RandomAccessFile(f, "r");
                        randomAccessFile.seek(f.length() - 50);
                        randomAccessFile.read(bytes, 0, 50);
                        randomAccessFile.close();
                        msg = new String(bytes, "UTF-8");// 使用UTF-8字符集

                        if (msg != null && msg.indexOf("@@@@@") > 0) {
                            try {
                                volt = msg.split("@@@@@")[1];
                            } catch (Exception e) {
                                MLog.d(this,f.getAbsolutePath());
                                e.printStackTrace();
                            }
                        }

                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                } else {
                    // For other files, volt becomes the whole file text, each line followed by a
                    // newline, so the battery icon comes from the file's first three characters.
                    volt = "";
                    try {
                        BufferedReader reader = new BufferedReader(
                                new FileReader(f));
                        String line = "";
                        while ((line = reader.readLine()) != null) {
                            volt += line+"\n";
                        }
                        reader.close();
                    } catch (IOException e) {

                    }
                }

                Map<String, Object> item = new HashMap<String, Object>();
                String[] fs = f.getName().split("_");// <mac>_<yyyy>_<MM>_<dd>_<HH>_<mm>_<ss...>

                // The row time is HH:mm, taken from fields 4 and 5.
                rel = fs[4] + ":" + fs[5];

                SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
                String fd = fs[1]+"-"+fs[2]+"-"+fs[3];
                // Fields 1 to 3 are compared as text with today's yyyy-MM-dd, so they must be
                // zero-padded to match. Any other day gets an MM-dd prefix, e.g. 03-07 14:05.
                if(!fd.equals(sf.format(new Date()))){
                    rel = fs[2]+"-"+fs[3]+" "+rel;
                }

                item.put("time", rel);

                item.put("file", f);
                item.put("select", false);
                item.put("playing", f.equals(playing_file));
                // Tells playing_index where the earlier playing file now sits.
                if (f.equals(playing_file)) playing_index = items.size();

                item.put("name", name);
                // The d7 icon stays when volt has fewer than three characters, which throws and is
                // caught, or when its first three are below 2.1. The comparison is text, so 2.65
                // gives 2.6 and d2, and 3.1 is at least 2.8 and gives d1.
                item.put("volt", R.drawable.d7);
                try {
                    String vv = volt.substring(0,3);
                    if (vv.compareTo("2.8") >= 0) {//> 2.8
                        item.put("volt", R.drawable.d1);
                    } else if (vv.equals("2.6") || vv.equals("2.7")) {
                        item.put("volt", R.drawable.d2);
                    } else if (vv.equals("2.4") || vv.equals("2.5")) {
                        item.put("volt", R.drawable.d3);
                    } else if (vv.equals("2.3")) {
                        item.put("volt", R.drawable.d4);
                    } else if (vv.equals("2.2")) {
                        item.put("volt", R.drawable.d5);
                    } else if (vv.equals("2.1")) {
                        item.put("volt", R.drawable.d6);
                    }
                } catch (Exception e) {

                }

                if (f.getAbsolutePath().endsWith("wav"))
                    item.put("image", R.drawable.list_voice);
                else
                    item.put("image", R.drawable.list_ring);

                // Play time in whatever unit MyWave reports, 0 if the header cannot be read. The
                // msg column shows the device name in both branches; if a text file cannot be
                // read, no msg key is stored.
                if (ext.equals("wav")) {
                    int sl = 0;
                    try {
                        FileInputStream in = new FileInputStream(f);
                        MyWave wave = new MyWave(in);
                        in.close();
                        sl = wave.getPlayTime();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    item.put("PlayTime", sl + "\"  )))  ");
                    item.put("msg", name);
                } else {
                    item.put("PlayTime", "");
                    try {
                        BufferedReader reader = new BufferedReader(
                                new FileReader(f));
                        String line = "";
                        while ((line = reader.readLine()) != null) {
                            msg += line+"\n";
                        }
                        reader.close();
                        item.put("msg", name);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                items.add(item);

            }

            // View mode hides the delete controls and shows setup.
            if (ListMod == TAG_LIST_MOD_VIEW) {
                View btnFinish = findViewById(R.id.btnDelete);
                btnFinish.setVisibility(View.GONE);

                btnFinish = findViewById(R.id.btnSetup);
                btnFinish.setVisibility(View.VISIBLE);

                btnFinish = findViewById(R.id.btnSelectAll);
                btnFinish.setVisibility(View.GONE);

                findViewById(R.id.layout_delete_list).setVisibility(View.GONE);

                adapter = new SimpleAdapter(this, items, R.layout.list_msg_item,
                        new String[]{"time", "msg", "image", "volt", "PlayTime"},
                        new int[]{R.id.textTime, R.id.textMsg, R.id.image_head, R.id.textvolt, R.id.textPlayTime}) {
                    @Override
                    public View getView(final int position, View convertView, ViewGroup parent) {
                        // Row views are recycled, so the background is set on both branches each
                        // time, or a reused view would keep a stale highlight.
                        if (convertView == null) {
                            convertView = View.inflate(IndexNewsActivity.this, R.layout.list_msg_item, null);
                        }

                        View view = convertView.findViewById(R.id.item_layout);
                        if ((boolean) ((Map<String, Object>) getItem(position)).get("playing")) {
                            view.findViewById(R.id.item_layout).setBackgroundResource(R.drawable.msg_g);
                        }else{
                            view.findViewById(R.id.item_layout).setBackgroundResource(R.drawable.msg_b);
                        }

                        return super.getView(position, convertView, parent);
                    }
                };
                listView.setAdapter(adapter);
                // Only wav rows respond. The current highlight is cleared from the map and, if on
                // screen, from its view. A different row then starts playing and is highlighted;
                // tapping the playing row again stops the service and leaves nothing playing.
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int postion, long l) {
                        File f = (File) items.get(postion).get("file");


                        if (f.getAbsolutePath().split("\\n")[0].endsWith("wav")) {

                            if (playing_index > -1) {//有播放聲音檔的動作
                                ((Map<String, Object>) adapter.getItem(playing_index)).put("playing", false);
                                ListView listView = (ListView) adapterView;
                                if (playing_index >= listView.getFirstVisiblePosition() && playing_index <= listView.getLastVisiblePosition()) {//播放中的item若有显示在视窗中
                                    View view1 = listView.getChildAt(playing_index - listView.getFirstVisiblePosition());//通过这个方法 传入指定的下标来对其对应的item布局进行相应的修改
                                    view1.findViewById(R.id.item_layout).setBackgroundResource(R.drawable.msg_b);
                                }
                            }

                            if (playing_index != postion) {
                                playing_index = postion;
                                view.findViewById(R.id.item_layout).setBackgroundResource(R.drawable.msg_g);
                                ((Map<String, Object>) adapter.getItem(postion)).put("playing", true);
                                ServerSocketService.getService().playing(f.getAbsolutePath());
                            } else {
                                playing_index = -1;
                                ServerSocketService.getService().stop();
                            }
                        }

                    }
                });

                // Switches to delete mode and rebuilds the list; returning false leaves the long
                // press unconsumed.
                listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                        ListMod = TAG_LIST_MOD_DEL;
                        refreshList();

                        return false;
                    }
                });

            } else if (ListMod == TAG_LIST_MOD_DEL) {

                // Delete mode shows the delete and select-all controls and hides setup.
                View btnFinish = findViewById(R.id.btnDelete);
                btnFinish.setVisibility(View.VISIBLE);

                btnFinish = findViewById(R.id.btnSetup);
                btnFinish.setVisibility(View.GONE);

                btnFinish = findViewById(R.id.btnSelectAll);
                btnFinish.setVisibility(View.VISIBLE);

                View rl = findViewById(R.id.layout_delete_list);
                rl.setVisibility(View.VISIBLE);

                adapter = new SimpleAdapter(this, items, R.layout.list_msg_item_del_mod,
                        new String[]{"time", "msg", "image", "volt", "PlayTime"},
                        new int[]{R.id.textTime, R.id.textMsg, R.id.image_head, R.id.textvolt, R.id.textPlayTime}) {
                    @Override
                    public View getView(final int position, View convertView, ViewGroup parent) {
                        if (convertView == null) {
                            convertView = View.inflate(IndexNewsActivity.this, R.layout.list_msg_item_del_mod, null);
                        }

                        CheckBox delCheck = convertView.findViewById(R.id.delCheck);

                        Map<String, Object> item = (Map<String, Object>) getItem(position);

                        // Checkbox state comes from the row map on every bind. The listener is
                        // replaced each time, so a recycled checkbox writes to the row it now
                        // shows.
                        delCheck.setChecked((boolean) item.get("select"));
                        delCheck.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                CheckBox checkBox = (CheckBox) view;
                                item.put("select", checkBox.isChecked());
                            }
                        });

                        return super.getView(position, convertView, parent);
                    }
                };

                listView.setAdapter(adapter);
            }

        }catch (Exception e){
            Toast.makeText(this, "資料錯誤 refresh exception", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }


    public void btnDelModExit(View view) {
        // Leaving delete mode rebuilds the list, so the view-mode adapter and tap listeners come
        // back and the select flags start false again.
        ListMod = TAG_LIST_MOD_VIEW;
        refreshList();
    }

    public void btnDelModDel(View view) {
        // Collects the selected files first, then deletes them. For a wav, the file with the same
        // base name and .adpcm extension is removed too, e.g. x.wav with x.adpcm. Delete results
        // are not checked; the rescan on exit shows what remains.
        List<File> delFiles = new ArrayList<File>();

        for (Map<String, Object> item : items) {
            boolean select = (boolean) item.get("select");
            if (select) {
                File file = (File) item.get("file");
                delFiles.add(file);
            }
        }

        for (File f:delFiles) {
            if(f.getAbsolutePath().endsWith("wav")){
                String ff = f.getAbsolutePath().substring(0, f.getAbsolutePath().length() - 4)+".adpcm";
                File file = new File(ff);
                if(file.exists()) {
                    file.delete();
                }
            }

            f.delete();
        }
        btnDelModExit(null);
    }

    public void btnDelModSelectAll(View view) {

        // If any row is unselected, select ends true and every row is selected; if all are
        // selected, every row is cleared. Example: true,false gives all true; true,true gives all
        // false. An empty list leaves select false.
        boolean select = false;
        for (Map<String, Object> item : items) {
            select = !(boolean) item.get("select");
            if (select) {
                break;
            }
        }

        for (Map<String, Object> item : items) {
            item.put("select", select);
        }
        adapter.notifyDataSetChanged();
    }

    public static String readableFileSize(long size) {
        // Sizes of zero or less give "0". digitGroups is the whole number of 1024 steps, e.g. 1536
        // gives 1, then 1.5, shown as "1.5 kB".
        if(size <= 0) return "0";
        final String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    public static String dateFormat(Date d2) {
        // Uses the device's default time zone and locale.
        SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return ft.format(d2);
    }
    public static String dateFormatHM(Date d2) {
        SimpleDateFormat ft = new SimpleDateFormat("HH:mm");
        return ft.format(d2);
    }

    public void btnFinish(View view) {

        // Same choice as the back button.
        if(ListMod == TAG_LIST_MOD_DEL){
            btnDelModExit(null);
        }else {
            exitApp();
        }
    }

    public void btnSetup(View view) {
        Intent intent = new Intent(IndexNewsActivity.this, IndexActivity.class);
        startActivity(intent);
    }

    public void btnGoNav(View view) {
        Intent intent = new Intent(IndexNewsActivity.this, NavigationActivity.class);
        startActivity(intent);
    }

    /**
     * Returns epoch milliseconds in the device time zone, from a name with at least seven
     * underscore fields: fields 1 to 5 give the date, hour and minute, and the first two
     * characters of field 6 give the seconds, so any extension after them is ignored. It returns 0
     * if the name has no underscore after its first character, has too few fields or fails to
     * parse.
     */
    public long filename2time(File file) {
        long rst = 0;

        String mm = file.getName();

        if(mm.indexOf("_")>0){
            String[] segs = mm.split("_");

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                if(segs.length > 6) {
                    rst = sdf.parse(segs[1] + "-" + segs[2] + "-" + segs[3]
                            + " " + segs[4] + ":" + segs[5] + ":" + segs[6].substring(0, 2)).getTime();
                }

            } catch (Exception e) {
                e.printStackTrace();
                rst = 0;
            }

        }

        return rst;
    }

    /**
     * Moves a colliding timestamp one millisecond later, so refreshList can keep both files in
     * FileMap.
     */
    private long fileSameTime(long ts){
        return ts+1;
    }
}
