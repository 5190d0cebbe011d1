/*
 * Loads the native "encrypt" library when the companion is first used, which makes aesDecode
 * available. It also builds a 16-byte password encoding in Kotlin from two fresh random 4-byte
 * blocks.
 */
package com.valtetor.proxy.utils

import java.io.UnsupportedEncodingException
import java.security.SecureRandom

class EncryptUtil {
    companion object {
        init {
            System.loadLibrary("encrypt")
        }

        external fun aesDecode(`in`:ByteArray?, key: ByteArray?): ByteArray?

        fun encodePassword(pwd: String): ByteArray? {
            val rand: SecureRandom = SecureRandom()
            val out = ByteArray(16)
            val rand1 = ByteArray(4)
            rand.nextBytes(rand1)
            val rand2 = ByteArray(4)
            rand.nextBytes(rand2)
            try {
                // Characters outside US-ASCII are replaced during encoding rather than throwing,
                // so this catch is not reached for them.
                val pwdBytes = pwd.toByteArray(charset("US-ASCII"))
                if (pwdBytes.size < 4) {
                    //密码太短了
                    return null
                }
                // Bytes 0–3 hold rand1, 4–7 hold rand1 XOR the first four password bytes, 8–11
                // hold rand2, and 12–15 hold rand2 XOR the same four bytes. For example,
                // rand1[0]=0x10 and 'a' (0x61) give out[4]=0x71. Characters after the fourth are
                // ignored.
                for (i in 0 until 16) {
                    if (i in 0..3) {
                        out[i] = rand1[i]
                    }
                    if (4 <= i && i < 8) {
                        out[i] = (rand1[i - 4].toInt() xor pwdBytes[i - 4].toInt()).toByte()
                    }
                    if (8 <= i && i < 12) {
                        out[i] = rand2[i - 8]
                    }
                    if (12 <= i && i < 16) {
                        out[i] = (rand2[i - 12].toInt() xor pwdBytes[i - 12].toInt()).toByte()
                    }
                }
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }
            return out
        }
    }
}
