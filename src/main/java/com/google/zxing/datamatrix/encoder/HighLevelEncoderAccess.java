package com.google.zxing.datamatrix.encoder;

/** Opens HighLevelEncoder's package-private look-ahead and illegal-character check to the encoders outside this package. */
public final class HighLevelEncoderAccess {
    private HighLevelEncoderAccess() {
    }

    /** The encodation that suits the message best from startpos on, given the current one. */
    public static int lookAheadTest(CharSequence msg, int startpos, int currentMode) {
        return HighLevelEncoder.lookAheadTest(msg, startpos, currentMode);
    }

    /** Throws IllegalArgumentException for a character the encodation cannot hold. */
    public static void illegalCharacter(char c) {
        HighLevelEncoder.illegalCharacter(c);
    }
}
