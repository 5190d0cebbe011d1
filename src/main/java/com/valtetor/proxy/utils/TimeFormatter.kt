/*
 * Formats milliseconds as HH:MM:SS and drops the part below one second.
 */
package com.valtetor.proxy.utils

class TimeFormatter {
    companion object {
        fun formatDuration(ms: Long): String {
            val totalSeconds = ms / 1000
            val second = totalSeconds % 60
            val minute = totalSeconds / 60 % 60
            val hour = totalSeconds / 3600
            val sb = StringBuilder()
            // Each field shorter than two digits gets a leading zero. Hours are not wrapped, so
            // 3725000 ms gives "01:02:05" and 100 hours gives "100:00:00".
            if (hour.toString().length < 2) {
                sb.append("0$hour")
            } else {
                sb.append(hour)
            }
            sb.append(":")
            if (minute.toString().length < 2) {
                sb.append("0$minute")
            } else {
                sb.append(minute)
            }
            sb.append(":")
            if (second.toString().length < 2) {
                sb.append("0$second")
            } else {
                sb.append(second)
            }
            return sb.toString()
        }
    }
}
