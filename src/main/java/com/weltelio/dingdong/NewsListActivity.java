/*
 * Lists the recorded messages of one ring device, chosen by the SSID in the launching bundle, and
 * lets the user play voice clips or delete entries. refreshList scans per-device folders under the
 * app's external Wifi and Wave directories and orders the files newest first. It builds up to 21
 * rows, stores the newest timestamp as the device's read time and saves the device record. Every
 * resume and every EventBus event rebuild the list. initData must run first, because the rebuild
 * reads and saves rd and deviceJA.
 */
package com.weltelio.dingdong;

import android.app.Activity;
import android.content.Intent;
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

import com.snatik.storage.Storage;
import com.zentevan.lib.imaadpcm.MyWave;
import com.weltelio.dingdong.lib.device.RingDevice;
import com.weltelio.dingdong.lib.event.Event_AT_Sound;
import com.weltelio.dingdong.lib.event.Event_AT_WiFi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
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

public class NewsListActivity extends Activity {
    private static final String TAG = "NewsListActivity";
    public static final String TAG_BUNDLE = "TAG_BUNDLE";
    public static final String TAG_SSID = "TAG_SSID";
    private String SSID = "";
    /**
     * Keyed by last-modified time in reverse order, so iteration yields the newest file first. Two
     * files with the same timestamp share one key, and the one put last wins.
     */
    private TreeMap<Long, File> FileMap;
    /**
     * Each row map holds time, msg, image, file and select. The delete buttons read and write
     * select in these same maps.
     */
    private List<Map<String, Object>> items = new ArrayList<>();
    private SimpleAdapter adapter;
    private RingDevice rd;
    private JSONObject deviceJA;
    private Storage storage;
    public static final int TAG_LIST_MOD_VIEW = 0;
    public static final int TAG_LIST_MOD_DEL = 1;
    /**
     * Decides which adapter refreshList installs. A change shows only after refreshList runs
     * again.
     */
    private int ListMod = TAG_LIST_MOD_VIEW;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_list);
        // A missing bundle fails on the null lookup, and any failure here closes the screen before
        // any folders are created.
        try {
            Bundle bundle = getIntent().getBundleExtra(TAG_BUNDLE);
            SSID = bundle.getString(TAG_SSID, "");
        } catch (Exception e) {
            e.printStackTrace();
            this.finish();
            return;
        }

        ///CreateFolder
        String externalRootDir = this.getExternalFilesDir(null).toString();
        // When the app's external files dir is not under the primary external storage root, a
        // relative path is used instead. refreshList derives the same root, so it reads the
        // folders created here.
        if (!externalRootDir.startsWith(Environment.getExternalStorageDirectory().toString())) {
            externalRootDir = "Android/data/" + this.getApplicationContext().getPackageName() + "/files";
        }
        if (storage == null)
            storage = new Storage(getApplicationContext());
        // Message files are looked up in subfolders of these two directories, each named after a
        // device MAC.
        storage.createDirectory(externalRootDir + File.separator + "Wave");
        storage.createDirectory(externalRootDir + File.separator + "Wifi");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only while started, so events sent while stopped are missed; onResume
        // rebuilds the list to catch up.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ServerSocketService.stopSound();
        initData();
        refreshList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_AT_WiFi event) {
        Toast.makeText(this, event.getMsg(), Toast.LENGTH_SHORT).show();
        refreshList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_AT_Sound event) {
        refreshList();
    }

    private void initData() {
        // Saved devices form one JSON object whose keys are compared with SSID, and the value
        // under the matching key is parsed into rd. With no match, rd keeps its earlier value.
        String deviceS = GlobalData.getSaveString(this, "TAG_SAVE_SETUP_DEVICE", "{}");
        try {
            deviceJA = new JSONObject(deviceS);
            Iterator<String> i = deviceJA.keys();
            String Mac;
            while (i.hasNext()) {
                Mac = i.next();
                if (Mac.equals(SSID)) {
                    rd = RingDevice.toClass(deviceJA.optString(Mac));
                    break;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        TextView textView_dev_name = findViewById(R.id.textView_dev_name);
        textView_dev_name.setText(rd.getName());

    }

    public void btnFinish(View v) {
        finish();
    }

    public void btnSetup(View v) {
        //Go Setup
        Intent intent = new Intent(this, SetupListDeviceActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString(TAG_SSID, SSID);
        intent.putExtra(TAG_BUNDLE, bundle);
        startActivity(intent);
    }

    public void btnGoNav(View v) {
        Intent intent = new Intent(this, NavigationActivity.class);
        this.startActivity(intent);
    }

    public void refreshList() {
        final String[] units = new String[]{
                "B", "kB", "MB", "GB", "TB"
        };
        ListView listView = findViewById(R.id.sound_list);
        File file;
        String externalRootDir = this.getExternalFilesDir(null).toString();
        if (!externalRootDir.startsWith(Environment.getExternalStorageDirectory().toString())) {
            externalRootDir = "Android/data/" + this.getApplicationContext().getPackageName() + "/files";
        }
        if (storage == null)
            storage = new Storage(getApplicationContext());
        List<File> AView = storage.getFiles(externalRootDir + File.separator + "Wifi");
        List<File> AWave = storage.getFiles(externalRootDir + File.separator + "Wave");

        FileMap = new TreeMap<>(Collections.<Long>reverseOrder());
        int i;
        String name, kind;
        //load record msg
        for (i = 0; i < AView.size(); i++) {
            // Every file in the Wifi folder named after the device becomes a row, while the Wave
            // scan below admits only names ending in wav.
            file = AView.get(i);
            if (file.isDirectory()) {
                name = file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf("/") + 1);
                if (name.equals(rd.getMac())) {
                    for (File f : file.listFiles()) {
                        FileMap.put(f.lastModified(), f);
                    }
                }
            }
        }
        //load wave msg
        for (i = 0; i < AWave.size(); i++) {
            file = AWave.get(i);
            if (file.isDirectory()) {
                name = file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf("/") + 1);
                if (name.equals(rd.getMac())) {
                    for (File f : file.listFiles()) {
                        if (f.getAbsolutePath().endsWith("wav"))
                            FileMap.put(f.lastModified(), f);
                    }
                }
            }
        }

        items = new ArrayList<>();
        Map<String, Object> item;
        // last_time ends as the largest key, which is the first entry in newest-first order. It
        // stays 0 when no files were found.
        long last_time = 0;
        // The size check runs after each add, so the loop stops at 21 rows: the 21st add makes
        // size 21, which exceeds 20.
        long max_items = 20;
        String msg, fName;
        for (Map.Entry<Long, File> entry : FileMap.entrySet()) {
            long key = entry.getKey();
            file = entry.getValue();
            last_time = Math.max(last_time, key);
            fName = file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf("/") + 1);
            // The text after the last dot is the kind, e.g. "a.wav" gives "wav".
            String[] f_arry = fName.split("\\.");
            fName = f_arry[0];

            kind = f_arry[f_arry.length - 1];

            item = new HashMap<>();
            name = dateFormat(new Date(file.lastModified()));
            item.put("time", name);
            item.put("file", file);
            item.put("select", false);

            if (file.getAbsolutePath().endsWith("wav"))
                item.put("image", R.drawable.list_voice);
            else
                item.put("image", R.drawable.list_ring);

            // wav rows show the play time from MyWave followed by a fixed marker. If reading
            // fails, the time shows as 0.
            if (kind.equals("wav")) {
                FileInputStream inputStream = null;
                int time = 0;
                try {
                    inputStream = new FileInputStream(file);
                    MyWave mw = new MyWave(inputStream);
                    time = mw.getPlayTime();
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                msg = time + "\"       )))  ";
                item.put("msg", msg);
            } else {
                // Other files are read through, but the row text is always the device name with a
                // fixed call label, not the file contents.
                BufferedReader in;
                try {
                    in = new BufferedReader(new FileReader(file));
                    String read;
                    read = "";
                    msg = "";
                    while ((read = in.readLine()) != null) {
                        msg += read + "\n";
                    }
                    in.close();
                    item.put("msg", rd.getName() + "呼叫 ");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            items.add(item);
            if (items.size() > max_items)
                break;
        }
        // Marks the listed messages as seen: the newest timestamp becomes the read time, and the
        // device object is written back under its SSID and saved.
        rd.setRead_time(last_time);
        try {
            deviceJA.put(rd.getSsid(), rd.toJsonString());
            GlobalData.SaveDevice(this, deviceJA.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        View layout_del = this.findViewById(R.id.layout_delete_list);
        layout_del.setVisibility(View.GONE);
        // View mode: taps go to playback, and a long press switches ListMod to delete mode and
        // rebuilds the list.
        if (ListMod == TAG_LIST_MOD_VIEW) {
            adapter = new SimpleAdapter(this,
                    items, R.layout.list_msg_item,
                    new String[]{"time", "msg", "image"},
                    new int[]{R.id.textTime, R.id.textMsg, R.id.image_head}
            );
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    File f = (File) items.get(position).get("file");
                    String path = f.getAbsolutePath();
                    String fileName = path.split("\\n")[0];

                    if (fileName.endsWith("wav") && ServerSocketService.getService() != null) {
                        // Only wav rows play, and only while ServerSocketService is running.
                        ServerSocketService.getService().playing(((File) items.get(position).get("file")).getAbsolutePath());
                    }
                }
            });
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    ListMod = TAG_LIST_MOD_DEL;
                    refreshList();
                    return false;
                }
            });
        } else if (ListMod == TAG_LIST_MOD_DEL) {
            layout_del.setVisibility(View.VISIBLE);
            adapter = new SimpleAdapter(this,
                    items, R.layout.list_msg_item_del_mod,
                    new String[]{"time", "msg", "image"},
                    new int[]{R.id.textTime, R.id.textMsg, R.id.image_head}
            ) {
                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {
                    // The checkbox is not in the adapter's from/to mapping, so it is bound by
                    // hand. Setting the listener on each bind ties a recycled view to the current
                    // row's map.
                    if (null == convertView) {
                        convertView = View.inflate(NewsListActivity.this, R.layout.list_msg_item_del_mod, null);
                    }
                    CheckBox delCheck = convertView.findViewById(R.id.delCheck);
                    final Map<String, Object> item = ((Map<String, Object>) getItem(position));
                    boolean check = (Boolean) item.get("select");
                    delCheck.setChecked(check);
                    delCheck.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            item.put("select", ((CheckBox) v).isChecked());
                        }
                    });
                    // super.getView receives the inflated view and fills in the time, message and
                    // image fields.
                    return super.getView(position, convertView, parent);
                }
            };
            listView.setAdapter(adapter);
        }
    }

    public void btnDelModExit(View v) {
        ListMod = TAG_LIST_MOD_VIEW;
        refreshList();
    }

    /**
     * Deletes the files of all checked rows, then leaves delete mode. That rebuild rescans the
     * disk, so removed files drop out of the list.
     */
    public void btnDelModDel(View v) {
        File f;
        List<File> removeFiles = new ArrayList<>();
        for (Map<String, Object> item : items) {
            boolean check = (Boolean) item.get("select");
            if (check) {
                f = (File) item.get("file");
                removeFiles.add(f);
            }
        }

        for (File file : removeFiles) {
            Log.d(TAG, "delete:" + file.getAbsolutePath());
            file.delete();
        }

        btnDelModExit(null);
    }

    public void btnDelModSelectAll(View v) {
        // Works as one toggle: if any row is unchecked, all become checked; if every row is
        // checked, all are cleared. An empty list stays empty.
        boolean option = false;
        for (Map<String, Object> item : items) {
            boolean check = ((Boolean) item.get("select"));
            if (!check) {
                option = true;
                break;
            }
        }

        for (Map<String, Object> item : items) {
            item.put("select", option);
        }
        // Rebinds the visible rows so their checkboxes show the new flags.
        adapter.notifyDataSetChanged();
    }

    /**
     * Picks the unit from the base-1024 logarithm. For 1536 the digit group is 1, and 1536/1024 =
     * 1.5 gives "1.5 kB". Zero or negative sizes return "0".
     */
    public static String readableFileSize(long size) {
        if (size <= 0) return "0";
        final String[] units = new String[]{"B", "kB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * Creates a new formatter on each call, using the default locale and time zone.
     */
    public static String dateFormat(Date d) {
        SimpleDateFormat sdf;
        sdf = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
        return sdf.format(d);
    }
}
