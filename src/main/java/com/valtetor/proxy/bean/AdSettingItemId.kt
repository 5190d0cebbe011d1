/*
 * Wraps a single id1 string, and AdSettingItem holds a list of these.
 */
package com.valtetor.proxy.bean

data class AdSettingItemId(
        val id1: String
)
