package kotlinx.coroutines

import app.encoding.EncoderContext
import com.google.zxing.datamatrix.encoder.HighLevelEncoderAccess

/**
 * Base of the C40-family DataMatrix encoders (BarcodeEncoder's Text and X12): values are packed
 * three at a time into two codewords. [encodingMode] is the encodation that getEncodingMode() reports.
 */
abstract class C40Encoder(@JvmField val encodingMode: Int) {

    /** Appends the values of one character and returns how many were appended. */
    abstract fun encodeChar(c: Char, buffer: StringBuilder): Int

    /** Writes what is left in the buffer when the encoder stops. */
    abstract fun handleEOD(context: EncoderContext, buffer: StringBuilder)

    open fun getEncodingMode(): Int = encodingMode

    /** Encodes until the message ends or the look-ahead picks another encodation. */
    open fun encode(context: EncoderContext) {
        val buffer = StringBuilder()
        while (context.hasMoreCharacters()) {
            val ch = context.readChar()
            context.position++
            var lastCharSize = encodeChar(ch, buffer)
            val curCodewordCount = context.codewordCount + buffer.length / 3 * 2
            context.updateSymbolInfo(curCodewordCount)
            val available = context.symbolInfo.dataCapacity - curCodewordCount
            if (!context.hasMoreCharacters()) {
                // Steps back so that the last triplet does not hold a single value.
                val removed = StringBuilder()
                if (buffer.length % 3 == 2 && available != 2) {
                    lastCharSize = backtrack(context, buffer, removed, lastCharSize)
                }
                while (buffer.length % 3 == 1 && (lastCharSize > 3 || available != 1)) {
                    lastCharSize = backtrack(context, buffer, removed, lastCharSize)
                }
                break
            }
            if (buffer.length % 3 == 0 && HighLevelEncoderAccess.lookAheadTest(context.message, context.position, getEncodingMode()) != getEncodingMode()) {
                context.newEncoding = 0
                break
            }
        }
        handleEOD(context, buffer)
    }

    private fun backtrack(context: EncoderContext, buffer: StringBuilder, removed: StringBuilder, lastCharSize: Int): Int {
        buffer.delete(buffer.length - lastCharSize, buffer.length)
        context.position--
        val size = encodeChar(context.readChar(), removed)
        // The symbol may be smaller now.
        context.symbolInfo = null
        return size
    }

    /** Writes the first three buffered values as two codewords and drops them from the buffer. */
    fun writeNextTriplet(context: EncoderContext, buffer: StringBuilder) {
        val v = 1600 * buffer[0].code + 40 * buffer[1].code + buffer[2].code + 1
        context.output.append((v / 256).toChar()).append((v % 256).toChar())
        buffer.delete(0, 3)
    }
}
