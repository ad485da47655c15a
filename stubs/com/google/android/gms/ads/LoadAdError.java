// Stand-in for the Google Mobile Ads SDK (not served here): an ad load's error (the stand-in's
// loads never fail).
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
