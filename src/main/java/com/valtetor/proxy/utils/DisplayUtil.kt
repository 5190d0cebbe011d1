/*
 * Converts dp to whole pixels, rounding to the nearest one: 10dp at density 2.75 is 27.5, and
 * adding 0.5 gives 28.
 */
package com.valtetor.proxy.utils

import android.content.Context

class DisplayUtil {
    companion object {
        fun dpToPx(context: Context, dp: Float): Int {
            val scale = context.resources.displayMetrics.density
            return (dp * scale + 0.5f).toInt()
        }
    }
}
