/*
 * Shows a full-screen notice for an incoming ring or voice message, driven entirely by the extras
 * of the launching intent. onCreate reads those extras, drops the action id from RingQueue's
 * action mapper, and finishes at once when the file name, the name or the type is missing. A ring
 * type only shows call text. Any other type shows voice text and either starts playback at once or
 * plays a SoundManager sound and waits for the play button. The RingQueue busy flag is set while
 * playback runs and cleared on stop, on the completion event and in onDestroy, which also releases
 * the screen unlock and unregisters from EventBus.
 */
package com.weltelio.dingdong;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentevan.lib.SoundManager;
import com.weltelio.dingdong.lib.ScreenLock;
import com.weltelio.dingdong.lib.event.EventMediaPlayCompltion;
import com.weltelio.dingdong.lib.ring_task.RingAction;
import com.weltelio.dingdong.lib.ring_task.RingQueue;
import com.xyz.vfhhu.lib.android.MLog;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VoiceDialogActivity extends Activity {
    public static final String TAG_RING_ACTION_ID = "TAG_RING_ACTION_ID";
    public static final String TAG_RING_FILE_NAME = "TAG_RING_FILE_NAME";
    public static final String TAG_RING_RD_NAME = "TAG_RING_RD_NAME";
    public static final String TAG_RING_RA_TYPE = "TAG_RING_RA_TYPE";
    public static final String TAG_RING_IS_AUTOPLAY = "TAG_RING_IS_AUTOPLAY";
    public static final String TAG_SCREEN_STATUS = "TAG_SCREEN_STATUS";
    private File voiceFile;
    private String fname = "";
    private String rd_name = "";
    private int ra_type = 0;
    private boolean isAutoPlay = false;
    /**
     * Holds the inverse of the TAG_SCREEN_STATUS extra: true means an opaque black background plus
     * a screen unlock, false means a transparent background.
     */
    boolean isblack;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_voice_dialog);
        EventBus.getDefault().register(this);
        MLog.d(this, "VoiceDialogActivity onCreate");
        try {
            // The extra defaults to true, so a missing extra ends up as isblack false and a
            // transparent background.
            isblack = getIntent().getExtras().getBoolean(TAG_SCREEN_STATUS, true);
            isblack = !isblack;
            long raid=getIntent().getExtras().getLong(TAG_RING_ACTION_ID);
            fname=getIntent().getExtras().getString(TAG_RING_FILE_NAME,"");
            rd_name=getIntent().getExtras().getString(TAG_RING_RD_NAME,"");
            ra_type=getIntent().getExtras().getInt(TAG_RING_RA_TYPE,0);
            isAutoPlay=getIntent().getExtras().getBoolean(TAG_RING_IS_AUTOPLAY,false);
            MLog.d(this, "VoiceDialogActivity raid:" + raid);
            // Only an id present in the mapper is removed; with no TAG_RING_ACTION_ID extra,
            // getLong yields 0 and that key is looked up.
            if (RingQueue.getActionMapper().containsKey(raid)) {
                RingQueue.getActionMapper().remove(raid);
            }
            if (isblack) {
                findViewById(R.id.voice_dialog_top_layout).setBackgroundColor(Color.BLACK);
            } else {
                findViewById(R.id.voice_dialog_top_layout).setBackgroundColor(Color.argb(0,0, 0, 0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (fname.equals("") || rd_name.equals("")) {
            MLog.d(this, "VoiceDialogActivity fname rd_name null");
            finish();
            return;
        }

        voiceFile = new File(fname);
        // 0 is also the default when TAG_RING_ACTION_ID's sibling TAG_RING_RA_TYPE is absent, so a
        // missing type closes the dialog.
        if(ra_type==0){
            MLog.d(this, "VoiceDialogActivity ra_type 0");
            finish();
            return;
        }
        // The unlock is taken only for the black case, while onDestroy releases it
        // unconditionally.
        if (isblack) {
            ScreenLock.getUnlock(this);
        }
        try{
            String msg;
            getResources().getString(R.string.call);
            // Only TAG_TYPE_RING is treated as a plain call; every other nonzero type takes the
            // voice branch.
            if (ra_type==RingAction.TAG_TYPE_RING) {//只有呼叫
                msg = rd_name + " " + getResources().getString(R.string.call);
            } else {//有語音
                msg = rd_name + " " + getResources().getString(R.string.has_one_voice);
                if (isAutoPlay) {
                    // playVoice ignores its View argument, so passing null is fine here.
                    playVoice(null);
                }else {
                    // Manual mode plays a SoundManager sound and sets the same icons that
                    // stopVoice and the completion handler use.
                    SoundManager soundManager=new SoundManager(this);
                    soundManager.play();
                    ImageView imageview_play = findViewById(R.id.imageview_play);
                    ImageView imageview_stop = findViewById(R.id.imageview_stop);
                    imageview_play.setImageResource(R.drawable.play_no);
                    imageview_stop.setImageResource(R.drawable.stop);
                }
            }
            ((TextView) findViewById(R.id.textViewMsg)).setText(msg);
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onDestroy also runs after the early finish() calls in onCreate, so these releases happen
        // even when no playback started.
        ServerSocketService.stopSound();
       ScreenLock.releaseUnlock();
        // Playback, autoplay or manual, no longer holds the queue once the dialog is gone.
        RingQueue.setIsBusy(false);
        EventBus.getDefault().unregister(this);
    }

    /**
     * Stops playback through the service first; the busy flag is cleared afterwards by onDestroy.
     */
    public void btnClose(View v) {
        ServerSocketService.getService().stop();
        finish();
    }

    /**
     * Marks the queue busy before playback starts; the flag is cleared only by stopVoice, the
     * completion event or onDestroy.
     */
    public void playVoice(View v) {
        RingQueue.setIsBusy(true);
        ServerSocketService.getService().playing(voiceFile.getAbsolutePath());
        ImageView imageview_play = findViewById(R.id.imageview_play);
        ImageView imageview_stop = findViewById(R.id.imageview_stop);
        imageview_play.setImageResource(R.drawable.play);
        imageview_stop.setImageResource(R.drawable.stop_no);
    }

    public void stopVoice(View v) {
        RingQueue.setIsBusy(false);
        ServerSocketService.getService().stop();
        ImageView imageview_play = findViewById(R.id.imageview_play);
        ImageView imageview_stop = findViewById(R.id.imageview_stop);
        imageview_play.setImageResource(R.drawable.play_no);
        imageview_stop.setImageResource(R.drawable.stop);
    }
    /**
     * Delivered on the main thread because it updates views; it restores the idle icons and frees
     * the queue once the media player reports completion.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventMediaPlayCompltion event) {
        ImageView imageview_play = findViewById(R.id.imageview_play);
        ImageView imageview_stop = findViewById(R.id.imageview_stop);
        imageview_play.setImageResource(R.drawable.play_no);
        imageview_stop.setImageResource(R.drawable.stop);
        RingQueue.setIsBusy(false);
    }
}
