package app.encoding;

import com.google.zxing.datamatrix.encoder.SymbolInfo;

/**
 * State of one DataMatrix encoding run: the message, the read position, the codewords written so
 * far, the encoding to switch to next and the smallest symbol that holds the codewords. The
 * one-letter members are BarcodeEncoder's names for the same state.
 */
public final class EncoderContext {
    private final String message;
    /** Index of the next character to read. */
    public int position;
    /** Encoding to switch to when the current encoder stops; -1 while none is signalled. */
    public int newEncoding = -1;
    /** The codewords written so far. */
    public final StringBuilder output = new StringBuilder();
    /** Smallest symbol that holds the codewords; null until looked up, and again after a rollback. */
    public SymbolInfo symbolInfo;

    public EncoderContext(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public boolean hasMoreCharacters() {
        return position < message.length();
    }

    /** The character at the read position. */
    public char readChar() {
        return message.charAt(position);
    }

    /** How many characters are left to read. */
    public int getPendingCount() {
        return message.length() - position;
    }

    public int getCodewordCount() {
        return output.length();
    }

    /** Looks up a larger symbol when len codewords no longer fit in the current one. */
    public void updateSymbolInfo(int len) {
        if (symbolInfo == null || len > symbolInfo.getDataCapacity()) {
            symbolInfo = SymbolInfo.lookup(len);
        }
    }

    /** Looks the symbol up again for the codewords written so far. */
    public void resetSymbolInfo() {
        updateSymbolInfo(getCodewordCount());
    }

    /** The symbol; setting null drops it, so that the next update may pick a smaller one. */
    public SymbolInfo getPending() {
        return symbolInfo;
    }

    public void setPending(SymbolInfo info) {
        symbolInfo = info;
    }

    public int a() {
        return getCodewordCount();
    }

    public char b() {
        return readChar();
    }

    public int c() {
        return getPendingCount();
    }

    public boolean d() {
        return hasMoreCharacters();
    }

    public void e() {
        resetSymbolInfo();
    }

    public StringBuilder getE() {
        return output;
    }

    public void f(int len) {
        updateSymbolInfo(len);
    }

    public int getF() {
        return position;
    }

    public void setF(int f) {
        position = f;
    }

    public int getG() {
        return newEncoding;
    }

    public void setG(int g) {
        newEncoding = g;
    }
}
