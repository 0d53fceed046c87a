/*
 * Lists recorded .wav files found in subfolders of the app's external "Wave" folder, newest first,
 * and plays one through ServerSocketService when it is tapped. onCreate makes sure the Wave and
 * Wifi folders exist. refreshList rebuilds the list on every resume and whenever an Event_AT_Sound
 * arrives through EventBus, which is registered only between onStart and onStop. Event_AT_WiFi
 * messages are shown as toasts.
 */
package com.weltelio.dingdong;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.snatik.storage.Storage;
import com.weltelio.dingdong.lib.event.Event_AT_Sound;
import com.weltelio.dingdong.lib.event.Event_AT_WiFi;

import java.io.BufferedReader;
import java.io.File;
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

public class SoundListActivity extends Activity {

    private static final String TAG = "SoundListActivity";
    /**
     * Rows behind the list adapter; the click listener looks up each row's File here by position,
     * so it must match what the adapter shows.
     */
    private List<Map<String, Object>> items = new ArrayList<>();

    private Storage storage;
    /**
     * Files keyed by last-modified time in milliseconds; two files with the same time share a key,
     * so only the one put last is kept.
     */
    private TreeMap<Long, File> FileMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sound_list);

        // When the app files folder is not under the external storage root, a relative
        // "Android/data/<package>/files" path is used instead.
        String appFolderPath = getExternalFilesDir(null).toString();
        if (!appFolderPath.startsWith(Environment.getExternalStorageDirectory().toString())) {
            appFolderPath = "Android/data/" + getApplicationContext().getPackageName() + "/files";
        }
        if (storage == null) {
            storage = new Storage(getApplicationContext());
        }
        // The same folder names are scanned later by refreshList for recordings.
        storage.createDirectory(appFolderPath + File.separator + "Wave");
        storage.createDirectory(appFolderPath + File.separator + "Wifi");

    }

    @Override
    protected void onStart() {
        super.onStart();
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
        refreshList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_AT_WiFi event){
        Toast.makeText(this,event.getMsg(),Toast.LENGTH_SHORT).show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_AT_Sound event){
        refreshList();
    }


    public void btnFinish(View view){
        finish();
    }

    public void refreshList(){
        String[] units = {"B", "kB", "MB", "GB", "TB"};
        ListView soundListL = findViewById(R.id.sound_list);

        String appFolderPath = getExternalFilesDir(null).toString();
        if (!appFolderPath.startsWith(Environment.getExternalStorageDirectory().toString())) {
            appFolderPath = "Android/data/" + getApplicationContext().getPackageName() + "/files";
        }
        if (storage == null) {
            storage = new Storage(getApplicationContext());
        }
        List<File> files = storage.getFiles(appFolderPath + File.separator + "Wave");
        // Reverse key order makes iteration run from the newest modification time to the oldest.
        FileMap = new TreeMap(Collections.reverseOrder());
        for (int i = 0; i < files.size(); i++) {
            File file = files.get(i);
            // Only subfolders of Wave are searched; files lying directly in Wave are not listed.
            if (file.isDirectory()) {
                File[] childFiles = file.listFiles();
                for (File file2 : childFiles) {
                    if (file2.getAbsolutePath().endsWith("wav")){
                        FileMap.put(file2.lastModified(), file2); //Key=修改時間(毫秒), value=File object
                    }
                }
            }
        }

        items = new ArrayList<>();

        Iterator<Map.Entry<Long, File>> iter = FileMap.entrySet().iterator();
        while (iter.hasNext()) {
            Long key = iter.next().getKey();
            File file = FileMap.get(key);
            // The name is split on dots, so "123.wav" gives id "123" and type "wav"; "rec.2.wav"
            // still passes the filter, but its type is "2", so the else branch reads the file as
            // text.
            String[] a = file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf("/") + 1).split("\\.");
            String WB_ID = a[0];
            String type = a[1];
            Map<String, Object> map = new HashMap<String, Object>();
            Date commitedOn = new Date(file.lastModified());
            map.put("time", dateFormat(commitedOn));
            map.put("file", file);
            // A wav row shows ")))" as its message instead of the file contents.
            if (type.equals("wav")) {
                map.put("msg", ")))");
            }else {
                BufferedReader reader = null;
                String line = null;
                try {
                    reader = new BufferedReader(new FileReader(file));
                    String msg = "";
                    while ((line = reader.readLine()) != null) {
                        msg += line + "\n";
                    }
                    reader.close();
                    map.put("msg", msg);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            items.add(map);
            // The check runs after adding, so the list stops at 21 rows, the 21 newest files.
            if (items.size() > 20){
                break;
            }
        }

        SimpleAdapter adapter = new SimpleAdapter(
                this,
                items,
                R.layout.list_msg_item,
                new String[]{"time", "msg"},
                new int[]{R.id.textTime, R.id.textMsg});
        soundListL.setAdapter(adapter);

        soundListL.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's absolute path is cut at the first newline, and playback starts only
                // for a .wav path while the service is running.
                String msg = ((File) items.get(position).get("file")).getAbsolutePath();
                String[] msgStrAy = msg.split("\\n");
                if (msgStrAy[0].endsWith("wav") && ServerSocketService.getService() != null){
                    ServerSocketService.getService().playing(((File) items.get(position).get("file")).getAbsolutePath());
                }
            }
        });
    }

    /**
     * Picks the unit from the base-1024 logarithm: 1536 gives 1.06, which truncates to 1, and 1536
     * / 1024 = 1.5 makes "1.5 kB"; zero or negative sizes give "0".
     */
    public static String readableFileSize(long size) {
        if(size <= 0) return "0";
        final String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    public static String dateFormat(Date date) {
        // Formats with the default locale and time zone, with two spaces between date and time.
        return new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss").format(date);
    }
}
