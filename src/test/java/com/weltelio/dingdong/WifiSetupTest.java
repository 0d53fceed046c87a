/*
 * Walks the full add-device flow against a local access point that records the AT commands it
 * receives. The phone is first put on a home network. The setup screen then lists the scanned
 * networks and configures an entry for the device's access point. Joining that access point lets
 * the screen send the home network name, the password and the phone's address. Afterwards the
 * saved password, the device list and a topic broadcast are checked. Wi-Fi and connectivity state
 * are driven through Robolectric shadows.
 */
package com.weltelio.dingdong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.weltelio.dingdong.lib.device.RingDevice;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

import standin.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class WifiSetupTest {
    /**
     * The device's access point name. Its suffix a1b2c3 is the MAC expected in the saved device
     * and in the topic.
     */
    private static final String AP = "WiFiRemote_a1b2c3";
    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = app.getSystemService(WifiManager.class);

    /** What the system reports once the phone is on ssid. */
    private void join(String ssid, String bssid, String ip) throws Exception {
        // Sets the SSID, BSSID and address that getConnectionInfo returns, and marks Wi-Fi as
        // connected in ConnectivityManager. It then announces the change with CONNECTIVITY_ACTION
        // carrying the same NetworkInfo, so polled state and receivers agree.
        WifiInfo info = ShadowWifiInfo.newInstance();
        ShadowWifiInfo s = shadowOf(info);
        s.setSSID(ssid);
        s.setBSSID(bssid);
        s.setInetAddress(InetAddress.getByName(ip));
        shadowOf(wifi).setConnectionInfo(info);
        NetworkInfo net = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, net);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, net));
    }

    private static String row(ListView list, int i) {
        // Assumes each row view is a TextView and reads its text.
        return ((TextView) list.getAdapter().getView(i, null, list)).getText().toString();
    }

    @Test
    public void addsADeviceThroughItsAccessPoint() throws Exception {
        // Clears the private static SAVE_IP through reflection before the first launch.
        Field savedIp = GlobalData.class.getDeclaredField("SAVE_IP");
        savedIp.setAccessible(true);
        savedIp.set(null, "");
        ActivityController<WifiScanSetupNewActivity> bare = Robolectric.buildActivity(WifiScanSetupNewActivity.class).create();
        assertTrue(bare.get().isFinishing()); // nothing to set up: it closes before it shows
        bare.destroy();

        // The access point address is set to loopback, so the device traffic reaches the local
        // listener opened on port 8080 below.
        GlobalData.setSaveString(app, GlobalData.TAG_DEVICE_AP_IP, "127.0.0.1");
        join("HomeNet", "11:22:33:44:55:66", "10.1.2.3");
        List<ScanResult> scan = Arrays.asList(ShadowScanResult.newInstance("HomeNet", "11:22:33:44:55:66", "", -40, 2412),
                ShadowScanResult.newInstance(AP, "aa:bb:cc:a1:b2:c3", "", -50, 2437));
        shadowOf(wifi).setScanResults(scan);

        try (DeviceStandIn.AccessPoint ap = DeviceStandIn.accessPoint(8080)) {
            IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
            index.btnAdd(null);
            ActivityController<WifiScanSetupNewActivity> controller =
                    Robolectric.buildActivity(WifiScanSetupNewActivity.class, shadowOf(index).getNextStartedActivity()).setup();
            WifiScanSetupNewActivity setup = controller.get();
            ListView list = setup.findViewById(R.id.scan_list);
            // the screen asks for the location permission, then scans once the answer resumes it
            assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    shadowOf(setup).getLastRequestedPermission().requestedPermissions);
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            controller.pause().resume();
            Await.until("scan rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
            assertEquals("HomeNet", row(list, 0));
            assertEquals(AP, row(list, 1));
            int apNetwork = -1;
            // Configured SSIDs are stored in quotes, so the match wraps AP in quotes.
            for (WifiConfiguration c : wifi.getConfiguredNetworks()) {
                if (c.SSID.equals("\"" + AP + "\"")) apNetwork = c.networkId;
            }
            assertTrue("no network entry for the access point", apNetwork != -1);

            ((EditText) setup.findViewById(R.id.editText_pwd)).setText("secret9");
            setup.btn_setup_all(null);
            assertEquals(apNetwork, wifi.getConnectionInfo().getNetworkId()); // the phone is told to join it
            join(AP, "aa:bb:cc:a1:b2:c3", "192.168.4.2");
            Await.until("setup to finish", setup::isFinishing);
            controller.pause();

            // These are the exact commands the access point received, in order. They carry the
            // home SSID and the password typed above, and the link command carries the phone's
            // home address and port 5002.
            assertEquals(Arrays.asList("AT+WIFISET=HomeNet;secret9", "AT+CLOUD", "AT+LINK2=TCP;10.1.2.3;5002",
                    "AT+BUZZ=1", "AT+RST"), prefixes(ap.commands()));
            assertEquals("secret9", GlobalData.getSaveString(app, GlobalData.TAG_SAVE_CMD_PWD, ""));
            JSONObject devices = new JSONObject(GlobalData.getSaveString(app, GlobalData.TAG_SAVE_SETUP_DEVICE, "{}"));
            assertEquals("a1b2c3", RingDevice.toClass(devices.getString(AP)).getMac());
            String topics = null;
            // If several ForegroundService broadcasts have data setTopic, the last one supplies
            // the checked value.
            for (Intent i : shadowOf(app).getBroadcastIntents()) {
                if ("com.weltelio.dingdong.ForegroundService".equals(i.getAction()) && "setTopic".equals(i.getStringExtra("data"))) {
                    topics = i.getStringExtra("value");
                }
            }
            assertEquals("ring_a1b2c3", topics);
        }
    }

    /** AT+CLOUD is kept to its name: its host and port are the device's own business. */
    private static List<String> prefixes(List<String> commands) {
        // Works on a copy, so the recorded list stays as it is. Only entries starting with
        // AT+CLOUD= are shortened.
        String[] out = commands.toArray(new String[0]);
        for (int i = 0; i < out.length; i++) {
            if (out[i].startsWith("AT+CLOUD=")) out[i] = "AT+CLOUD";
        }
        return Arrays.asList(out);
    }
}
