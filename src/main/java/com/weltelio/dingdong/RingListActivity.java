/*
 * Lists the newest stored messages found one level down in the "Wifi" folder under the app's
 * external files path. That folder and "Wave" are created on first launch. The list is rebuilt on
 * each resume and on each sound event. The activity is registered with EventBus only between
 * onStart and onStop, so events reach it just while it is visible. Each row shows a file's time
 * and text, or a marker for wav files, which play on tap through ServerSocketService.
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
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RingListActivity extends Activity {
    private static final String TAG = "RingListActivity";
    private Storage storage;
    private List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
    private TreeMap<Long, File> FileMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ring_list);
        String internalPath = getExternalFilesDir(null).toString();
        // When the app's files dir is not under the external storage root, the path is replaced by
        // a relative "Android/data/<package>/files" form.
        if (!internalPath.startsWith(Environment.getExternalStorageDirectory().toString()))
            internalPath = "Android/data/" + this.getApplicationContext().getPackageName() + "/files";
        if (storage == null)
            storage = new Storage(this.getApplicationContext());
        // Both folders are created here, so refreshList can read "Wifi" on a first launch.
        boolean createDirectory = storage.createDirectory(internalPath + File.separator + "Wave");
        createDirectory = storage.createDirectory(internalPath + File.separator + "Wifi");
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
    public void onMessageEvent(Event_AT_WiFi event) {
        Toast.makeText(this, event.getMsg(), Toast.LENGTH_SHORT).show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_AT_Sound event) {
        refreshList();
    }

    public void btnFinish(View view) {
        finish();
    }

    public void refreshList() {

        String[] units = {"B", "kB", "MB", "GB", "TB"};
        ListView soundlist = findViewById(R.id.sound_list);
        String internalPath = getExternalFilesDir(null).toString();
        if (!internalPath.startsWith(Environment.getExternalStorageDirectory().toString()))
            internalPath = "Android/data/" + this.getApplicationContext().getPackageName() + "/files";
        if (storage == null)
            storage = new Storage(this.getApplicationContext());

        // Only files inside subfolders of "Wifi" are collected; plain files directly in "Wifi" are
        // skipped by the isDirectory test.
        List<File> ExportSubFolders = storage.getFiles(internalPath + File.separator + "Wifi");

        //sorting File, newest first
        FileMap = new TreeMap<Long, File>(Collections.reverseOrder());
        for (int s = 0; s < ExportSubFolders.size(); s++) {
            File file = ExportSubFolders.get(s);
            if (file.isDirectory()) {
                File[] subfiles = file.listFiles();
                for (File f : subfiles) {
                    long time = f.lastModified();
                    // The key is the modification time; a file with a taken time moves 1 ms on.
                    while (FileMap.containsKey(time)) time++;
                    FileMap.put(time, f);
                }
            }
        }

        // A fresh list is assigned each time, and the click listener reads this field, so taps
        // always index the rows now shown.
        items = new ArrayList<Map<String, Object>>();
        for (Map.Entry<Long, File> entry : FileMap.entrySet()) {
            long key = entry.getKey();
            File value = entry.getValue();
            // The name is the text after the last "/", so "/x/Wifi/a/b.txt" gives "b.txt".
            String filename = value.getAbsolutePath().substring(value.getAbsolutePath().lastIndexOf("/") + 1);
            // The extension is the part after the last dot, so "a.b.wav" gives "wav".
            String[] splitFilename = filename.split("\\.");
            String naemBase = splitFilename[0];
            String ext = splitFilename[splitFilename.length - 1];
            Map<String, Object> appmap = new HashMap<String, Object>();
            // The displayed time is the file's real modification time, not the key that may have
            // been shifted to avoid a clash.
            appmap.put("time", dateFormat(new Date(value.lastModified())));
            appmap.put("file", value);
            if (ext.equals("wav")) {
                appmap.put("msg", ")))");
            } else {

                // Non-wav files are shown as their text. Lines are joined with "\n" and the last
                // newline dropped, so lines "hi" and "there" give "hi\nthere".
                try {
                    BufferedReader in = new BufferedReader(new FileReader(value));
                    String str = "", tmp = null;
                    while ((tmp = in.readLine()) != null) {
                        str += tmp + "\n";
                    }
                    if (!str.equals(""))
                        str = str.substring(0, str.length() - 1);
                    in.close();
                    // On an IOException the entry gets no "msg" value but is still added.
                    appmap.put("msg", str);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            items.add(appmap);
            // The check runs after the add, so the list stops at 21 entries: the 21st makes the
            // size 21 and ends the loop.
            if (items.size() > 20)
                break;
        }

        // Only the "time" and "msg" keys are bound, to textTime and textMsg; "file" is kept for
        // the click handler.
        SimpleAdapter adapter = new SimpleAdapter(this, items, R.layout.list_msg_item, new String[]{"time", "msg"}, new int[]{R.id.textTime, R.id.textMsg});
        soundlist.setAdapter(adapter);

        soundlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int postion, long id) {
                String name = ((File) items.get(postion).get("file")).getAbsolutePath();
                // The path is split on newlines, and only its first part is tested for the wav
                // ending.
                String[] files = name.split("\\n");
                // Only wav entries play when clicked, and only while the link service runs.
                if (!files[0].endsWith("wav") || ServerSocketService.getService() == null) return;
                ServerSocketService.getService().playing(name);
            }
        });

    }

    /**
     * Picks the power of 1024 by floor(log10(size)/log10(1024)). For 1536 this gives 1, and
     * 1536/1024 formats as "1.5 kB". Zero or negative sizes give "0".
     */
    public static String readableFileSize(long size) {
        if (size <= 0) return "0";
        String[] units = {"B", "kB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    public static String dateFormat(Date d) {
        // The pattern puts two spaces between date and time. A new formatter is built for each
        // call.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
        return simpleDateFormat.format(d);
    }
}
