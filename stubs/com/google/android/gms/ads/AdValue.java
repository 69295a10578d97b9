// Stand-in for the Google Mobile Ads SDK (AdMob) AdValue: revenue of one paid event, in micros of a currency.
package com.google.android.gms.ads;

public final class AdValue {
    /** Precision index reported by the stand-in (0 unknown, 1 estimated, 2 publisher provided, 3 precise). */
    static final int ESTIMATED = 1;

    private final int precisionType;
    private final String currencyCode;
    private final long valueMicros;

    AdValue(int precisionType, String currencyCode, long valueMicros) {
        this.precisionType = precisionType;
        this.currencyCode = currencyCode;
        this.valueMicros = valueMicros;
    }

    public int getPrecisionType() { return precisionType; }
    public String getCurrencyCode() { return currencyCode; }
    public long getValueMicros() { return valueMicros; }
}
