package app.encoding

/** One DataMatrix encodation: encodes from the context's position and signals the encoding that follows. */
interface Encoder {
    fun encode(context: EncoderContext)
}
