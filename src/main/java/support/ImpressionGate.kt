package support

/** An ad impression value that is empty cannot be reported as it is. */
object ImpressionGate {
    @Suppress("UNUSED_PARAMETER")
    fun isGated(value: String?, adgroupType: String?): Boolean = value.isNullOrEmpty()
}
