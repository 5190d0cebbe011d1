package com.alsazo.ad

import kotlin.jvm.internal.Intrinsics

// 依次检查各值非空；每个值后面的参数作为异常信息中的参数名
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
    // Only appId, adType, platform, requestId and userId are null-checked; each second argument
    // only names that value in the thrown exception.
    Intrinsics.checkNotNullParameter(appId, appKey)
    Intrinsics.checkNotNullParameter(adType, placementId)
    Intrinsics.checkNotNullParameter(platform, slotId)
    Intrinsics.checkNotNullParameter(requestId, sessionId)
    Intrinsics.checkNotNullParameter(userId, deviceId)
}
