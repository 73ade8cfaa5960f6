/*
 * Holds the bold typeface Notifier draws avatar letters with, once it is loaded from the assets.
 */
package app.web.util

import android.graphics.Typeface

object FontHolder {
    var boldTypeface: Typeface? = null
}
