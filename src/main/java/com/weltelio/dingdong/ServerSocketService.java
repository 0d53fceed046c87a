/*
 * Runs a long-lived foreground Android service that accepts TCP connections from registered ring
 * devices on a local port and also keeps a client connection open to a remote server. Device
 * messages arrive through the server listener. Logons record each channel's MAC and voltage, WiFi
 * ring events write a log file, audio comes in chunks that are joined into an ADPCM file and
 * decoded to WAV, and firmware is streamed back in 512-byte blocks. One worker thread asks the
 * remote server for history and downloads the listed files. A second thread drains RingQueue in
 * key order and opens ring or voice dialogs. Both paths meet in RingQueue's action map, keyed by
 * file time, and in the device list persisted by GlobalData, which gates every download and event
 * by MAC, creation time and the receive flag.
 */
package com.weltelio.dingdong;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;
import com.orhanobut.logger.Logger;
import com.snatik.storage.Storage;
import com.zentevan.lib.SoundManager;
import com.zentevan.lib.connect.Http;
import com.zentevan.lib.connect.OnSocketClientListener;
import com.zentevan.lib.connect.OnSocketServerListener;
import com.zentevan.lib.connect.SocketClient;
import com.zentevan.lib.connect.SocketServerNio;
import com.zentevan.lib.imaadpcm.ImaAdpcm;
import com.zentevan.lib.imaadpcm.MyAdpcm;
import com.zentevan.lib.imaadpcm.MyWave;
import com.weltelio.dingdong.lib.ScreenStatus;
import com.weltelio.dingdong.lib.device.RingDevice;
import com.weltelio.dingdong.lib.event.EventMediaPlayCompltion;
import com.weltelio.dingdong.lib.event.EventOnDecodeAdpcm;
import com.weltelio.dingdong.lib.event.EventUpdate;
import com.weltelio.dingdong.lib.event.Event_AT_Sound;
import com.weltelio.dingdong.lib.event.Event_AT_WiFi;
import com.weltelio.dingdong.lib.ring_task.RingAction;
import com.weltelio.dingdong.lib.ring_task.RingQueue;
import com.xyz.vfhhu.lib.android.MLog;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.SocketChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerSocketService extends Service {
    private static final String TAG = "ServerSocketService";
    private final IBinder mBinder = new ServiceBinder();
    /**
     * Two notification ids: one for the ongoing status notification that keeps the service in the
     * foreground, and one for the separate new-ring alert, which onDestroy and
     * cancelNotificationManager clear.
     */
    private static final int ONGOING_NOTIFICATION_ID = 1000;
    private static final int ONGOING_NOTIFICATION_ID_RING = 1001;
    /**
     * Partial wake lock, held from onCreate until onDestroy so the CPU stays awake for the sockets
     * and the worker threads while the screen is off.
     */
    PowerManager.WakeLock mWakeLock;
    private Handler handler = new Handler();
    /**
     * Local NIO server for device connections on GlobalData.MOBILE_PORT; all of its traffic goes
     * to _OnSocketServerListener below.
     */
    private SocketServerNio server;
    /**
     * Client link to the remote server; newSocket replaces it and runOnHttpGet calls init on it
     * again when it is closed.
     */
    SocketClient sc;
    /**
     * Used only by playing and stop; null when nothing has been created yet or after stop has
     * released it.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Ring sound player: the action loop starts it for kept rings, and stopSound stops it from
     * outside the service.
     */
    private SoundManager soundM;

    private NotificationManager notificationManager;
    private Storage storage;

    /**
     * Per device channel: name of the .adpcm file being built from audio chunks, set when the
     * first chunk of a recording arrives.
     */
    private ConcurrentHashMap<SocketChannel, String> dataMapper;
    /**
     * Per channel: the lowercased MAC sent at logon. Audio and recording-end messages find their
     * device through it, so a channel that never logged on maps to no device.
     */
    private ConcurrentHashMap<SocketChannel, String> loginMapper;
    /**
     * Per channel: the voltage text from the logon, later written into .log files and into the
     * '@@@@@' tail of audio files.
     */
    private ConcurrentHashMap<SocketChannel, String> voltMapper;
    /**
     * Per channel: audio bytes still expected. The first chunk sets it, each later chunk subtracts
     * its payload, and the recording is finished once it reaches zero or below.
     */
    private ConcurrentHashMap<SocketChannel, Integer> LengthMapper;
    /**
     * Per channel firmware transfer state: the downloaded image under "data" and the number of the
     * last block sent under "index".
     */
    private ConcurrentHashMap<SocketChannel, Map<String,Object>> firmwareMapper;
    /**
     * File names whose download returned 404 or an empty body. The next getHistory reply drops
     * those names from the saved list and clears them here.
     */
    private ConcurrentHashMap<String, String> http404Mapper;
    /**
     * Names of downloads in flight, mapped to their creation time. Each entry is removed by either
     * download callback.
     */
    private ConcurrentHashMap<String, String> tmpDownloadMapper;
    /**
     * The most recently constructed instance, read by static helpers such as stopSound; it stays
     * null until the system creates the service.
     */
    private static ServerSocketService service;

    /**
     * Voltage from the last logon. refreshNotification appends it to the status text when it is
     * not empty.
     */
    private String volt = "";
    /**
     * Audio format that decodeAdpcm writes into the WAV header. Every decode overwrites these
     * values, so they always describe the last file decoded.
     */
    int sampleRate = 0;
    int numChannels = 0;
    /**
     * Publishes this instance for getService as soon as the system constructs it, which is before
     * onCreate runs.
     */
    public ServerSocketService(){
        service = this;
    }
    public static ServerSocketService getService(){
        return service;
    }

    /**
     * Local binder: a client in the same process binds and then calls getService to reach this
     * instance directly.
     */
    public class ServiceBinder extends Binder {
        ServerSocketService getService() {
            return ServerSocketService.this;
        }
    }
    /**
     * Every bind receives the same binder object, so all local clients share this one service
     * instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.i("服務","*****onBind");
        return mBinder;
    }
    /**
     * Returning true makes the system call onRebind instead of onBind when a client binds again
     * after all clients have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.i("服務","*****onUnbind");
        return true;
    }
    @Override
    public void onRebind(Intent intent) {
        Log.i("服務","*****onRebind");
        super.onRebind(intent);
    }
    private static long startServiceTime = 0;
    /**
     * START_STICKY makes the system recreate the service after the process is killed. The intent
     * may then arrive as null, which does no harm here because the intent is never read.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startServiceTime = System.currentTimeMillis();
        return START_STICKY;
    }
    /**
     * The wake lock and the foreground notification are set up before init starts the sockets and
     * threads, so the service is already in the foreground when device traffic can begin.
     */
    @Override
    public void onCreate() {
        Logger.d("*****onCreate ServerSocketService");
        super.onCreate();
        acquireWakeLock();
        refreshNotification();
        init();
    }

    /**
     * Builds the ongoing status notification and enters the foreground with it. Calling it again
     * with the same id replaces the text, which is how a new logon voltage reaches the
     * notification.
     */
    private void refreshNotification() {
        Intent notificationIntent = new Intent(this, MainActivity.class);

        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        // With volt set to 3.9 the text becomes the running label, a space, the electricity label,
        // ':' and then 3.9; with an empty volt only the running label is shown.
        String volt_str = getResources().getString(R.string.app_runing);
        if(!volt.equals("")){
            volt_str = getResources().getString(R.string.app_runing) + " " + getResources().getString(R.string.electricity) + ":" + volt;
        }
        // API 26 and later need a channel id in the builder; older versions use the builder
        // without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = createChannel();

            Notification notification = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setContentText(volt_str)
                    .setContentIntent(pendingIntent)
                    .build();
            startForeground(this.ONGOING_NOTIFICATION_ID, notification);
        } else {
            Notification notification = new Notification.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setContentText(volt_str)
                    .setContentIntent(pendingIntent)
                    .build();
            startForeground(this.ONGOING_NOTIFICATION_ID, notification);
        }
        // Kept for the ring alert and the cancel calls; it is set on every refresh, so it exists
        // from onCreate onward.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }
    /**
     * Registers the low-importance channel and returns its fixed id. Re-registering an existing id
     * is allowed by the platform, so repeated refreshes are harmless. If the system manager is
     * missing, the service stops itself but still returns the id.
     */
    @NonNull
    @TargetApi(26)
    private synchronized String createChannel() {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        String name = "snap map fake location ";
        int importance = NotificationManager.IMPORTANCE_LOW;

        NotificationChannel mChannel = new NotificationChannel("snap map channel", name, importance);
        mChannel.enableLights(true);
        mChannel.setLightColor(Color.BLUE);
        if (mNotificationManager != null) {
            mNotificationManager.createNotificationChannel(mChannel);
        } else {
            stopSelf();
        }
        return "snap map channel";
    }
    /**
     * Shutdown runs roughly in reverse order of init. The listener is cleared before stop so
     * server callbacks no longer reach this service, and the client is closed. Each loop has its
     * run flag cleared and is interrupted to break its sleep. The wake lock is released last.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
        try {
            notificationManager.cancel(this.ONGOING_NOTIFICATION_ID_RING);
        } catch (Exception e) {
            e.printStackTrace();
        }
        server.setListener(null);
        server.stop();
        if (sc != null) {sc.close();}
        if(httpGetT != null){
            isHttpGetB = false;
            httpGetT.interrupt();
        }
        if(ActionT != null){
            isActionB = false;
            ActionT.interrupt();
        }
        releaseWakeLock();
    }
    /**
     * Clears only the new-ring alert and leaves the foreground notification in place; any failure
     * is logged and ignored.
     */
    public void cancelNotificationManager() {
        try {
            notificationManager.cancel(this.ONGOING_NOTIFICATION_ID_RING);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Called once from onCreate. Creates the per-channel maps, the local server, the remote client
     * and the two worker loops. Each loop's old thread is stopped before the new one starts, so a
     * repeated call does not leave two copies running.
     */
    public void init(){
        soundM  = new SoundManager(this);
        dataMapper = new ConcurrentHashMap<SocketChannel, String>();
        loginMapper = new ConcurrentHashMap<SocketChannel, String>();
        voltMapper = new ConcurrentHashMap<SocketChannel, String>();
        LengthMapper = new ConcurrentHashMap<SocketChannel, Integer>();
        firmwareMapper = new ConcurrentHashMap<SocketChannel, Map<String,Object>>();
        http404Mapper = new ConcurrentHashMap<String, String>();
        tmpDownloadMapper = new ConcurrentHashMap<String, String>();

        // Wave and Wifi folders are created under the app's external files dir, or under a
        // relative path when that dir is not inside primary external storage.
        String savePath = getExternalFilesDir(null).toString();
        if (!savePath.startsWith(Environment.getExternalStorageDirectory().toString())){
            savePath = "Android/data/"+ getApplicationContext().getPackageName()+"/files";
        }
        // storage is created lazily here and again in every thread or callback that uses it, so
        // each of those paths checks for null first.
        if (storage == null){
            storage = new Storage(getApplicationContext());
        }
        //產生Wave與Wifi資料夾
        storage.createDirectory(savePath + File.separator +"Wave");
        storage.createDirectory(savePath + File.separator +"Wifi");
        server = new SocketServerNio(this,GlobalData.MOBILE_PORT);
        server.setListener(_OnSocketServerListener);
        server.start();


        // The listener is attached before sc.init, so data from the first connection already goes
        // to onClientData.
        newSocket("app-server.example",GlobalData.SERVER_PORT);
        sc.setListener(new OnSocketClientListener(){
            @Override
            public void onSend(String src, SocketClient client) {
                MLog.d(this, "-------------------------onSend:" + src);
            }

            @Override
            public void onData(String data, SocketClient client) {
                // The reply is trimmed before parsing, so trailing line breaks from the stream do
                // not make isJSONObject fail.
                String ret = data.trim();
                onClientData(ret);
            }


            @Override
            public void onConnected(SocketClient client) {
                Log.d(TAG,"+++++++++++++++onConnected:");
            }
            @Override
            public void onClosed(SocketClient client) {
                Log.d(TAG,"+++++++++++++++onClosed:");
            }
            @Override
            public void onError(String id, SocketClient client) {
                Log.d(TAG,"+++++++++++++++onError:"+id);
            }
        });
        sc.init();
        // Stops any history thread left from an earlier init before a new one is created.
        if(httpGetT != null){
            isHttpGetB = false;
            httpGetT.interrupt();
        }
        // History loop: each pass polls the server and downloads missing files. It sleeps one
        // second only when runOnHttpGet started no download, so while Wave files are pending it
        // goes straight on to the next pass. An interrupt during the sleep ends the thread.
        httpGetT = new Thread(new Runnable() {
            public void run() {
                isHttpGetB  = true;
                // Uses GlobalData.getSaveDir as the base folder, the same base onClientData uses
                // to decide which files are still missing.
                String savePath = GlobalData.getSaveDir(ServerSocketService.this);
                if (storage == null){
                    storage = new Storage(getApplicationContext());
                }

                while (isHttpGetB) {
                    boolean ret = runOnHttpGet(savePath);
                    if(!ret){
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                }
            }
        });
        httpGetT.start();
        if(ActionT != null){
            isActionB = false;
            ActionT.interrupt();
        }
        // Action loop: about once a second, while RingQueue is not busy, it picks one action from
        // the queue in key order, shows it, waits, and then drops the entries that action stood
        // for. deleteRa20 runs on every pass, whether the queue is busy or not.
        ActionT = new Thread(new Runnable() {
            public void run() {
                isActionB = true;
                // Clears any busy flag left from an earlier run so the first pass can pick an
                // action.
                RingQueue.setIsBusy(false);
                while (isActionB) {
                    RingAction ra = null;
                    List<Long> mDelKeys = new ArrayList<>();
                    MLog.d(this,"----------RingQueue.isBusy():" + RingQueue.isBusy());
                    if(!RingQueue.isBusy()){
                        ConcurrentHashMap<Long, RingAction> m = RingQueue.getActionMapper();
                        // Sorted copy of the live map, so keys are visited smallest first and
                        // changes made by other threads during the scan do not affect it.
                        TreeMap<Long, RingAction> mapper_sort = new TreeMap<Long, RingAction>(m);
                        int group_type;
                        group_type = 0;
                        // The first entry fixes group_type. If that entry is a ring, it is chosen,
                        // every later ring is marked for removal, and the last later ring with
                        // ring_keep becomes the choice. If it is a voice, it is chosen and marked.
                        // Example: keys 1 ring, 2 ring with keep, 3 voice, 4 ring with keep give
                        // ra = 4 and mDelKeys = 1, 2, 4, and voice 3 is left for a later pass.
                        for(Map.Entry entry: mapper_sort.entrySet()){
                            Long key= (Long)entry.getKey();
                            RingAction value = (RingAction) entry.getValue();
                            if (group_type == 0){
                                group_type = value.getType();
                                if (value.getType() == RingAction.TAG_TYPE_RING){
                                    //是否長鈴
                                    mDelKeys.add(key);
                                    ra = value;
                                    if(value.getRd().is_ring_keep()){
                                        //群組的type讓下面有其他type進不來
                                        group_type = value.getType();
                                    }
                                }else if(value.getType() == RingAction.TAG_TYPE_VOICE){
                                    //是否自動播放
                                    mDelKeys.add(key);
                                    ra = value;
                                    // An auto-play voice ends the scan at once. Without auto play
                                    // the scan still continues, but no later entry can change ra,
                                    // because group_type is no longer the ring type.
                                    if(value.getRd().is_auto_play_sound()){
                                        break;
                                    }
                                }
                            }else{
                                if(group_type == RingAction.TAG_TYPE_RING){
                                    //是否長鈴 並同類型
                                    if(group_type == value.getType()){
                                        mDelKeys.add(key);
                                        if(value.getRd().is_ring_keep()){
                                            ra = value;
                                        }
                                    }
                                }
                            }
                        }
                        // The chosen action decides what is shown. A ring with ring_keep opens the
                        // dialog plus the looping ring sound. A voice with auto play opens the
                        // voice dialog. A ring or voice with auto_pop opens its dialog, and the
                        // ring case also posts an alert. Anything else is removed without being
                        // shown.
                        if (ra != null){
                            MLog.d(this,"RingType--------------" + ra.getType() + "," + ra.getRd().is_auto_pop());
                            long sleep = 1000;
                            if(ra.getType() == RingAction.TAG_TYPE_RING && ra.getRd().is_ring_keep()){
                                Intent intent = new Intent(ServerSocketService.this, RingDialogActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                Bundle bundle = new Bundle();
                                // The screen state at the time of the event is passed to the
                                // dialog as TAG_SCREEN_STATUS, together with the action key.
                                bundle.putBoolean("TAG_SCREEN_STATUS", ScreenStatus.getStatus(ServerSocketService.this));
                                bundle.putLong("TAG_RING_ACTION_ID",  ra.getKey());
                                intent.putExtras(bundle);
                                startActivity(intent);
                                // A ring_per_sec of zero or less plays with the manager's own
                                // default; a positive value is passed as the rate together with
                                // this context.
                                if(ra.getRd().getRing_per_sec() <= 0){
                                    soundM.play(-1);
                                }else{
                                    soundM.play(-1, ra.getRd().getRing_per_sec(),ServerSocketService.this);
                                }
                                sleep = 1000;
                            }else if(ra.getType() == RingAction.TAG_TYPE_VOICE && ra.getRd().is_auto_play_sound()){
                                Intent intent = new Intent(ServerSocketService.this, VoiceDialogActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("TAG_SCREEN_STATUS", ScreenStatus.getStatus(ServerSocketService.this));
                                bundle.putLong("TAG_RING_ACTION_ID",  ra.getKey());
                                bundle.putString("TAG_RING_FILE_NAME",  ra.getF().getAbsolutePath());
                                bundle.putString("TAG_RING_RD_NAME",  ra.getRd().getName());
                                bundle.putInt("TAG_RING_RA_TYPE",  ra.getType());
                                bundle.putBoolean("TAG_RING_IS_AUTOPLAY",  ra.getRd().is_auto_play_sound());
                                intent.putExtras(bundle);
                                startActivity(intent);
                                // Voice dialogs hold the loop for 5 s instead of 1 s before the
                                // marked keys are removed and the next pick is made.
                                sleep = 5000;
                            }else if (ra.getRd().is_auto_pop() && ra.getType() == RingAction.TAG_TYPE_RING){
                                Intent intent = new Intent(ServerSocketService.this, RingDialogActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("TAG_SCREEN_STATUS", ScreenStatus.getStatus(ServerSocketService.this));
                                bundle.putLong("TAG_RING_ACTION_ID",  ra.getKey());
                                intent.putExtras(bundle);
                                startActivity(intent);

                                // Half-second pause between opening the dialog and posting the
                                // alert. An interrupt here is only logged and the flow continues.
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ServerSocketService.this);
                                mBuilder.setSound(soundUri)
                                        .setSmallIcon(R.mipmap.ic_launcher);
                                mBuilder.setContentText(ra.getRd().getName() +  getResources().getString(R.string.get_new_ring));
                                mBuilder.setContentTitle(getResources().getString(R.string.app_name));
                                mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                                // The alert reuses the ring id, so a newer alert replaces the
                                // previous one instead of stacking up.
                                notificationManager.notify(ONGOING_NOTIFICATION_ID_RING, mBuilder.build());
                                sleep = 1000;
                            }else if (ra.getRd().is_auto_pop() && ra.getType() == RingAction.TAG_TYPE_VOICE){
                                Intent intent = new Intent(ServerSocketService.this, VoiceDialogActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("TAG_SCREEN_STATUS", ScreenStatus.getStatus(ServerSocketService.this));
                                bundle.putLong("TAG_RING_ACTION_ID",  ra.getKey());

                                bundle.putString("TAG_RING_FILE_NAME",  ra.getF().getAbsolutePath());
                                bundle.putString("TAG_RING_RD_NAME",  ra.getRd().getName());
                                bundle.putInt("TAG_RING_RA_TYPE",  ra.getType());
                                bundle.putBoolean("TAG_RING_IS_AUTOPLAY",  ra.getRd().is_auto_play_sound());
                                intent.putExtras(bundle);
                                startActivity(intent);
                                sleep = 5000;
                            }else{
                                // An action that qualifies for no display is removed by value. Its
                                // other marked keys are still removed below.
                                m.values().remove(ra);
                            }
                            // An interrupt during this wait ends the thread without removing the
                            // marked keys.
                            try {
                                Thread.sleep(sleep);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                break;
                            }
                            // Removes the grouped entries but keeps the key equal to ra.getKey().
                            // This loop leaves that entry in the map, so if RingQueue is still not
                            // busy on the next pass it can be chosen again.
                            if ( mDelKeys.size() >0 ) {
                                for (int i = 0; i < mDelKeys.size(); i++) {
                                    if (ra.getKey() != mDelKeys.get(i)) {
                                        m.remove(mDelKeys.get(i));
                                    }
                                }
                            }
                        }
                    }
                    //刪除多餘檔案
                    deleteRa20();
                    // One-second pause between passes; an interrupt ends the loop.
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
            }
        });
        ActionT.start();

    }
    /**
     * Run flag for the history loop; it is cleared together with an interrupt to stop the thread.
     */
    boolean isHttpGetB = false;
    Thread httpGetT ;
    /**
     * Time of the last history request that was actually sent. A value of zero lets the next pass
     * send at once; onClientData resets it to zero after every getHistory reply.
     */
    long getHistoryTime = 0;
    /**
     * Handles a reply from the remote server. Only JSON with cmd getHistory is acted on. Such a
     * reply raises a message dialog for the first new item, advances maxtimeWifi, prunes the saved
     * download list and appends the new items. Any parsing error abandons the whole reply.
     */
    public void onClientData(String ret){
        MLog.d(this, "-------------------------onData:" + ret);
        if (isJSONObject(ret)) {
            try {
                JSONObject jo = new JSONObject(ret);
                String cmd = jo.optString("cmd");
                if (cmd.equals("getHistory")) {
                    String saveDir = GlobalData.getSaveDir(ServerSocketService.this);
                    if (storage == null){
                        storage = new Storage(getApplicationContext());
                    }
                    JSONObject devJA = GlobalData.getDevJA(ServerSocketService.this);

                    // "data" is itself a JSON array carried as a string. Each item needs at least
                    // a name and a path.
                    JSONArray HistoryJA = new JSONArray(jo.optString("data"));
                    // Only the first item is announced, showing the current time and the last six
                    // characters of its MAC part; further items in the same reply produce no extra
                    // dialog.
                    if(HistoryJA.length()>0){
                        JSONObject job = HistoryJA.optJSONObject(0);
                        String name = job.optString("name");
                        String[] fn_name = name.split("_");
                        // Names look like mac_yyyy_MM_dd_HH_mm_ss.ext. The MAC part is cut to its
                        // last six characters, the form compared with rd.getMac(). A first field
                        // shorter than six characters throws and abandons the reply.
                        String mac = fn_name[0].substring(fn_name[0].length() - 6, fn_name[0].length());
                        SimpleDateFormat SDF2 = new SimpleDateFormat("HH:mm:ss");
                        Date D= new Date();
                        String mac_str = SDF2.format(D) + " " + "你有新訊息" + "_" + mac;
                        Intent intent = new Intent(ServerSocketService.this, MqttDialogActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        Bundle bundle = new Bundle();
                        bundle.putString("TAG_RING_ACTION_MAC", mac_str);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                    // The cursor only moves forward: an older or missing max_time (optLong gives
                    // 0) leaves it unchanged. The value is saved so a restart resumes from it.
                    long max_time = jo.optLong("max_time");
                    maxtimeWifi = Math.max(maxtimeWifi, max_time);
                    GlobalData.setSaveLong(this, "TAG_MAXTIME_WIFI", maxtimeWifi);
                    //取得上次取得的檔案資訊
                    String HTTP_FILE_LIST_str = GlobalData.getSaveString(this,"TAG_HTTP_FILE_LIST", "[]");
                    JSONArray HTTP_FILE_LIST_JA = new JSONArray();
                    try {
                        HTTP_FILE_LIST_JA = new JSONArray(HTTP_FILE_LIST_str);
                    }catch (Exception e){
                        e.printStackTrace();
                        HTTP_FILE_LIST_JA = new JSONArray();
                    }
                    // The rebuilt list holds the old entries that still need downloading, followed
                    // by every item in this reply.
                    JSONArray HTTP_FILE_LIST_JA2 = new JSONArray();
                    //翻看有沒有新的檔案需要抓取
                    for (int i = 0 ; i < HTTP_FILE_LIST_JA.length(); i++){
                        JSONObject tmp_job = HTTP_FILE_LIST_JA.optJSONObject(i);
                        // An entry marked as 404 or empty is dropped once and its mark is cleared,
                        // so a later listing of the same name can be tried again.
                        if (http404Mapper.containsKey(tmp_job.optString("name"))) {
                            http404Mapper.remove(tmp_job.optString("name"));
                        }else {
                            long creat_time = fileName2Time(tmp_job.optString("name"));
                            String[] fn_name = tmp_job.optString("name").split("_");
                            String mac = fn_name[0].substring(fn_name[0].length() - 6, fn_name[0].length());
                            // Both branches apply the same test, under either the Wave or the Wifi
                            // folder. The entry is kept only if the first device whose MAC matches
                            // and whose creat_time is not after the file's time has receiving on,
                            // the file does not exist yet, and the path stays inside the device
                            // folder.
                            if (tmp_job.optString("path").equals("Wave")) {
                                String fileDir = saveDir + File.separator + "Wave/" + mac;
                                Iterator<String> devKeys = devJA.keys();
                                while (devKeys.hasNext()) {
                                    String keyName = devKeys.next();
                                    RingDevice rd = RingDevice.toClass(devJA.optString(keyName));
                                    if (rd.getMac().equals(mac) && rd.getCreat_time() <= creat_time) {
                                        //檢查要不要下載
                                        if (rd.is_recever_ring()) {
                                            storage.createDirectory(fileDir);
                                            File tmp_f = storage.getFile(fileDir + "/" + tmp_job.optString("name"));
                                            // isInDirectory rejects a name that resolves outside
                                            // fileDir, for example one that contains '../'.
                                            if (!tmp_f.exists() && isInDirectory(new File(fileDir), tmp_f)) {
                                                HTTP_FILE_LIST_JA2.put(tmp_job);
                                            }
                                        }
                                        // The first qualifying device ends the search even when it
                                        // failed the receive or file checks, so other devices with
                                        // the same MAC are not considered.
                                        break;
                                    }
                                }
                            } else {
                                String fileDir = saveDir + File.separator + "Wifi/" + mac;
                                Iterator<String> devKeys = devJA.keys();
                                while (devKeys.hasNext()) {
                                    String keyName = devKeys.next();
                                    RingDevice rd = RingDevice.toClass(devJA.optString(keyName));
                                    if (rd.getMac().equals(mac) && rd.getCreat_time() <= creat_time) {

                                        //檢查要不要下載
                                        if (rd.is_recever_ring()) {
                                            storage.createDirectory(fileDir);
                                            File tmp_f = storage.getFile(fileDir + "/" + tmp_job.optString("name"));
                                            if (!tmp_f.exists() && isInDirectory(new File(fileDir), tmp_f)) {
                                                HTTP_FILE_LIST_JA2.put(tmp_job);
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // New items are appended unchanged. They are checked against devices and the
                    // disk only when runOnHttpGet walks the list.
                    for (int j = 0; j < HistoryJA.length(); j++) {
                        HTTP_FILE_LIST_JA2.put(HistoryJA.optJSONObject(j));
                    }
                    MLog.d(this, "-------------HTTP_FILE_LIST_JA2.length:" + HTTP_FILE_LIST_JA2.length());
                    GlobalData.setSaveString(this, "TAG_HTTP_FILE_LIST", HTTP_FILE_LIST_JA2.toString());
                    getHistoryTime = 0;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

    }

    /**
     * One pass of the history loop. If the client is open, it sends a getHistory request starting
     * at maxtimeWifi, at most once per second; otherwise it recreates or reconnects the client. In
     * every case it then walks the saved file list and downloads whatever is missing. It returns
     * true only when a Wave download was started during this pass.
     */
    public boolean runOnHttpGet(String savePath){
        //連線中則向伺服器查詢歷史記錄，否則重新連線
        if (sc != null && !sc.isClose()) {
            String devMacStr = GlobalData.getDevMacStr(this, ",");
            // The cursor is loaded from preferences on first use. If it is still zero, it falls
            // back to midnight today, raised to the newest time parsed from any file already in
            // the Wifi or Wave device folders.
            if (maxtimeWifi == 0) {
                maxtimeWifi = GlobalData.getSaveLong(this, "TAG_MAXTIME_WIFI", 0L);
            }
            if (maxtimeWifi == 0) {
                //沒有記錄時從今天零時或本機檔案中最新的時間開始
                Calendar today = Calendar.getInstance();
                today.set(Calendar.HOUR_OF_DAY, 0);
                today.set(Calendar.SECOND, 0);
                today.set(Calendar.MINUTE, 0);
                maxtimeWifi = today.getTimeInMillis();
                // Every file in each device folder goes through fileName2Time. A name without a
                // dot gives 0 and cannot raise the cursor.
                List<File> wifi_dir_list = storage.getFiles(savePath + File.separator + "Wifi");
                for (int i = 0; i < wifi_dir_list.size(); i++) {
                    File ff_dir = wifi_dir_list.get(i);
                    if (ff_dir.isDirectory()) {
                        for (File ff : ff_dir.listFiles()) {
                            maxtimeWifi = Math.max(maxtimeWifi, fileName2Time(ff));
                        }
                    }
                }
                List<File> wave_dir_list = storage.getFiles(savePath + File.separator + "Wave");
                for (int i = 0; i < wave_dir_list.size(); i++) {
                    File ff_dir = wave_dir_list.get(i);
                    if (ff_dir.isDirectory()) {
                        for (File ff : ff_dir.listFiles()) {
                            maxtimeWifi = Math.max(maxtimeWifi, fileName2Time(ff));
                        }
                    }
                }
            }
            // Request fields: cmd; time as epoch milliseconds; dev as the comma-joined MACs of the
            // devices; and the same time formatted as text.
            JSONObject jo = new JSONObject();
            try {
                jo.put("cmd", "getHistory");
                jo.put("time", maxtimeWifi);
                jo.put("dev", devMacStr);
                jo.put("dateTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(maxtimeWifi)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The one-second gap is checked first, so send is not called at all within a second of
            // the last successful send. A failed send leaves getHistoryTime unchanged and is
            // retried on the next pass.
            if (System.currentTimeMillis() - getHistoryTime > 1000 && sc.send(jo.toString())) {
                getHistoryTime = System.currentTimeMillis();
            }
        } else if (sc == null) {
            // There is no client at all, so one is created for the remote host.
            MLog.d(this, "-----------isHttpGetB sc null");
            newSocket("app-server.example", GlobalData.SERVER_PORT);
        } else if (sc.isClose()) {
            MLog.d(this, "-----------isHttpGetB sc init");
            sc.init();
        } else {
            MLog.d(this, "-----------isHttpGetB sc else");
        }
        boolean ret = false;
        try {
            JSONObject devJA = GlobalData.getDevJA(this);
            // Per-MAC count of files already on disk. Above two it is only logged; it does not
            // limit downloads.
            TreeMap<String, Integer> mac_nloadCunt = new TreeMap<>();
            String HTTP_FILE_LIST_str = GlobalData.getSaveString(this, "TAG_HTTP_FILE_LIST", "[]");
            JSONArray HTTP_FILE_LIST_JA = new JSONArray();
            try {
                HTTP_FILE_LIST_JA = new JSONArray(HTTP_FILE_LIST_str);
            } catch (Exception e) {
                e.printStackTrace();
                HTTP_FILE_LIST_JA = new JSONArray();
            }

            // Downloads follow the order of the saved list. Wave files go through getHttpFile,
            // which blocks this thread. Other paths go through getHttpData, whose response body
            // becomes the device's voltage.
            for (int i = 0; i < HTTP_FILE_LIST_JA.length(); i++) {
                JSONObject tmp_job = HTTP_FILE_LIST_JA.optJSONObject(i);
                String url_str = "https://app-server.example/service/" + tmp_job.optString("path") + "/" + tmp_job.optString("name");
                long creat_time = fileName2Time(tmp_job.optString("name"));
                String[] fn_name = tmp_job.optString("name").split("_");
                String mac = fn_name[0].substring(fn_name[0].length() - 6, fn_name[0].length());
                if (mac_nloadCunt.containsKey(mac)) {
                    if (mac_nloadCunt.get(mac) > 2) {
                        MLog.d(this, "-------------------------------must break:");
                    }
                }
                if (tmp_job.optString("path").equals("Wave")) {
                    String fileDir = savePath + File.separator + "Wave/" + mac;
                    Iterator<String> devKeys = devJA.keys();
                    while (devKeys.hasNext()) {
                        String keyName = devKeys.next();
                        RingDevice rd = RingDevice.toClass(devJA.optString(keyName));
                        if (rd.getMac().equals(mac) && rd.getCreat_time() <= creat_time) {
                            //檢查要不要下載
                            if (rd.is_recever_ring()) {
                                storage.createDirectory(fileDir);
                                File tmp_f = storage.getFile(fileDir + "/" + tmp_job.optString("name"));
                                // A name that resolves outside the device folder ends the device
                                // search for this item, so it is never downloaded.
                                if (!isInDirectory(new File(fileDir), tmp_f)) {
                                    break;
                                }
                                if (!tmp_f.exists()) {
                                    ret = true;
                                    // ret is set before the download, so even a failed download
                                    // counts as work and the loop skips its one-second pause.
                                    getHttpFile(rd, url_str, tmp_f, creat_time);
                                } else {
                                    // The first existing file for a MAC stores 0, and each further
                                    // one adds 1.
                                    if (mac_nloadCunt.containsKey(mac)) {
                                        mac_nloadCunt.put(mac, mac_nloadCunt.get(mac) + 1);
                                    } else {
                                        mac_nloadCunt.put(mac, 0);
                                    }

                                }
                            }
                            break;
                        }
                    }
                } else {
                    String fileDir = savePath + File.separator + "Wifi/" + mac;
                    Iterator<String> devKeys = devJA.keys();
                    while (devKeys.hasNext()) {
                        String keyName = devKeys.next();
                        RingDevice rd = RingDevice.toClass(devJA.optString(keyName));
                        if (rd.getMac().equals(mac) && rd.getCreat_time() <= creat_time) {
                            //檢查要不要下載
                            if (rd.is_recever_ring()) {
                                storage.createDirectory(fileDir);
                                File tmp_f = storage.getFile(fileDir + "/" + tmp_job.optString("name"));
                                if (!isInDirectory(new File(fileDir), tmp_f)) {
                                    break;
                                }
                                if (!tmp_f.exists()) {
                                    // A non-empty body is saved as the device's voltage, written
                                    // back into devJA and persisted at once, so later items in
                                    // this pass see the updated device.
                                    String volt = getHttpData(rd, url_str, tmp_f, creat_time);
                                    if (!volt.equals("")) {
                                        rd.setVolt(volt);
                                        devJA.put(keyName, rd.toJsonString());
                                        GlobalData.setSaveString(this, GlobalData.TAG_SAVE_SETUP_DEVICE, devJA.toString());
                                    }
                                }
                            }
                            break;
                        }
                    }
                }

            }
            // Any exception during the walk skips the remaining items and returns whatever ret had
            // reached.
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Keeps at most 21 counted files per device that has is_only_new set. It gathers all files in
     * the device's Wifi folder and the .wav files in its Wave folder, keyed by last-modified time
     * with the newest first. When two files share a time, only the one put last is kept in the
     * map. Any failure is logged and the pass is skipped.
     */
    private void deleteRa20(){
        try {
            // Builds the base path with the same rule as init.
            String savePath = getExternalFilesDir(null).toString();
            if (!savePath.startsWith(Environment.getExternalStorageDirectory().toString())) {
                savePath = "Android/data/" + getApplicationContext().getPackageName() + "/files";
            }
            if (storage == null) {
                storage = new Storage(getApplicationContext());
            }
            List<File> wifi_dir_list = storage.getFiles(savePath + File.separator + "Wifi");
            List<File> wave_dir_list = storage.getFiles(savePath + File.separator + "Wave");
            JSONObject devJA = GlobalData.getDevJA(this);
            Iterator<String> devKeys = devJA.keys();
            while (devKeys.hasNext()) {
                String keyName = devKeys.next();
                RingDevice rd = RingDevice.toClass(devJA.optString(keyName));
                if(rd.is_only_new()) {
                    TreeMap<Long, File> treeMap = new TreeMap<Long, File>(Collections.reverseOrder());
                    for (int i = 0; i < wifi_dir_list.size(); i++) {
                        File ff_dir = wifi_dir_list.get(i);
                        if (ff_dir.isDirectory()) {
                            String fileDir_str = ff_dir.getAbsolutePath();
                            String dir_name = fileDir_str.substring(fileDir_str.lastIndexOf("/") + 1);
                            // A folder is matched by the text after the last '/', which is the MAC
                            // it was created for.
                            if (dir_name.equals(rd.getMac())) {
                                File[] files_wifi = ff_dir.listFiles();
                                for (File ff : files_wifi) {
                                    treeMap.put(ff.lastModified(), ff);
                                }
                            }
                        }
                    }
                    for (int i = 0; i < wave_dir_list.size(); i++) {
                        File ff_dir = wave_dir_list.get(i);
                        if (ff_dir.isDirectory()) {
                            String fileDir_str = ff_dir.getAbsolutePath();
                            String dir_name = fileDir_str.substring(fileDir_str.lastIndexOf("/") + 1);
                            if (dir_name.equals(rd.getMac())) {
                                File[] files_wifi = ff_dir.listFiles();
                                for (File ff : files_wifi) {
                                    if (ff.getAbsolutePath().endsWith("wav")) {
                                        treeMap.put(ff.lastModified(), ff);
                                    }
                                }
                            }
                        }
                    }
                    // Worked count, with 25 entries sorted newest first: entries 1 to 21 see count
                    // 0 to 20 and are kept; entries 22 to 25 see count above 20 and are deleted. A
                    // name ending in adpcm does not advance count.
                    if (treeMap.size() > 20) {
                        //只保留最新的記錄
                        int count = 0;
                        for (Map.Entry entry : treeMap.entrySet()) {
                            File f2 = (File) entry.getValue();
                            String fileDir_str = f2.getAbsolutePath();
                            if (count > 20) {
                                f2.delete();
                            }
                            if (!fileDir_str.endsWith("adpcm")) {
                                count++;
                            }

                        }
                    }
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Newest history time known, in epoch milliseconds. It is sent as the lower bound of each
     * getHistory request, and replies only ever raise it.
     */
    long maxtimeWifi = 0;
    long maxtimeWave = 0;
    /**
     * True when the text parses as a JSON object; an array or plain text gives false.
     */
    public boolean isJSONObject(String test) {
        try {
            new JSONObject(test);
        } catch (JSONException ex) {
            return false;
        }
        return true;
    }
    /**
     * Closes any previous client first, so only one connection to the remote server is open. The
     * new client still needs a listener and a call to init.
     */
    private void newSocket(String ip, int port) {
        if (sc != null) {sc.close();}
        sc = new com.zentevan.lib.connect.SocketClient(this, ip, port);
    }
    /**
     * Static entry point for other components; it does nothing until the service and its sound
     * manager exist.
     */
    public static void stopSound(){
        if(getService() != null && getService().soundM != null) {
            getService().soundM.stop();
        }
    }

    /**
     * Fetches a small text file in a single call. An empty body counts as missing and is marked
     * for pruning by getHistory. Otherwise the text is written to f, and the file's time is set to
     * creat_time so that sorting and deleteRa20 use the recording time. The body is returned in
     * both cases.
     */
    private String getHttpData(RingDevice tmprd,String url_str,File f,long creat_time){
        Logger.d(url_str);
        String data_str = Http.Get(url_str);
        if(data_str.equals("")){
            http404Mapper.put(f.getName(),f.getName());
        }else {
            createFile(f, data_str.getBytes());
            f.setLastModified(creat_time);
        }
        return data_str;
    }
    /**
     * Downloads f with the synchronous client, so the callbacks run before this method returns and
     * the history pass waits for them. On a 200 response with the file present, the file's time is
     * set from its name and getHttpFileComplete queues it. A 404 marks the name for pruning.
     */
    private void getHttpFile(final RingDevice tmprd, String url_str, final File f, final long creat_time){
        Logger.d(url_str);
        tmpDownloadMapper.put(f.getName(),creat_time+"");
        SyncHttpClient client = new SyncHttpClient();
        client.get(url_str,
                new FileAsyncHttpResponseHandler(f, false, false, true) {
                    @Override
                    public void onFailure(int i, Header[] headers, Throwable throwable, File file) {
                        MLog.d(this, "+-------------------onFailure:" + i);
                        // Only status 404 is recorded; other failures leave the name in the saved
                        // list, so it is tried again on the next pass.
                        if(i == 404){
                            http404Mapper.put(f.getName(),f.getName());
                        }
                        tmpDownloadMapper.remove(f.getName());
                    }
                    @Override
                    public void onSuccess(int i, Header[] headers, File file) {
                        MLog.d(this,"+-------------------onSuccess:"+i +"," + file.exists() + "," + file.getAbsolutePath());
                        if(i == 200 && file.exists()){
                            file.setLastModified(creat_time);
                            getHttpFileComplete(tmprd, file);
                        }
                        tmpDownloadMapper.remove(f.getName());
                    }
                }
        );

    }
    /**
     * Turns a downloaded file into a voice action. An .adpcm file has its voltage read from its
     * last bytes, is decoded to WAV, has that voltage appended, and the WAV is queued. Any other
     * existing file is queued as it is. The queue key is the file's last-modified time, moved
     * forward past keys already in use.
     */
    private void getHttpFileComplete(RingDevice tmprd,File f){
        //判斷是下載的類型
        String volt = "";
        if (f.getName().endsWith("adpcm")) {
            //讀取檔尾的電量資訊
            byte[] buffer = new byte[50];
            // Replaced by the text of the last 50 bytes. A read error, including a file shorter
            // than 50 bytes where seek gets a negative position, leaves it empty.
            String volt_str = "100";
            try {
                RandomAccessFile randomFile = new RandomAccessFile(f, "r");
                randomFile.seek(f.length() - 50);
                randomFile.read(buffer, 0, 50);
                randomFile.close();
                volt_str = new String(buffer, "UTF-8");

            } catch (Exception e) {
                e.printStackTrace();
                volt_str = "";
            }
            // The voltage is the text after the first '@@@@@'; for example, a tail ending in
            // @@@@@3.9 gives 3.9. A separator at the very start of the buffer is not accepted.
            if(volt_str.indexOf("@@@@@")>0) {
                String[] tmp_volt = volt_str.split("@@@@@");
                volt = tmp_volt[1];
            }

            // If decoding fails, nothing is queued and the .adpcm file stays on disk.
            File decode_f = decodeAdpcm(f);
            if (decode_f == null) {
                return;
            }
            // Gives the WAV the same '@@@@@voltage' tail that onData writes to WAVs recorded from
            // devices.
            appendFile(decode_f, ("@@@@@"+volt).getBytes());
            RingAction ra = new RingAction(RingAction.TAG_TYPE_VOICE, tmprd, decode_f);
            // Collision handling: the key moves forward one millisecond at a time, for up to 100
            // steps, so files saved in the same second are queued one after another instead of
            // replacing each other.
            long time = f.lastModified();
            int count = 0;
            while (count < 100) {
                if (RingQueue.getActionMapper().containsKey(time)) {
                    time = time + 1;
                    count++;
                } else {
                    break;
                }
            }
            RingQueue.getActionMapper().put(time, ra);
        } else {
            if (f.exists()) {
                RingAction ra = new RingAction(RingAction.TAG_TYPE_VOICE, tmprd, f);
                long time = f.lastModified();
                int count = 0;
                while (count < 100) {
                    if (RingQueue.getActionMapper().containsKey(time)) {
                        time = time + 1;
                        count++;
                    } else {
                        break;
                    }
                }
                RingQueue.getActionMapper().put(time, ra);
            }
        }
    }
    /**
     * Decodes f into a WAV file next to it with the same base name, for example x.adpcm becomes
     * x.wav. The header is read once for the channel count, then the file is reopened, its header
     * bytes are skipped, and the rest is converted. Output goes to a .tmp file that is renamed
     * when complete, and then EventOnDecodeAdpcm is posted. Any exception returns null.
     */
    public File decodeAdpcm(final File f){
        Log.d(TAG,"decodeAdpcm:"+f.getAbsolutePath());
        try {
            // The base name ends at the first dot in the file name.
            String f_path = f.getAbsolutePath().substring(f.getAbsolutePath().lastIndexOf("/")+1).split("\\.")[0];
            String h1 = f.getAbsolutePath().substring(0,f.getAbsolutePath().lastIndexOf("/"));
            File tmpOutFile = new File(h1 +"/"+ f_path + ".tmp");
            File outputFile = new File(h1 +"/"+ f_path + ".wav");
            Log.d(TAG,"outputFile:"+outputFile.getAbsolutePath());
            FileInputStream in = new FileInputStream(f);
            FileOutputStream outTmp = new FileOutputStream(tmpOutFile);
            MyAdpcm head = new MyAdpcm(in);
            numChannels = byteToInt2(head.getCHANNEL());
            this.sampleRate = byteToInt(head.getSAMPLE_RATE());
            this.sampleRate = 16000;
            in.close();
            in = new FileInputStream(f);
            // This read consumes exactly MyAdpcm.HEADER_SIZE bytes, so the converter receives only
            // the audio data, with its length given as the file length minus the header.
            byte[] wavh = new byte[MyAdpcm.HEADER_SIZE];
            in.read(wavh);
            byte[] d1 = ImaAdpcm.convertAdpcmToWav(in,(int)f.length()-MyAdpcm.HEADER_SIZE);
            in.close();
            // The byte rate is sampleRate times channels times 2, for 16-bit samples; 16000 Hz
            // mono gives 32000.
            outTmp.write(MyWave.get_write_header(d1.length, this.sampleRate, numChannels, this.sampleRate * numChannels * 16 / 8));
            outTmp.write(d1);
            outTmp.close();
            // The rename happens only after all bytes are written, so the .wav path never names a
            // partly written file.
            tmpOutFile.renameTo(outputFile);
            EventBus.getDefault().post(new EventOnDecodeAdpcm(f,outputFile));
            return outputFile;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Parses pairs of hex digits, ignoring spaces and surrounding whitespace: "0A FF" gives {10,
     * -1}. An odd trailing digit is ignored because the length is halved.
     */
    public static byte[] hexToBytes(String hex) {
        char[] hex2char = hex.trim().replace(" ","").toCharArray();
        byte[] bytes = new byte[hex2char.length/ 2];
        int temp;
        for (int p = 0; p < bytes.length; p++) {
            temp = Character.digit(hex2char[2 * p + 1], 16) | Character.digit(hex2char[2 * p], 16) << 4;
            temp = temp > 127 ? temp - 256 : temp;
            bytes[p] = (byte) (temp & 0xff);
        }
        return bytes;
    }

     /**
      * Formats bytes for logging as hex pairs: {10, -1} gives "0A FF", and an empty array gives an
      * empty string.
      */
     public String byteToHexString(byte[] b) {
         String ret = "";
         for (int i = 0; i < b.length; i++) {
             String hexString = String.format("%02X", b[i]);
             ret += hexString + " ";
         }
         return (ret.trim());
     }
     /**
      * Little-endian: the first byte is the least significant, so {0x10, 0x04, 0, 0} gives 1040.
      * The array needs at least four bytes.
      */
     public int byteToInt(byte[] b)
     {
         return (b[0] & 0xff) + ((b[1] & 0xff) << 8) + ((b[2] & 0xff) << 16) + ((b[3] & 0xff) << 24);
     }
     /**
      * The same little-endian rule over two bytes: {0x01, 0x00} gives 1.
      */
     public int byteToInt2(byte[] b)
     {
         return (b[0] & 0xff) + ((b[1] & 0xff) << 8);
     }
     /**
      * Creates and acquires the partial wake lock once; a second call while the lock is held does
      * nothing.
      */
     private void acquireWakeLock() {
         Log.e("MyGPS", "正在申請電源鎖");
        if (null == mWakeLock) {
            PowerManager pm = (PowerManager) this.getSystemService(POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
            if (null != mWakeLock) {
                mWakeLock.acquire();
                 Log.e("MyGPS", "電源鎖申請成功");
            }
        }
    }
     /**
      * Releases the lock and clears the field, so a later acquireWakeLock can create a new one.
      */
     private void releaseWakeLock() {
         Log.e("MyGPS", "正在釋放電源鎖");
        if (null != mWakeLock) {
            mWakeLock.release();
            mWakeLock = null;
             Log.e("MyGPS", "電源鎖釋放成功");
        }

    }
    public long fileName2Time(File f){
        return fileName2Time(f.getName());
    }
    /**
     * Converts a name of the form mac_yyyy_MM_dd_HH_mm_ss.ext to epoch milliseconds in the
     * device's default time zone. A name with no dot after its first character gives 0. A name
     * with too few fields or non-numeric fields throws.
     */
    public long fileName2Time(String fileName){
        if (fileName.indexOf(".") > 0) {
            String[] nameAndExt = fileName.split("\\.");
            String[] tmp_name = nameAndExt[0].split("_");
            String mac = tmp_name[0];
            String yyyy = tmp_name[1];
            String MM = tmp_name[2];
            String dd = tmp_name[3];
            String HH = tmp_name[4];
            String mm = tmp_name[5];
            String ss = tmp_name[6];
            Calendar newDate1 = Calendar.getInstance();
            newDate1.set(Calendar.YEAR, Integer.parseInt(yyyy));
            // Calendar months are zero-based, so the month taken from the name is reduced by one.
            newDate1.set(Calendar.MONTH, Integer.parseInt(MM) - 1);
            newDate1.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dd));
            newDate1.set(Calendar.HOUR_OF_DAY, Integer.parseInt(HH));
            newDate1.set(Calendar.MINUTE, Integer.parseInt(mm));
            newDate1.set(Calendar.SECOND, Integer.parseInt(ss));
            return newDate1.getTime().getTime();
        }
        return 0;
    }

    /**
     * Stops and releases the current player and clears the field; it does nothing when no player
     * exists.
     */
    public void stop(){
        if (null != this.mediaPlayer){
            this.mediaPlayer.stop();
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
    }

    /**
     * Replaces any clip that is playing with fileName and starts it. Completion, errors and every
     * info callback all post EventMediaPlayCompltion so listeners can reset. If creating or
     * starting the player fails, it is released and the same event is posted.
     */
    public void playing(String fileName) {

        try {
            if (null != this.mediaPlayer) {
                if(this.mediaPlayer.isPlaying()){
                    stop();
                }
            }
            // MediaPlayer.create prepares the player synchronously and returns null on failure.
            // The start call below then throws into the catch block.
            this.mediaPlayer = MediaPlayer.create(this, Uri.parse(fileName));
            if (null != this.mediaPlayer) {
                this.mediaPlayer.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        EventBus.getDefault().post(new EventMediaPlayCompltion());
                    }});
                this.mediaPlayer.setOnErrorListener( new android.media.MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp,int what,int extra){
                        MLog.d(this, "onError : " + mp.toString());
                        EventBus.getDefault().post(new EventMediaPlayCompltion());
                        // Returning true marks the error as handled, so the completion listener is
                        // not called as well.
                        return true;
                    }
                });
                this.mediaPlayer.setOnInfoListener(new android.media.MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        MLog.d(this, "onInfo : " + mp.toString());
                        EventBus.getDefault().post(new EventMediaPlayCompltion());
                        return false;
                    }
                });
            }
            this.mediaPlayer.start();
        }catch (Exception e){
            stop();
            EventBus.getDefault().post(new EventMediaPlayCompltion());
            e.printStackTrace();
        }

    }


    public void createFile(String dir, String fname, byte[] data) {
        createFile( getFile(dir,fname) , data);
    }

    /**
     * Writes data over any existing contents. Errors are logged and swallowed, so callers cannot
     * tell whether the file was written.
     */
    public void createFile(File f, byte[] data) {
        try {
            if(!f.exists()){
                f.createNewFile();
            }
            FileOutputStream os = new FileOutputStream(f);
            os.write(data);
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void appendFile(String dir, String fname, byte[] data) {
        appendFile( getFile(dir,fname) , data);
    }


    /**
     * Adds data after the existing contents and creates the file when it is missing. Errors are
     * logged and swallowed.
     */
    public void appendFile(File f, byte[] data){
        try {
            if(!f.exists()){
                f.createNewFile();
            }
            FileOutputStream os = new FileOutputStream(f,true);
            os.write(data);
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public File getFile(String dir, String fname) {
        return new File(dir + "/" + fname);
    }
    /**
     * True when f resolves inside dir after both paths are made canonical, so '..' segments and
     * symbolic links are resolved first. The separator appended to the base keeps a sibling folder
     * with a longer name, such as Wave/aabbcc2 compared with Wave/aabbcc, from matching. dir
     * itself does not count as being inside.
     */
    private boolean isInDirectory(File dir, File f) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return f.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Uploads a file to the remote upload endpoint with mac, type, fname and time as form fields.
     * It runs on the caller's thread, and failures are only logged.
     */
    public void uploadFile(File dataFile,String mac,String ext){
        String fname = dataFile.getName();
        // lastModified is in milliseconds, and integer division already rounds it down to whole
        // seconds.
        long epoch = dataFile.lastModified() / 1000;
        long timestamp = (long) Math.floor(epoch);
        Map<String,String> m = new TreeMap<>();
        m.put("mac",mac);
        m.put("type",ext);
        m.put("fname",fname);
        m.put("time",timestamp+"");
        try {
            MLog.d(this,"https://app-server.example/service/android_upload.php");
            String retStr  =Http.uploadFile("https://app-server.example/service/android_upload.php", dataFile.getAbsolutePath(),m);
            MLog.d(this,"android_upload ret:" + retStr);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Thread and run flag for the ring action loop, managed the same way as httpGetT.
     */
    Thread ActionT;
    boolean isActionB = false;
    public SoundManager getSoundM(){
        return this.soundM;
    }


    /**
     * Callbacks from the local device server. onData chooses a branch by text prefix; anything
     * that matches no prefix is handled as a raw audio frame.
     */
    private OnSocketServerListener _OnSocketServerListener = new OnSocketServerListener(){
        @Override
        public void onStart() {
        }
        @Override
        public void onSend(String src,SocketChannel client) {
            Log.d(TAG, "onSend: " + src);
        }
        @Override
        public void onSend(byte[] src,SocketChannel client) {
            Log.d(TAG, "onSendbyte : " +  byteToHexString(src));
        }
        @Override
        public void onData(String src, final SocketChannel client,byte[] data) {
            // The part after the first colon is split on '-'. The MAC is the second field after
            // its first six characters, lowercased, and the voltage is the fourth field. Example:
            // a second field of 112233aabbcc gives the MAC aabbcc.
            if(src.startsWith("Logon:")){
                String[] mc = src.split(":")[1].split("-");
                String mac_str = mc[1].substring(6).toLowerCase();
                try {
                    boolean isR = false;

                    JSONObject devlist = GlobalData.getDevJA(ServerSocketService.this);
                    Iterator<?> devKeys = devlist.keys();
                    while (devKeys.hasNext( )) {
                        String keyName = (String) devKeys.next( );
                        RingDevice rda = RingDevice.toClass(devlist.optString(keyName));
                        if(rda.getMac().equals(mac_str)){
                            isR = true;
                            break;
                        }

                    }
                    // An unknown MAC gets no reply and is not recorded. A known MAC gets AT+OK, or
                    // the bootloader command when GlobalData marks an update as pending for this
                    // MAC.
                    if (isR){
                        if( GlobalData.isCanUpdate && GlobalData.updateMac.equals(mac_str)){
                            server.send(client,"AT+0001-EnterBootloader1\r\n");
                        }else {
                            server.send(client, "AT+OK\r\n");
                        }
                    }else{
                        return;
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
                // A failed reply is only logged, and the channel is still recorded. The shared
                // volt also feeds the status notification refreshed below.
                volt = mc[3];
                loginMapper.put(client, mac_str);
                voltMapper.put(client, volt);
                refreshNotification();
            }else if(src.startsWith("AT+0002+FIRMWARESTARTOK")){
                try {
                    Map mapper = firmwareMapper.get(client);
                    // index counts the blocks already sent. A channel with no transfer state gives
                    // a null mapper, and the resulting exception is logged.
                    int index = (Integer) mapper.get("index") + 1;
                    byte[] firmware = (byte[]) mapper.get("data");
                    byte[] rn = "\r\n".getBytes();

                    // The block number is zero-padded to four digits: 7 gives 0007- and 123 gives
                    // 0123-.
                    String data_index = "" + index + "-";
                    if (index < 10) {
                        data_index = "000" + index + "-";
                    } else if (index < 100) {
                        data_index = "00" + index + "-";
                    } else if (index < 1000) {
                        data_index = "0" + index + "-";
                    }
                    // Worked example for a 1300-byte image: block 1 covers bytes 0 to 511. Block 3
                    // starts at 1024, is cut off at 1300 and carries 276 bytes (hex 114). On the
                    // next OK, block 4 would start at 1536, which is at least 1300, so the end
                    // message is sent instead.
                    int data_byte_count = (index - 1) * 512;
                    // Progress is posted before the block is sent; it is the share of bytes sent
                    // before this block.
                    int percent = data_byte_count*100 / firmware.length;
                    EventBus.getDefault().post(new EventUpdate(percent));
                    if (firmware.length <= data_byte_count) {
                        // The checksum is the sum of all image bytes taken as unsigned values,
                        // kept to its low 16 bits and sent as lowercase hex without padding.
                        int sum = 0;
                        for (int j = 0; j < firmware.length; j++) {
                            sum = sum + (firmware[j] & 0xff);
                        }
                        String sum_str = Integer.toHexString(sum & 0xFFFF);
                        server.send(client, ("AT+0001+FIRMWAREEND-" + sum_str +"\r\n"));
                        // The end of a transfer clears the channel's state and the global update
                        // flags, so later logons get AT+OK again.
                        firmwareMapper.remove(client);
                        GlobalData.isCanUpdate = false;
                        GlobalData.updateMac = "";
                        EventBus.getDefault().post(new EventUpdate(100));
                    } else {
                        int data_byte_end = index * 512;
                        if (firmware.length < data_byte_end) {
                            data_byte_end = firmware.length;
                        }
                        int data_count_byte = data_byte_end - data_byte_count;
                        // The byte count is uppercase hex padded to three digits: 512 gives 200
                        // and 5 gives 005.
                        String data_count_str = Integer.toHexString(data_count_byte).toUpperCase();
                        if (data_count_str.length() == 1) {
                            data_count_str = "00" + data_count_str;
                        }
                        if (data_count_str.length() == 2) {
                            data_count_str = "0" + data_count_str;
                        }
                        String tmp = "AT+0002+FIRMWAREDATA:" + data_index + data_count_str;
                        byte[] send_msg = tmp.getBytes();
                        // The frame is the header text, then the raw block bytes, then CR LF.
                        byte[] n_byte = new byte[send_msg.length + data_count_byte + rn.length];
                        System.arraycopy(send_msg, 0, n_byte, 0, send_msg.length);
                        System.arraycopy(firmware, data_byte_count, n_byte, send_msg.length, data_count_byte);
                        System.arraycopy(rn, 0, n_byte, send_msg.length + data_count_byte, rn.length);
                        server.send(client, n_byte);
                        // index is stored only after a send that did not throw, so after an
                        // IOException the same block is sent again on the next OK.
                        mapper.put("index", index);
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }else if(src.startsWith("AT+0002+FIRMWARESTART")){
                try {
                    String url = "https://app-server.example/service/android_get_bin.php";
                    byte[] firmware = Http.GetByte(url);
                    File firmware_dir = new File("/usr/local/java/service/firmware/");
                    Map mapper = new HashMap();
                    mapper.put("data", firmware);
                    mapper.put("index", 0);
                    firmwareMapper.put(client, mapper);
                    server.send(client, ("AT+0002+FIRMWARESTART\r\n"));
                    EventBus.getDefault().post(new EventUpdate(0));
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            else if(src.startsWith("AT+WiFi_")) {
                // AT+End is sent before any other processing, so the device gets an answer even
                // when its MAC is unknown.
                try {
                    server.send(client, "AT+End\r\n");
                    String[] mc = src.split("_");
                    // The MAC is the first six characters after the first '_', lowercased.
                    String mac = mc[1].substring(0, 6).toLowerCase();
                    try {
                        String saveDir = GlobalData.getSaveDir(ServerSocketService.this);

                        if (storage == null){
                            storage = new Storage(getApplicationContext());
                        }

                        JSONObject devJA = GlobalData.getDevJA(ServerSocketService.this);
                        String volt = "";
                        Iterator<String> devKeys = devJA.keys();
                        while (devKeys.hasNext()) {
                            String keyName = devKeys.next();
                            RingDevice rd= RingDevice.toClass(devJA.optString(keyName));
                            // Only the first matching device is handled. With receiving off,
                            // nothing is written or queued, but the device list is still saved
                            // below.
                            if(rd.getMac().equals(mac)){
                                if (rd.is_recever_ring()) {
                                    String fileDir = saveDir + File.separator + "Wifi/" + mac;
                                    SimpleDateFormat SDF = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
                                    // The log name holds the MAC and the current second, in the
                                    // mac_yyyy_MM_dd_HH_mm_ss.log form that fileName2Time parses.
                                    // Its content is the voltage from the logon.
                                    String fName = mac + "_" + SDF.format(new Date()) + ".log";

                                    String ip = "";
                                    // SocketChannel.getRemoteAddress needs API 24, and its text
                                    // includes the port, which the older socket form does not.
                                    // Slashes are removed before the value is stored.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        ip = client.getRemoteAddress().toString();
                                    } else {
                                        ip = client.socket().getInetAddress().toString();
                                    }
                                    if (voltMapper.containsKey(client)) {
                                        volt = "" + voltMapper.get(client);
                                    }
                                    storage.createDirectory(fileDir);
                                    File f2 = storage.getFile(fileDir + "/" + fName);
                                    createFile(f2, volt.getBytes());
                                    rd.setIp(ip.replace("/", ""));
                                    rd.setVolt(volt);
                                    devJA.put(keyName, rd.toJsonString());
                                    EventBus.getDefault().post(new Event_AT_WiFi(volt));
                                    RingAction ra = new RingAction(RingAction.TAG_TYPE_RING, rd, f2);
                                    // Keyed directly by the log file's last-modified time, with no
                                    // check for a key already in use.
                                    RingQueue.getActionMapper().put(f2.lastModified(), ra);
                                    uploadFile(f2,mac,"log");
                                }
                                break;
                            }
                        }

                        // The device list is saved whether or not a device matched.
                        GlobalData.SaveDevice(ServerSocketService.this, devJA.toString());

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }else if(src.startsWith("AT+RecodeEnd")){
                try {
                    RingDevice rda = null;
                    String mac = "";
                    if(loginMapper.containsKey(client)) {
                        mac = loginMapper.get(client);
                    }
                    try {
                        JSONObject devlist = GlobalData.getDevJA(ServerSocketService.this);


                        Iterator<?> devKeys = devlist.keys();
                        while (devKeys.hasNext()) {
                            String keyName = (String) devKeys.next();
                            RingDevice tmpRd = RingDevice.toClass(devlist.optString(keyName));
                            if(tmpRd.getMac().equals(mac)){
                                rda = tmpRd;
                                break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    int shotdown_sec = rda == null ? 0 : rda.getShotdown_sec();
                    String shotdown_sec_ostr = "";
                    if(shotdown_sec <= 0){
                        server.send(client, "AT+End\r\n");
                    }else{
                        // The delay is padded to four digits and capped at 9999: 45 gives
                        // AT+Delay:0045,8 and 12000 gives AT+Delay:9999,8.
                        if (shotdown_sec < 10) {
                            shotdown_sec_ostr = "000" + shotdown_sec;
                        } else if (shotdown_sec < 100) {
                            shotdown_sec_ostr = "00" + shotdown_sec;
                        } else if (shotdown_sec < 1000) {
                            shotdown_sec_ostr = "0" + shotdown_sec;
                        }else if (shotdown_sec < 10000) {
                            shotdown_sec_ostr = "" + shotdown_sec;
                        }else {
                            shotdown_sec_ostr = "9999" ;
                        }

                        server.send(client, "AT+Delay:"+ shotdown_sec_ostr +",8\r\n");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }else {
                // Raw frame: when the third byte is 0x3A, the first two bytes are a chunk marker
                // and the payload starts at byte 3. Other frames are echoed back unchanged. A
                // frame shorter than three bytes throws, and the error is only logged.
                try {
                    if (data[2] == (char) Integer.parseInt("3A", 16)) {
                        // The chunk is acknowledged with its two marker bytes followed by carriage
                        // return and line feed, before the device or the file is checked.
                        final byte[] bmd = {data[0],data[1],(byte) Integer.parseInt("0D", 16),(byte) Integer.parseInt("0A", 16)};
                        try {
                            server.send(client, bmd);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        String saveDir = GlobalData.getSaveDir(ServerSocketService.this);

                        if (storage == null){
                            storage = new Storage(getApplicationContext());
                        }
                        String nmac = "";
                        if(loginMapper.containsKey(client)) {
                            nmac = loginMapper.get(client);
                        }
                        // Files go to Wave/<mac>, using the MAC recorded at logon for this
                        // channel, or an empty MAC if the channel never logged on.
                        String fileDir = saveDir + File.separator + "Wave/" + nmac;
                        SimpleDateFormat SDF = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
                        try {
                            JSONObject devJA = GlobalData.getDevJA(ServerSocketService.this);
                            Iterator<String> devKeys = devJA.keys();
                            while (devKeys.hasNext()) {
                                String keyName = devKeys.next();
                                RingDevice rd = RingDevice.toClass(devJA.optString(keyName));
                                if(rd.getMac().equals(nmac)){
                                    if (rd.is_recever_ring()) {
                                        // Marker 00 00 starts a recording. A new .adpcm file named
                                        // by MAC and current second is created from byte 3 onward.
                                        // The four little-endian bytes at positions 7 to 10 give a
                                        // length, and 40 less than that is stored as the bytes
                                        // still to come. Example: bytes 10 04 00 00 give 1040, so
                                        // 1000 more bytes are expected.
                                        if (data[0] == (char) Integer.parseInt("00", 16) && data[1] == (char) Integer.parseInt("00", 16)) {
                                            storage.createDirectory(fileDir);

                                            byte[] intBuff = new byte[4];
                                            System.arraycopy(data, 7, intBuff, 0, intBuff.length);
                                            int start_length = byteToInt(intBuff);
                                            Log.d(TAG, "start length:"+start_length);

                                            byte[] intBuff2 = new byte[data.length - 3];
                                            System.arraycopy(data, 3, intBuff2, 0, intBuff2.length);
                                            String fName = "_" + SDF.format(new Date());
                                            String fadpName = nmac + fName + ".adpcm";
                                            dataMapper.put(client, fadpName);
                                            LengthMapper.put(client, (start_length-40));
                                            File f2 = storage.getFile(fileDir + "/" + fadpName);

                                            createFile(f2, intBuff2);
                                        } else {

                                            // Any other marker continues the channel's current
                                            // file: the payload is appended and subtracted from
                                            // the remaining count. A channel with no file in
                                            // dataMapper appends nothing but still counts down.
                                            byte[] intBuff = new byte[data.length - 3];
                                            System.arraycopy(data, 3, intBuff, 0, intBuff.length);

                                            Date date = new Date();
                                            String fName = "_" + SDF.format(date);
                                            String fadpName = fName + ".adcmp";
                                            if (dataMapper.containsKey(client)) {
                                                fadpName = dataMapper.get(client);
                                                File f2 = storage.getFile(fileDir + "/" + fadpName);
                                                appendFile(f2, intBuff);
                                            }
                                            int count_length = 0;
                                            if(LengthMapper.containsKey(client)){
                                                count_length = LengthMapper.get(client) - intBuff.length;
                                                LengthMapper.put(client,count_length);
                                                // Zero or below finishes the recording: the file is
                                                // renamed to the MAC and the current second, decoded
                                                // to WAV, given the '@@@@@voltage' tail, queued as a
                                                // voice action keyed by its time, and uploaded.
                                                if(count_length <=0){
                                                    File f2 = storage.getFile(fileDir + "/" + fadpName);
                                                    String nname = nmac + "_" + SDF.format(date) + ".adpcm";
                                                    File f3 = storage.getFile(fileDir + "/" + nname);
                                                    f2.renameTo(f3);
                                                    // Decoding happens before the voltage tail is
                                                    // appended, so the tail is never fed to the ADPCM
                                                    // decoder.
                                                    File decode_f = decodeAdpcm(f3);
                                                    EventBus.getDefault().post(new Event_AT_Sound());
                                                    String volt = voltMapper.get(client);
                                                    appendFile(f3, ("@@@@@"+volt).getBytes());
                                                    //作ringtask
                                                    if (decode_f != null) {
                                                        // The WAV receives the tail and is queued only when
                                                        // decoding succeeded; the .adpcm file is uploaded
                                                        // either way.
                                                        appendFile(decode_f, ("@@@@@" + volt).getBytes());
                                                        RingAction ra = new RingAction(RingAction.TAG_TYPE_VOICE, rd, decode_f);
                                                        RingQueue.getActionMapper().put(f3.lastModified(), ra);
                                                    }
                                                    // The upload sends the renamed .adpcm file, labelled
                                                    // with type wav.
                                                    uploadFile(f3,nmac,"wav");
                                                }
                                                Log.d(TAG, "count_length:"+count_length);
                                            }
                                        }
                                    }
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        server.send(client, data);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                // Every raw frame is logged as hex after it is handled, including frames that
                // threw.
                String dataHex = byteToHexString(data);
                Log.d(TAG, "onData Hex: " + dataHex);
            }
        }
        @Override
        public void onError(String id, SocketChannel client) {
        }
        @Override
        public void onConnected(SocketChannel client) {
        }
        // Close events do nothing here, so entries in the per-channel maps remain until the
        // service ends.
        @Override
        public void onClosed(SocketChannel client) {
        }
        @Override
        public void onStop() {
        }

    };




}
