/*
 * Builds one shared set of constants from fixed white and luminance inputs and exposes it as
 * DEFAULT. The companion init does all the work once: it transforms the white values by a
 * three-by-three matrix, derives an adaptation degree and a luminance factor, and feeds them
 * through a compressing response to get aw.
 */
package app.tasks

import kotlin.math.cbrt
import kotlin.math.exp
import kotlin.math.pow
import kotlin.math.sqrt

class ViewingConditions(
    @JvmField val n: Float,
    @JvmField val aw: Float,
    @JvmField val nbb: Float,
    @JvmField val ncb: Float,
    @JvmField val c: Float,
    @JvmField val nc: Float,
    @JvmField val rgbD: FloatArray,
    @JvmField val fl: Float,
    @JvmField val flRoot: Float,
    @JvmField val z: Float
) {
    companion object {
        @JvmField
        val DEFAULT: ViewingConditions

        init {
            val whiteD65 = floatArrayOf(95.047f, 100.0f, 108.883f)
            // This works out to about 11.73, which drives both the adaptation degree and fl.
            val adaptingLuminance = (18.418652f * 63.66197723675813 / 100.0).toFloat()
            val mat = arrayOf(floatArrayOf(0.401288f, 0.650173f, -0.051461f), floatArrayOf(-0.250268f, 1.204414f, 0.045854f), floatArrayOf(-0.002079f, 0.048952f, 0.953127f))
            // Each channel is a row of mat dotted with the white values, giving about 97.56,
            // 101.65 and 108.48.
            val rWhite = mat[0][0] * whiteD65[0] + mat[0][1] * whiteD65[1] + mat[0][2] * whiteD65[2]
            val gWhite = mat[1][0] * whiteD65[0] + mat[1][1] * whiteD65[1] + mat[1][2] * whiteD65[2]
            val bWhite = mat[2][0] * whiteD65[0] + mat[2][1] * whiteD65[1] + mat[2][2] * whiteD65[2]
            // The condition compares two constants and is always true, so c is 0.69.
            val c = if (1.0f >= 0.9) 0.69f else 0.655f
            // With the luminance near 11.73, the exponent is about -0.584, giving roughly 0.845.
            val surroundConstant = (1.0f - 0.2777778f * exp(((-adaptingLuminance - 42.0f) / 92.0f).toDouble()).toFloat()) * 1.0f
            // Clamping keeps d in [0, 1]; 0.845 passes through unchanged.
            val d = if (surroundConstant.toDouble() > 1.0) 1.0f
            else if (surroundConstant.toDouble() < 0.0) 0.0f
            else surroundConstant
            val nc = 1.0f
            // Each factor blends 100 divided by the channel white with 1 by weight d, for example
            // 0.845 × 1.025 + 0.155 ≈ 1.021 for red.
            val rgbD = floatArrayOf(
                d * (100.0f / rWhite) + 1.0f - d,
                d * (100.0f / gWhite) + 1.0f - d,
                d * (100.0f / bWhite) + 1.0f - d
            )
            val k = 1.0f / (5.0f * adaptingLuminance + 1.0f)
            val k4 = k * k * k * k
            val k4F = 1.0f - k4
            // Here k is about 0.0168, so k4 is negligible and fl is close to 0.1 × cbrt(58.63) ≈
            // 0.388.
            val fl = k4 * adaptingLuminance + 0.1f * k4F * k4F * cbrt(5.0 * adaptingLuminance).toFloat()
            val n = (18.418652f / whiteD65[1])
            val z = sqrt(n.toDouble()).toFloat() + 1.48f
            val nbb = 0.725f / Math.pow(n.toDouble(), 0.2).toFloat()
            val ncb = nbb
            val rFl = Math.pow(rgbD[0] * fl * rWhite / 100.0, 0.42).toFloat()
            val gFl = Math.pow(rgbD[1] * fl * gWhite / 100.0, 0.42).toFloat()
            val bFl = Math.pow(rgbD[2] * fl * bWhite / 100.0, 0.42).toFloat()
            // The response rises from 0 toward 400 as the input grows; red gives an input of about
            // 0.671 and a response of about 9.66.
            val rResponse = 400.0f * rFl / (rFl + 27.13f)
            val gResponse = 400.0f * gFl / (gFl + 27.13f)
            val bResponse = 400.0f * bFl / (bFl + 27.13f)
            val aw = (2.0f * rResponse + gResponse + 0.05f * bResponse) * nbb
            DEFAULT = ViewingConditions(
                n,
                aw,
                nbb,
                ncb,
                c,
                nc,
                rgbD,
                fl,
                fl.toDouble().pow(0.25).toFloat(),
                z
            )

        }
    }
}
