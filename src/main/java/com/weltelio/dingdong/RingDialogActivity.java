/*
 * Shows a full-screen notice for one ring action, looked up by the id in the launch intent in the
 * action map shared through RingQueue. The screen-status extra decides whether the background is
 * black, with the screen unlocked, or transparent. The action is removed from the map once its
 * text is built. Closing the notice stops the sound and releases the unlock.
 */
package com.weltelio.dingdong;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.weltelio.dingdong.lib.ScreenLock;
import com.weltelio.dingdong.lib.ring_task.RingAction;
import com.weltelio.dingdong.lib.ring_task.RingQueue;

public class RingDialogActivity extends Activity {

	public static final String TAG_SCREEN_STATUS = "TAG_SCREEN_STATUS";
	public static final String TAG_RING_ACTION_ID = "TAG_RING_ACTION_ID";
	boolean isblack;
	RingAction ra = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_ring_dialog);
		try {
			// The status extra defaults to true, so without it isblack is false and the background
			// stays transparent. Missing extras throw here and are caught, leaving ra null.
			isblack = !getIntent().getExtras().getBoolean(TAG_SCREEN_STATUS, true);
			long actionId = getIntent().getExtras().getLong(TAG_RING_ACTION_ID);
			// The containsKey check leaves ra null for an unknown id instead of storing whatever
			// get returns.
			if (RingQueue.getActionMapper().containsKey(actionId))
				ra = RingQueue.getActionMapper().get(actionId);
			if (isblack) {
				findViewById(R.id.ring_dialog_top_layout).setBackgroundColor(
						Color.BLACK);
			} else {

				findViewById(R.id.ring_dialog_top_layout).setBackgroundColor(
						Color.argb(0, 0, 0, 0));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Nothing can be shown without an action, so the activity closes before ra is used.
		if (ra == null) {
			finish();
			return;
		}
		String name = ra.getRd().getName();
		// Once removed, a second launch with the same id finds no action and closes at once.
		RingQueue.getActionMapper().remove(ra.getKey());
		if (isblack)
			ScreenLock.getUnlock(this);
		try {
			String called = getResources().getString(R.string.call);
			String msg = "";
			// Ring actions get the new-ring text. Every other type is treated as a voice message.
			if (ra.getType() == RingAction.TAG_TYPE_RING) {
				msg = name + getResources().getString(R.string.get_new_ring);
			} else {
				msg = name + " "
						+ getResources().getString(R.string.has_one_voice);
			}

			((TextView) findViewById(R.id.textViewMsg)).setText(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Sound is stopped and the unlock released whichever way the notice closes, including the
		// early finish when ra is null.
		ServerSocketService.stopSound();
		ScreenLock.releaseUnlock();

	}

	public void stopRing(View view) {
		finish();
	}

}
