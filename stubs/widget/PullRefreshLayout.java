/*
 * Stand-in for AndroidX SwipeRefreshLayout (AndroidX is not served): a pull down from the top of
 * its child, when the child-scroll callback says the child is at its top, shows a spinner and calls
 * the refresh listener; setRefreshing shows and hides the spinner.
 */
package widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class PullRefreshLayout extends FrameLayout {
    private final ProgressBar spinner;
    private final GradientDrawable spinnerBackground = new GradientDrawable();
    private final int touchSlop;
    private final float refreshDistance;
    private OnChildScrollUpCallback childScrollUpCallback;
    private OnRefreshListener refreshListener;
    private boolean refreshing;
    private boolean dragging;
    private float startY;

    public PullRefreshLayout(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        refreshDistance = 64 * density;
        spinnerBackground.setShape(GradientDrawable.OVAL);
        spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        spinner.setBackground(spinnerBackground);
        spinner.setVisibility(View.GONE);
        int size = (int) (40 * density);
        LayoutParams lp = new LayoutParams(size, size, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        lp.topMargin = (int) (16 * density);
        addView(spinner, lp);
    }

    public void setOnChildScrollUpCallback(OnChildScrollUpCallback callback) {
        childScrollUpCallback = callback;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    /**
     * Only the first colour is used, held as a fixed tint on the spinner; AndroidX
     * SwipeRefreshLayout instead cycles its progress arrow through every colour passed here.
     */
    public void setColorSchemeColors(int... colors) {
        if (colors.length > 0) {
            spinner.setIndeterminateTintList(ColorStateList.valueOf(colors[0]));
        }
    }

    public void setProgressBackgroundColorSchemeColor(int color) {
        spinnerBackground.setColor(color);
    }

    public void setRefreshing(boolean on) {
        refreshing = on;
        showSpinner(on, 0);
    }

    private void showSpinner(boolean on, float pull) {
        spinner.setVisibility(on ? View.VISIBLE : View.GONE);
        spinner.setTranslationY(Math.min(pull, refreshDistance) / 2);
        if (on) {
            spinner.bringToFront();
        }
    }

    private boolean canChildScrollUp() {
        View child = getChildCount() > 1 ? getChildAt(getChildAt(0) == spinner ? 1 : 0) : null;
        if (childScrollUpCallback != null) {
            return childScrollUpCallback.canChildScrollUp(this, child);
        }
        return child != null && child.canScrollVertically(-1);
    }

    /** Starts a drag once the finger has moved down past the slop while the child is at its top. */
    private boolean pulled(MotionEvent ev) {
        if (!dragging && !refreshing && ev.getY() - startY > touchSlop && !canChildScrollUp()) {
            dragging = true;
        }
        return dragging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = ev.getY();
                dragging = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                return pulled(ev);
            default:
                dragging = false;
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float pull = ev.getY() - startY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (pulled(ev)) {
                    showSpinner(pull > 0, pull);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging && pull > refreshDistance) {
                    setRefreshing(true);
                    if (refreshListener != null) {
                        refreshListener.onRefresh();
                    }
                } else if (!refreshing) {
                    showSpinner(false, 0);
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                showSpinner(refreshing, 0);
                return true;
            default:
                return true;
        }
    }

    /** Answers whether the child can still scroll up, in which case a pull does not refresh. */
    public interface OnChildScrollUpCallback {
        boolean canChildScrollUp(PullRefreshLayout parent, View child);
    }

    /** Called when a pull gesture asks for a refresh. */
    public interface OnRefreshListener {
        void onRefresh();
    }
}
