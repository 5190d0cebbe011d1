/*
 * Rejects an ad request when any of its ten values is null, and otherwise returns with no effect.
 */
package com.alsazo.ad

import kotlin.jvm.internal.Intrinsics

// 依次检查各值非空；异常信息中的参数名是该值自己的参数名
fun validateAdRequest(
    appId: String?,
    appKey: String?,
    adType: com.alsazo.ad.AdType?,
    placementId: String?,
    platform: com.alsazo.ad.AdPlatform?,
    slotId: String?,
    requestId: String?,
    sessionId: String?,
    userId: String?,
    deviceId: String?
) {
    // Every value is null-checked, and the exception names the parameter that was null.
    Intrinsics.checkNotNullParameter(appId, "appId")
    // The checks run in declaration order, so when several values are null, only the first one
    // reached, starting from appId, is reported.
    Intrinsics.checkNotNullParameter(appKey, "appKey")
    Intrinsics.checkNotNullParameter(adType, "adType")
    Intrinsics.checkNotNullParameter(placementId, "placementId")
    Intrinsics.checkNotNullParameter(platform, "platform")
    Intrinsics.checkNotNullParameter(slotId, "slotId")
    Intrinsics.checkNotNullParameter(requestId, "requestId")
    Intrinsics.checkNotNullParameter(sessionId, "sessionId")
    Intrinsics.checkNotNullParameter(userId, "userId")
    Intrinsics.checkNotNullParameter(deviceId, "deviceId")
}
