/*
 * The loading overlay over the web view until the page is first drawn: the page colour with three
 * brand-coloured dots that pulse in a wave through DotsAnimatorListener while it is shown.
 */
package splash;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;

import app.web.AppPrefs;
import app.web.DotsAnimatorListener;

/**
 * Builds a clickable frame in the page colour and centres in it a row of three 10 dp dots, each an
 * oval in the brand colour. One ValueAnimator drives all three: it runs from 0 to 3 linearly every
 * 1200 ms, repeats without end, and passes each value to DotsAnimatorListener together with the
 * list of dots. It starts when the overlay is attached to a window and is cancelled when the
 * overlay is detached, so the endless wave runs only while the overlay is shown.
 */
public final class AppInit {
    public static FrameLayout createOverlay(Activity activity) {
        FrameLayout overlay = new FrameLayout(activity);
        overlay.setBackgroundColor(AppPrefs.getPageColor(activity));
        // A clickable view takes the touches itself, so taps on the overlay don't reach the web
        // view underneath.
        overlay.setClickable(true);
        // Converts 10 dp to pixels. At density 2.0 each dot is 20 px, with 10 px of margin on each
        // side, which puts 20 px between neighbouring dots.
        int size = (int) (10 * activity.getResources().getDisplayMetrics().density);
        LinearLayout row = new LinearLayout(activity);
        ArrayList<View> dots = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(AppPrefs.getBrandColor(activity));
            View dot = new View(activity);
            dot.setBackground(circle);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.setMargins(size / 2, 0, size / 2, 0);
            row.addView(dot, lp);
            dots.add(dot);
        }
        overlay.addView(row, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        ValueAnimator wave = ValueAnimator.ofFloat(0f, 3f);
        wave.setDuration(1200);
        wave.setRepeatCount(ValueAnimator.INFINITE);
        wave.setInterpolator(new LinearInterpolator());
        wave.addUpdateListener(new DotsAnimatorListener(dots));
        overlay.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                wave.start();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                wave.cancel();
            }
        });
        return overlay;
    }
}
