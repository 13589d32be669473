// Stand-in for Google Mobile Ads' AdSize: only the size constant that the app names, as a height
// in dp (a smart banner is 50 dp high on a phone screen and as wide as it is given).
package com.google.android.gms.ads;

public class AdSize {

    public static final AdSize SMART_BANNER = new AdSize(50);

    final int heightDp;

    private AdSize(int heightDp) {
        this.heightDp = heightDp;
    }
}
