package com.alsazo.ad;

/** Mediation source, reported as #ad_mediation_code; IDLE means none. */
public enum AdMediation {
    IDLE(-1),
    MOPUB(0);

    private final int value;

    AdMediation(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
