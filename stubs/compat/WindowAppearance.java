/*
 * Stand-in for AndroidX's WindowCompat edge-to-edge and bars-appearance helpers (AndroidX is not
 * served): hands on to the platform Window and WindowInsetsController (API 30).
 */
package compat;

import android.view.Window;
import android.view.WindowInsetsController;

public final class WindowAppearance {
    public static void applyEdgeToEdge(Window window) {
        window.setDecorFitsSystemWindows(false);
    }

    public static void setBarsAppearance(WindowInsetsController controller, int appearance) {
        controller.setSystemBarsAppearance(appearance,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }
}
