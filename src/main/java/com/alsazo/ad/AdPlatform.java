package com.alsazo.ad;

/** Ad network, reported as #ad_platform_code; IDLE means "not given". */
public enum AdPlatform {
    IDLE(-1),
    ADMOB(0),
    ADX(1),
    BIGO(2),
    FACEBOOK(3),
    IRONSOURCE(4),
    MOPUB(5),
    PANGLE(6),
    UNDISCLOSED(7),
    UNITY_ADS(8);

    private final int value;

    AdPlatform(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
