/*
 * Fades three views in a repeating wave from a float animator value; each view is brightest when
 * the value sits on its own index modulo 3.
 */
package app.web

import android.animation.ValueAnimator
import android.view.View
import java.util.ArrayList

/** انیمیشن ساده‌ی سه نقطه */
class DotsAnimatorListener(val views: ArrayList<View>) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(va: ValueAnimator) {
        val progress = va.animatedValue as Float
        for (j in 0..2) {
            val x = kotlin.math.abs(((progress - j) % 3f + 3f) % 3f)
            views[j].alpha = (1f - minOf(x, 3f - x) * 0.45f).coerceIn(0.25f, 1f)
        }
    }
}
