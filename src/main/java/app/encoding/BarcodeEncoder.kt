package app.encoding

import com.google.zxing.datamatrix.encoder.u_2
import kotlinx.coroutines.f0_2

/**
 * Text / X12 encoder: mode 0 encodes Text, mode 1 encodes X12.
 */
class BarcodeEncoder(val mode: Int) : f0_2(2) {

    /**
     * Appends the values for one character and returns how many values were appended. For example,
     * '5' appends 53-48+4 = 9 and returns 1.
     */
    override fun c(c: Char, buffer: StringBuilder): Int {
        return when (mode) {
            /* Text encodation */
            0 -> {
                when (c.code) {
                    ' '.code -> {
                        buffer.append(3.toChar())
                        1
                    }

                    in '0'.code..'9'.code -> {
                        // Digits map to 4..13; for example, '0' gives 4.
                        buffer.append((c.code - 48 + 4).toChar())
                        1
                    }

                    in 'a'.code..'z'.code -> {
                        // Lower-case letters map to 14..39; for example, 'a' gives 14.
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
                            // 'A' becomes shift 3 followed by 1, so it costs two values.
                            buffer.append((ascii + 1 - 65).toChar())
                            2
                        } else if (ascii in 123..127) {
                            /* Shift 3 Set */
                            buffer.append('\u0002') //Shift
                            buffer.append((ascii + 27 - 123).toChar())
                            2
                        } else { /* ascii >= 128 */
                            // Codes 128 and above emit Shift 2 plus Upper Shift, then encode
                            // code-128 recursively. The return value adds that character's own
                            // count, for example 2+1 for 128+'a'.
                            buffer.append("\u0001\u001e") //Shift 2, Upper Shift
                            2 + this.c((ascii - 128).toChar(), buffer)
                        }
                    }
                }
            }

            /* X12 encodation */
            else -> {
                when (c.code) {
                    13 -> buffer.append('\u0000')
                    32 -> buffer.append('\u0003')
                    42 -> buffer.append('\u0001')
                    62 -> buffer.append('\u0002')
                    in 48..57 -> buffer.append((c.code - 48 + 4).toChar())
                    in 65..90 -> buffer.append((c.code - 65 + 14).toChar())
                    else -> {
                        u_2.B(c)
                        throw NullPointerException()
                    }
                }
                // Every accepted X12 character appends exactly one value.
                1
            }
        }
    }

    override fun a(context: EncoderContext) {
        when (mode) {
            1 -> {
                val buffer = StringBuilder()
                // Each character bumps context.f once and adds one buffer value, so buffer length
                // equals characters not yet written.
                while (context.d()) {
                    val ch = context.b()
                    context.f++
                    c(ch, buffer)
                    // A length that is a multiple of 3 means a complete triple is ready to hand to
                    // i().
                    if (buffer.length % 3 == 0) {
                        i(context, buffer)
                        val newMode = u_2.L(
                            context.message,
                            context.f, e()
                        )
                        // Stop as soon as u_2.L picks a mode other than 3; g() then deals with
                        // whatever is still buffered.
                        if (newMode != e()) {
                            context.g = 0
                            break
                        }
                    }
                }
                g(context, buffer)
            }

            else -> {
                super.a(context)
            }
        }
    }

    /**
     * Mode 0 reports 2 and mode 1 reports 3. a() compares u_2.L's result against this value.
     */
    override fun e(): Int = when (mode) {
        0 -> 2
        else -> 3
    }

    // End of data handling
    override fun g(context: EncoderContext, buffer: StringBuilder) {
        when (mode) {
            1 -> {
                context.e()
                val available = context.symbolInfo.b - context.a()
                val count = buffer.length
                // Steps context.f back by one per buffered value, so those characters are encoded
                // again after this call.
                context.f -= count
                if (context.c() > 1 || available > 1 || context.c() != available) {
                    // latch to ASCII
                    context.e.append('\u00fe')
                }
                if (context.g < 0) {
                    context.g = 0
                }
            }

            else -> {
                // Each full triple becomes two codewords; for example, 7 buffered values give 2
                // triples = 4 codewords with rest 1.
                val unwritten = (buffer.length / 3) * 2
                val rest = buffer.length % 3
                val curCodewordCount = context.a() + unwritten
                context.f(curCodewordCount)
                val available = context.symbolInfo.b - curCodewordCount
                when {
                    rest == 2 -> {
                        // Pads the pair with a Shift 1 value so it forms a full triple.
                        buffer.append('\u0000') // Shift 1
                        while (buffer.length >= 3) {
                            i(context, buffer)
                        }
                        if (context.d()) {
                            context.e.append('\u00fe')
                        }
                    }
                    available == 1 && rest == 1 -> {
                        while (buffer.length >= 3) {
                            i(context, buffer)
                        }
                        if (context.d()) {
                            context.e.append('\u00fe')
                        }
                        // With one codeword left and one value over, the last character is stepped
                        // back rather than written.
                        context.f--
                    }
                    rest == 0 -> {
                        while (buffer.length >= 3) {
                            i(context, buffer)
                        }
                        if (available > 0 || context.d()) {
                            context.e.append('\u00fe')
                        }
                    }
                    else -> throw IllegalStateException("Unexpected case. Please report!")
                }
                context.g = 0
            }
        }
    }
}
