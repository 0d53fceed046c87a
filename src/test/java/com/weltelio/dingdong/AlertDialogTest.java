/*
 * Robolectric tests for the ring, voice-message and MQTT alert activities. Each test builds the
 * intent extras an activity reads and launches it. It then checks the text, background colour,
 * window flags, wake lock, media player and shared RingQueue state, and presses buttons by their
 * label. Helpers such as wipe, put, dev, save, open, click, text, icon, player, startLink and wav
 * come from NewsScreenTest's static imports. Static RingQueue and ScreenLock state is reset before
 * every test, since it otherwise carries over between tests.
 */
package com.weltelio.dingdong;

import static com.weltelio.dingdong.NewsScreenTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;

import com.weltelio.dingdong.lib.ScreenLock;
import com.weltelio.dingdong.lib.device.RingDevice;
import com.weltelio.dingdong.lib.ring_task.RingAction;
import com.weltelio.dingdong.lib.ring_task.RingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;

/** J12: the ring, voice and MQTT alert screens. */
@RunWith(RobolectricTestRunner.class)
public class AlertDialogTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void clean() {
        wipe(app);
        RingQueue.getActionMapper().clear();
        RingQueue.setIsBusy(false);
        // Releases any unlock held from an earlier test, so the wake-lock checks see only this
        // test's lock.
        ScreenLock.releaseUnlock();
    }

    @After
    public void close() {
        closeAll();
    }

    /**
     * Assumes a plain ColorDrawable background; any other drawable type throws ClassCastException.
     */
    static int background(View v) {
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    /**
     * Extras the voice dialog reads: the file's modification time as action id, its path, device
     * name, action type 2 and autoplay. Screen status true marks the screen as on.
     */
    Intent voice(File f, boolean autoplay) {
        return new Intent(app, VoiceDialogActivity.class).putExtra("TAG_RING_ACTION_ID", f.lastModified())
            .putExtra("TAG_RING_FILE_NAME", f.getAbsolutePath()).putExtra("TAG_RING_RD_NAME", "Front")
            .putExtra("TAG_RING_RA_TYPE", 2).putExtra("TAG_RING_IS_AUTOPLAY", autoplay)
            .putExtra("TAG_SCREEN_STATUS", true);
    }

    /**
     * The message is "ring_" plus the mac; the dialog shows it verbatim, and the mac decides
     * whether the dialog stays open.
     */
    Intent mqtt(String mac) {
        return new Intent(app, MqttDialogActivity.class).putExtra("TAG_RING_ACTION_MAC", "ring_" + mac);
    }

    @Test
    public void ringDialogNamesDeviceAndWakesScreenWhenOff() throws Exception {
        // The log's modification time becomes the key of its RingQueue entry and the action id
        // passed in the intent.
        File log = put(app, "Wifi/5e7a11/5e7a11_2024_01_02_10_20_30.log", "2.9".getBytes(), 1_700_000_000_000L);
        RingQueue.getActionMapper().put(log.lastModified(), new RingAction(1, dev("WiFiRemote_5e7a11", "5e7a11", "Front", ""), log));
        Intent i = new Intent(app, RingDialogActivity.class).putExtra("TAG_RING_ACTION_ID", log.lastModified())
            .putExtra("TAG_SCREEN_STATUS", false);
        ActivityController<RingDialogActivity> c = Robolectric.buildActivity(RingDialogActivity.class, i).setup();
        RingDialogActivity r = c.get();
        assertFalse(r.isFinishing());
        assertEquals("Front有新鈴響", text(r.getWindow().getDecorView(), R.id.textViewMsg));
        // Started with the screen off, the dialog is black and shows over the lock screen; the
        // voice dialog, started with the screen on, is transparent instead.
        assertEquals(Color.BLACK, background(r.findViewById(R.id.ring_dialog_top_layout)));
        assertTrue((r.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
        // Screen-off start acquires a wake lock, and the dialog takes its action out of the queue.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertTrue(RingQueue.getActionMapper().isEmpty());
        click(r, "關閉");
        assertTrue(r.isFinishing());
        // Destroying the activity releases the wake lock.
        c.pause().stop().destroy();
        assertFalse(lock.isHeld());

        // With the queue now empty, the same intent finds no action, so the activity finishes
        // during create.
        assertTrue(Robolectric.buildActivity(RingDialogActivity.class, i).create().get().isFinishing());
    }

    @Test
    public void voiceDialogPlaysAndStopsTheMessage() throws Exception {
        File wav = put(app, "Wave/5e7a11/5e7a11_2024_01_03_08_05_00.wav", wav(3, "2.9"), 0);
        // The service is destroyed in finally, so it never outlives this test.
        ServiceController<ServerSocketService> link = startLink();
        try {
            VoiceDialogActivity v = open(VoiceDialogActivity.class, voice(wav, true));
            View root = v.getWindow().getDecorView();
            assertEquals("Front 有一則語音訊息", text(root, R.id.textViewMsg));
            assertEquals(Color.TRANSPARENT, background(v.findViewById(R.id.voice_dialog_top_layout)));
            // Autoplay starts the player on the given file immediately, and RingQueue reports busy
            // while it plays.
            assertTrue(player().isPlaying());
            assertEquals(wav.getAbsolutePath(), shadowOf(player()).getSourceUri().toString());
            assertTrue(RingQueue.isBusy());
            // While playing, the play icon is the plain variant and stop is the "_no" one; after
            // stopping, the two swap.
            assertEquals(R.drawable.play, icon(root, R.id.imageview_play));
            assertEquals(R.drawable.stop_no, icon(root, R.id.imageview_stop));
            // Stopping releases the player entirely and frees the queue.
            click(v, "停止");
            assertNull(player());
            assertFalse(RingQueue.isBusy());
            assertEquals(R.drawable.play_no, icon(root, R.id.imageview_play));
            assertEquals(R.drawable.stop, icon(root, R.id.imageview_stop));
            click(v, "播放");
            assertTrue(player().isPlaying());
            click(v, "關閉");
            assertNull(player());
            assertTrue(v.isFinishing());

            // Without autoplay nothing plays until the play button is pressed.
            ActivityController<VoiceDialogActivity> quiet = Robolectric.buildActivity(VoiceDialogActivity.class, voice(wav, false)).setup();
            assertNull(player());
            assertEquals(R.drawable.play_no, icon(quiet.get().getWindow().getDecorView(), R.id.imageview_play));
            click(quiet.get(), "播放");
            assertTrue(RingQueue.isBusy());
            quiet.pause().stop().destroy(); // closed while the message plays: the queue is free again
            assertFalse(RingQueue.isBusy());
        } finally {
            link.destroy();
        }
    }

    @Test
    public void mqttDialogShowsMessageClosesPerDeviceAndGoesHome() throws Exception {
        // Three saved devices: one normal, one with auto pop-up off and one with ring reception
        // off.
        RingDevice noPop = dev("WiFiRemote_5e7a22", "5e7a22", "Side", "");
        noPop.setIs_auto_pop(false);
        RingDevice deaf = dev("WiFiRemote_5e7a33", "5e7a33", "Rear", "");
        deaf.setIs_recever_ring(false);
        save(app, dev("WiFiRemote_5e7a11", "5e7a11", "Front", ""), noPop, deaf);

        MqttDialogActivity m = open(MqttDialogActivity.class, mqtt("5e7a11"));
        assertFalse(m.isFinishing());
        assertEquals("ring_5e7a11", text(m.getWindow().getDecorView(), R.id.textViewMsg));
        click(m, "關閉");
        assertTrue(m.isFinishing());
        // Closing starts MainActivity with CLEAR_TOP, bringing back the main screen already on the
        // stack.
        Intent home = shadowOf(m).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // For a device with auto pop-up off or ring reception off, the dialog finishes during
        // create.
        assertTrue(Robolectric.buildActivity(MqttDialogActivity.class, mqtt("5e7a22")).create().get().isFinishing());
        assertTrue(Robolectric.buildActivity(MqttDialogActivity.class, mqtt("5e7a33")).create().get().isFinishing());
    }
}
