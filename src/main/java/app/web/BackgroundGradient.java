/*
 * Paints a backdrop: the base color fills the bounds, then four soft radial color spots are
 * layered over it. Each spot fades from a partly opaque center to fully transparent at a shared
 * radius. The dark flag only weakens the spots.
 */
package app.web;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import kotlin.jvm.internal.Intrinsics;

public final class BackgroundGradient extends Drawable {
    public final int color;
    public final boolean dark;
    public final Paint paint;

    public BackgroundGradient(int color, boolean dark) {
        this.color = color;
        this.dark = dark;
        // This one Paint is reused, with its shader swapped for each spot.
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    public void draw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        Rect b = getBounds();
        Intrinsics.checkNotNullExpressionValue(b, "getBounds(...)");
        canvas.drawColor(this.color);
        float w = b.width();
        float h = b.height();
        float s = this.dark ? 0.75f : 1.0f;
        // Each row holds the center x and y as fractions of the bounds, the peak alpha fraction,
        // then red, green and blue.
        float[][] blobs =
                new float[][] {
                    new float[] {0.92f, 0.03f, 0.34f * s, 11.0f, 122.0f, 102.0f},
                    new float[] {0.00f, 0.28f, 0.24f * s, 99.0f, 102.0f, 241.0f},
                    new float[] {1.00f, 0.60f, 0.22f * s, 245.0f, 158.0f, 11.0f},
                    new float[] {0.08f, 0.92f, 0.20f * s, 11.0f, 122.0f, 102.0f}
                };
        // Every spot shares this radius; on a 1080 by 1920 area it is 1920 × 0.42 = 806.4 px.
        float radius = Math.max(w, h) * 0.42f;
        for (float[] blob : blobs) {
            // Peak alpha is the fraction times 255, truncated: the first spot gives 86 in light
            // mode, and 0.255 × 255 → 65 in dark mode.
            int mid = Color.argb((int) (blob[2] * 255), (int) blob[3], (int) blob[4], (int) blob[5]);
            int edge = Color.argb(0, (int) blob[3], (int) blob[4], (int) blob[5]);
            this.paint.setShader(
                    new RadialGradient(
                            b.left + blob[0] * w,
                            b.top + blob[1] * h,
                            radius,
                            mid,
                            edge,
                            Shader.TileMode.CLAMP));
            canvas.drawRect(b, this.paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {}

    @Override
    public void setColorFilter(ColorFilter colorFilter) {}

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
