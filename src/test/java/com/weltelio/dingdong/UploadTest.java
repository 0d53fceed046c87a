/*
 * Checks that GlobalData sends saved device data to the cloud. SaveDevice stores the device list
 * and posts it with the Android ID, a device id, the time and a hash token. getNewData posts a log
 * query naming the MACs of the saved devices. Both tests build their list with devices() and find
 * their post by a MAC that only that test uses.
 */
package com.weltelio.dingdong;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.provider.Settings;

import com.weltelio.dingdong.lib.device.RingDevice;
import com.weltelio.dingdong.lib.utils.HashUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J13: the device list and the log query go to the cloud. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the first log line containing mark, parsed as JSON, or fails with mark as the
     * message.
     */
    static JSONObject posted(String log, String mark) throws Exception {
        for (String l : Cloud.waitFor("received/" + log, mark).split("\n")) {
            if (l.contains(mark)) return new JSONObject(l);
        }
        throw new AssertionError(mark);
    }

    static String devices(String... macs) throws Exception {
        JSONObject jo = new JSONObject();
        for (String m : macs) {
            RingDevice d = new RingDevice("WiFiRemote_" + m);
            d.setMac(m);
            // Each entry is keyed by SSID, e.g. "WiFiRemote_7e5701", and holds the device's JSON
            // as a string value, so the list nests JSON inside strings.
            jo.put(d.getSsid(), d.toJsonString());
        }
        return jo.toString();
    }

    @Test
    public void saveDeviceKeepsTheListAndPostsItSigned() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1d7e57");
        String list = devices("7e5701", "7e5702");
        GlobalData.SaveDevice(app, list);
        assertEquals(list, GlobalData.getSaveString(app, GlobalData.TAG_SAVE_SETUP_DEVICE, ""));
        JSONObject p = posted("fcm_device.php.log", "7e5702");
        assertEquals(list, p.getString("data"));
        assertEquals("a1d7e57", p.getString("aid"));
        assertEquals(HashUtil.getUniquePsuedoID(), p.getString("did"));
        // The token is the hash of the Android ID, then SP_KEY, then the posted time, so it can be
        // recomputed from the post itself.
        assertEquals(HashUtil.getHash("a1d7e57" + GlobalData.SP_KEY + p.getString("time")), p.getString("tk"));
        // Compared as doubles, with a tolerance of 60 seconds.
        assertEquals(System.currentTimeMillis() / 1000, p.getLong("time"), 60);
    }

    @Test
    public void getNewDataPostsTheLogQueryOfTheSavedDevices() throws Exception {
        GlobalData.setSaveString(app, GlobalData.TAG_SAVE_SETUP_DEVICE, devices("7e5703", "7e5704"));
        GlobalData.setSaveLong(app, GlobalData.TAG_SAVE_NEWS_TIME, 1234567L);
        GlobalData.getNewData(app);
        JSONObject p = posted("android_get.php.log", "7e5703");
        assertEquals("log", p.getString("type"));
        assertEquals("1234567", p.getString("time"));
        // The MACs are joined by commas, in the order of the saved list.
        assertEquals("7e5703,7e5704", p.getString("dev"));
    }
}
