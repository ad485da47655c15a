/*
 * Wraps the consent information of the User Messaging Platform library behind one shared instance
 * per process. gatherConsent first requests a consent info update. If that succeeds, it loads and
 * shows the consent form only when the library says one is required. Whichever step ends the flow
 * passes its FormError to the listener. canRequestAds reports the library's current answer, which
 * AppOpenManager checks before it loads an ad.
 */
package com.qualano.alessio.topwallpapers;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import kotlin.jvm.internal.Intrinsics;

import android.app.Activity;
import android.content.Context;

public final class ConsentManager {

    /**
     * volatile so a thread reading outside the lock sees a fully built instance.
     */
    private static volatile ConsentManager instance;

    public static final Companion companion = new Companion();
    private final ConsentInformation consentInformation;

    private ConsentManager(Context context) {
        ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(context);
        Intrinsics.checkNotNullExpressionValue(consentInformation, "getConsentInformation(...)");
        this.consentInformation = consentInformation;
    }

    public interface ConsentListener {

        /**
         * Receives the error of whichever step finished the flow, the info update or the form.
         */
        void onConsentGathered(FormError formError);
    }

    public final void gatherConsent(Activity activity, final ConsentListener onConsentGatheringCompleteListener) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(onConsentGatheringCompleteListener, "onConsentGatheringCompleteListener");
        // Default request parameters, with no debug settings.
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();

            this.consentInformation.requestConsentInfoUpdate(activity, params,
                    () -> showConsentForm(activity, onConsentGatheringCompleteListener),
                    formError -> notifyListenerFailure(onConsentGatheringCompleteListener, formError));
    }

    private static final void showConsentForm(Activity activity, final ConsentListener onConsentGatheringCompleteListener) {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity,
                formError -> notifyListener(onConsentGatheringCompleteListener, formError));
    }

    private static void notifyListener(ConsentListener onConsentGatheringCompleteListener, FormError error) {
        onConsentGatheringCompleteListener.onConsentGathered(error);
    }

    /**
     * Makes the same listener call as notifyListener; this path is taken when the info update
     * itself fails.
     */
    private static void notifyListenerFailure(ConsentListener onConsentGatheringCompleteListener, FormError error) {
        onConsentGatheringCompleteListener.onConsentGathered(error);
    }

    public final boolean canRequestAds() {
        return this.consentInformation.canRequestAds();
    }

    public static final class Companion {
        private Companion() {
        }

        public final ConsentManager obtain(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            ConsentManager current = instance;
            // Double-checked creation: if two threads both see null, only the first inside the
            // lock builds the instance, and the second re-reads it and finds it set. The context
            // of any later call is ignored.
            if (current == null) {
                synchronized (this) {
                    current = instance;
                    if (current == null) {
                        current = new ConsentManager(context);
                        instance = current;
                    }
                }
            }
            return current;
        }
    }
}
