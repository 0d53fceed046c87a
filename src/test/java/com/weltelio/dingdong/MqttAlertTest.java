package com.weltelio.dingdong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.weltelio.dingdong.lib.device.RingDevice;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import xyz.solririo.lib.android.notify_mqtt.MqttInterfaceService;

@RunWith(RobolectricTestRunner.class)
public class MqttAlertTest {
    /**
     * The action the service listens on for control broadcasts; send uses it.
     */
    private static final String SERVICE_ACTION = "com.weltelio.dingdong.ForegroundService";
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<ForegroundService> service;

    @Before
    public void setUp() throws Exception {
        GlobalData.setSaveString(app, GlobalData.TAG_MQTT_URL, "tcp://127.0.0.1:1883");
        // Left with its default settings, this device pops the dialog; the rules test relies on
        // that.
        RingDevice on = new RingDevice("WiFiRemote_c0ffee");
        on.setMac("c0ffee");
        RingDevice off = new RingDevice("WiFiGateway_0ff0ff");
        off.setMac("0ff0ff");
        off.setIs_auto_pop(false);
        // The bare-mac key matches the type-0 save in DeviceScreenTest.
        RingDevice bare = new RingDevice("ba5e00"); // a type-0 device is saved under its bare mac
        bare.setMac("ba5e00");
        JSONObject devices = new JSONObject().put("WiFiRemote_c0ffee", on.toJsonString())
                .put("WiFiGateway_0ff0ff", off.toJsonString()).put("ba5e00", bare.toJsonString());
        GlobalData.setSaveString(app, GlobalData.TAG_SAVE_SETUP_DEVICE, devices.toString());
    }

    @After
    public void tearDown() {
        // The flag is static and would otherwise carry a started state into the next test.
        MqttInterfaceService.FLAG_START = false;
        if (service != null) service.destroy();
    }

    /**
     * Fakes ActivityManager's task and service lists so the service sees which screen is on top
     * and whether ServerSocketService runs; null leaves the list empty.
     */
    private void running(Class<?> activity, Class<?> serviceClass) {
        ActivityManager am = app.getSystemService(ActivityManager.class);
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
        if (activity != null) {
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.topActivity = new ComponentName(app, activity);
            tasks.add(task);
        }
        shadowOf(am).setTasks(tasks);
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        if (serviceClass != null) {
            ActivityManager.RunningServiceInfo s = new ActivityManager.RunningServiceInfo();
            s.service = new ComponentName(app, serviceClass);
            services.add(s);
        }
        shadowOf(am).setServices(services);
    }

    /**
     * Returns the first posted notification whose title starts with ring_, or null when there is
     * none.
     */
    private Notification notification() {
        List<Notification> all = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        for (Notification n : all) {
            if (n.extras.getCharSequence(Notification.EXTRA_TITLE).toString().startsWith("ring_")) return n;
        }
        return null;
    }

    /**
     * Polls for up to ten seconds, every 50 ms, idling the main looper each time so that work
     * posted to it from the client's threads gets to run.
     */
    private Notification awaitNotification(String topic) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            Notification n = notification();
            if (n != null && topic.equals(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())) return n;
        }
        throw new AssertionError("no notification for " + topic);
    }

    private static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /**
     * Scans every broadcast sent since the test began and collects the value of those that ask the
     * given screen to pop the dialog.
     */
    private List<String> popsTo(String action) {
        List<String> pops = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction()) && "popMqttDialogActivity".equals(i.getStringExtra("data"))) {
                pops.add(i.getStringExtra("value"));
            }
        }
        return pops;
    }

    /**
     * Idling makes the service's receiver handle the command before send returns.
     */
    private void send(String data, String value) {
        app.sendBroadcast(new Intent(SERVICE_ACTION).putExtra("data", data).putExtra("value", value));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void brokerMessageNotifiesAndPopsTheDialogOverTheDeviceScreen() throws Exception {
        // The device screen is created, paused and reported as the top task, which is where the
        // dialog must pop.
        Robolectric.buildActivity(IndexActivity.class).setup().pause();
        running(IndexActivity.class, null);
        service = Robolectric.buildService(ForegroundService.class, new Intent(app, ForegroundService.class));
        service.create().startCommand(0, 1);
        // startCommand returns before the connection exists, so the test waits for it.
        Await.until("broker connection", MqttAlertTest::connected);
        // Kept to detect the reconnection below, since a new client instance replaces this one.
        MqttClient broker = MqttInterfaceService.getMqttClient();

        // A second client with a unique id plays the part of the device.
        MqttClient phone = new MqttClient("tcp://127.0.0.1:1883", "t3-" + System.nanoTime(), new MemoryPersistence());
        phone.connect();
        try {
            // Retained, so a message sent before the service has subscribed still reaches it.
            phone.publish("ring_c0ffee", ("cron Front " + System.nanoTime()).getBytes(StandardCharsets.UTF_8), 1, true);
            Notification n = awaitNotification("ring_c0ffee");
            // The notification text carries the name that follows cron in the payload, framed by
            // spaces.
            assertTrue(text(n), text(n).contains(" 你 Front "));
            Intent dialog = Await.started(app, new ArrayList<>(), MqttDialogActivity.class);
            assertEquals("ring_c0ffee", dialog.getStringExtra("TAG_RING_ACTION_MAC"));

            // setTopic replaces the subscriptions with the given list, which the service does by
            // connecting a new client.
            send("setTopic", "ring_beef01");
            Await.until("reconnection", () -> MqttInterfaceService.getMqttClient() != broker && connected());
            phone.publish("ring_beef01", ("cron Back " + System.nanoTime()).getBytes(StandardCharsets.UTF_8), 1, true);
            assertTrue(text(awaitNotification("ring_beef01")).contains(" 你 Back "));
        } finally {
            // An empty retained payload clears each topic's retained message on the broker, so
            // later runs do not receive these messages.
            phone.publish("ring_c0ffee", new byte[0], 1, true);
            phone.publish("ring_beef01", new byte[0], 1, true);
            phone.disconnect();
            phone.close();
        }

        // The command name is used as spelled; the reply is the last broadcast to IndexActivity
        // that carries a log extra, and its data holds the connection state.
        send("getSatus", null);
        String status = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.weltelio.dingdong.IndexActivity".equals(i.getAction()) && i.hasExtra("log")) status = i.getStringExtra("data");
        }
        assertEquals("已連線", status);

        // stopService makes the service stop itself and clear the static start flag.
        send("stopService", null);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(MqttInterfaceService.FLAG_START);
    }

    private static boolean connected() {
        MqttClient c = MqttInterfaceService.getMqttClient();
        return c != null && c.isConnected();
    }

    @Test
    public void aSlowBrokerDoesNotHoldTheMainThread() throws Exception {
        GlobalData.setSaveString(app, GlobalData.TAG_SAVE_SETUP_DEVICE, "{}"); // no topics: the connect is all
        // Port 0 picks a free local port, and the backlog of one is enough for the single client.
        try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            GlobalData.setSaveString(app, GlobalData.TAG_MQTT_URL, "tcp://127.0.0.1:" + slow.getLocalPort());
            CountDownLatch answer = new CountDownLatch(1);
            // The fake broker reads the CONNECT packet, holds its reply until the latch opens or
            // ten seconds pass, answers with the four-byte CONNACK, then reads until the client
            // closes.
            new Thread(() -> {
                try (Socket s = slow.accept()) {
                    s.getInputStream().read(new byte[256]);                // CONNECT
                    answer.await(10, TimeUnit.SECONDS);                     // answers by then in any case
                    // Packet type 0x20, remaining length 2, no flags, return code 0.
                    s.getOutputStream().write(new byte[] {0x20, 2, 0, 0});  // CONNACK: accepted
                    while (s.getInputStream().read() >= 0) { }              // until the client leaves
                } catch (Exception ignored) {
                    // the test has ended
                }
            }).start();
            service = Robolectric.buildService(ForegroundService.class, new Intent(app, ForegroundService.class)).create();
            long start = System.currentTimeMillis();
            service.startCommand(0, 1);
            // startCommand must return within five seconds although the broker has not answered
            // yet, so the connect cannot run on the main thread.
            assertTrue("the start waited for the broker", System.currentTimeMillis() - start < 5000);
            // The latch opens only after the timing check, so the connection completes after the
            // start has returned.
            answer.countDown();
            Await.until("connection to the slow broker", MqttAlertTest::connected);
        }
    }

    @Test
    public void messageRulesDecideWhatIsShownAndWhereItPops() {
        // No startCommand, so nothing connects, and the messages go straight into the service's
        // callback.
        service = Robolectric.buildService(ForegroundService.class).create();
        ForegroundService fs = service.get();
        running(IndexNewsActivity.class, null);

        fs._callback.onData("ring_c0ffee", "Front door rang");         // no "cron"
        fs._callback.onData("ringc0ffee", "cron Front");               // topic without "_"
        fs._callback.onData("ring_0ff0ff", "cron Gate");               // auto-pop off
        // None of the three messages posted a notification or sent a pop-up broadcast.
        assertNull(notification());
        assertEquals(Collections.emptyList(), popsTo("com.weltelio.dingdong.IndexNewsActivity"));

        fs._callback.onData("ring_5a5a5a", "xcron Side cron");         // unknown device is still shown
        // The payload xcron Side cron still gives the name Side, and the unknown topic becomes the
        // title.
        assertEquals("ring_5a5a5a", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(text(notification()), text(notification()).endsWith(" 你 Side 有新訊息"));
        assertEquals(Collections.singletonList("ring_5a5a5a"), popsTo("com.weltelio.dingdong.IndexNewsActivity"));

        running(IndexActivity.class, ServerSocketService.class);       // the device link alerts by itself
        // The notification is still posted, but no pop-up broadcast goes to the device screen.
        fs._callback.onData("ring_c0ffee", "cron Front");
        assertTrue(text(notification()).contains(" 你 Front "));
        assertEquals(Collections.emptyList(), popsTo("com.weltelio.dingdong.IndexActivity"));
    }
}
