/*
 * Drives the messaging service directly and checks its two outputs: a new token is posted as one
 * JSON line to the registration log, and an incoming message starts ServerSocketService only when
 * it carries a "mac" extra. The first test fixes the Android ID beforehand, so the posted "aid"
 * can be compared exactly.
 */
package com.weltelio.dingdong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Test
    public void newTokenIsPostedToTheRegistration() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5eed1d0a11");
        // The nanosecond suffix makes the token unique, so the log search below cannot match
        // another line.
        String token = "tok" + System.nanoTime();
        // This is in seconds, like the posted "time" field, which the test accepts within 60
        // seconds of this value.
        long now = System.currentTimeMillis() / 1000L;
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken(token);

        String log = Cloud.waitFor("received/fcm_reg.php.log", token);
        JSONObject posted = null;
        // If several lines hold the token, the last of them is the one parsed.
        for (String line : log.split("\n")) {
            if (line.contains(token)) posted = new JSONObject(line);
        }
        assertEquals(token, posted.getString("fcm"));
        assertEquals("5eed1d0a11", posted.getString("aid"));
        assertTrue(posted.getString("did").length() > 0);
        // The value itself is the failure message, and it must be exactly 32 lowercase hex
        // characters.
        assertTrue(posted.getString("tk"), posted.getString("tk").matches("[0-9a-f]{32}"));
        assertTrue(Math.abs(Long.parseLong(posted.getString("time")) - now) < 60);
        assertEquals(Build.BRAND + "," + Build.MODEL + "," + Build.VERSION.RELEASE, posted.getString("desc"));
    }

    @Test
    public void dataMessageStartsTheDeviceLinkAndANotificationOnlyMessageDoesNot() {
        Application app = RuntimeEnvironment.getApplication();
        Intent push = new Intent(app, MyFirebaseMessagingService.class)
                .putExtra("from", "push").putExtra("notification.title", "Ring");
        Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);
        assertNull(shadowOf(app).getNextStartedService());

        // The same intent is reused. getNextStartedService consumes the queue, so the null check
        // above proves nothing was started without "mac", and the next read sees only what the
        // second command started.
        push.putExtra("mac", "c0ffee");
        Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 2);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ServerSocketService.class.getName(), started.getComponent().getClassName());
    }
}
