// Stand-in for the Google User Messaging Platform (not served here): no consent form is ever
// shown; only the dismissal listener type is needed.
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
