/*
 * Runs a foreground Android service that keeps one MQTT client connected to a broker, subscribes
 * it to a configurable topic list, and passes each new message on to the app as a package-scoped
 * broadcast, an optional notification, an optional callback and a rolling log. Control comes in
 * through onStartCommand, which sets FLAG_START and connects on a background thread, and through
 * mReceiver, which reacts to connectivity changes, screen-off and the command broadcasts
 * stopService, setTopic and getSatus. start_mqtt always throws away the old client and builds a
 * new one; a failure schedules a retry through reminder, and a lost connection calls start_mqtt
 * again. The client, the log and FLAG_START are static, so every instance in the process shares
 * them, and context, notificationIntent, serviceIntent and NotificationSetSmallIconR are read here
 * but never assigned, so they must be set before the service runs.
 */
package xyz.solririo.lib.android.notify_mqtt;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.orhanobut.logger.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttInterfaceService extends Service {
    public static final String CHANNEL_ID = "MqttInterfaceServiceChannel";
    public static String receverAcion="";
    public static String service_class_name="xyz.solririo.lib.android.notify_mqtt.MqttInterfaceService";
    public static final String action_packge="xyz.solririo.lib.android.notify_mqtt";
    /**
     * The service sends every outgoing status, error and message broadcast with
     * send_broadcast_action, and mReceiver takes recever_broadcast_action as its command channel.
     */
    public static String send_broadcast_action =action_packge+".send_broadcast_action";
    public static String recever_broadcast_action =action_packge+".recever_broadcast_action";

    public static final String action_network_disconnect =action_packge+".action_network_disconnect";

    /**
     * Static gate that onStartCommand sets to true and the stopService command or onDestroy
     * clears; start_mqtt and start_check do nothing while it is false, and onDestroy restarts the
     * service only while it is still true.
     */
    public static boolean FLAG_START = false;

    public ConnectivityManager connectivityManager;
    public NetworkInfo info;

    public Intent notificationIntent=null;
    public Intent popActivityIntent = null;
    public Intent popServiceIntent = null;
    public Intent serviceIntent = null;
    public String NotificationTitle="Foreground Service";
    public String NotificationChannelName="Foreground Service Channel";
    public int NotificationSetSmallIconR;

    public Context context=null;


    public boolean isNotification=false;
    /**
     * Holds the single pending retry from reminder; it is cancelled whenever a new retry is
     * scheduled and when the service is destroyed.
     */
    Timer timer;


    /**
     * setPackage limits delivery to this app's own receivers, and the text travels in the "data"
     * extra.
     */
    public void sendBroadcast(String type,String data){
        Intent intent = new Intent();
        intent.setAction(type);
        intent.setPackage(getPackageName());
        intent.putExtra("data", data);

        this.sendBroadcast(intent);
    }

    /**
     * Same as the two-argument form plus a "value" extra, which is the shape mReceiver reads for
     * the setTopic command.
     */
    public void sendBroadcast(String type,String data,String value){
        Intent intent = new Intent();
        intent.setAction(type);
        intent.setPackage(getPackageName());
        intent.putExtra("data", data);
        intent.putExtra("value", value);

        this.sendBroadcast(intent);
    }


    public String getRecever_broadcast_action() {
        return recever_broadcast_action;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction("android.intent.action.SERVICE_STATE");
        intentFilter.addAction("android.inteent.action.AIRPLANE_MODE");

        intentFilter.addAction(recever_broadcast_action);

        // RECEIVER_NOT_EXPORTED stops other apps from delivering to mReceiver, while system
        // broadcasts such as connectivity changes and screen-off still arrive; onDestroy
        // unregisters the same receiver.
        ContextCompat.registerReceiver(this, mReceiver, intentFilter, null, null, ContextCompat.RECEIVER_NOT_EXPORTED);

        sendBroadcast(MqttInterfaceService.send_broadcast_action,"onCreate");

        start_check();

    }

    /**
     * Starts a one-shot thread per onCreate that runs start_mqtt directly on itself; it checks
     * once and does not repeat, so recovery after that depends on connectionLost, reminder and the
     * connectivity receiver.
     */
    private void start_check() {
        // After 10 seconds, reconnect if the service is started but the client is not connected
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(10000);

                    if (FLAG_START) {
                        sendBroadcast(MqttInterfaceService.send_broadcast_action,"start_check");
                        if (mqttClient == null || mqttClient.isConnected() == false) {
                            start_mqtt();
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("onStartCommand", "onStartCommand");

        sendBroadcast(MqttInterfaceService.send_broadcast_action,"onStartCommand");

        // Must be set before start_mqtt_async, because start_mqtt returns at once while the flag
        // is false.
        FLAG_START = true;

        start_mqtt_async();

        // The "inputExtra" string becomes the body text of the foreground notification.
        String stringExtra = intent.getStringExtra("inputExtra");

        createNotificationChannel();

        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(NotificationTitle)
                .setContentText(stringExtra)
                .setSmallIcon(NotificationSetSmallIconR)
                .setContentIntent(pendingIntent)
                .build();

        // Id 1 belongs to the foreground notification; pupMessage posts with ids 100 and 200, so
        // message notifications never replace it.
        startForeground(1, notification);

        // START_NOT_STICKY means the system does not recreate the service after killing it;
        // restarts come only from onDestroy and the screen-off check.
        return START_NOT_STICKY;
    }

    /**
     * Notification channels exist only from API 26, so older versions skip this step and the
     * notification builder's channel id is ignored there.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    NotificationChannelName,
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Logger.d("onDestroy");

        stopForeground(true);


        unregisterReceiver(mReceiver);

        // Cancelling the pending retry stops RemindTask from calling start_mqtt after teardown.
        if (timer != null) {
            timer.cancel();
        }

        if (mqttClient != null) {
            try {
                mqttClient.disconnect();
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }

        // Clearing the static reference makes getMqttClient return null and lets the connectivity
        // branch start a fresh client later.
        mqttClient=null;

        sendBroadcast(MqttInterfaceService.send_broadcast_action,"mqtt disconnect");

        // Restart the service if it was not stopped on purpose
        if (MqttInterfaceService.FLAG_START == true) {
            // The restarted instance's onStartCommand sets the flag back to true, so clearing it
            // here does not leave the new service gated off.
            MqttInterfaceService.FLAG_START = false;
            serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startService(serviceIntent);
        }

    }

    @androidx.annotation.Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; callers talk to the service only through broadcasts.
        return null;
    }

    public BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                info = connectivityManager.getActiveNetworkInfo();
                // With no usable network the receiver only announces action_network_disconnect;
                // with a network it reconnects only when no client object exists, because an
                // existing but dropped client is left to connectionLost and the retry timer.
                if (info == null || !info.isAvailable()) {
                    Intent serviceIntent = new Intent();
                    serviceIntent.setAction(action_network_disconnect);
                    serviceIntent.setPackage(getPackageName());
                    sendBroadcast(serviceIntent);
                } else {
                    if (mqttClient == null) {
                        start_mqtt_async();
                    }
                }
            }

            // On screen-off, if the class name is missing from the running-service list, the
            // service restarts itself through serviceIntent.
            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                if (isServiceExisted.isServiceExisted(context, service_class_name) == false) {
                    context.startService(serviceIntent);
                }
            }

            if (action.equals(recever_broadcast_action)) {
                String data = intent.getStringExtra("data");

                if(data.equals("stopService")){
                    // Clearing the flag before stopSelf keeps onDestroy from starting the service
                    // again.
                    FLAG_START = false;
                    stopSelf();
                }
                if (data.equals("setTopic")) {
                    String value = intent.getStringExtra("value");
                    // The value is split on commas with no trimming: "a/b,c/d" gives ["a/b",
                    // "c/d"], and "a, b" gives "a" and " b".
                    String[] topicAry = value.split(",");

                    // The previous list is copied so start_mqtt can unsubscribe from those topics
                    // after topicL has been replaced.
                    topicL_old = topicL != null ? new ArrayList<>(topicL) : null;
                    topicL = new ArrayList<>(Arrays.asList(topicAry));
                    start_mqtt_async();
                }
                // Replies on send_broadcast_action with one of two status strings in "data",
                // chosen by whether the client is connected, and the rolling log in "log".
                if(data.equals("getSatus")){
                    String status="斷線";
                    if(mqttClient!=null && mqttClient.isConnected()==true){
                        status="已連線";
                    }

                    Intent newintent = new Intent();
                    newintent.setAction(send_broadcast_action);
                    newintent.setPackage(getPackageName());
                    newintent.putExtra("data",status);
                    newintent.putExtra("log",logmsg);
                    sendBroadcast(newintent);
                }
            }
        }
    };

    public static void init(){
    }




    public String mqtt_url = "tcp://203.0.113.10:1883";
    public String mqtt_clientId = "lion";
    public String mqtt_user_name = "mqtt_user";
    public String mqtt_user_password = "YOUR_MQTT_PASSWORD";
    public String pop_intent_key="";

    private static MqttClient mqttClient;

    /**
     * Newest-first entries, each ending in "@", kept to 100 entries by messageArrived and returned
     * by getLogMsg.
     */
    private static String logmsg="";

    public static MqttClient getMqttClient() {
        return mqttClient;
    }

    public static String getLogMsg() {
        return logmsg;
    }

    public List<String> topicL = null;
    public List<String> topicL_old=null;


    // The connect blocks until the broker answers, so the main thread starts it on its own thread.
    private void start_mqtt_async() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                start_mqtt();
            }
        }).start();
    }

    /**
     * Synchronized so that calls from start_check, the async threads, the retry timer and
     * connectionLost run one at a time on this instance. Each call closes any existing client,
     * connects a new one with in-memory persistence, unsubscribes topicL_old, then subscribes
     * every topic in topicL; any exception is broadcast and a retry is scheduled 5 seconds later.
     */
    private synchronized void start_mqtt() {
        Log.d("start_mqtt", "start_mqtt");


        sendBroadcast(MqttInterfaceService.send_broadcast_action,"start_mqtt");

        if (FLAG_START == false) {
            return;
        }

        try {

            // Closing the old client before creating the new one keeps only one live connection
            // for this client id.
            if (mqttClient != null) {
                if (mqttClient.isConnected()) {
                    // 連線存在的話,移除連線
                    mqttClient.disconnect();
                }
                // 同時將連線設為空
                mqttClient.close();
                mqttClient = null;
            }

            sendBroadcast(MqttInterfaceService.send_broadcast_action,"mqtt start connect");

            MemoryPersistence persistence = new MemoryPersistence();
            mqttClient = new MqttClient(mqtt_url, mqtt_clientId, persistence);
            mqttClient.setCallback(new MqttCallback() {
                @Override
                public void connectionLost(Throwable cause) {
                    sendBroadcast(MqttInterfaceService.send_broadcast_action,"mqtt disconnect");
                    Logger.e("connectionLost "+cause);

                    cause.printStackTrace();

                    // The reconnect runs synchronously on the client's callback thread, and a
                    // failure there goes to the retry timer through the catch block.
                    start_mqtt();
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) throws Exception {

                    synchronized (topic) {
                        SharedPreferences sharedPreferences = getSharedPreferences("MqttInterfaceService", Context.MODE_PRIVATE);
                        // The last payload of each topic is stored under the topic name in the
                        // "MqttInterfaceService" preferences, so the duplicate check still applies
                        // after the service restarts; commit writes it before the message is
                        // processed further.
                        String n = sharedPreferences.getString(topic, "");
                        // Ignore a message identical to the last one on this topic
                        if (n.equals(message.toString())) {
                            return;
                        }

                        //更新资料
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString(topic, message.toString());
                        editor.commit();
                    }

                    // Each entry starts with the local time in "yyyy-MM-dd HH:mm:ss" format, then
                    // a space and the payload.
                    String payloadstr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + message.toString();
                    Log.d("messageArrived", payloadstr);

                    Logger.e("messageArrived");
                    sendBroadcast(MqttInterfaceService.send_broadcast_action, payloadstr);

                    if (isNotification) {
                        pupMessage(topic, payloadstr);
                    }

                    // Keep only the latest 100 "@"-separated log entries
                    logmsg = payloadstr + "@" + logmsg;
                    // Trace: after the first message logmsg is "p1@", which splits into one piece
                    // and is kept. Once a 101st entry is added, the split gives 101 pieces, and
                    // only the first 100 (the newest) are rebuilt, each followed by "@".
                    if (logmsg.indexOf("@") > 0) {
                        String[] logmsgAry = logmsg.split("@");
                        if (logmsgAry.length > 100) {
                            logmsg = "";
                            for (int i = 0; i < 100; i++) {
                                logmsg = logmsg + logmsgAry[i] + "@";
                            }
                        }
                    }


                    // indexOf(...) > 0 ignores a match at position 0, but payloadstr always starts
                    // with the timestamp, so any match inside the payload counts.
                    if (popServiceIntent != null && pop_intent_key.length() > 0) {
                        if (payloadstr.indexOf(pop_intent_key) > 0) {

                            if (isServiceExisted.isServiceExisted(context, popServiceIntent) == false) {
                                startService(popServiceIntent);
                            }
                        }
                    }

                    if (popActivityIntent != null && pop_intent_key.length() > 0) {
                        if (payloadstr.indexOf(pop_intent_key) > 0) {

                            if (isServiceExisted.isActivityExisted(context, popActivityIntent) == false) {
                                startActivity(popActivityIntent);
                            }
                        }
                    }


                    // The callback gets the topic and the raw payload, without the timestamp that
                    // the broadcast and the log carry.
                    if (_callback != null) {
                        _callback.onData(new String[]{topic, message.toString()});
                    }

                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {

                    Logger.e("deliveryComplete");

                }
            });

            MqttConnectOptions options = new MqttConnectOptions();
            options.setUserName(mqtt_user_name);
            options.setPassword(mqtt_user_password.toCharArray());

            // Keep-alive is in seconds, so the client pings the broker at least once a minute when
            // idle.
            options.setKeepAliveInterval(60);//多久 ping 一次

            // With a clean session the broker forgets subscriptions between connections, which is
            // why every start_mqtt call subscribes to topicL again.
            options.setCleanSession(true);
            // 開始連線

            mqttClient.connect(options);

            // topicL_old is never cleared here, so these unsubscribes repeat on every later
            // reconnect as well.
            if (topicL_old != null) {
                for (String topic : topicL_old) {
                    mqttClient.unsubscribe(topic);
                }
            }

            if (topicL != null && topicL.size() > 0) {
                for (String topic : topicL) {
                    // QoS 2 asks the broker for exactly-once delivery of each message.
                    mqttClient.subscribe(topic, 2);
                }
            }


        } catch (Exception e) {
            e.printStackTrace();

            sendBroadcast(MqttInterfaceService.send_broadcast_action, e.getMessage());

            reminder(5);
        }
    }

    /**
     * Posts one message notification with the topic as its title and the timestamped text as its
     * body. On API 26 and later it reuses CHANNEL_ID and id 100; below that it uses big-text style
     * and id 200. Because the ids are fixed, each new message replaces the previous one.
     */
    public void pupMessage(String topic, String message) {
        Log.d("TAG", "pupMessage:" + message);

        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID).setSmallIcon(NotificationSetSmallIconR)
                .setContentTitle(topic)
                .setContentText(message)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String channel_name = "mqtt_channel_name";
            String channel_description = "mqtt_channel_description";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, channel_name, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(channel_description);
            // Register the channel with the system
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);


            NotificationManagerCompat notificationManager2 = NotificationManagerCompat.from(context);

            notificationManager2.notify(100, mBuilder.build());

        } else {
            Notification.Builder b = new Notification.Builder(context)
                    .setSmallIcon(NotificationSetSmallIconR)
                    .setContentText(message);

            NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

            Notification notification = new Notification.BigTextStyle(b)
                    .bigText(message)
                    .build();

            NotificationManagerCompat notificationManager2 = NotificationManagerCompat.from(context);

            notificationManager2.notify(200, notification);

        }


    }

    /**
     * Cancelling first keeps at most one retry pending; time is in seconds, so reminder(5)
     * schedules start_mqtt after 5000 ms.
     */
    public void reminder(int time) {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new RemindTask(), time * 1000);
    }

    private class RemindTask extends TimerTask {
        @Override
        public void run() {
            // The task is one-shot, so it cancels its own timer and then runs start_mqtt on the
            // timer thread.
            timer.cancel();

            Log.d("##123MqttException訂閱", "即時五秒重連");
            start_mqtt();
        }
    }
    /**
     * Optional listener that messageArrived calls with a two-element array of topic and payload;
     * it stays null unless set from outside.
     */
    public MqttCallBack<String> _callback =  null;

}
