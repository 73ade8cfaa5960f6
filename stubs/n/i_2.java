/*
 * Stand-in for AndroidX SwipeRefreshLayout.OnChildScrollUpCallback (AndroidX is not served):
 * answers whether the child can still scroll up, in which case a pull does not refresh.
 */
package n;

import android.view.View;

import widget.PullRefreshLayout;

public interface i_2 {
    boolean a(PullRefreshLayout parent, View child);
}
