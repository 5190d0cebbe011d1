package sdk

import java.util.UUID

/** The SDK's version and its id maker. */
object SdkInfo {
    private const val VERSION = "2.0.0"

    @JvmStatic
    fun generateUuid(): String = UUID.randomUUID().toString()

    @JvmStatic
    fun getVersion(): String = VERSION
}
