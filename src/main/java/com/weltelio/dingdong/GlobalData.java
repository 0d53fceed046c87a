/*
 * Static helpers that share one SharedPreferences file named by SP_KEY. That file holds the saved
 * device set as a JSON object string under TAG_SAVE_SETUP_DEVICE, keyed by device id. SaveDevice
 * writes that JSON locally and then posts it, with a hashed token, through HttpUtils. getDevJA,
 * getDevMacStr, getRingDevice and getNewData each parse the same stored JSON and fall back to an
 * empty object. getNewData does its posting on a new thread. The last Wi-Fi SSID and IP from
 * SaveWifi are kept in static fields.
 */
package com.weltelio.dingdong;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import com.orhanobut.logger.Logger;
import com.zentevan.lib.connect.Http;
import com.weltelio.dingdong.lib.device.RingDevice;
import com.weltelio.dingdong.lib.http.HttpUtils;
import com.weltelio.dingdong.lib.utils.HashUtil;

import java.io.IOException;
import java.util.Iterator;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GlobalData {
    public static final String url_index = "https://dingdong.example/";
    public static final String domain = "dingdong.example";
    public static final String SP_KEY = "dingdongW";
    /**
     * Kept only in memory: empty until SaveWifi records a network, and empty again after the
     * process restarts.
     */
    private static String SAVE_SSID = "";
    private static String SAVE_IP = "";

    public static final String TAG_SAVE_CMD_RING_SEC = "TAG_SAVE_CMD_RING_SEC";
    public static final String TAG_SAVE_CMD_PWD = "TAG_SAVE_CMD_PWD";
    public static final String TAG_SAVE_CMD_WIFI = "TAG_SAVE_CMD_WIFI";
    public static final String TAG_SAVE_CMD_CLOUD_IP = "TAG_SAVE_CMD_CLOUD_IP";
    public static final String TAG_SAVE_CMD_CLOUD_PORT = "TAG_SAVE_CMD_CLOUD_PORT";
    public static final String TAG_SAVE_CMD_LINK_IP = "TAG_SAVE_CMD_LINK_IP";
    public static final String TAG_SAVE_CMD_LINK_PORT = "TAG_SAVE_CMD_LINK_PORT";
    public static final String TAG_SAVE_CMD_BUZZ = "TAG_SAVE_CMD_BUZZ";
    public static final String TAG_SAVE_CMD_SHOTDOWN_SEC = "TAG_SAVE_CMD_SHOTDOWN_SEC";
    public static final String TAG_IS_FIRST_USE = "TAG_IS_FIRST_USE";
    public static final int SERVER_PORT = 5000;
    public static final int MOBILE_PORT = 5002;
    public static final String TAG_SAVE_NEWS_TIME = "TAG_SAVE_NEWS_TIME";
    public static final String TAG_SAVE_SETUP_DEVICE = "TAG_SAVE_SETUP_DEVICE";
    public static boolean isCanUpdate = false;
    private static String deviceAS = "{}";
    public static String updateMac = "";
    public static final String TAG_UPDATE_VERSION_DATA = "TAG_UPDATE_VERSION_DATA";
    public static final String TAG_HTTP_FILE_LIST = "TAG_HTTP_FILE_LIST";
    public static final String TAG_MAXTIME_WIFI = "TAG_MAXTIME_WIFI";
    public static final String TAG_MAXTIME_WAV = "TAG_MAXTIME_WAV";
    public static final String TAG_MQTT_URL = "TAG_MQTT_URL";
    public static final String TAG_DEVICE_AP_IP = "TAG_DEVICE_AP_IP";

    public static void SaveWifi(Activity act) {
        WifiManager wm = (WifiManager)act.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
            int ip = wm.getConnectionInfo().getIpAddress();
            String ipvalue= String.format("%d.%d.%d.%d",(ip & 0xff),(ip >> 8 & 0xff),(ip >> 16 & 0xff),(ip >> 24 & 0xff));
            String SSID = wm.getConnectionInfo().getSSID();
            if (SSID != null && !SSID.equals("")){
                // An SSID wrapped in double quotes loses its first and last characters, leaving
                // the bare name.
                if (SSID.startsWith("\"")) {
                    SSID = SSID.substring(1, SSID.length() - 1);
                }
                // Names starting with these two prefixes are skipped. While the phone is joined to
                // one of them, the SSID and IP of the last other network stay stored.
                if (!SSID.startsWith("WiFiRemote_") && !SSID.startsWith("WiFiGateway_")) {
                    SAVE_SSID = SSID;
                    SAVE_IP = ipvalue;
                }
            }
        } catch (Exception e) {
            // If any call above throws, the previously saved values are left as they were.
            e.printStackTrace();
        }
    }
    public static String getSaveSsid(){
        return SAVE_SSID;
    }
    public static String getSaveIp(){
        return SAVE_IP;
    }

    public static void SaveDevice(Context ctx,String setupDevices){
        // The local copy is written first, with commit, so it is kept even if the upload below
        // fails.
        setSaveString(ctx, GlobalData.TAG_SAVE_SETUP_DEVICE, setupDevices);

        String did = HashUtil.getUniquePsuedoID();
        String aid = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Unix time in seconds. The same string is hashed into tk and sent as time, so both refer
        // to one instant.
        int unix =(int)( System.currentTimeMillis() / 1000L );
        String time = ""+unix;
        String tk = HashUtil.getHash(aid+GlobalData.SP_KEY+time);
        JSONObject postDataCMSJ =new JSONObject();
        try {
            postDataCMSJ.put("did", did);
            postDataCMSJ.put("aid", aid);
            postDataCMSJ.put("tk", tk);
            postDataCMSJ.put("time",time);
            // The device JSON is sent as a string value, not as a nested object.
            postDataCMSJ.put("data",setupDevices);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = GlobalData.url_index+"WeltelioRing/"+"fcm_device.php";
        try {
            HttpUtils.Post(url,postDataCMSJ.toString(),new Callback(){
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The reply is only logged; nothing is written back to preferences.
                    Logger.d(response.isSuccessful());
                    if (response.isSuccessful()) {
                        final String retS = new String(response.body().bytes(), "UTF-8");
                        Logger.d(retS);
                    } else {
                        Logger.d(response.code());
                        Logger.d(response.message());
                        response.close();
                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void setSaveString(Context ct, String tag, String str) {
        // The lock is the tag String itself. The TAG_ constants are compile-time literals and
        // therefore interned, so callers passing the same constant share one lock.
        synchronized(tag) {
            SharedPreferences prefs = ct.getSharedPreferences(SP_KEY,Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(tag, str);
            // commit writes before it returns, so this call blocks the calling thread.
            editor.commit();
        }
    }
    public static String getSaveString(Context ct, String tag, String str) {
        SharedPreferences prefs = ct.getSharedPreferences(SP_KEY,Activity.MODE_PRIVATE);
        return prefs.getString(tag, str);
    }


    /**
     * Unlike the String, long and boolean setters, this one takes no lock on the tag.
     */
    public static void setSaveInt(Context ct, String tag, int value) {
        SharedPreferences prefs = ct.getSharedPreferences(SP_KEY, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(tag, value);
        editor.commit();
    }
    public static int getSaveInt(Context ct, String tag, int defValue) {
        SharedPreferences prefs = ct.getSharedPreferences(SP_KEY,Activity.MODE_PRIVATE);
        return prefs.getInt(tag, defValue);
    }

    public static void setSaveLong(Context ct, String tag, long value) {
        synchronized(tag) {
            SharedPreferences prefs = ct.getSharedPreferences(SP_KEY, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(tag, value);
            editor.commit();
        }
    }

    public static long getSaveLong(Context ct, String tag, long defValue) {
        SharedPreferences prefs = ct.getSharedPreferences(SP_KEY,Activity.MODE_PRIVATE);
        return prefs.getLong(tag, defValue);
    }
    public static void setSaveBoolean(Context ct, String tag, boolean value) {
        synchronized(tag) {
            SharedPreferences prefs = ct.getSharedPreferences(SP_KEY, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(tag, value);
            editor.commit();
        }
    }

    public static boolean getSaveBoolean(Context ct, String tag, boolean defValue) {
        SharedPreferences prefs = ct.getSharedPreferences(SP_KEY, Activity.MODE_PRIVATE);
        return prefs.getBoolean(tag, defValue);
    }

    /**
     * Removes every key in the shared file, including the saved devices and the MQTT URL.
     */
    public static void clear(Context ct) {
        SharedPreferences prefs = ct.getSharedPreferences(SP_KEY,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
    }

    public static String getSaveDir(Context ctx) {
        String saveDir = ctx.getExternalFilesDir(null).toString();
        // When the app's external files directory is not under the primary external storage root,
        // a path relative to that root is returned instead of an absolute one.
        if (!saveDir.startsWith(Environment.getExternalStorageDirectory().toString())) {
            saveDir ="Android/data/"+ctx.getApplicationContext().getPackageName()+"/"+"files";
        }
        return saveDir;
    }

    public static JSONObject getDevJA(Context ctx) {
        // Returns an empty object when nothing is saved or the stored text is not valid JSON.
        JSONObject json = new JSONObject();
        try {
            String devices = getSaveString(ctx, GlobalData.TAG_SAVE_SETUP_DEVICE, "{}");
            json = new JSONObject(devices);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
    public static String getDevMacStr(Context ctx,String delmet) {
        // A null delimiter becomes ",". The delimiter is appended after every mac, so two devices
        // give "AABB,CCDD," and no devices give an empty string.
        if(delmet == null){
            delmet = ",";
        }
        StringBuilder strBuilder = new StringBuilder();
        JSONObject devices = getDevJA(ctx);
        Iterator<String> itdev = devices.keys();
        while(itdev.hasNext()){
            String devId = itdev.next();
            // Reads the mac stored inside each device value, not the suffix of its key as
            // getRingDevice and getNewData do.
            RingDevice ringDevice = RingDevice.toClass(devices.optString(devId));
            strBuilder.append(ringDevice.getMac());
            strBuilder.append(delmet);
        }
        return strBuilder.toString();
    }
    /**
     * Matches against the last "_"-separated field of each key (the whole key of a type-0 device),
     * not the mac stored inside the device. Returns the first match, or null if none matches.
     */
    public static RingDevice getRingDevice(Context ctx,String mac) {
        JSONObject devices = getDevJA(ctx);
        Iterator<String> itdev = devices.keys();
        while(itdev.hasNext()){
            String devId = itdev.next();
            String[] devSp = devId.split("_");
            String devMac = devSp[devSp.length - 1];
            RingDevice ringDevice = RingDevice.toClass(devices.optString(devId));
            // mac must not be null, since equals is called on it.
            if(mac.equals(devMac)){
                return ringDevice;
            }
        }
        return null;
    }
    public static void getNewData(final Context ctx){
        // The work runs on a new thread, so the method returns at once and nothing is reported
        // back to the caller.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject devices = new JSONObject();
                try {
                    String devices_a = getSaveString(ctx, GlobalData.TAG_SAVE_SETUP_DEVICE, "{}");
                    devices = new JSONObject(devices_a);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Iterator<String> itdev = devices.keys();
                String devices_dev = "";
                // Joins each key's last "_" field with commas and no trailing comma: the keys
                // "dev_AABB" and "CCDD" give "AABB,CCDD".
                while (itdev.hasNext()) {
                    String devId = itdev.next();
                    String[] devSp = devId.split("_");
                    String mac = devSp[devSp.length - 1];
                    if (devices_dev.length() > 0) {
                        devices_dev += ",";
                    }
                    devices_dev += mac;
                }
                // Is 0 when no news time has been saved, and is sent as a string.
                long newsTime = GlobalData.getSaveLong(ctx, GlobalData.TAG_SAVE_NEWS_TIME, 0);
                JSONObject json = new JSONObject();
                try {
                    json.put("type", "log");
                    json.put("time", "" + newsTime);
                    json.put("dev", devices_dev);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    // Http.Post is called directly on this background thread and blocks it until a
                    // reply arrives.
                    String s = Http.Post("https://dingdong.example/WeltelioRing/android_get.php", json.toString());
                    Log.d("TAG", "ret===============" + s);
                    // The reply must be a JSON array; anything else throws and is caught below.
                    JSONArray datas = new JSONArray(s);
                    for (int i = 0; i < datas.length(); i++) {
                        JSONObject ss = datas.optJSONObject(i);
                        String dev = ss.optString("url");
                        long time = ss.optLong("time");

                    }
                }catch (Exception e){
                    // Network or parsing failures are printed and the thread ends.
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
