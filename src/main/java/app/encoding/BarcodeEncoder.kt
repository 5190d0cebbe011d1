/*
 * Encodes message characters for Data Matrix in either Text or X12 mode on top of C40Encoder.
 * encodeChar maps each character to one or more values in a buffer that writeNextTriplet packs
 * three at a time. Mode 0 hands the loop to super.encode, while overriding encodeChar,
 * getEncodingMode and handleEOD. Mode 1 runs its own loop: it writes a triplet whenever three
 * values are buffered and asks lookAheadTest whether to leave X12. handleEOD ends the segment by
 * writing the unlatch codeword when required, rewinding position for characters that must be
 * encoded again, and setting context.newEncoding.
 */
package app.encoding

import com.google.zxing.datamatrix.encoder.HighLevelEncoderAccess
import kotlinx.coroutines.C40Encoder

/**
 * Text / X12 encoder: mode 0 encodes Text, mode 1 encodes X12.
 */
class BarcodeEncoder(val mode: Int) : C40Encoder(2) {

    /**
     * Appends the values for c and returns how many it appended.
     */
    override fun encodeChar(c: Char, buffer: StringBuilder): Int {
        return when (mode) {
            /* Text encodation */
            0 -> {
                when (c.code) {
                    ' '.code -> {
                        buffer.append(3.toChar())
                        1
                    }

                    in '0'.code..'9'.code -> {
                        // Digits map to 4..13, so '5' (53) gives 53 - 48 + 4 = 9.
                        buffer.append((c.code - 48 + 4).toChar())
                        1
                    }

                    in 'a'.code..'z'.code -> {
                        // Lowercase letters map to 14..39, so 'c' (99) gives 16.
                        buffer.append((c.code - 97 + 14).toChar())
                        1
                    }

                    else -> {
                        val ascii = c.code;
                        if (ascii < 32) {
                            /* Shift 1 Set */
                            buffer.append('\u0000') //Shift
                            buffer.append(ascii.toChar())
                            2
                        } else if (ascii in 33..47) {
                            /* Shift 2 Set */
                            buffer.append('\u0001')  //Shift
                            // The Shift 2 values run on without a gap across the three ranges:
                            // '!'→0, '/'→14, ':'→15, '@'→21, '['→22, '_'→26.
                            buffer.append((ascii - 33).toChar())
                            2
                        } else if (ascii in 58..64) {
                            /* Shift 2 Set */
                            buffer.append('\u0001') //Shift
                            buffer.append((ascii +15- 58).toChar())
                            2
                        } else if (ascii in 91..95) {
                            /* Shift 2 Set */
                            buffer.append('\u0001') //Shift
                            buffer.append((ascii + 22 - 91).toChar())
                            2
                        } else if (ascii == 96) {
                            /* Shift 3 Set */
                            buffer.append('\u0002') //Shift
                            buffer.append((ascii - 96).toChar())
                            2
                        } else if (ascii in 65..90) {
                            /* Upper Case Letters */
                            buffer.append('\u0002') //Shift
                            // In the Shift 3 set, '`' is 0, 'A'..'Z' are 1..26 and '{'..DEL are
                            // 27..31.
                            buffer.append((ascii + 1 - 65).toChar())
                            2
                        } else if (ascii in 123..127) {
                            /* Shift 3 Set */
                            buffer.append('\u0002') //Shift
                            buffer.append((ascii + 27 - 123).toChar())
                            2
                        } else { /* ascii >= 128 */
                            buffer.append("\u0001\u001e") //Shift 2, Upper Shift
                            // The character is encoded again as ascii - 128 after the Upper Shift
                            // pair. For 'é' (233) that gives 'i' (105), which maps to 23, so the
                            // call returns 2 + 1 = 3.
                            2 + this.encodeChar((ascii - 128).toChar(), buffer)
                        }
                    }
                }
            }

            /* X12 encodation */
            else -> {
                when (c.code) {
                    // X12 values are fixed: CR 0, '*' 1, '>' 2, space 3, digits 4..13, and
                    // 'A'..'Z' 14..39.
                    13 -> buffer.append('\u0000')
                    32 -> buffer.append('\u0003')
                    42 -> buffer.append('\u0001')
                    62 -> buffer.append('\u0002')
                    in 48..57 -> buffer.append((c.code - 48 + 4).toChar())
                    in 65..90 -> buffer.append((c.code - 65 + 14).toChar())
                    else -> {
                        // Any other character goes to illegalCharacter and then to the throw, so
                        // the 1 below is reached only for mapped characters.
                        HighLevelEncoderAccess.illegalCharacter(c)
                        throw NullPointerException()
                    }
                }
                1
            }
        }
    }

    override fun encode(context: EncoderContext) {
        when (mode) {
            1 -> {
                val buffer = StringBuilder()
                // Each character bumps context.position once and adds one buffer value, so buffer length
                // equals characters not yet written.
                while (context.hasMoreCharacters()) {
                    val ch = context.readChar()
                    context.position++
                    encodeChar(ch, buffer)
                    // A length that is a multiple of 3 means a complete triple is ready to hand to
                    // writeNextTriplet().
                    if (buffer.length % 3 == 0) {
                        writeNextTriplet(context, buffer)
                        // The look-ahead starts at the position just past the last encoded
                        // character and is judged against X12 (3).
                        val newMode = HighLevelEncoderAccess.lookAheadTest(
                            context.message,
                            context.position, getEncodingMode()
                        )
                        // Stop as soon as lookAheadTest picks a mode other than 3; handleEOD() then deals with
                        // whatever is still buffered.
                        if (newMode != getEncodingMode()) {
                            context.newEncoding = 0
                            break
                        }
                    }
                }
                // This is reached after a mode switch or at the end of the message, possibly with
                // one or two values still buffered.
                handleEOD(context, buffer)
            }

            else -> {
                super.encode(context)
            }
        }
    }

    /**
     * Mode 0 reports 2 and mode 1 reports 3. encode() compares lookAheadTest's result against this value.
     */
    override fun getEncodingMode(): Int = when (mode) {
        0 -> 2
        else -> 3
    }

    // End of data handling
    override fun handleEOD(context: EncoderContext, buffer: StringBuilder) {
        when (mode) {
            1 -> {
                context.resetSymbolInfo()
                val available = context.symbolInfo.dataCapacity - context.codewordCount
                val count = buffer.length
                // Steps context.position back by one per buffered value, so those characters are encoded
                // again after this call.
                context.position -= count
                // The unlatch is skipped only when pendingCount equals available and both are at
                // most 1, for example 1 and 1.
                if (context.pendingCount > 1 || available > 1 || context.pendingCount != available) {
                    // latch to ASCII
                    context.output.append('\u00fe')
                }
                // In this mode, only a negative newEncoding is overridden; a value set by the
                // loop's break is kept.
                if (context.newEncoding < 0) {
                    context.newEncoding = 0
                }
            }

            else -> {
                // Each complete triplet will take two codewords: 7 buffered values give unwritten
                // 4 and rest 1.
                val unwritten = (buffer.length / 3) * 2
                val rest = buffer.length % 3
                val curCodewordCount = context.codewordCount + unwritten
                context.updateSymbolInfo(curCodewordCount)
                // Example: codewordCount 10 and 5 buffered values give unwritten 2, rest 2 and
                // curCodewordCount 12. A capacity of 18 then leaves available 6.
                val available = context.symbolInfo.dataCapacity - curCodewordCount
                // A rest of 1 with available not equal to 1 matches none of the cases and reaches
                // the throw.
                when {
                    rest == 2 -> {
                        // Padding completes the last triplet: 5 values become 6, and the loop,
                        // which depends on writeNextTriplet shortening the buffer, writes two
                        // triplets.
                        buffer.append('\u0000') // Shift 1
                        while (buffer.length >= 3) {
                            writeNextTriplet(context, buffer)
                        }
                        if (context.hasMoreCharacters()) {
                            context.output.append('\u00fe')
                        }
                    }
                    available == 1 && rest == 1 -> {
                        while (buffer.length >= 3) {
                            writeNextTriplet(context, buffer)
                        }
                        if (context.hasMoreCharacters()) {
                            context.output.append('\u00fe')
                        }
                        // The one leftover value is not written; stepping position back makes its
                        // character get encoded again after the switch, to fill the single
                        // remaining codeword.
                        context.position--
                    }
                    rest == 0 -> {
                        while (buffer.length >= 3) {
                            writeNextTriplet(context, buffer)
                        }
                        // Unlike the other cases, free symbol space alone is enough to require the
                        // unlatch.
                        if (available > 0 || context.hasMoreCharacters()) {
                            context.output.append('\u00fe')
                        }
                    }
                    else -> throw IllegalStateException("Unexpected case. Please report!")
                }
                // Text mode always leaves with newEncoding 0, whatever was set before.
                context.newEncoding = 0
            }
        }
    }
}
