package okio

/** A segment of a buffer: data holds the bytes from pos up to limit; next and prev link it to the next and previous one. */
class BufferSegment {
    @JvmField
    val data = ByteArray(8192)

    @JvmField
    var pos = 0

    @JvmField
    var limit = 0

    /** Whether other segments share data; a shared segment is never pooled. */
    @JvmField
    var shared = false

    @JvmField
    var next: BufferSegment? = null

    @JvmField
    var prev: BufferSegment? = null
}
