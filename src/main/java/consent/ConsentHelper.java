/*
 * Gets the consent manager for a context and shows a consent form only when ads cannot be
 * requested yet. Both methods look up ConsentComponents from the given context. When ads are
 * already allowed, the listener completes at once. Otherwise the form loader is fetched, the main
 * thread is enforced, and loading starts with a callback that wraps the activity and the listener.
 */
package consent;

import android.app.Activity;
import android.content.Context;

import consentcore.ConsentComponents;
import consentcore.FormLoadCallback;
import consentcore.FormLoader;
import consentcore.ThreadChecks;

public abstract class ConsentHelper {
    public static ConsentManager getConsentManager(Context context) {
        return ConsentComponents.from(context).getConsentManager();
    }

    public static void showConsentForm(Activity activity, final ConsentForm.CompletionListener listener) {
        if (ConsentComponents.from(activity).getConsentManager().canRequestAds()) {
            // Null is passed because no form is needed.
            listener.onComplete(null);
        } else {
            FormLoader loader = ConsentComponents.from(activity).getFormLoader();
            // Throws before any loading starts if the caller is off the main thread.
            ThreadChecks.ensureMainThread();
            // Load failures are reported to the same listener
            loader.load(new FormLoadCallback(activity, listener), listener::onComplete);
        }
    }

    public interface FormLoadListener {
        void onFormLoaded(ConsentForm consentForm);
    }

    public interface FormErrorListener {
        void onError(ConsentError error);
    }
}
