/*
 * Encodes characters from an EncoderContext in one of two ways chosen by mode, and keeps a pool of
 * spare BufferSegment objects. Mode 1 copies characters behind a length header and scrambles each
 * output char by an offset; any other mode turns each character into a 6-bit value and packs
 * groups of four into three chars with packTriplet. Both branches advance context.position, stop
 * early when HighLevelEncoderAccess.lookAheadTest returns a mode other than encodingMode, and set
 * context.newEncoding to 0 on hand-off. The pool works apart from encoding: recycle pushes and
 * take pops under one class-wide lock.
 */
package okio

import app.encoding.Encoder
import app.encoding.EncoderContext
import com.google.zxing.datamatrix.encoder.HighLevelEncoderAccess

/**
 * mode picks the branch encode runs and the value encodingMode reports.
 */
class Base256EdifactEncoder(@JvmField val mode: Int) : Encoder {

    override fun encode(context: EncoderContext) {
        when (this.mode) {
            1 -> {
                val buffer = StringBuilder()
                // Placeholder for the length header; dataCount subtracts it back out.
                buffer.append('\u0000') // Initialize buffer with null char

                while (context.hasMoreCharacters()) {
                    val c = context.readChar()
                    buffer.append(c)
                    context.position += 1

                    // Checked after every character, so a switch can happen at any position.
                    val newMode = HighLevelEncoderAccess.lookAheadTest(
                        context.message,
                        context.position,
                        this.encodingMode
                    )
                    if (newMode != this.encodingMode) {
                        context.newEncoding = 0
                        break
                    }
                }

                val dataCount = buffer.length - 1
                // Reserves one codeword for the header on top of the current count and the data.
                val newSymbols = context.codewordCount + dataCount + 1
                context.updateSymbolInfo(newSymbols)
                val available = context.symbolInfo!!.dataCapacity - newSymbols > 0

                // If input is exhausted and no capacity is left over, the placeholder 0 stays as
                // the header.
                if (context.hasMoreCharacters() || available) {
                    if (dataCount <= 249) {
                        buffer.setCharAt(0, dataCount.toChar())
                    } else if (dataCount <= 1555) {
                        buffer.setCharAt(0, ((dataCount / 250) + 249).toChar())
                        buffer.insert(1, ((dataCount % 250)).toChar())
                    } else {
                        throw IllegalStateException("Message length not in valid ranges: $dataCount")
                    }
                }

                for (i in 0 until buffer.length) {
                    // Precedence makes this code + ((149 * (codewordCount + 1)) % 255) + 1. With
                    // codewordCount 0 the offset is 150, so code 200 gives 350 and then 94.
                    var cw = buffer[i].code + (149 * (context.codewordCount + 1) % 255) + 1
                    if (cw > 255) cw -= 256
                    context.output.append(cw.toChar())
                }
            }

            else -> {
                // Collects 6-bit values and flushes each full group of four as three packed chars.
                val tripletBuffer = StringBuilder()
                while (context.hasMoreCharacters()) {
                    var c = context.readChar().code
                    var value: Int

                    // Accepted values fit in 6 bits: 32..63 are kept and 64..94 become 0..30.
                    // Anything else goes to illegalCharacter and then throws.
                    if (c in 32..63) {
                        value = c
                    } else if (c in 64..94) {
                        value = c - 64
                    } else {
                        HighLevelEncoderAccess.illegalCharacter(c.toChar())
                        throw NullPointerException()
                    }

                    tripletBuffer.append(value.toChar())
                    context.position += 1

                    // The mode is only looked at after a full group, so this branch hands off
                    // early only at group boundaries.
                    if (tripletBuffer.length >= 4) {
                        val packed = packTriplet(tripletBuffer, 0)
                        context.output.append(packed)
                        tripletBuffer.delete(0, 4)

                        val newMode = HighLevelEncoderAccess.lookAheadTest(
                            context.message, context.position, this.encodingMode
                        )
                        if (newMode != this.encodingMode) {
                            context.newEncoding = 0
                            break
                        }
                    }
                }

                // Value 31 is appended after the data; count below excludes it.
                tripletBuffer.append('\u001f')

                try {
                    // Here length is 1 to 4: the loop leaves at most three values and the 31 adds
                    // one.
                    val length = tripletBuffer.length
                    if (length == 0) return

                    // Only the 31 is buffered: the symbol grows by one codeword when pendingCount
                    // exceeds the room left, and the method returns without writing anything when
                    // pendingCount fits and at most two codewords remain.
                    if (length == 1) {
                        context.resetSymbolInfo()
                        val remaining = context.symbolInfo!!.dataCapacity - context.codewordCount
                        if (context.pendingCount > remaining) {
                            context.updateSymbolInfo(context.codewordCount + 1)
                        }
                        val newRemaining = context.symbolInfo!!.dataCapacity - context.codewordCount
                        if (context.pendingCount <= newRemaining && newRemaining <= 2) {
                            return
                        }
                    }

                    check(length <= 4) { "Count must not exceed 4" }
                    val count = length - 1
                    // Gives min(length, 3) chars; values 1, 2 and 31 pack to chars 4, 39 and 192.
                    val packed = packTriplet(tripletBuffer, 0)

                    // Rolls back when input is exhausted and only one or two values are buffered,
                    // unless the capacity check below clears it.
                    var rollback = !context.hasMoreCharacters() && count <= 2

                    // Also runs when more input follows; rollback is then already false.
                    if (count <= 2) {
                        context.updateSymbolInfo(context.codewordCount + count)
                        if (context.symbolInfo!!.dataCapacity - context.codewordCount >= 3) {
                            context.updateSymbolInfo(context.codewordCount + packed.length)
                            rollback = false
                        }
                    }

                    if (rollback) {
                        context.symbolInfo = null
                        // Rewinds so the rolled-back characters are read again after this encoder
                        // hands off.
                        context.position -= count
                    } else {
                        context.output.append(packed)
                    }
                } finally {
                    // Runs on every exit, including the early returns and the check failure.
                    context.newEncoding = 0
                }
            }
        }
    }

    /**
     * Compared with every lookAheadTest result; any other value ends the current branch.
     */
    val encodingMode: Int
        get() {
            return when (this.mode) {
                1 -> 5
                else -> 4
            }
        }

    companion object {
        /**
         * Matches the size of BufferSegment.data, and size counts pooled bytes in these steps.
         */
        private const val SEGMENT_SIZE: Int = 8192

        @JvmField
        var pool: BufferSegment? = null

        /**
         * Kept in step with pool by recycle and take.
         */
        @JvmField
        var size: Long = 0

        @JvmStatic
        public fun recycle(segment: BufferSegment)
                {
            // Only unlinked segments may be pooled.
            if ((((segment.next != null) || (segment.prev != null)))) {
                throw IllegalArgumentException();
            }
            // Shared segments are never pooled.
            if ((segment.shared)) {
                return;
            }
            synchronized(Base256EdifactEncoder::class.java) {
                // Caps the pool at 65536 bytes, which is eight 8192-byte segments; extra segments
                // are dropped.
                if ((((Base256EdifactEncoder.size + SEGMENT_SIZE)) > 65536)) {
                    return;
                }
                Base256EdifactEncoder.size = (Base256EdifactEncoder.size + SEGMENT_SIZE);
                // Pushes onto the head, so the newest recycled segment is the first taken.
                segment.next = Base256EdifactEncoder.pool;
                // Resets limit and pos so a reused segment starts empty.
                segment.limit = 0;
                segment.pos = 0;
                Base256EdifactEncoder.pool = segment;
                return;
            }
        }

        @JvmStatic
        fun take(): BufferSegment
                {
                    synchronized(Base256EdifactEncoder::class.java) {
                        // Pops the head and clears its link. An empty pool yields a new BufferSegment.
                        val result = pool
                        if (result != null) {
                            pool = result.next
                            result.next = null
                            size -= Base256EdifactEncoder.SEGMENT_SIZE.toLong()
                            return result
                        }
                    }
                    // Built outside the lock, since a new segment touches no shared state.
                    return BufferSegment()
                }

        @JvmStatic
        fun packTriplet(sequence: CharSequence, startIndex: Int): String {
            val length = sequence.length - startIndex

            if (length == 0) {
                throw IllegalStateException("StringBuilder must not be empty")
            }

            // With values 32, 0, 63 and 1 the sum is 8392641, giving chars 128, 15 and 193.
            var combinedValue = (sequence[startIndex].code shl 18)
            combinedValue += ((if (length >= 2) sequence[startIndex + 1].code else 0) shl 12)
            combinedValue += ((if (length >= 3) sequence[startIndex + 2].code else 0) shl 6)
            combinedValue += (if (length >= 4) sequence[startIndex + 3].code else 0)

            val byte1 = ((combinedValue shr 16) and 0xFF).toChar()
            val byte2 = ((combinedValue shr 8) and 0xFF).toChar()
            val byte3 = (combinedValue and 0xFF).toChar()

            val result = StringBuilder(3)
            result.append(byte1)

            // One output char per input value up to three: one value gives one char, two give two,
            // three or four give three; values past startIndex + 3 are ignored.
            if (length >= 2) {
                result.append(byte2)
            }
            if (length >= 3) {
                result.append(byte3)
            }

            return result.toString()
        }
    }
}
