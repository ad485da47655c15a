/*
 * Contract for a consent manager that requests consent info for an activity and reports through
 * dismiss or error listeners.
 */
package consent;

import android.app.Activity;

public interface ConsentManager {
    public enum ConsentStatus {
        UNKNOWN,
        NOT_REQUIRED,
        REQUIRED
    }

    public static interface ConsentDismissListener {
        public void onDismissed();
    }

    public static interface ConsentErrorListener {
        public void onError(ConsentError error);
    }

    void requestConsentInfo(
        Activity activity,
        ConsentInfo consentInfo,
        ConsentDismissListener dismissListener,
        ConsentErrorListener errorListener);

    /**
     * When this returns true, ConsentHelper.showConsentForm completes without loading a form.
     */
    boolean canRequestAds();
}
