package com.google.zxing.datamatrix.encoder;

/** Opens HighLevelEncoder's package-private look-ahead and illegal-character check to the encoders outside this package. */
public final class u_2 {
    private u_2() {
    }

    /** The encodation that suits the message best from startpos on, given the current one. */
    public static int L(CharSequence msg, int startpos, int currentMode) {
        return HighLevelEncoder.lookAheadTest(msg, startpos, currentMode);
    }

    /** Throws IllegalArgumentException for a character the encodation cannot hold. */
    public static void B(char c) {
        HighLevelEncoder.illegalCharacter(c);
    }
}
