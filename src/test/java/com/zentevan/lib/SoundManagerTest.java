package com.zentevan.lib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.RingtoneManager;

import com.zentevan.lib.imaadpcm.MyWave;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;

/** The tone that J12's dialogs repeat: its play time comes from the default notification tone. */
@RunWith(RobolectricTestRunner.class)
public class SoundManagerTest {
    @Test
    public void repeatsWaitForTheNotificationTonesPlayTime() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        byte[] threeSeconds = MyWave.get_write_header(32000 * 3, 16000, 1, 32000);
        shadowOf(a.getContentResolver()).registerInputStream(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), new ByteArrayInputStream(threeSeconds));
        assertEquals(3, new SoundManager(a).TYPE_NOTIFICATION_TIME);
    }
}
