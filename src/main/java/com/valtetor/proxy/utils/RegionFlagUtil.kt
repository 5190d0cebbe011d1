/*
 * Maps a region code to a flag drawable, so "US" maps to region_flag_us. getIdentifier returns 0
 * for a missing name, which falls back to region_flag_smart.
 */
package com.valtetor.proxy.utils

import android.content.Context
import com.xaitech.orange.R

class RegionFlagUtil {
    companion object {
        fun getRegionFlagId(context: Context, regionCode: String): Int {
            val id = context.resources.getIdentifier(
                "region_flag_" + regionCode.lowercase(),
                "drawable",
                context.packageName,
            )
            return if (id > 0) id else R.drawable.region_flag_smart
        }
    }
}
