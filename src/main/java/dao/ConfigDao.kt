/*
 * Name-keyed access to stored setting values, implemented over the configs table by
 * ConfigDao_Impl.
 */
package dao

import app.config.ConfigItem

interface ConfigDao {
    fun queryConfigCount(name: String): Int

    fun updateConfig(name: String, value: String?)

    fun insertConfig(item: ConfigItem): Long

    fun queryConfig(name: String): String?
}
