/*
 * Picture guide that steps through 24 drawables in an ImageSwitcher, starting at the first. A
 * horizontal swipe of more than 100 pixels goes to the next or previous page. A tap goes forward
 * unless it lands in the top-left corner, which goes back. next and previous keep the shared index
 * inside the array and animate only when it actually moves.
 */
package com.weltelio.dingdong;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import java.util.ArrayList;

public class NavigationActivity extends Activity {
    private static final String TAG = "NavigationActivity";

    ImageSwitcher imageSwitcher;

    /**
     * Pages in display order. postion indexes this array, and onCreate shows the first entry to
     * match postion 0.
     */
    private int[] imgRes = new int[]{R.drawable._1, R.drawable._2, R.drawable._3, R.drawable._4, R.drawable._5, R.drawable._6, R.drawable._7, R.drawable._8, R.drawable._9, R.drawable._10, R.drawable._11, R.drawable._12, R.drawable._13, R.drawable._14, R.drawable._15, R.drawable._16, R.drawable._17, R.drawable._18, R.drawable._19, R.drawable._20, R.drawable._21, R.drawable._22, R.drawable._23, R.drawable._24};

    ArrayList<View> viewList;

    private int postion = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation);

        final DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        imageSwitcher = findViewById(R.id.viewpager);

        // 第一个出现的imageSwitcher使用哪个View显示图片
        imageSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                ImageView imageView = new ImageView(getApplicationContext());
                // The switcher asks the factory for the views it alternates between. CENTER_INSIDE
                // shrinks each picture to fit without cropping.
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
                return imageView;
            }
        });
        imageSwitcher.setImageResource(R.drawable._1);
        imageSwitcher.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true on ACTION_DOWN keeps the gesture with this listener; without it
                // the matching ACTION_UP would not arrive.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downX = (int) event.getX();
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    upX = (int) event.getX();
                    // The threshold is in raw pixels. A finger moving 150px to the right goes
                    // back, and 150px to the left goes forward.
                    if (upX - downX > 100) {
                        previous(null);
                    } else if (downX - upX > 100) {
                        next(null);
                    } else {
                        // A short tap counts as back only if both x values are within 80dp of the
                        // left edge and the lift is within 100dp of the top. At density 2 that
                        // corner is 160 by 200 pixels.
                        if (upX < (80 * metrics.density) && downX < (80 * metrics.density) && event.getY() < (100 * metrics.density)) {
                            previous(null);
                        } else {
                            next(null);
                        }

                    }
                    return true;
                }
                return false;
            }
        });
    }

    private int downX;
    private int upX;

    @Override
    public void onBackPressed() {
        finish();
    }

    public void next(View view) {
        // Stepping past the end is undone and nothing is redrawn. At the last page (23), next sets
        // 24, finds it out of range and restores 23.
        postion += 1;
        if (postion >= imgRes.length) {
            postion = imgRes.length - 1;
            return;
        } else {
            // 为ImageSwitcher指定出现动画
            Animation inAn = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
            // 为ImageSwitcher指定消失动画
            Animation outAn = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
            imageSwitcher.setInAnimation(inAn);
            imageSwitcher.setOutAnimation(outAn);
            imageSwitcher.setImageResource(imgRes[postion]);
        }
    }

    public void previous(View view) {
        // The same clamp applies at the start: at page 0, previous restores 0 and leaves the image
        // unchanged.
        postion -= 1;
        if (postion < 0) {
            postion = 0;
            return;
        } else {
            // 为ImageSwitcher指定出现动画
            Animation inAn = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
            // 为ImageSwitcher指定消失动画
            Animation outAn = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
            // The framework's left-in/right-out pair mirrors next's animations, so the motion
            // matches the direction of the step.
            imageSwitcher.setInAnimation(inAn);
            imageSwitcher.setOutAnimation(outAn);
            imageSwitcher.setImageResource(imgRes[postion]);
        }
    }


}
