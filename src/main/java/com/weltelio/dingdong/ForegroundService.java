/*
 * Runs an MQTT-driven foreground service. Each device message becomes a text passed to pupMessage,
 * and when no dialog screen is open an index screen is asked to open an MQTT dialog. onCreate
 * fills the configuration fields inherited from MqttInterfaceService, including one topic per
 * saved device and the message callback, before it calls super.onCreate. In the callback the topic
 * and payload are parsed, then the device's auto-pop flag is checked through GlobalData, and only
 * then are the text and any broadcast produced.
 */
package com.weltelio.dingdong;

import android.content.Intent;
import android.os.IBinder;

import com.weltelio.dingdong.lib.device.RingDevice;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import xyz.solririo.lib.android.notify_mqtt.MqttCallBack;
import xyz.solririo.lib.android.notify_mqtt.MqttInterfaceService;
import xyz.solririo.lib.android.notify_mqtt.UniquePsuedoID;
import xyz.solririo.lib.android.notify_mqtt.isServiceExisted;

public class ForegroundService extends MqttInterfaceService {
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {

        isNotification = false;
        recever_broadcast_action = "com.weltelio.dingdong.ForegroundService";
        send_broadcast_action = "com.weltelio.dingdong.IndexActivity";
        service_class_name = "com.weltelio.dingdong.ForegroundService";
        NotificationSetSmallIconR = R.mipmap.ic_launcher;
        NotificationTitle = "Dingdong Mqtt Service";
        NotificationChannelName = "Dingdong Service Channel";
        notificationIntent = new Intent(this, MainActivity.class);
        serviceIntent = new Intent(this,ForegroundService.class);

        // The broker address is read from preferences under TAG_MQTT_URL, with a fixed default.
        // Because it is read here, a saved change is picked up the next time the service is
        // created.
        mqtt_url = GlobalData.getSaveString(this, GlobalData.TAG_MQTT_URL, "tcp://203.0.113.10:1883");
        mqtt_clientId = UniquePsuedoID.getUniquePsuedoID();
        mqtt_user_name = "mqtt_user";
        mqtt_user_password = "MQTT_PASSWORD";
        pop_intent_key = "cron";
        // One topic per saved device. A key such as "dev_AABB", or the bare "AABB" of a type-0
        // device, subscribes to "ring_AABB": the last "_"-separated field is used.
        topicL = new ArrayList<>();
        // With nothing saved, the default "{}" gives an empty topic list. Unparsable JSON throws
        // from the constructor before any topic is added, so topicL also stays empty.
        String devices = GlobalData.getSaveString(this, GlobalData.TAG_SAVE_SETUP_DEVICE, "{}");
        try {
            JSONObject json = new JSONObject(devices);
            Iterator<String> it = json.keys();
            while(it.hasNext()){
                String key = it.next();
                String[] keySp = key.split("_");
                String mac = keySp[keySp.length - 1];
                topicL.add("ring_"+mac);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        context = this;
        _callback = new MqttCallBack<String>(){
            @Override
            public void onData(String ...sz) {
                // The callback expects the topic in sz[0] and the payload in sz[1]. Fewer values,
                // or a null in either, drops the message silently.
                if (sz == null || sz.length < 2 || sz[0] == null || sz[1] == null) {
                    return;
                }
                String topic = sz[0];

                String msg = sz[1];
                // The title is the text between the first "cron" and any second one. "x cron Door
                // 1" splits to ["x ", " Door 1"] and trims to "Door 1". A payload ending in "cron"
                // loses its trailing empty piece in split, leaves one element and is dropped.
                String[] msgSp = msg.split("cron");
                if (msgSp.length < 2) {
                    return;
                }
                String title = msgSp[1].trim();

                String[] topicSp = topic.split("_");
                if (topicSp.length < 2) {
                    return;
                }
                // The mac is the second "_" field of the topic, so "ring_AABB" gives "AABB", which
                // matches the topics built in onCreate.
                String mac = topicSp[1];
                // getRingDevice returns null for a mac with no saved entry, so unknown devices are
                // not filtered out and still pop.
                RingDevice ringDevice = GlobalData.getRingDevice(ForegroundService.this,mac);

                // Devices with auto pop turned off are ignored
                if(ringDevice!=null && !ringDevice.is_auto_pop()) {
                    return;
                }

                Date currentTime = new Date();
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String dateString = formatter.format(currentTime);
                msg = dateString+" 你 "+title+" 有新訊息";
                pupMessage(topic,msg);

                try {
                    // Nothing more is done while the socket service or any of the three dialog
                    // activities is running, so no second dialog is requested on top of an open
                    // one.
                    if (isServiceExisted.isServiceExisted(ForegroundService.this, "com.weltelio.dingdong.ServerSocketService") ||
                            isServiceExisted.isActivityExisted(ForegroundService.this, "com.weltelio.dingdong.MqttDialogActivity") ||
                            isServiceExisted.isActivityExisted(ForegroundService.this, "com.weltelio.dingdong.RingDialogActivity") ||
                            isServiceExisted.isActivityExisted(ForegroundService.this, "com.weltelio.dingdong.VoiceDialogActivity")) {



                    } else {
                        // IndexActivity is tried first, and IndexNewsActivity only when it is
                        // absent. With neither present, no broadcast is sent and the pupMessage
                        // call above is the only output.
                        boolean isActY = isServiceExisted.isActivityExisted(ForegroundService.this, "com.weltelio.dingdong.IndexActivity");
                        if (isActY) {
                            sendBroadcast("com.weltelio.dingdong.IndexActivity","popMqttDialogActivity",topic);
                        } else {
                            boolean isNews = isServiceExisted.isActivityExisted(ForegroundService.this, "com.weltelio.dingdong.IndexNewsActivity");
                            if (isNews) {
                                sendBroadcast("com.weltelio.dingdong.IndexNewsActivity","popMqttDialogActivity",topic);
                            }
                        }
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent,flags,startId);
    }

    @Override
    public void onDestroy() {


        super.onDestroy();

    }
}
