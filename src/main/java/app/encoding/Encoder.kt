package app.encoding

import com.google.zxing.datamatrix.encoder.SymbolInfo

/** One DataMatrix encodation: encodes from the context's position and signals the encoding that follows. */
interface Encoder {
    fun encode(context: EncoderContext)
}

/** BarcodeEncoder's name for the symbol's data capacity. */
val SymbolInfo.b: Int
    get() = dataCapacity
