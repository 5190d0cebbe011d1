package okio

/** A segment of a buffer: data holds the bytes from b (pos) up to c (limit); f and g link it to the next and previous one. */
class p_2 {
    @JvmField
    val data = ByteArray(8192)

    @JvmField
    var b = 0

    @JvmField
    var c = 0

    /** Whether other segments share data; a shared segment is never pooled. */
    @JvmField
    var d = false

    @JvmField
    var f: p_2? = null

    @JvmField
    var g: p_2? = null
}
