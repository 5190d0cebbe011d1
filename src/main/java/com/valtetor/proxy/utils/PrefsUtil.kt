/*
 * All reads and writes go to one private SharedPreferences file named "orange", opened on each
 * call through getPrefs. The put variants and getString are aliases.
 */
package com.valtetor.proxy.utils

import android.content.Context
import android.content.SharedPreferences
import com.valtetor.proxy.App

class PrefsUtil {
    companion object {
        private val app = App.getApp()

        fun getPrefs(): SharedPreferences {
            return app.getSharedPreferences("orange", Context.MODE_PRIVATE)
        }

        @get:JvmName("prefs") val prefs: SharedPreferences get() = getPrefs()

        fun getString(key: String, def: String) = getString2(key, def)

        fun put(key: String?, value: Any) = putValue(key, value)

        fun putString(key: String?, value: Any) = putValue(key, value)

        fun getString2(key: String, def: String): String {
            return getPrefs().getString(key, def)!!
        }

        fun putValue(key: String?, value: Any) {
            val editor = getPrefs().edit()
            // Only Int, Float, String, Boolean and Long values are written. A value of any other
            // type leaves the editor empty, but commit still runs.
            when (value) {
                is Int -> editor.putInt(key, value)
                is Float -> editor.putFloat(key, value)
                is String -> editor.putString(key, value)
                is Boolean -> editor.putBoolean(key, value)
                is Long -> editor.putLong(key, value)
            }
            // commit writes synchronously, so it blocks the calling thread until the file is
            // saved.
            editor.commit()
        }
    }
}
