/*
 * Robolectric tests that drive ServerSocketService's device port 5002 with DeviceStandIn clients
 * and raw sockets. Each test saves its devices, starts the service and plays one device exchange:
 * logon, ring, voice upload, firmware update or recording end. It then checks replies, local
 * files, alert activities, notifications, EventBus events and what reached the cloud folder.
 * RingQueue, GlobalData's update mark and ServerSocketService's sound are static, so they are
 * reset around each test.
 */
package com.weltelio.dingdong;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.weltelio.dingdong.lib.device.RingDevice;
import com.weltelio.dingdong.lib.event.EventUpdate;
import com.weltelio.dingdong.lib.event.Event_AT_WiFi;
import com.weltelio.dingdong.lib.ring_task.RingAction;
import com.weltelio.dingdong.lib.ring_task.RingQueue;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.*;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import standin.DeviceStandIn;

/** J10 device link through ServerSocketService's port 5002, J12's hand-off from the ring queue, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class DeviceLinkTest {
    Application app;
    ServiceController<ServerSocketService> svc;
    final List<Intent> started = new ArrayList<>();
    /**
     * A concurrent list, because subscribers run on whichever thread posts the event while the
     * test thread reads.
     */
    final List<Object> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        RingQueue.getActionMapper().clear();
        // Clears any update mark left by an earlier test, since a mark changes the logon reply.
        GlobalData.isCanUpdate = false;
        GlobalData.updateMac = "";
        // Registration lets the two @Subscribe methods record voltage texts and update progress.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        if (svc != null) svc.destroy();
        ServerSocketService.stopSound();
        RingQueue.getActionMapper().clear();
    }

    @Subscribe
    public void on(Event_AT_WiFi e) { events.add(e.getMsg()); }

    @Subscribe
    public void on(EventUpdate e) { events.add(e.getP()); }

    static RingDevice dev(String mac) {
        RingDevice d = new RingDevice("WiFiRemote_" + mac);
        d.setMac(mac);
        return d;
    }

    /**
     * Overwrites the saved device list with exactly these devices, keyed by ssid.
     */
    void save(RingDevice... ds) throws Exception {
        JSONObject jo = new JSONObject();
        for (RingDevice d : ds) jo.put(d.getSsid(), d.toJsonString());
        GlobalData.setSaveString(app, GlobalData.TAG_SAVE_SETUP_DEVICE, jo.toString());
    }

    RingDevice saved(String mac) {
        return RingDevice.toClass(GlobalData.getDevJA(app).optString("WiFiRemote_" + mac));
    }

    /** The app's folder kind/mac, emptied (files stay between runs under the relative save dir). */
    File dir(String kind, String mac) {
        // Deletes only files, not subfolders, then makes sure the folder exists.
        File d = new File(GlobalData.getSaveDir(app), kind + "/" + mac);
        File[] fs = d.listFiles();
        if (fs != null) for (File f : fs) f.delete();
        d.mkdirs();
        return d;
    }

    void start() throws Exception {
        svc = Robolectric.buildService(ServerSocketService.class).create().startCommand(0, 1);
        // Waits until the listening socket accepts a connection before any client is sent.
        Await.until("port 5002", () -> {
            try (Socket s = new Socket("127.0.0.1", 5002)) { return true; } catch (IOException e) { return false; }
        });
    }

    Intent startedOf(Class<?> c) throws Exception {
        Intent i = Await.started(app, started, c);
        // Clearing after each match lets a later call find a new start of the same class rather
        // than the old one.
        started.clear();
        return i;
    }

    static File only(File d, String ext) {
        File[] fs = d.listFiles((x, n) -> n.endsWith(ext));
        // Shows the matching names in the failure message when the count is not exactly one.
        assertEquals(Arrays.toString(fs), 1, fs.length);
        return fs[0];
    }

    @Test
    public void ringFromSavedDeviceIsLoggedSavedAlertedAndUploaded() throws Exception {
        File logs = dir("Wifi", "7e57a1");
        save(dev("7e57a1"));
        start();
        // The logon id is "001122" plus the mac, and the service matches that mac against the
        // saved devices.
        DeviceStandIn d = new DeviceStandIn("127.0.0.1", 5002, "0011227e57a1", "3.7");
        assertEquals("AT+OK", d.logon());
        // Logon alone updates the foreground notification, whose text ends with ":" and the
        // voltage.
        Await.until("volt in notification", () -> String.valueOf(shadowOf(svc.get()).getLastForegroundNotification()
                .extras.getCharSequence(Notification.EXTRA_TEXT)).endsWith(":3.7"));
        assertEquals("AT+End", d.ring());
        d.close();

        Intent ring = startedOf(RingDialogActivity.class);
        File log = only(logs, ".log");
        // The log is named with the mac and a six-part date and holds the voltage; its
        // modification time is the ring action id.
        assertTrue(log.getName().matches("7e57a1_\\d{4}(_\\d\\d){5}\\.log"));
        assertEquals("3.7", new String(Files.readAllBytes(log.toPath())));
        assertEquals(log.lastModified(), ring.getLongExtra("TAG_RING_ACTION_ID", 0));
        // Exactly one voltage event is posted for the ring.
        assertEquals(List.of("3.7"), events);
        assertEquals("3.7", saved("7e57a1").getVolt());
        assertTrue(saved("7e57a1").getIp(), saved("7e57a1").getIp().startsWith("127.0.0.1"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The ring posts notification 1001, whose text begins with the mac.
        Await.until("ring notification", () -> shadowOf(nm).getNotification(1001) != null);
        assertTrue(shadowOf(nm).getNotification(1001).extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("7e57a1"));
        // The log is uploaded to the cloud folder under the same name.
        Cloud.waitFor("Wifi/" + log.getName(), "3.7");
    }

    @Test
    public void quietDevicesRingLeavesTheQueueForTheNextRing() throws Exception {
        // Two devices: a quiet one with auto pop-up off and a normal one.
        File quietLogs = dir("Wifi", "7e57a4"), doorLogs = dir("Wifi", "7e57a5");
        RingDevice quiet = dev("7e57a4");
        quiet.setIs_auto_pop(false);
        save(quiet, dev("7e57a5"));
        start();
        DeviceStandIn q = new DeviceStandIn("127.0.0.1", 5002, "0011227e57a4", "3.7");
        assertEquals("AT+OK", q.logon());
        assertEquals("AT+End", q.ring());
        q.close();
        // The quiet ring is still logged, posted and uploaded, but its queue entry is dropped
        // without a dialog.
        Await.until("quiet ring logged", () -> !events.isEmpty());
        Cloud.waitFor("Wifi/" + only(quietLogs, ".log").getName(), "3.7"); // uploaded after it is queued
        Await.until("quiet ring dropped", () -> RingQueue.getActionMapper().isEmpty());

        DeviceStandIn door = new DeviceStandIn("127.0.0.1", 5002, "0011227e57a5", "3.7");
        assertEquals("AT+OK", door.logon());
        assertEquals("AT+End", door.ring());
        door.close();
        // startedOf would have caught a dialog for the quiet ring first, so matching the door
        // log's time shows none was opened.
        Intent ring = startedOf(RingDialogActivity.class);
        assertEquals(only(doorLogs, ".log").lastModified(), ring.getLongExtra("TAG_RING_ACTION_ID", 0));
    }

    @Test
    public void voiceMessageIsDecodedAlertedUploadedAndAnsweredWithDelay() throws Exception {
        File waves = dir("Wave", "7e57a2");
        RingDevice dv = dev("7e57a2");
        // Shut-down seconds 5 come back zero-padded as 0005 in the Delay reply to the voice
        // upload.
        dv.setShotdown_sec(5);
        save(dv);
        start();
        DeviceStandIn d = new DeviceStandIn("127.0.0.1", 5002, "0011227e57a2", "3.5");
        assertEquals("AT+OK", d.logon());
        assertEquals("AT+Delay:0005,8", d.voice());
        d.close();

        // The voice dialog receives the decoded .wav path, a device name equal to the mac here,
        // type 2 and autoplay on.
        Bundle x = startedOf(VoiceDialogActivity.class).getExtras();
        File adpcm = only(waves, ".adpcm"), wav = only(waves, ".wav");
        assertTrue(adpcm.getName().matches("7e57a2_\\d{4}(_\\d\\d){5}\\.adpcm"));
        assertEquals(wav.getAbsolutePath(), x.getString("TAG_RING_FILE_NAME"));
        assertEquals("7e57a2", x.getString("TAG_RING_RD_NAME"));
        assertEquals(2, x.getInt("TAG_RING_RA_TYPE"));
        assertTrue(x.getBoolean("TAG_RING_IS_AUTOPLAY"));
        // 16 kHz PCM of the device's tone: 4 output bytes per ADPCM byte, samples close to the original
        short[] tone = DeviceStandIn.tone(1000, 0.3, 16000);
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(16000, b.getInt(24));
        // The data size is two bytes per tone sample.
        assertEquals(tone.length * 2, b.getInt(40));
        // The first 200 samples are skipped while the decoder's step grows from index 0; after
        // that a gap of up to 1500 is allowed.
        for (int i = 200; i < tone.length; i++) assertEquals("sample " + i, tone[i], b.getShort(44 + 2 * i), 1500);
        // The uploaded .adpcm keeps its RIFF header and contains the marker followed by the
        // voltage.
        String up = Cloud.waitFor("Wave/" + adpcm.getName(), "@@@@@3.5");
        assertTrue(up.startsWith("RIFF"));
    }

    @Test
    public void firmwareUpdateSendsCloudFirmwareInNumberedChunksAndChecksum() throws Exception {
        // Ten full 512-byte chunks plus an 80-byte tail make 5200 bytes.
        byte[] fw = new byte[10 * 512 + 80];
        // A fixed seed keeps the firmware bytes the same on every run.
        new Random(7).nextBytes(fw);
        Files.write(Cloud.file("firmware.bin").toPath(), fw);
        save(dev("7e57a3"));
        // Marking this mac makes its logon reply the boot loader command instead of AT+OK.
        GlobalData.isCanUpdate = true;
        GlobalData.updateMac = "7e57a3";
        start();
        DeviceStandIn d = new DeviceStandIn("127.0.0.1", 5002, "0011227e57a3", "3.6");
        assertEquals("AT+0001-EnterBootloader1", d.logon());
        d.close(); // the device restarts into its boot loader
        // update() returns the bytes the device received, which must match the cloud file.
        assertArrayEquals(fw, d.update());
        d.close();

        assertEquals("AT+0001+FIRMWAREEND-" + DeviceStandIn.checksum(fw), d.endLine());
        // Each chunk line is a 4-digit sequence number and a hex length: 200 for 512 bytes and 050
        // for 80, numbered 1 to 11.
        List<String> chunks = d.transcript().stream().filter(l -> l.contains("FIRMWAREDATA:"))
                .map(l -> l.substring(l.indexOf(':') + 1)).collect(Collectors.toList());
        List<String> want = new ArrayList<>();
        for (int i = 1; i <= 10; i++) want.add(String.format("%04d-200 [512 bytes]", i));
        want.add("0011-050 [80 bytes]");
        assertEquals(want, chunks);
        // After the update the mark is cleared from GlobalData.
        Await.until("update unmarked", () -> !GlobalData.isCanUpdate && "".equals(GlobalData.updateMac));
        // Update progress events start at 0, end at 100 and include 49 among at least 12 values.
        assertEquals(0, events.get(0));
        assertEquals(100, events.get(events.size() - 1));
        assertTrue(events.toString(), events.contains(49) && events.size() >= 12);
    }

    /**
     * Logs on as the mac over a raw socket, sends AT+RecodeEnd and returns the reply line; the 5 s
     * timeout turns a missing reply into an exception.
     */
    String recodeEnd(String mac) throws IOException {
        try (Socket s = new Socket("127.0.0.1", 5002)) {
            s.setSoTimeout(5000);
            BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream()));
            s.getOutputStream().write(("Logon:RING-001122" + mac + "-V1-3.7-\r\n").getBytes());
            assertEquals("AT+OK", r.readLine());
            s.getOutputStream().write("AT+RecodeEnd\r\n".getBytes());
            return r.readLine();
        }
    }

    @Test
    public void logonAnswersOnlySavedDevicesAndRecodeEndPadsShutDownSeconds() throws Exception {
        // Shut-down seconds are padded to four digits and capped at 9999 (12345 gives 9999); the
        // last device, with 0, is the update target.
        int[] secs = {42, 123, 1234, 12345, 0};
        RingDevice[] ds = new RingDevice[secs.length];
        for (int i = 0; i < secs.length; i++) {
            ds[i] = dev("7e57b" + i);
            ds[i].setShotdown_sec(secs[i]);
        }
        save(ds);
        GlobalData.isCanUpdate = true;
        GlobalData.updateMac = "7e57b4"; // another device is marked for update
        start();
        // An unsaved mac gets no logon reply, so logon returns null once the timeout passes.
        assertNull(new DeviceStandIn("127.0.0.1", 5002, "0011227e57ff", "3.7").timeout(1500).logon());
        assertEquals("AT+Delay:0042,8", recodeEnd("7e57b0"));
        assertEquals("AT+Delay:0123,8", recodeEnd("7e57b1"));
        assertEquals("AT+Delay:1234,8", recodeEnd("7e57b2"));
        assertEquals("AT+Delay:9999,8", recodeEnd("7e57b3"));
        // The marked device receives the boot loader command.
        assertEquals("AT+0001-EnterBootloader1",
                new DeviceStandIn("127.0.0.1", 5002, "0011227e57b4", "3.7").logon());
        GlobalData.isCanUpdate = false;
        // Once the mark is lifted, a device with 0 seconds gets AT+End instead of a Delay.
        assertEquals("AT+End", recodeEnd("7e57b4"));
        try (Socket s = new Socket("127.0.0.1", 5002)) { // no logon: no device to read the seconds from
            s.setSoTimeout(5000);
            s.getOutputStream().write("AT+RecodeEnd\r\n".getBytes());
            assertEquals("AT+End", new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
        }
    }

    /**
     * Queues an action keyed by time, backed by an empty file whose modification time is that key;
     * type 1 gets a .log file, any other type a .wav.
     */
    RingAction action(int type, RingDevice rd, long time) throws IOException {
        File f = new File(app.getCacheDir(), "a" + time + (type == 1 ? ".log" : ".wav"));
        f.createNewFile();
        f.setLastModified(time);
        RingAction ra = new RingAction(type, rd, f);
        RingQueue.getActionMapper().put(time, ra);
        return ra;
    }

    @Test
    public void queueShowsTheRingKeepOfTheRingGroupThenTheVoice() throws Exception {
        // Queue keys in time order: ring c0, ring c1 with ring keep, voice c2, ring c3.
        RingDevice keep = dev("7e57c1");
        keep.setIs_ring_keep(true);
        action(1, dev("7e57c0"), 1_000_000);
        action(1, keep, 2_000_000);
        RingAction voice = action(2, dev("7e57c2"), 3_000_000);
        action(1, dev("7e57c3"), 4_000_000);
        start();

        // Of the ring group, the dialog shows the ring-keep device's action.
        Intent ring = startedOf(RingDialogActivity.class);
        assertEquals(2_000_000, ring.getLongExtra("TAG_RING_ACTION_ID", 0));
        // the other rings of the group are dropped; the shown one is left for its dialog to take
        Await.until("group dropped", () -> RingQueue.getActionMapper().keySet().equals(Set.of(2_000_000L, 3_000_000L)));
        // Creating and destroying the dialog takes its action, so the queue moves on to the voice.
        Robolectric.buildActivity(RingDialogActivity.class, ring).create().destroy();
        Bundle x = startedOf(VoiceDialogActivity.class).getExtras();
        assertEquals(3_000_000, x.getLong("TAG_RING_ACTION_ID"));
        assertEquals(voice.getF().getAbsolutePath(), x.getString("TAG_RING_FILE_NAME"));
    }

    @Test
    public void onlyNewDeviceKeepsItsNewest21Records() throws Exception {
        RingDevice only = dev("7e57d1"), all = dev("7e57d2");
        only.setIs_only_new(true);
        File wifi = dir("Wifi", "7e57d1"), wave = dir("Wave", "7e57d1"), other = dir("Wifi", "7e57d2");
        // Dated over a day back, with t0 plus i seconds ordering the files by i.
        long t0 = System.currentTimeMillis() - 100_000_000L;
        Set<String> keep = new HashSet<>();
        for (int i = 0; i < 24; i++) {
            // 24 records for 7e57d1: every eighth (i = 0, 8, 16) is a .wav in Wave and the rest
            // are logs in Wifi; 7e57d2 gets 24 logs too.
            String n = String.format("7e57d1_2020_01_01_00_00_%02d", i) + (i % 8 == 0 ? ".wav" : ".log");
            File f = new File(i % 8 == 0 ? wave : wifi, n), g = new File(other, "7e57d2_2020_01_01_00_00_" + i + ".log");
            Files.write(f.toPath(), "1".getBytes());
            Files.write(g.toPath(), "1".getBytes());
            f.setLastModified(t0 + i * 1000L);
            g.setLastModified(t0 + i * 1000L);
            // The three oldest (i = 0 to 2) are expected to go, which leaves 21.
            if (i >= 3) keep.add(n);
        }
        save(only, all);
        start();
        Await.until("old records deleted", () -> wifi.list().length + wave.list().length == 21);
        Set<String> left = new HashSet<>(Arrays.asList(wifi.list()));
        left.addAll(Arrays.asList(wave.list()));
        assertEquals(keep, left);
        // The device without only-new keeps all 24.
        assertEquals(24, other.list().length);
    }

    @Test
    public void fileName2TimeReadsTheNameInLocalTime() {
        // get() returns the service without running its lifecycle.
        ServerSocketService s = Robolectric.buildService(ServerSocketService.class).get();
        // The name's date is read in the system time zone.
        long want = LocalDateTime.of(2024, 12, 5, 7, 8, 9).atZone(ZoneId.systemDefault()).toEpochSecond();
        assertEquals(want, s.fileName2Time("7e57e1_2024_12_05_07_08_09.adpcm") / 1000);
        // A File argument is read by its name, and unpadded fields such as 5_7_8_9 parse to the
        // same time.
        assertEquals(want, s.fileName2Time(new File("x/7e57e1_2024_12_5_7_8_9.log")) / 1000);
        // A name with no extension gives 0.
        assertEquals(0, s.fileName2Time("7e57e1_2024_12_05_07_08_09"));
    }
}
