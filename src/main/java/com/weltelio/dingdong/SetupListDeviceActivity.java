/*
 * Lets the user edit the saved settings of one ring device, picked by the SSID passed in the
 * launching intent, and start a device update. On each resume, initData parses the saved JSON
 * object (one device JSON string per SSID key), loads the matching entry into rd and fills the
 * form. Switch clicks and the name watcher change only rd, and btnSave writes rd back into
 * deviceJA and stores it. btnUpdate fetches a description over HTTP on a worker thread and shows a
 * dialog whose accept button sets GlobalData.isCanUpdate and updateMac. While the screen is
 * started, EventUpdate events from EventBus drive the percentage overlay.
 */
package com.weltelio.dingdong;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zentevan.lib.connect.Http;
import com.weltelio.dingdong.lib.device.RingDevice;
import com.weltelio.dingdong.lib.event.EventUpdate;

import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class SetupListDeviceActivity extends Activity {

    private static final String TAG = "SetupListDeviceActivity";

    /**
     * The caller must put a Bundle under TAG_BUNDLE that holds the device SSID under TAG_SSID;
     * onCreate reads it from there.
     */
    public static final String TAG_BUNDLE = "TAG_BUNDLE";
    public static final String TAG_SSID = "TAG_SSID";
    /**
     * Key into the saved device map; stays empty if the bundle has no TAG_SSID entry.
     */
    private String SSID = "";

    private EditText editTextName;
    private TextView editTextIP;
    private EditText editText_shotdown_sec;
    private EditText editText_ring_per_sec;
    private ImageView image_is_recever_ring;
    private ImageView image_is_auto_pop;
    private ImageView image_is_only_new;
    private ImageView image_is_auto_play_sound;
    private ImageView image_is_ring_keep;

    /**
     * Drawables for the switch images: btnOn shows a true flag and btnOff a false one.
     */
    private int btnOn = R.drawable.switch_bbt_c;
    private int btnOff = R.drawable.switch_bbt_g;

    /**
     * Working copy of the device being edited; toggles and watchers change it, and only btnSave
     * persists it.
     */
    private RingDevice rd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_list_device);

        // A missing bundle makes getString throw, which the catch turns into closing the screen.
        try {
            Intent intent =  getIntent();
            Bundle bundle = intent.getBundleExtra(TAG_BUNDLE);
            SSID = bundle.getString(TAG_SSID,"");
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so EventUpdate events posted while the
        // screen is stopped are not delivered here.
        EventBus.getDefault().register(this);
    }
    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rereading on every resume means that coming back from another screen shows the stored
        // settings and drops unsaved edits held in rd.
        initData();
        ImageView image_device = findViewById(R.id.image_device);
        // The device image reflects the shared update flag, which another screen may have changed
        // while this one was paused.
        if (GlobalData.isCanUpdate){
            image_device.setImageResource(R.drawable.device_update);
        }else{
            image_device.setImageResource(R.drawable.main_bbt_type_a);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The fields are unset when onCreate closed the screen before it showed.
        if (editTextName != null) {
            editTextName.removeTextChangedListener(TextWatcherL);
            editTextIP.removeTextChangedListener(TextWatcherL_IP);
        }
        // Leaving this screen ends any update state it started, so the flag does not carry over to
        // later screens.
        GlobalData.isCanUpdate = false;
    }

    /**
     * MAIN thread mode delivers on the UI thread, so the views can be changed here even when the
     * event is posted from a background thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventUpdate event){
        TextView textViewUpdateP = findViewById(R.id.textViewUpdateP);
        // A progress value of 42 shows as "42%".
        textViewUpdateP.setText(event.getP()+"%");
        // Any value of 100 or above hides the overlay and clears GlobalData.isCanUpdate through
        // btnCloseAlertLayout.
        if (event.getP() >= 100){
            btnCloseAlertLayout(null);
        }
    }

    private AlertDialog alertUpdate;
    private Dialog alertUpdateD;

    /**
     * The progress display is a layout inside this activity's own view, not a dialog;
     * btnCloseAlertLayout hides it again.
     */
    private void alertUpdatePercentage(){
        findViewById(R.id.alertLayout).setVisibility(View.VISIBLE);
    }

    /**
     * Used both as a click handler and directly from onMessageEvent, which passes null, since the
     * view argument is not read.
     */
    public void btnCloseAlertLayout(View view){
        findViewById(R.id.alertLayout).setVisibility(View.GONE);
        GlobalData.isCanUpdate = false;
    }

    /**
     * The whole saved map of devices keyed by SSID; it is kept from initData so btnSave can write
     * the edited device back without losing the other entries.
     */
    private JSONObject deviceJA;

    /**
     * Each switch flips its flag in rd and then sets the image from the new value, so image and
     * flag stay in step; nothing is saved until btnSave.
     */
    public void btnOnClick(View view){
        ImageView image = (ImageView) view;
        switch (view.getId()){
            case R.id.image_is_recever_ring:
                rd.setIs_recever_ring(!rd.is_recever_ring());
                if (rd.is_recever_ring()){
                    image.setImageResource(btnOn);
                }else{
                    image.setImageResource(btnOff);
                }
                break;
            case R.id.image_is_auto_pop:
                rd.setIs_auto_pop(!rd.is_auto_pop());
                if (rd.is_auto_pop()){
                    image.setImageResource(btnOn);
                }else{
                    image.setImageResource(btnOff);
                }
                break;
            case R.id.image_is_only_new:
                rd.setIs_only_new(!rd.is_only_new());
                if (rd.is_only_new()){
                    image.setImageResource(btnOn);
                }else{
                    image.setImageResource(btnOff);
                }
                break;
            case R.id.image_is_auto_play_sound:
                rd.setIs_auto_play_sound(!rd.is_auto_play_sound());
                if (rd.is_auto_play_sound()){
                    image.setImageResource(btnOn);
                }else{
                    image.setImageResource(btnOff);
                }
                break;
            case R.id.image_is_ring_keep:
                rd.setIs_ring_keep(!rd.is_ring_keep());
                if (rd.is_ring_keep()){
                    image.setImageResource(btnOn);
                }else{
                    image.setImageResource(btnOff);
                }
                break;
        }
    }

    private void initData(){
        // With nothing saved the default "{}" parses to an empty object, so no key matches.
        String deviceListStr = GlobalData.getSaveString(this,"TAG_SAVE_SETUP_DEVICE","{}");
        try {
            deviceJA = new JSONObject(deviceListStr);
            Iterator iterator= deviceJA.keys();
            while (iterator.hasNext()){
                String jsonKey = (String) iterator.next();
                // Only an exact key match loads a device; when nothing matches, rd keeps whatever
                // it held before, and the form below reads from it.
                if (jsonKey.equals(SSID)){
                    String jsonString = deviceJA.optString(jsonKey);
                    rd = RingDevice.toClass(jsonString);
                    break;
                }
            }
        }   catch (JSONException e) {
            e.printStackTrace();
        }

        // The fields are looked up again on each call because btnReset and onResume both call this
        // method.
        editTextName = findViewById(R.id.editTextName);
        editTextName.setText(rd.getName());
        editTextName.addTextChangedListener(TextWatcherL);

        editTextIP = findViewById(R.id.editTextIP);
        editTextIP.setText(rd.getIp());

        image_is_recever_ring = findViewById(R.id.image_is_recever_ring);
        image_is_auto_pop = findViewById(R.id.image_is_auto_pop);
        image_is_only_new = findViewById(R.id.image_is_only_new);
        image_is_auto_play_sound = findViewById(R.id.image_is_auto_play_sound);
        image_is_ring_keep = findViewById(R.id.image_is_ring_keep);

        editText_shotdown_sec = findViewById(R.id.editText_shotdown_sec);
        editText_ring_per_sec = findViewById(R.id.editText_ring_per_sec);

        if (rd.is_recever_ring()){
            image_is_recever_ring.setImageResource(btnOn);
        }else{
            image_is_recever_ring.setImageResource(btnOff);
        }
        if (rd.is_auto_pop()){
            image_is_auto_pop.setImageResource(btnOn);
        }else{
            image_is_auto_pop.setImageResource(btnOff);
        }
        if (rd.is_only_new()){
            image_is_only_new.setImageResource(btnOn);
        }else{
            image_is_only_new.setImageResource(btnOff);
        }
        if (rd.is_auto_play_sound()){
            image_is_auto_play_sound.setImageResource(btnOn);
        }else{
            image_is_auto_play_sound.setImageResource(btnOff);
        }
        if (rd.is_ring_keep()){
            image_is_ring_keep.setImageResource(btnOn);
        }else{
            image_is_ring_keep.setImageResource(btnOff);
        }

        // Appending "" turns the int into its text form, so 5 becomes "5".
        editText_shotdown_sec.setText(rd.getShotdown_sec()+"");
        editText_ring_per_sec.setText(rd.getRing_per_sec()+"");
    }

    public void btnFinish(View view){
        finish();
    }

    /**
     * Rebuilds rd from storage and refills the form, discarding every change made since the last
     * save.
     */
    public void btnReset(View view){
        initData();
    }

    public void btnSave(View view){
        try {
            // Input is trimmed before parsing, so " 30 " gives 30; non-numeric text throws
            // NumberFormatException and skips the rest of the save, though if only the second
            // field is bad the first value is already in rd.
            rd.setShotdown_sec(Integer.parseInt(editText_shotdown_sec.getText().toString().trim()));
            rd.setRing_per_sec(Integer.parseInt(editText_ring_per_sec.getText().toString().trim()));
            // The entry is stored under rd's own SSID, replacing the entry with that key and
            // keeping all others in deviceJA.
            deviceJA.put(rd.getSsid(),rd.toJsonString());
            GlobalData.SaveDevice(this,deviceJA.toString());
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }
        // The screen closes whether or not the save succeeded.
        finish();
    }

    /**
     * The download runs on a new thread because Android does not allow network calls on the main
     * thread; the dialog is then built back on the UI thread.
     */
    public void btnUpdate(View view){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String urlString = "https://updates.example/ring/Version%20Description.txt";
                    // The downloaded bytes are decoded as UTF-8 text before being shown in the
                    // dialog.
                    String content = new String(Http.GetByte(urlString), "UTF-8");
                    GlobalData.getSaveString(SetupListDeviceActivity.this,"TAG_UPDATE_VERSION_DATA","");
                    // Copied into a final local so the UI-thread Runnable below can read it.
                    final String ret = content;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A dialog left open from an earlier tap is closed first, so only one
                            // is shown at a time.
                            if (alertUpdateD!=null && alertUpdateD.isShowing()){
                                alertUpdateD.dismiss();
                            }
                            alertUpdateD = new Dialog(SetupListDeviceActivity.this);
                            alertUpdateD.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            alertUpdateD.setContentView(R.layout.alertdialog_update);
                            TextView textview_update = alertUpdateD.findViewById(R.id.textview_update);
                            textview_update.setText(ret);
                            ImageView btn_esc = alertUpdateD.findViewById(R.id.btn_esc);
                            ImageView btn_update = alertUpdateD.findViewById(R.id.btn_update);
                            alertUpdateD.show();

                            btn_esc.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Declining clears the update flag and target MAC and restores
                                    // the normal device image.
                                    GlobalData.isCanUpdate = false;
                                    GlobalData.updateMac = "";
                                    ImageView image_device = findViewById(R.id.image_device);
                                    image_device.setImageResource(R.drawable.main_bbt_type_a);
                                    alertUpdateD.dismiss();
                                }
                            });
                            btn_update.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Accepting records this device's MAC as the update target,
                                    // saves the fetched text under TAG_UPDATE_VERSION_DATA and
                                    // shows the progress overlay that EventUpdate events then fill
                                    // in.
                                    GlobalData.updateMac = rd.getMac();
                                    GlobalData.isCanUpdate = true;
                                    ImageView image_device = findViewById(R.id.image_device);
                                    image_device.setImageResource(R.drawable.device_update);
                                    alertUpdateD.dismiss();
                                    GlobalData.setSaveString(SetupListDeviceActivity.this,"TAG_UPDATE_VERSION_DATA",ret);
                                    alertUpdatePercentage();
                                }
                            });
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public void btnGoNav(View view){
        startActivity(new Intent(this, NavigationActivity.class));
    }

    /**
     * Copies the name into rd after every edit, so whatever is typed is what btnSave stores.
     */
    private TextWatcher TextWatcherL = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            Log.d(TAG, "afterTextChanged:"+ editable.toString());
            rd.setName(editable.toString());
        }
    };

    /**
     * Copies the edited text into rd's IP after every change.
     */
    private TextWatcher TextWatcherL_IP = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            Log.d(TAG, "afterTextChanged:"+ editable.toString());
            rd.setIp(editable.toString());
        }
    };

}
