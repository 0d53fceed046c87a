/*
 * Drives the device grid screen, the QR import path, the per-device settings screen and the
 * GlobalData device helpers under Robolectric, using the helpers statically imported from
 * NewsScreenTest. Each test seeds the saved device JSON and the log and wav files with save and
 * put. It opens screens with open so the After hook can close them. It then reads results back
 * from fresh adapter rows, started intents, sent broadcasts and GlobalData. The update flags in
 * GlobalData are static, so the Before hook resets them along with the saved-file folders before
 * every test.
 */
package com.weltelio.dingdong;

import static com.weltelio.dingdong.NewsScreenTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.weltelio.dingdong.lib.device.RingDevice;
import com.weltelio.dingdong.lib.event.EventUpdate;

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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** J3 (IndexActivity), J4 (import by QR), J6 (SetupListDeviceActivity) and the device rules. */
@RunWith(RobolectricTestRunner.class)
public class DeviceScreenTest {
    /**
     * The shadow of this application records every broadcast and started service for the whole
     * test, which lastBroadcast and the service checks read back.
     */
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void clean() {
        // Saved files outlast a single test, and the J6 test sets the static update flags through
        // the update dialog, so both are reset here to keep the tests independent of their order.
        wipe(app);
        GlobalData.isCanUpdate = false;
        GlobalData.updateMac = "";
    }

    @After
    public void close() {
        // OPEN is a static list in NewsScreenTest, so this closes every screen opened through open
        // in this class as well.
        closeAll();
    }

    /**
     * Builds a fresh, unattached row for position i from the grid's adapter, with no convertView,
     * so it works before the grid is laid out.
     */
    static String label(GridView g, int i) {
        return text(g.getAdapter().getView(i, null, g), R.id.text);
    }

    /**
     * Clicks the delete checkbox of a freshly built row; the J3 assertions after each call show
     * that the adapter's selection follows such a click.
     */
    static void check(GridView g, int i) {
        ((CheckBox) g.getAdapter().getView(i, null, g).findViewById(R.id.delCheck)).performClick();
    }

    /**
     * Takes the next started activity off the shadow's queue, so each call sees a different start;
     * it fails with a NullPointerException when nothing was started.
     */
    static String started(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Returns null when nothing was broadcast; callers use it right after an action that must
     * broadcast, so a missing broadcast shows up as a NullPointerException.
     */
    Intent lastBroadcast() {
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /** The zxing capture request the scan button sends, to answer it as the scanner would. */
    static Intent scan(IndexActivity a) {
        // Exactly one capture request must go out; clearing the queue afterwards means later
        // getNextStartedActivity calls see only what the result handling starts.
        click(a, "掃描");
        Intent zx = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(ScanActivity.class.getName(), zx.getComponent().getClassName());
        assertNull("one scanner", shadowOf(a).getNextStartedActivityForResult());
        shadowOf(a).clearNextStartedActivities();
        return zx;
    }

    static void answer(IndexActivity a, Intent zx, String text) {
        // Delivers the result as the scanner would, with the text under Intents.Scan.RESULT;
        // idling runs the posted main-thread work so saved devices and broadcasts exist before the
        // assertions.
        shadowOf(a).receiveResult(zx, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, text));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- J3
    @Test
    public void deviceGridOpensSettingsDeletesSharesAndSwitchesMqtt() throws Exception {
        // One remote and one gateway; 5e7a22 gets both a Wifi log and a Wave file so its deletion
        // can be checked in both folders, while keep belongs to the device that survives.
        save(app, dev("WiFiRemote_5e7a11", "5e7a11", "Front", ""), dev("WiFiGateway_5e7a22", "5e7a22", "Back", ""));
        File keep = put(app, "Wifi/5e7a11/5e7a11_2024_01_02_10_20_30.log", "2.9".getBytes(), 0);
        put(app, "Wifi/5e7a22/5e7a22_2024_01_02_10_20_30.log", "2.9".getBytes(), 0);
        put(app, "Wave/5e7a22/5e7a22_2024_01_02_10_20_30.wav", wav(1, "2.9"), 0);
        IndexActivity a = open(IndexActivity.class, null);
        GridView g = a.findViewById(R.id.grid_device);
        // Two device cells followed by the two fixed add cells: 2 + 2 = 4.
        assertEquals(4, g.getAdapter().getCount());
        assertEquals("Front", label(g, 0));
        assertEquals("Back", label(g, 1));
        assertEquals("新增門鈴", label(g, 2));
        assertEquals("掃描新增門鈴", label(g, 3));

        // A device cell opens the settings screen with the device's JSON key, its ssid, under
        // TAG_SSID inside the TAG_BUNDLE bundle.
        shadowOf(g).performItemClick(0);
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(SetupListDeviceActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("WiFiRemote_5e7a11", settings.getBundleExtra("TAG_BUNDLE").getString("TAG_SSID"));

        // Delete works in two clicks: the first enters selection mode, check marks Back at index
        // 1, and the second removes its JSON entry and both of its folders, leaving 1 + 2 = 3
        // cells.
        click(a, "刪除");
        check(g, 1);
        click(a, "刪除");
        JSONObject saved = GlobalData.getDevJA(app);
        assertTrue(saved.has("WiFiRemote_5e7a11"));
        assertFalse(saved.has("WiFiGateway_5e7a22"));
        String dir = GlobalData.getSaveDir(app);
        assertFalse(new File(dir, "Wifi/5e7a22").exists() || new File(dir, "Wave/5e7a22").exists());
        assertTrue(keep.exists());
        assertEquals(3, g.getAdapter().getCount());

        // Share uses the same two-click pattern; the string holds type, mac and name per device,
        // each ended by @, which is the format the scanner import in J4 reads.
        click(a, "分享");
        check(g, 0);
        click(a, "分享");
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("1,5e7a11,Front@", share.getBundleExtra("TAG_BUNDLE").getString("TAG_DATA_STR"));

        click(a, "說明");
        assertEquals(NavigationActivity.class.getName(), started(a));

        // Ticking starts ForegroundService directly, while unticking sends the service's own
        // control broadcast with data stopService instead of stopping it.
        CheckBox mqtt = a.findViewById(R.id.check_mqtt);
        mqtt.performClick();
        List<String> services = new ArrayList<>();
        for (Intent i : shadowOf(app).getAllStartedServices()) services.add(i.getComponent().getClassName());
        assertTrue(services.toString(), services.contains(ForegroundService.class.getName()));
        mqtt.performClick();
        assertEquals("com.weltelio.dingdong.ForegroundService", lastBroadcast().getAction());
        assertEquals("stopService", lastBroadcast().getStringExtra("data"));

        // With devices saved, back finishes at once; with an empty device JSON, back shows a
        // confirm dialog and the screen stays open.
        a.onBackPressed();
        assertTrue(a.isFinishing());
        GlobalData.setSaveString(app, GlobalData.TAG_SAVE_SETUP_DEVICE, "{}");
        IndexActivity none = open(IndexActivity.class, null);
        none.onBackPressed();
        assertFalse(none.isFinishing());
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        assertEquals("確定要離開嗎？", text(exit.getWindow().getDecorView(), android.R.id.message));
    }

    // ---- J4
    @Test
    public void scannedCodeAddsDevicesAndLinkOpensBrowser() throws Exception {
        // Front is already saved and is listed again in the scanned code. Entries are keyed by
        // ssid, so the count is 1 + 5e7a33 + 5e7a44 + 5e7a66 = 4 and not 5.
        save(app, dev("WiFiRemote_5e7a11", "5e7a11", "Front", ""));
        IndexActivity a = open(IndexActivity.class, null);
        Intent zx = scan(a);
        answer(a, zx, "1,5e7a11,Front@1,5e7a33,Porch@2,5e7a44,Gate@0,5e7a66,Bare@");
        JSONObject saved = GlobalData.getDevJA(app);
        assertEquals(4, saved.length());
        // A leading 1 saves under a WiFiRemote_ key and a leading 2 under a WiFiGateway_ key, both
        // with the scanned name and mac.
        RingDevice porch = RingDevice.toClass(saved.getString("WiFiRemote_5e7a33"));
        RingDevice gate = RingDevice.toClass(saved.getString("WiFiGateway_5e7a44"));
        assertEquals("Porch", porch.getName());
        assertEquals("5e7a33", porch.getMac());
        assertEquals("Gate", gate.getName());
        assertEquals("5e7a44", gate.getMac());
        // After an import the service is told to resubscribe, and value lists every saved mac with
        // a ring_ prefix, joined by commas.
        assertEquals("setTopic", lastBroadcast().getStringExtra("data"));
        assertEquals("ring_5e7a11,ring_5e7a33,ring_5e7a44,ring_5e7a66", lastBroadcast().getStringExtra("value"));
        // Four devices plus the two add cells.
        assertEquals(6, ((GridView) a.findViewById(R.id.grid_device)).getAdapter().getCount());

        // A scanned link is opened in a viewer with ACTION_VIEW instead of being imported.
        answer(a, zx, "https://example.org/ring");
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.org/ring"), view.getData());

        // ScanActivity is opened with the same capture intent the index screen sent; the listener
        // records each torch change.
        ScanActivity s = open(ScanActivity.class, zx);
        List<String> torch = new ArrayList<>();
        ((DecoratedBarcodeView) s.findViewById(R.id.dbv_custom)).setTorchListener(new DecoratedBarcodeView.TorchListener() {
            @Override
            public void onTorchOn() {
                torch.add("on");
            }

            @Override
            public void onTorchOff() {
                torch.add("off");
            }
        });
        click(s, "閃光燈");
        click(s, "閃光燈");
        // Two presses must give one on and one off; comparing them avoids depending on which state
        // the torch starts in.
        assertEquals(2, torch.size());
        assertNotEquals(torch.get(0), torch.get(1));
        click(s, "取消");
        assertTrue(s.isFinishing());
    }

    // ---- J6
    @Test
    public void settingsShowFlipResetSaveAndUpdate() throws Exception {
        // Each stored field gets a distinct value so that every edit box can be matched to its
        // field.
        RingDevice d = dev("WiFiRemote_5e7a11", "5e7a11", "Front", "2.9");
        d.setIp("10.1.2.3");
        d.setShotdown_sec(5);
        d.setRing_per_sec(10);
        save(app, d);
        // The text written here is what the update dialog must display later.
        Files.write(Cloud.file("Version Description.txt").toPath(), "v9 fixes the bell".getBytes(StandardCharsets.UTF_8));
        SetupListDeviceActivity s = open(SetupListDeviceActivity.class, withSsid(SetupListDeviceActivity.class, "WiFiRemote_5e7a11"));
        View root = s.getWindow().getDecorView();
        assertEquals("Front", text(root, R.id.editTextName));
        assertEquals("10.1.2.3", text(root, R.id.editTextIP));
        assertEquals("5", text(root, R.id.editText_shotdown_sec));
        assertEquals("10", text(root, R.id.editText_ring_per_sec));
        // The icons expected for each switch on a freshly made device, in the order of switches;
        // each click must flip it to the other icon.
        int[] switches = {R.id.image_is_recever_ring, R.id.image_is_auto_pop, R.id.image_is_only_new,
            R.id.image_is_auto_play_sound, R.id.image_is_ring_keep};
        int on = R.drawable.switch_bbt_c, off = R.drawable.switch_bbt_g;
        int[] want = {on, on, off, on, off};
        for (int i = 0; i < switches.length; i++) {
            assertEquals(want[i], icon(root, switches[i]));
            s.findViewById(switches[i]).performClick();
            assertEquals(want[i] == on ? off : on, icon(root, switches[i]));
        }
        ((EditText) s.findViewById(R.id.editTextName)).setText("Attic");
        // Reset discards the unsaved name edit and the switch flips, going back to the stored
        // device, so only_new is off again.
        click(s, "重設");
        assertEquals("Front", text(root, R.id.editTextName));
        assertEquals(off, icon(root, R.id.image_is_only_new));

        // only_new is turned on again before saving so that the stored device shows that a flipped
        // switch is persisted.
        s.findViewById(R.id.image_is_only_new).performClick();
        ((EditText) s.findViewById(R.id.editTextName)).setText("Attic");
        ((EditText) s.findViewById(R.id.editText_shotdown_sec)).setText("7");
        click(s, "儲存");
        assertTrue(s.isFinishing());
        RingDevice stored = RingDevice.toClass(GlobalData.getDevJA(app).getString("WiFiRemote_5e7a11"));
        assertEquals("Attic", stored.getName());
        assertTrue(stored.is_only_new());
        assertEquals(7, stored.getShotdown_sec());
        // The ring seconds were not edited and keep their value.
        assertEquals(10, stored.getRing_per_sec());
        // Waits until the server log holds the new name, showing that a save is also reported
        // there.
        Cloud.waitFor("received/fcm_device.php.log", "Attic");

        SetupListDeviceActivity u = open(SetupListDeviceActivity.class, withSsid(SetupListDeviceActivity.class, "WiFiRemote_5e7a11"));
        click(u, "更新");
        Dialog dlg = null;
        // The update dialog appears from background work, so this polls up to 100 times at 100 ms,
        // idling the main looper each time, for about ten seconds at most.
        for (int i = 0; i < 100 && dlg == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            dlg = ShadowDialog.getLatestDialog();
        }
        assertNotNull("no update dialog", dlg);
        assertEquals("v9 fixes the bell", ((TextView) dlg.findViewById(R.id.textview_update)).getText().toString());
        // Confirming sets the static update flag and the target mac, switches the device icon and
        // shows the progress layout.
        dlg.findViewById(R.id.btn_update).performClick();
        assertTrue(GlobalData.isCanUpdate);
        assertEquals("5e7a11", GlobalData.updateMac);
        assertEquals(R.drawable.device_update, icon(u.getWindow().getDecorView(), R.id.image_device));
        assertEquals(View.VISIBLE, u.findViewById(R.id.alertLayout).getVisibility());
        // The 100 percent event is handled before post returns, since the next assertions run
        // straight after it: the percentage text shows, the layout hides and the flag clears.
        EventBus.getDefault().post(new EventUpdate(100));
        assertEquals("100%", text(u.getWindow().getDecorView(), R.id.textViewUpdateP));
        assertEquals(View.GONE, u.findViewById(R.id.alertLayout).getVisibility());
        assertFalse(GlobalData.isCanUpdate);

        SetupListDeviceActivity e = open(SetupListDeviceActivity.class, withSsid(SetupListDeviceActivity.class, "WiFiRemote_5e7a11"));
        ((EditText) e.findViewById(R.id.editText_shotdown_sec)).setText("");
        click(e, "儲存"); // not a number: the screen closes and the stored device stays
        assertTrue(e.isFinishing());
        // The empty edit left the earlier saved value of 7 in place.
        assertEquals(7, RingDevice.toClass(GlobalData.getDevJA(app).getString("WiFiRemote_5e7a11")).getShotdown_sec());
        ActivityController<SetupListDeviceActivity> none = Robolectric.buildActivity(SetupListDeviceActivity.class).create();
        assertTrue(none.get().isFinishing()); // no device named: it closes before it shows
        // This controller is not in OPEN, so it is destroyed here.
        none.destroy();
    }

    // ---- rules: ssid naming, mac list, device by key, codes that add nothing
    @Test
    public void namingMacListsAndCodesWithoutDevices() throws Exception {
        // The name comes from the text after an underscore that is not at position 0; an ssid with
        // no such underscore keeps the whole ssid as its name.
        assertEquals("5e7a11", new RingDevice("WiFiRemote_5e7a11").getName());
        assertEquals("_5e7a11", new RingDevice("_5e7a11").getName());
        assertEquals("plain", new RingDevice("plain").getName());
        GlobalData.setSaveString(app, GlobalData.TAG_SAVE_SETUP_DEVICE, "{}");
        // An empty device JSON gives an empty mac string.
        assertEquals("", GlobalData.getDevMacStr(app, null));

        save(app, dev("WiFiRemote_5e7a11", "zz", "Front", ""), dev("WiFiGateway_5e7a22", "5e7a22", "Back", ""));
        // The macs come from each device's mac field, not from its ssid, and each is followed by
        // the separator, with a comma when null is passed.
        assertEquals("zz,5e7a22,", GlobalData.getDevMacStr(app, null));
        assertEquals("zz;5e7a22;", GlobalData.getDevMacStr(app, ";"));
        // Lookup goes by the ssid suffix: 5e7a11 finds Front although its mac field is zz, and zz
        // finds nothing.
        assertEquals("Front", GlobalData.getRingDevice(app, "5e7a11").getName());
        assertEquals("Back", GlobalData.getRingDevice(app, "5e7a22").getName());
        assertNull(GlobalData.getRingDevice(app, "zz"));

        IndexActivity a = open(IndexActivity.class, null);
        Intent zx = scan(a);
        // The broadcast count is noted so the test can show that the next three results send
        // nothing.
        int sent = shadowOf(app).getBroadcastIntents().size();
        // A code without a closing @, an empty text and a cancelled scan add no device, send no
        // broadcast and start no screen.
        answer(a, zx, "1,5e7a55,Solo");
        answer(a, zx, "");
        shadowOf(a).receiveResult(zx, Activity.RESULT_CANCELED, null);
        assertEquals(2, GlobalData.getDevJA(app).length());
        assertEquals(sent, shadowOf(app).getBroadcastIntents().size());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
