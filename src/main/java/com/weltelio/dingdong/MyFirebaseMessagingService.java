/*
 * Handles Firebase Cloud Messaging callbacks. A new token is registered with the push server. Any
 * message carrying a data payload asks the running ServerSocketService, if there is one, to cancel
 * its notification, stops the sound and starts that service. Notification payloads are only
 * logged. Registration builds a JSON record of device ids, the token, a time-based hash and a
 * brand/model/version string, then posts it asynchronously and logs the reply.
 */
package com.weltelio.dingdong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.orhanobut.logger.Logger;
import com.weltelio.dingdong.lib.http.HttpUtils;
import com.weltelio.dingdong.lib.utils.HashUtil;
import com.weltelio.dingdong.lib.utils.SystemUtil;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMessagingService";

    public MyFirebaseMessagingService() {
        super();
    }

    @Override
    public void onNewToken(String token) {
        // Each new token is sent at once through the static helper, with this service as the
        // Context.
        sendRegistrationToServer(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            // Only the presence of data matters here. Its contents are logged but never read,
            // because ServerSocketService is started with a plain intent.
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            // getService() returns null when the service is not running. Any failure while
            // cancelling is swallowed, so the service start below still happens.
            try {
                if (ServerSocketService.getService() != null) {
                    ServerSocketService.getService().cancelNotificationManager();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d(TAG, "start service in FCM ");
            ServerSocketService.stopSound();
            Intent intnetService = new Intent(this, ServerSocketService.class);
            // If the service is already running, startService delivers the intent to that instance
            // instead of creating a second one.
            startService(intnetService);
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Title: " + remoteMessage.getNotification().getTitle());
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            Log.d(TAG, "Message Notification Tag: " + remoteMessage.getNotification().getTag());
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     */
    private void sendNotification(String title, String messageBody, String id) {
        // Every failure, including channel creation, is caught and printed, so a notification that
        // fails to appear shows up only in the log.
        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null)
                return;
            Intent intent = new Intent(this, MainActivity.class);
            // NEW_TASK is needed to start an activity from a service context. CLEAR_TASK makes a
            // tap replace the app's existing task with a fresh MainActivity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, id)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setSmallIcon(getIcon())
                    .setContentTitle(title)
                    .setContentText(messageBody)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                    .setContentIntent(pendingIntent);
            // From Android O the builder's channel id must name an existing channel, so a channel
            // is created under the same id, with the title as its name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(id, title, NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setDescription(messageBody);
                notificationChannel.enableLights(true);
                notificationChannel.enableVibration(true);

                notificationManager.createNotificationChannel(notificationChannel);
            }
            notificationBuilder.setContentIntent(pendingIntent).setChannelId(id);
            Notification notification = notificationBuilder.build();
            // With the fixed id 0, each new notification replaces the previous one instead of
            // stacking.
            notificationManager.notify(0 /* ID of notification */, notification);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    private int getIcon() {
        // getIdentifier returns 0 when no drawable named ic_launcher exists, which triggers the
        // fallback to the application's declared icon. If that lookup fails too, 0 is returned.
        int icon = getResources().getIdentifier("ic_launcher", "drawable", getPackageName());
        if (icon == 0) {
            try {
                icon = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).icon;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return icon;
    }

    public static void sendRegistrationToServer(final Context ctx, String token) {
        String unique_device_id = HashUtil.getUniquePsuedoID();
        String android_id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        // This is seconds since the epoch as a decimal string. The same string is sent as "time"
        // and also fed into the hash below.
        String time = (int) (System.currentTimeMillis() / 1000L) + "";

        // "tk" hashes the Android ID, a fixed string and the time above, so its value changes with
        // every registration.
        String devID_Time_hash = HashUtil.getHash(android_id + "<HASH_SALT>" + time);
        String desc = SystemUtil.getDeviceBrand() + ",";
        desc += SystemUtil.getSystemModel() + ",";
        desc += SystemUtil.getSystemVersion();
        JSONObject json = new JSONObject();
        try {
            json.put("did", unique_device_id);
            json.put("aid", android_id);
            json.put("fcm", token);
            json.put("tk", devID_Time_hash);
            json.put("time", time);
            json.put("desc", desc);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // The post runs asynchronously. The callback only logs the status and body, so the
            // caller never learns whether registration succeeded.
            HttpUtils.Post("https://push.example/api/fcm_reg.php", json.toString(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();

                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    Logger.d(response.isSuccessful());
                    if (response.isSuccessful()) {
                        final String body = new String(response.body().bytes(), "UTF-8");
                        Logger.d(body);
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
}
