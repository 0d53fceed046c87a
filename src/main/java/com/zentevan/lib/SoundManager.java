/*
 * Plays the default notification ringtone one or more times on a background thread, pausing
 * between plays for a given number of seconds plus the tone's own length when the Activity
 * constructor could measure it. Each play call first interrupts any earlier play thread and stops
 * the current tone; stop ends both.
 */
package com.zentevan.lib;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;

import com.zentevan.lib.imaadpcm.MyWave;
import com.weltelio.dingdong.R;
import com.xyz.vfhhu.lib.android.MLog;

import java.io.InputStream;

public class SoundManager {
	SoundPool soundPool;
	int sound01;

	Context ctx;
	Ringtone ringTone;
	/**
	 * Tone length in seconds as read by MyWave; it stays 0 with the Context constructor or when
	 * reading fails, so the gap is then only the requested time.
	 */
	int TYPE_NOTIFICATION_TIME = 0;// seconds

	private int streamID = -1;

	public SoundManager(Activity ctx2) {
		this.ctx = ctx2;

		try {
			InputStream fis = ctx2.getContentResolver().openInputStream(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			MyWave mWave = new MyWave(fis);
			fis.close();
			this.TYPE_NOTIFICATION_TIME = mWave.getPlayTime();

		} catch (Exception e) {
			e.printStackTrace();
		}

		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		ringTone = RingtoneManager.getRingtone(ctx2.getApplicationContext(), notification);
		this.soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
		this.sound01 = soundPool.load(ctx2, R.raw.sound, 0);
	}

	public SoundManager(Context ctx2) {
		this.ctx = ctx2;

		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		ringTone = RingtoneManager.getRingtone(ctx2.getApplicationContext(), notification);
		this.soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
		this.sound01 = soundPool.load(ctx2, R.raw.sound, 0);
	}
 
	
	Thread PlayT;

	boolean isPlayB = false;

	public void play(final int loop, int time, Context ctx) {
		if (time > 0) {
			// Gap in milliseconds is (time + tone length) seconds times 1000, e.g. time 1 and a
			// 3-second tone give 4000 ms.
			final long sleepTime = 1000 * (time + TYPE_NOTIFICATION_TIME == 0 ? 1000 : time + TYPE_NOTIFICATION_TIME);
			if (PlayT != null) {
				// Clearing the flag ends the old loop even when it is not sleeping; an interrupt
				// during sleep leaves through the catch below.
				isPlayB = false;
				PlayT.interrupt();
			}

			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			
			stopSound();
			ringTone = RingtoneManager.getRingtone(ctx.getApplicationContext(), notification);
			
			PlayT = new Thread(new Runnable() {
				int count = 1;

				@Override
				public void run() {
					isPlayB = true;

					while (isPlayB) {
						try {
							MLog.d(this, "*******ringTone.play()");
							
							try{
								ringTone.play();
							}catch (Exception e) {
								e.printStackTrace();
							}
							
							MLog.d(this, "*******ringTone.play() end");
							// count starts at 1 and is checked after each play, so loop 3 plays
							// three times: 1<3 sleep, 2<3 sleep, 3<3 stop. Gaps of 1000 ms or less
							// are not slept here.
							if (loop > 1) {
								if (count++ < loop) {

									if (sleepTime > 1000) {
										Thread.sleep(sleepTime);
									}
								} else {
									isPlayB = false;
								}
							} else if (loop <= -1) { // infinite
								// Infinite mode always waits at least one second between plays.
								if (sleepTime > 1000) {
									Thread.sleep(sleepTime);
								} else {
									Thread.sleep(1000);
								}

							} else {// 0 or 1
								isPlayB = false;
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
							break;
						}
					}
				}
			});
			PlayT.start();
		} else {
			// Time 0 or less re-enters through play(loop), which passes time 1.
			play(loop);
		}
	}

	public void play(int loop) {
		stopSound();
		play(loop, 1, ctx);
	}

	public void play() {
		play(1);
	}

	public void stop() {
		try {
			if (PlayT != null) {
				isPlayB = false;
				PlayT.interrupt();
			}
			stopSound();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void stopSound() {
		try {
			ringTone.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
