/*
 * Pads the view so its content clears the system bars, the display cutout and the on-screen
 * keyboard.
 */
package app.web;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

import kotlin.jvm.internal.Intrinsics;

public final class InsetsListener implements android.view.View.OnApplyWindowInsetsListener {
    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        Intrinsics.checkNotNullParameter(view, "v");
        Intrinsics.checkNotNullParameter(insets, "insets");
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        Intrinsics.checkNotNullExpressionValue(bars, "getInsets(...)");
        Insets ime = insets.getInsets(WindowInsets.Type.ime());
        Intrinsics.checkNotNullExpressionValue(ime, "getInsets(...)");
        // The bottom padding uses whichever inset is larger: with a 48 px navigation bar and a 300
        // px keyboard, the bottom padding is 300.
        view.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
        // Returning CONSUMED keeps the insets from reaching child views, so they are not padded
        // twice.
        return WindowInsets.CONSUMED;
    }
}
