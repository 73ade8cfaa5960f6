/*
 * Runs one UI step on MainActivity, chosen by the action code: registering the device, hiding the
 * overlay, fading out and collapsing the progress view, or opening the permission page. Code 3
 * chains into the default branch. The fade's end action is a new MainTask with code 5, which has
 * no case of its own and so runs the default branch.
 */
package app.web;

import android.view.View;

import ir.valrodex.app.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class MainTask implements Runnable {
    public final int action;
    public final MainActivity activity;

    public MainTask(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        switch (this.action) {
            case 0:
                {
                    ApiClient.registerDevice(activity);
                    return;
                }
            case 1:
                {
                    activity.hideOverlay();
                    return;
                }
            // Codes 1 and 2 do the same thing.
            case 2:
                {
                    activity.hideOverlay();
                    return;
                }
            case 3:
                {
                    View view = activity.progressBar;
                    // With no progress view, an UninitializedPropertyAccessException is thrown, so
                    // the step never silently carries on.
                    if (view == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("progress");
                        throw null;
                    }
                    // After the 200 ms fade, the code 5 task collapses the bar's horizontal scale
                    // to zero.
                    view.animate()
                            .alpha(0.0f)
                            .setDuration(200)
                            .withEndAction(new MainTask(activity, 5))
                            .start();
                    return;
                }
            case 4:
                {
                    // The permission page opens only when no other page is showing and the
                    // activity is not finishing.
                    if ((activity.currentPage == null) && !activity.isFinishing()) {
                        activity.showPage("permission");
                    }
                    return;
                }
            default:
                {
                    View view = activity.progressBar;
                    if (view == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("progress");
                        throw null;
                    }
                    view.setScaleX(0.0f);
                    return;
                }
        }
    }
}
