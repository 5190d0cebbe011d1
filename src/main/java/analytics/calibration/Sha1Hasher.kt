/*
 * Computes the SHA-1 digest of a string and returns it as lowercase hexadecimal, through a lazily
 * created shared instance.
 */
package analytics.calibration

import com.alsazo.quality.QualityLog
import java.security.MessageDigest

class Sha1Hasher {

    companion object {
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { Sha1Hasher() }
    }

    fun sha1(data: String): String {
        var result = ""
        try {
            // 创建一个提供SHA-1算法的对象
            val md = MessageDigest.getInstance("SHA-1")
            // 获得sha1摘要算法的字节数组
            val digest = md.digest(data.toByteArray())

            // 使用bit运算转换为16进制，并且不为负数的字符串
            val stringBuilder = StringBuilder()
            for (b in digest) {
                // Masking with 0xFF turns a signed byte such as -1 into 255, so the hex is "ff"
                // rather than "ffffffff"; a one-digit result gets a leading zero, giving 40
                // characters in all.
                val hex = Integer.toHexString(b.toInt() and 0xFF)
                if (hex.length == 1) {
                    stringBuilder.append("0")
                }
                stringBuilder.append(hex)
            }
            result = stringBuilder.toString()
        } catch (e: Exception) {
            // On any exception the failure is reported and the empty initial result is returned.
            QualityLog.instance.report(1005, e.message, "throw exception when sdk init ")
        }
        return result
    }
}
