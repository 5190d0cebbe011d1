package com.alsazo.ad;

/** Ad format, reported as #ad_type_code; IDLE means "not given". */
public enum AdType {
    IDLE(-1),
    INTERSTITIAL(0),
    NATIVE(1);

    private final int value;

    AdType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
