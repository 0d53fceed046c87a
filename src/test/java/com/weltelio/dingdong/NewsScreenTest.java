/*
 * Tests the message list screen, the ring, sound and per-device lists and the rules behind their
 * rows, and it holds the static helpers that the other screen tests import. Tests set up their
 * state on disk: device JSON through save, logs under Wifi/<mac>, and wav and adpcm files under
 * Wave/<mac> through put. They open screens with open, which records each controller in the static
 * OPEN list so closeAll can tear it down after the test. Rows are read by asking the adapter for a
 * fresh view. Playback goes through ServerSocketService's media player, which player reaches by
 * reflection once startLink has brought the service up.
 */
package com.weltelio.dingdong;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.weltelio.dingdong.lib.device.RingDevice;
import com.weltelio.dingdong.lib.event.Event_AT_Sound;
import com.weltelio.dingdong.lib.ring_task.RingQueue;
import com.zentevan.lib.imaadpcm.MyWave;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** J2 (IndexNewsActivity), J7 (NewsList/RingList/SoundList) and the rules of the message rows. */
@RunWith(RobolectricTestRunner.class)
public class NewsScreenTest {
    static final String MAC = "5e7a11";
    /**
     * Static, so screens opened by DeviceScreenTest through open are also closed by closeAll.
     */
    static final List<ActivityController<?>> OPEN = new ArrayList<>();
    final Context ctx = RuntimeEnvironment.getApplication();

    // ---- helpers shared by the screen tests of this package
    static RingDevice dev(String ssid, String mac, String name, String volt) {
        RingDevice d = new RingDevice(ssid);
        d.setMac(mac);
        d.setName(name);
        d.setVolt(volt);
        return d;
    }

    /**
     * Replaces the whole device JSON, keyed by ssid, and stores TAG_IS_FIRST_USE as false, so
     * every test starts as a returning user.
     */
    static void save(Context c, RingDevice... ds) throws Exception {
        JSONObject o = new JSONObject();
        for (RingDevice d : ds) o.put(d.getSsid(), d.toJsonString());
        GlobalData.setSaveString(c, GlobalData.TAG_SAVE_SETUP_DEVICE, o.toString());
        GlobalData.setSaveBoolean(c, GlobalData.TAG_IS_FIRST_USE, false);
    }

    /**
     * Creates the parent folders first; a time of 0 keeps the current modification time, and a
     * positive time sets it, which the J7 lists sort by.
     */
    static File put(Context c, String path, byte[] data, long time) throws Exception {
        File f = new File(GlobalData.getSaveDir(c), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        if (time > 0) f.setLastModified(time);
        return f;
    }

    /** A 16 kHz mono wav header claiming sec seconds, then the "@@@@@volt" tail the link appends. */
    static byte[] wav(int sec, String volt) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // 16000 samples of 2 bytes in mono make 32000 bytes per second, so the header claims 32000
        // * sec data bytes although only 100 zero bytes follow; for example, sec 3 claims 96000
        // bytes and the row shows 3.
        b.writeBytes(MyWave.get_write_header(32000 * sec, 16000, 1, 32000));
        b.writeBytes(new byte[100]);
        b.writeBytes(("@@@@@" + volt).getBytes());
        return b.toByteArray();
    }

    /**
     * setup runs the screen up to resumed, and recording the controller lets closeAll pause, stop
     * and destroy it later.
     */
    static <T extends Activity> T open(Class<T> c, Intent i) {
        ActivityController<T> ac = Robolectric.buildActivity(c, i).setup();
        OPEN.add(ac);
        return ac.get();
    }

    /**
     * Screens read the ssid from a bundle stored under TAG_BUNDLE, not from a top-level extra.
     */
    static Intent withSsid(Class<?> c, String ssid) {
        Bundle b = new Bundle();
        b.putString("TAG_SSID", ssid);
        return new Intent(RuntimeEnvironment.getApplication(), c).putExtra("TAG_BUNDLE", b);
    }

    /** The link service with its sockets, once its action thread runs; playback succeeds for any file. */
    static ServiceController<ServerSocketService> startLink() throws Exception {
        // Every data source reports a 60-second duration, so prepare and start succeed for files
        // that are not real audio.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The action map is cleared and busy is set first. busy turning false then shows that the
        // new service's action thread is running; after ten seconds the helper returns anyway.
        RingQueue.getActionMapper().clear();
        RingQueue.setIsBusy(true);
        ServiceController<ServerSocketService> s = Robolectric.buildService(ServerSocketService.class).create();
        for (int i = 0; i < 100 && RingQueue.isBusy(); i++) Thread.sleep(100);
        return s;
    }

    static MediaPlayer player() throws Exception {
        // Reads the private mediaPlayer field of the running service instance; J2 expects null
        // after playback has stopped.
        Field f = ServerSocketService.class.getDeclaredField("mediaPlayer");
        f.setAccessible(true);
        return (MediaPlayer) f.get(ServerSocketService.getService());
    }

    static View row(ListView l, int i) {
        // A fresh view with no convertView reflects the adapter's data even when the list has not
        // been laid out.
        return l.getAdapter().getView(i, null, l);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static int res(Drawable d) {
        // The resource id that the drawable was inflated from, which is how the tests tell icons
        // apart.
        return shadowOf(d).getCreatedFromResId();
    }

    static int icon(View v, int id) {
        return res(((ImageView) v.findViewById(id)).getDrawable());
    }

    /**
     * Idles the main looper after the click so that posted work finishes before the caller
     * asserts.
     */
    static void click(Activity a, String label) {
        View v = find(a.getWindow().getDecorView(), label);
        assertNotNull(label, v);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search in which the first TextView with exactly this text wins; buttons are
     * TextViews, so button labels match too.
     */
    static View find(View v, String label) {
        if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), label);
            if (f != null) return f;
        }
        return null;
    }

    /** Saved files live in a folder that outlasts a test: start each test without any. */
    static void wipe(Context c) {
        // Deletes the files one level below each mac folder, then the mac folder itself; the Wave
        // and Wifi folders stay.
        for (String d : new String[] {"Wave", "Wifi"}) {
            File[] macs = new File(GlobalData.getSaveDir(c), d).listFiles();
            for (int i = 0; macs != null && i < macs.length; i++) {
                File[] fs = macs[i].listFiles();
                for (int j = 0; fs != null && j < fs.length; j++) fs[j].delete();
                macs[i].delete();
            }
        }
    }

    @Before
    public void clean() {
        wipe(ctx);
    }

    @After
    public void closeScreens() {
        closeAll();
    }

    static void closeAll() {
        for (ActivityController<?> c : OPEN) {
            try {
                // A screen that finished or was already destroyed may throw here, and it is
                // skipped so the others still close.
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already gone
            }
        }
        // Cleared so the next test's closeAll does not try the same controllers again.
        OPEN.clear();
    }

    // ---- J2
    @Test
    public void messageListShowsPlaysDeletesAndExits() throws Exception {
        // The saved volt of 2.4 is not what the rows show: the log's content 2.9 gives d1, and the
        // wav's tail 2.2 gives d5.
        save(ctx, dev("WiFiRemote_" + MAC, MAC, "Front", "2.4"));
        File log = put(ctx, "Wifi/5e7a11/5e7a11_2024_01_02_10_20_30.log", "2.9".getBytes(), 0);
        File wav = put(ctx, "Wave/5e7a11/5e7a11_2024_01_03_08_05_00.wav", wav(3, "2.2"), 0);
        File adpcm = put(ctx, "Wave/5e7a11/5e7a11_2024_01_03_08_05_00.adpcm", new byte[8], 0);
        // 5e7a99 is not a saved device, so its log is not listed and survives the delete.
        File stranger = put(ctx, "Wifi/5e7a99/5e7a99_2024_01_04_00_00_00.log", "2.9".getBytes(), 0);
        ServiceController<ServerSocketService> link = startLink();
        try {
            IndexNewsActivity a = open(IndexNewsActivity.class, null);
            assertTrue("the pop-up receiver takes this app's broadcasts only", shadowOf(RuntimeEnvironment.getApplication())
                    .getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver == a.mReceiver
                            && (w.flags & Context.RECEIVER_NOT_EXPORTED) != 0));
            ListView list = a.findViewById(R.id.sound_list);
            // The wav and its adpcm companion make a single voice row, and the log makes the
            // other; the wav has the later name time, so it comes first.
            assertEquals(2, list.getAdapter().getCount());
            View voice = row(list, 0), ring = row(list, 1);
            assertEquals("01-03 08:05", text(voice, R.id.textTime));
            assertEquals("Front", text(voice, R.id.textMsg));
            assertEquals("3\"  )))  ", text(voice, R.id.textPlayTime));
            assertEquals(R.drawable.d5, icon(voice, R.id.textvolt));
            assertEquals(R.drawable.list_voice, icon(voice, R.id.image_head));
            assertEquals("01-02 10:20", text(ring, R.id.textTime));
            assertEquals("Front", text(ring, R.id.textMsg));
            assertEquals("", text(ring, R.id.textPlayTime));
            assertEquals(R.drawable.d1, icon(ring, R.id.textvolt));
            assertEquals(R.drawable.list_ring, icon(ring, R.id.image_head));

            // populateItems lays out the child views, so getChildAt and performItemClick work on
            // real rows.
            shadowOf(list).populateItems();
            shadowOf(list).performItemClick(0);
            assertTrue(player().isPlaying());
            assertEquals(wav.getAbsolutePath(), shadowOf(player()).getSourceUri().toString());
            assertEquals(R.drawable.msg_g, res(list.getChildAt(0).findViewById(R.id.item_layout).getBackground()));
            // a ring comes in while the wav plays: the wav moves a row down, its highlight and its stop with it
            File newer = put(ctx, "Wifi/5e7a11/5e7a11_2024_01_04_09_00_00.log", "2.9".getBytes(), 0);
            // The event makes the screen reload its list, which puts the newer log at the top.
            EventBus.getDefault().post(new Event_AT_Sound());
            shadowOf(list).populateItems();
            assertEquals(R.drawable.msg_g, res(list.getChildAt(1).findViewById(R.id.item_layout).getBackground()));
            // Tapping the row that is playing stops playback, leaving no player and giving the row
            // the other background.
            shadowOf(list).performItemClick(1);
            assertNull(player());
            assertEquals(R.drawable.msg_b, res(list.getChildAt(1).findViewById(R.id.item_layout).getBackground()));

            // A long click enters delete mode, which swaps the setup button for the delete button
            // and shows the selection bar.
            list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 0);
            assertEquals(View.VISIBLE, a.findViewById(R.id.btnDelete).getVisibility());
            assertEquals(View.GONE, a.findViewById(R.id.btnSetup).getVisibility());
            assertEquals(View.VISIBLE, a.findViewById(R.id.layout_delete_list).getVisibility());
            a.findViewById(R.id.btnSelectAll).performClick();
            assertTrue(((CheckBox) row(list, 0).findViewById(R.id.delCheck)).isChecked());
            assertTrue(((CheckBox) row(list, 1).findViewById(R.id.delCheck)).isChecked());
            // Deleting the wav row also removes its adpcm companion, and afterwards the screen
            // leaves delete mode.
            a.findViewById(R.id.btnDelete).performClick();
            assertFalse(log.exists() || wav.exists() || adpcm.exists() || newer.exists());
            assertTrue(stranger.exists());
            assertEquals(0, list.getAdapter().getCount());
            assertEquals(View.VISIBLE, a.findViewById(R.id.btnSetup).getVisibility());
            assertEquals(View.GONE, a.findViewById(R.id.btnDelete).getVisibility());
            assertEquals(View.GONE, a.findViewById(R.id.layout_delete_list).getVisibility());

            a.onBackPressed();
            AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(exit.isShowing());
            // Confirming the exit dialog finishes the screen and stops the link service.
            exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(a.isFinishing());
            Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
            assertEquals(ServerSocketService.class.getName(), stopped.getComponent().getClassName());
        } finally {
            link.destroy();
        }
    }

    // ---- rules: battery icon from the voltage text, file name to time
    @Test
    public void batteryIconFollowsVoltageTextAndNamesGiveTimes() throws Exception {
        save(ctx, dev("WiFiRemote_" + MAC, MAC, "Front", ""));
        // The i-th voltage goes into a file named with day 28 - i, so the newest-first list shows
        // them in array order; 10.5 and 2 both give d7, the same as 2.0.
        String[] volts = {"3.1", "2.8", "2.7", "2.6", "2.5", "2.4", "2.3", "2.2", "2.1", "2.0", "10.5", "2"};
        int[] icons = {R.drawable.d1, R.drawable.d1, R.drawable.d2, R.drawable.d2, R.drawable.d3, R.drawable.d3,
            R.drawable.d4, R.drawable.d5, R.drawable.d6, R.drawable.d7, R.drawable.d7, R.drawable.d7};
        for (int i = 0; i < volts.length; i++) {
            put(ctx, String.format("Wifi/%s/%s_2024_01_%02d_10_00_00.log", MAC, MAC, 28 - i), volts[i].getBytes(), 0);
        }
        IndexNewsActivity a = open(IndexNewsActivity.class, null);
        ListView list = a.findViewById(R.id.sound_list);
        assertEquals(volts.length, list.getAdapter().getCount());
        for (int i = 0; i < volts.length; i++) {
            assertEquals(volts[i], icons[i], icon(row(list, i), R.id.textvolt));
        }

        // Both sides use the default time zone.
        long t = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-01-02 10:20:30").getTime();
        assertEquals(t, a.filename2time(new File("ab_2024_01_02_10_20_30.log")));
        // The result is 0 when a time field is missing, the prefix before the first underscore is
        // empty, or a field is not a number.
        assertEquals(0, a.filename2time(new File("ab_2024_01_02_10_20.log")));
        assertEquals(0, a.filename2time(new File("_2024_01_02_10_20_30.log")));
        assertEquals(0, a.filename2time(new File("ab_2024_xx_02_10_20_30.log")));
    }

    // ---- J7
    @Test
    public void deviceNewsMarksReadAndFullListsPlay() throws Exception {
        save(ctx, dev("WiFiRemote_" + MAC, MAC, "Front", "2.4"), dev("WiFiGateway_5e7a22", "5e7a22", "Back", ""));
        // The files' modification times lie 100 seconds apart, which sets the order in the ring
        // and sound lists, since both show and sort by that time.
        long t = 1_700_000_000_000L;
        File log = put(ctx, "Wifi/5e7a11/5e7a11_2023_11_14_22_13_20.log", "2.9".getBytes(), t);
        File wav = put(ctx, "Wave/5e7a11/5e7a11_2023_11_14_22_15_00.wav", wav(2, "2.9"), t + 100_000);
        File other = put(ctx, "Wifi/5e7a22/5e7a22_2023_11_14_22_16_40.log", "2.5".getBytes(), t + 200_000);
        File otherWav = put(ctx, "Wave/5e7a22/5e7a22_2023_11_14_22_18_20.wav", wav(4, "2.5"), t + 300_000);
        File undotted = put(ctx, "Wifi/5e7a11/5e7a11_2023_11_14_22_00_00", "2.7".getBytes(), t - 100_000);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
        // Clearing the static service field makes the screen see no running link; the tap on the
        // first wav must then play nothing and must not throw.
        Field running = ServerSocketService.class.getDeclaredField("service");
        running.setAccessible(true);
        running.set(null, null); // the link service has not started yet: a tap on a wav plays nothing
        SoundListActivity early = open(SoundListActivity.class, null);
        shadowOf((ListView) early.findViewById(R.id.sound_list)).populateItems();
        shadowOf((ListView) early.findViewById(R.id.sound_list)).performItemClick(0);
        ServiceController<ServerSocketService> link = startLink();
        try {
            RingListActivity rings = open(RingListActivity.class, null);
            ListView rl = rings.findViewById(R.id.sound_list);
            // The ring list holds every device's logs, newest first, and shows each file's voltage
            // content: 5e7a22 first, then 5e7a11 at time t, then the file with no extension.
            assertEquals(3, rl.getAdapter().getCount());
            assertEquals("2.5", text(row(rl, 0), R.id.textMsg));
            assertEquals(f.format(new Date(t)), text(row(rl, 1), R.id.textTime));
            assertEquals("2.7", text(row(rl, 2), R.id.textMsg)); // a name without a dot is a log too

            SoundListActivity sounds = open(SoundListActivity.class, null);
            ListView sl = sounds.findViewById(R.id.sound_list);
            // The sound list holds both devices' wavs, and a tap plays the newest one, otherWav.
            assertEquals(2, sl.getAdapter().getCount());
            assertEquals(f.format(new Date(t + 300_000)), text(row(sl, 0), R.id.textTime));
            assertEquals(")))", text(row(sl, 1), R.id.textMsg));
            shadowOf(sl).populateItems();
            shadowOf(sl).performItemClick(0);
            assertEquals(otherWav.getAbsolutePath(), shadowOf(player()).getSourceUri().toString());

            NewsListActivity news = open(NewsListActivity.class, withSsid(NewsListActivity.class, "WiFiRemote_" + MAC));
            assertEquals("Front", text(news.getWindow().getDecorView(), R.id.textView_dev_name));
            ListView nl = news.findViewById(R.id.sound_list);
            // Only this device's files appear: its wav, its log and the file with no extension.
            assertEquals(3, nl.getAdapter().getCount());
            assertEquals(f.format(new Date(t + 100_000)), text(row(nl, 0), R.id.textTime));
            // The wav row shows the 2 seconds from its header.
            assertEquals("2\"       )))  ", text(row(nl, 0), R.id.textMsg));
            assertEquals("Front呼叫 ", text(row(nl, 1), R.id.textMsg));
            // Opening the list stores the newest file time, t + 100000, as the device's read time.
            assertEquals(t + 100_000, GlobalData.getRingDevice(ctx, MAC).getRead_time());
            shadowOf(nl).populateItems();
            shadowOf(nl).performItemClick(0);
            assertEquals(wav.getAbsolutePath(), shadowOf(player()).getSourceUri().toString());

            // A null row view is enough to enter delete mode; then select all and delete remove
            // only this device's files.
            nl.getOnItemLongClickListener().onItemLongClick(nl, null, 0, 0);
            assertEquals(View.VISIBLE, news.findViewById(R.id.layout_delete_list).getVisibility());
            click(news, "全選");
            click(news, "刪除");
            assertFalse(log.exists() || wav.exists() || undotted.exists());
            assertTrue(other.exists() && otherWav.exists());
            assertEquals(0, nl.getAdapter().getCount());
            assertEquals(View.GONE, news.findViewById(R.id.layout_delete_list).getVisibility());
        } finally {
            link.destroy();
        }
    }
}
