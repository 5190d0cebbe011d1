package app.encoding;

import com.google.zxing.datamatrix.encoder.SymbolInfo;

/**
 * State of one DataMatrix encoding run: the message, the read position, the codewords written so
 * far, the encoding to switch to next and the smallest symbol that holds the codewords.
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
}
