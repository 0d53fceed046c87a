/*
 * Full-screen ring alert for one ring device. It shows the text passed in the launching intent and
 * looks up the device named in that text, and that device's flags decide whether the alert stays
 * open and whether a sound plays. Sound starts in onResume and stops in onPause under the same
 * condition. Destroying the alert also stops the service's sound and releases the screen lock.
 */
package com.weltelio.dingdong;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.zentevan.lib.SoundManager;
import com.weltelio.dingdong.lib.ScreenLock;
import com.weltelio.dingdong.lib.device.RingDevice;
import com.weltelio.dingdong.lib.ring_task.RingAction;

public class MqttDialogActivity extends Activity {

    private SoundManager soundM;
    public static final String TAG_RING_ACTION_ID = "TAG_RING_ACTION_ID";
    public static final String TAG_RING_ACTION_MAC = "TAG_RING_ACTION_MAC";
    public static final String TAG_SCREEN_STATUS = "TAG_SCREEN_STATUS";
    RingAction ra = null;
    public RingDevice rd_pop = null;
    boolean isblack = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_mqtt_dialog);
        TextView textViewMsg = findViewById(R.id.textViewMsg);
        Bundle dataBundle = getIntent().getExtras();

        String title = dataBundle.getString(TAG_RING_ACTION_MAC, "");
        textViewMsg.setText(title);
        // The extra must be an underscore-separated value, and the piece after the first
        // underscore is the device key. For "Door_A1B2" the key is "A1B2".
        String Ringer_Mac = title.split("_")[1];

        rd_pop = GlobalData.getRingDevice(this, Ringer_Mac);
        // An unknown device keeps the alert open. A known device closes it at once unless both its
        // auto-pop and receive-ring flags are set.
        if (rd_pop != null) {
            if (!(rd_pop.is_auto_pop() && rd_pop.is_recever_ring())) {
                this.finish();
                return;
            }
        }

    }

    @Override
    protected void onResume() {
        // A known device with auto-play off gets no sound. Otherwise the ring-keep flag picks the
        // play argument: -1 when set, 0 when not. An unknown device also gets 0.
        super.onResume();
        // 結束
        if (rd_pop != null && !rd_pop.is_auto_play_sound()) {
            return;
        } else if (rd_pop != null && rd_pop.is_ring_keep()) {
            soundM = new SoundManager(this);
            soundM.play(-1);
        } else {
            soundM = new SoundManager(this);
            soundM.play(0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 結束
        if (rd_pop != null && !rd_pop.is_auto_play_sound()) {
            return;
        }
        // Reached only when the guard above fails, which is the same case in which onResume
        // created soundM.
        soundM.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ServerSocketService.stopSound();
        ScreenLock.releaseUnlock();
    }

    public void stopRing(View view) {
        this.finish();
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//如果Task中有告訴要起動的Activity實也就是MainActivity的話，就將其上方的所有Activity清除掉。
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);//新啟動的Activity不保留在歷史堆疊中。
        startActivity(intent);
    }

}
