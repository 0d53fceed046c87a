/*
 * Robolectric tests of the cloud history sync run by ServerSocketService. Each test registers
 * device 7e57f1 and removes its earlier files, both locally and in the cloud server's folder. It
 * then drops new files there, starts the service and waits for the fetched copies, decoded WAV,
 * saved voltage and alert activities. File names are dated ahead of the current time, so they come
 * after the device was added.
 */
package com.weltelio.dingdong;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.weltelio.dingdong.lib.device.RingDevice;
import com.weltelio.dingdong.lib.ring_task.RingQueue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import standin.DeviceStandIn;

/** J11: ServerSocketService's client asks the cloud for history each second and fetches the new files. */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<ServerSocketService> svc;
    /**
     * Gathers every activity start across calls to Await.started, so earlier-started intents are
     * not lost.
     */
    final List<Intent> started = new ArrayList<>();

    @After
    public void tearDown() {
        // Destroying the service stops its polling before the next test; the static action queue
        // is cleared as well.
        if (svc != null) svc.destroy();
        RingQueue.getActionMapper().clear();
    }

    Intent startedOf(Class<?> c) throws Exception {
        return Await.started(app, started, c);
    }

    /** A cloud file name of the mac, dated seconds from now (after the device was added). */
    static String name(long inSeconds, String ext) {
        // Truncates to whole seconds and then shifts ahead; e.g. 120 names a time two minutes from
        // now, formatted in local time.
        long t = (System.currentTimeMillis() / 1000 + inSeconds) * 1000;
        // The 7-character prefix is followed by the 19-character date, which is why the test later
        // cuts substring(7, 26).
        return "7e57f1_" + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date(t)) + ext;
    }

    File local(String kind, String name) {
        return new File(GlobalData.getSaveDir(app), kind + "/7e57f1/" + name);
    }

    String volt() {
        // Reads the device back from the saved device list to get its current voltage.
        return RingDevice.toClass(GlobalData.getDevJA(app).optString("WiFiRemote_7e57f1")).getVolt();
    }

    /** The device 7e57f1, with no files of it kept here or in the cloud by an earlier test. */
    void device() throws Exception {
        RingDevice d = new RingDevice("WiFiRemote_7e57f1");
        d.setMac("7e57f1");
        // Replaces the whole saved device list with this single device.
        GlobalData.setSaveString(app, GlobalData.TAG_SAVE_SETUP_DEVICE, new JSONObject().put(d.getSsid(), d.toJsonString()).toString());
        for (String kind : new String[] {"Wave", "Wifi"}) {
            for (File dir : new File[] {new File(GlobalData.getSaveDir(app), kind + "/7e57f1"), Cloud.file(kind)}) {
                // Deletes only this mac's files, both locally and in the cloud folder; listFiles
                // returns null for a missing folder, which is skipped.
                File[] old = dir.listFiles((x, n) -> n.startsWith("7e57f1_"));
                if (old != null) for (File f : old) f.delete();
            }
        }
    }

    @Test
    public void newCloudFilesAreListedFetchedDecodedAndQueued() throws Exception {
        device();
        // The log is dated one second after the wave, so it is the newer of the two.
        String wave = name(120, ".adpcm"), log = name(121, ".log");
        // The file is IMA ADPCM behind a WAV header, followed by the "@@@@@" marker and voltage
        // text.
        byte[] adpcm = DeviceStandIn.encodeImaAdpcm(DeviceStandIn.tone(1000, 0.3, 16000));
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(DeviceStandIn.wavHeader(adpcm.length));
        b.write(adpcm);
        b.write("@@@@@3.9".getBytes());
        Files.write(Cloud.file("Wave/" + wave).toPath(), b.toByteArray());
        Files.write(Cloud.file("Wifi/" + log).toPath(), "3.8".getBytes());

        // startCommand runs onStartCommand, which sets the client polling.
        svc = Robolectric.buildService(ServerSocketService.class).create().startCommand(0, 1);
        // Every fetched name is recorded in the saved file list.
        Await.until("file list", () -> {
            String l = GlobalData.getSaveString(app, GlobalData.TAG_HTTP_FILE_LIST, "");
            return l.contains(wave) && l.contains(log);
        });
        // A fetched log raises the MQTT dialog, tagged with this mac.
        assertTrue(startedOf(MqttDialogActivity.class).getStringExtra("TAG_RING_ACTION_MAC").endsWith("_7e57f1"));
        // The .adpcm is decoded into a .wav beside it, and the voice dialog receives that path.
        File wav = local("Wave", wave.replace(".adpcm", ".wav"));
        assertEquals(wav.getAbsolutePath(), startedOf(VoiceDialogActivity.class).getStringExtra("TAG_RING_FILE_NAME"));
        // The downloaded file is kept byte for byte, trailer included.
        assertArrayEquals(b.toByteArray(), Files.readAllBytes(local("Wave", wave).toPath()));
        java.nio.ByteBuffer pcm = java.nio.ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // Offset 24 holds the sample rate and offset 40 the data size, at least four PCM bytes per
        // ADPCM byte.
        assertEquals(16000, pcm.getInt(24));
        assertTrue(pcm.getInt(40) >= adpcm.length * 4);
        assertEquals("3.8", new String(Files.readAllBytes(local("Wifi", log).toPath())));
        // The log's content becomes the device's saved voltage.
        Await.until("volt saved", () -> "3.8".equals(volt()));
        long max = GlobalData.getSaveLong(app, GlobalData.TAG_MAXTIME_WIFI, 0);
        // The newest fetched log's name time, parsed in local time, becomes TAG_MAXTIME_WIFI.
        assertEquals(new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").parse(log.substring(7, 26)).getTime(), max);

        // the client keeps asking from the newest time: a later log is fetched too
        String later = name(180, ".log");
        Files.write(Cloud.file("Wifi/" + later).toPath(), "3.6".getBytes());
        Await.until("later log", () -> "3.6".equals(volt()) && local("Wifi", later).exists());
        // The stored maximum advances to the later log's time.
        assertTrue(GlobalData.getSaveLong(app, GlobalData.TAG_MAXTIME_WIFI, 0) > max);
    }

    @Test
    public void aFetchedWavIsQueuedAndAnAdpcmThatDoesNotDecodeIsNot() throws Exception {
        device();
        String broken = name(120, ".adpcm"), wav = name(121, ".wav");
        // Ten bytes cannot hold its header, so no voice alert is raised for it, while the ready
        // .wav is queued directly.
        Files.write(Cloud.file("Wave/" + broken).toPath(), new byte[10]); // shorter than its header
        Files.write(Cloud.file("Wave/" + wav).toPath(), NewsScreenTest.wav(1, "3.9"));

        svc = Robolectric.buildService(ServerSocketService.class).create().startCommand(0, 1);
        assertEquals(local("Wave", wav).getAbsolutePath(), startedOf(VoiceDialogActivity.class).getStringExtra("TAG_RING_FILE_NAME"));
    }
}
