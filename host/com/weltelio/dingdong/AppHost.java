package com.weltelio.dingdong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start: runs the app under Robolectric, its host here, from the launcher MainActivity
 * (build/start.sh). The host does its part and no more: it starts the activities and services the
 * app asks for, closes the ones the app finishes or stops, prints each screen that shows (activity
 * and its texts), and keeps the app running for host.seconds. With host.scan set, it plays the
 * camera once: the first time the device screen shows, it taps "scan" and returns that QR text.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private String shown = "";

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GlobalData.setSaveString(app, GlobalData.TAG_MQTT_URL, "tcp://127.0.0.1:1883");
        GlobalData.setSaveString(app, GlobalData.TAG_DEVICE_AP_IP, "127.0.0.1");
        String scan = System.getProperty("host.scan", "");
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("host.seconds", 60);

        activities.add(Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup());
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            startAsked(app);
            closeFinished(app);
            Activity top = activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
            print(top);
            if (!scan.isEmpty() && top instanceof IndexActivity) {
                ((IndexActivity) top).btnScan(null);
                Intent asked = shadowOf(top).getNextStartedActivityForResult().intent;
                shadowOf(app).clearNextStartedActivities();
                shadowOf(top).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, scan));
                System.out.println("host: scanned " + scan);
                scan = "";
            }
            Thread.sleep(100);
        }
        for (int i = activities.size() - 1; i >= 0; i--) {
            activities.get(i).pause().stop().destroy();
        }
        for (ServiceController<? extends Service> s : services.values()) {
            s.destroy();
        }
    }

    @SuppressWarnings("unchecked")
    private void startAsked(Application app) throws Exception {
        Intent i;
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            if (i.getComponent() == null) {
                System.out.println("host: outside the app: " + i);
                continue;
            }
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
            activities.add(Robolectric.buildActivity(c, i).setup());
        }
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            String name = i.getComponent().getClassName();
            ServiceController<? extends Service> s = services.get(name);
            if (s == null) {
                s = Robolectric.buildService((Class<? extends Service>) Class.forName(name), i).create();
                services.put(name, s);
            }
            s.withIntent(i).startCommand(0, 1);
        }
        while ((i = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> s = services.remove(i.getComponent().getClassName());
            if (s != null) {
                s.destroy();
            }
        }
    }

    private void closeFinished(Application app) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (activities.get(i).get().isFinishing()) {
                activities.remove(i).pause().stop().destroy();
            }
        }
        for (ServiceController<? extends Service> s : new ArrayList<>(services.values())) {
            if (shadowOf(s.get()).isStoppedBySelf()) {
                services.values().remove(s);
                s.destroy();
            }
        }
    }

    private void print(Activity top) {
        StringBuilder sb = new StringBuilder();
        if (top != null) {
            sb.append("== ").append(top.getClass().getSimpleName()).append('\n');
            texts(top.getWindow().getDecorView(), sb);
        }
        if (!sb.toString().equals(shown)) {
            shown = sb.toString();
            System.out.print(shown);
        }
    }

    private static void texts(View v, StringBuilder sb) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append("  ").append(v.getClass().getSimpleName()).append(": ").append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }
}
