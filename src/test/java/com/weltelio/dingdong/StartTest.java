/*
 * Follows the launch path. MainActivity forwards to IndexNewsActivity and finishes. The news
 * screen shows its version label and forwards to IndexActivity. Along the way, a token
 * registration with "fcm", "did" and "tk" keys reaches the registration log.
 */
package com.weltelio.dingdong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherOpensNewsAndFirstUseOpensDeviceScreen() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(IndexNewsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());

        IndexNewsActivity news = Robolectric.buildActivity(IndexNewsActivity.class, next).setup().get();
        assertEquals("v2.2", ((TextView) news.findViewById(R.id.textViewVer)).getText().toString());
        assertEquals(IndexActivity.class.getName(),
                shadowOf(news).getNextStartedActivity().getComponent().getClassName());
        // Any registration line counts here, found by its "fcm" key rather than by a known token.
        // The whole log is the failure message.
        String posted = Cloud.waitFor("received/fcm_reg.php.log", "\"fcm\"");
        assertTrue(posted, posted.contains("\"did\"") && posted.contains("\"tk\""));
    }
}
