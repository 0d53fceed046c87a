/*
 * Screen tests built on the open, click, res and closeAll helpers from NewsScreenTest.
 * ShareActivity must render its text as a decodable QR code and hide the image when there is
 * nothing to share. NavigationActivity must page through 24 images, with clamping at both ends, by
 * button, swipe and tap. A few plain screens and the push service must start. closeAll runs after
 * every test.
 */
package com.weltelio.dingdong;

import static com.weltelio.dingdong.NewsScreenTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/** J8 (ShareActivity), J9 (NavigationActivity), J16 (bare screens and push service). */
@RunWith(RobolectricTestRunner.class)
public class ShareGuideScreenTest {
    @After
    public void close() {
        closeAll();
    }

    /**
     * Wraps the text in a bundle under TAG_BUNDLE, opens ShareActivity with it, and returns that
     * screen's QR image view.
     */
    static ImageView qr(String text) {
        Bundle b = new Bundle();
        b.putString("TAG_DATA_STR", text);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class).putExtra("TAG_BUNDLE", b);
        return open(ShareActivity.class, i).findViewById(R.id.image_view_qr);
    }

    /** Robolectric's ViewAnimator shadow keeps its own index, so the switcher always fills child 1. */
    static int shown(ImageSwitcher s) {
        return res(((ImageView) s.getChildAt(1)).getDrawable());
    }

    /**
     * Sends a down at fromX and, 50 ms later, an up at toX on the same y. Per the assertions
     * below, moving from 400 to 100 pages forward and moving from 100 to 400 pages back.
     */
    static void touch(View v, float fromX, float toX, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, toX, y, 0));
    }

    // ---- J8 and the empty QR text
    @Test
    public void shareShowsQrOfTheTextAndHidesNothingToShare() throws Exception {
        ImageView view = qr("1,5e7a11,Front@2,5e7a22,Back@");
        assertEquals(View.VISIBLE, view.getVisibility());
        Bitmap bm = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Reads a 200 by 200 pixel block with stride 200, so the generated bitmap must be at least
        // that large. ZXing then binarizes the block and decodes it back to text.
        int[] px = new int[200 * 200];
        bm.getPixels(px, 0, 200, 0, 0, 200, 200);
        String read = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(200, 200, px)))).getText();
        assertEquals("1,5e7a11,Front@2,5e7a22,Back@", read);
        // Empty text, an empty JSON array and an empty JSON object all count as nothing to share:
        // the view must be GONE with no drawable, and the input is the failure message.
        for (String nothing : new String[] {"", "[]", "{}"}) {
            ImageView hidden = qr(nothing);
            assertEquals(nothing, View.GONE, hidden.getVisibility());
            assertNull(hidden.getDrawable());
        }
    }

    // ---- J9
    @Test
    public void guideHas24PagesClampedAtBothEnds() throws Exception {
        NavigationActivity n = open(NavigationActivity.class, null);
        ImageSwitcher sw = n.findViewById(R.id.viewpager);
        assertEquals(R.drawable._1, shown(sw));
        // On page 1 the back button changes nothing.
        click(n, "上一頁");
        assertEquals(R.drawable._1, shown(sw));
        touch(sw, 400, 100, 300);
        assertEquals(R.drawable._2, shown(sw));
        touch(sw, 100, 400, 300);
        assertEquals(R.drawable._1, shown(sw));
        // A tap without movement still turns the page: at x 300 it advances, and at x 10 (y 10) it
        // goes back.
        touch(sw, 300, 300, 300);
        assertEquals(R.drawable._2, shown(sw));
        touch(sw, 10, 10, 10);
        assertEquals(R.drawable._1, shown(sw));

        List<Integer> pages = new ArrayList<>();
        pages.add(shown(sw));
        // Thirty forward clicks overshoot the end. Recording only changes yields 24 distinct
        // pages, so the last six clicks did nothing.
        for (int i = 0; i < 30; i++) {
            click(n, "下一頁");
            if (shown(sw) != pages.get(pages.size() - 1)) pages.add(shown(sw));
        }
        assertEquals(24, pages.size());
        for (int i = 0; i < 24; i++) {
            // Page i must be drawable _ followed by i+1, looked up by field name through
            // reflection.
            assertEquals(R.drawable.class.getField("_" + (i + 1)).getInt(null), (int) pages.get(i));
        }
        // At page 24 a forward swipe stays put.
        touch(sw, 400, 100, 300);
        assertEquals(R.drawable._24, shown(sw));
        click(n, "上一頁");
        assertEquals(R.drawable._23, shown(sw));
    }

    // ---- J16
    @Test
    public void bareScreensOpenAndPushServiceStarts() {
        assertFalse(open(WifiScanActivity.class, null).isFinishing());
        WifiScanSetupActivity setup = open(WifiScanSetupActivity.class, null);
        assertFalse(setup.isFinishing());
        // The setup screen's content root holds exactly one view.
        assertEquals(1, ((ViewGroup) setup.findViewById(android.R.id.content)).getChildCount());
        ServiceController<JiguangPushService> push = Robolectric.buildService(JiguangPushService.class).create().startCommand(0, 1);
        assertThrows(UnsupportedOperationException.class, () -> push.get().onBind(new Intent()));
        push.destroy();
    }
}
