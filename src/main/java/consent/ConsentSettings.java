/*
 * Records whether consent handling is needed, along with a geography code, built from a Builder
 * bound to the application context. Builder.build computes the need flag and passes itself to the
 * constructor, which copies the geography from it.
 */
package consent;

import android.content.Context;

import consentcore.DeviceIds;
import consentcore.EnvironmentChecks;

import java.util.ArrayList;
import java.util.List;

public class ConsentSettings {
    private final boolean needsConsent;
    private final int geography;

    ConsentSettings(boolean needsConsent, Builder builder, SettingsMarker marker) {
        this.needsConsent = needsConsent;
        this.geography = Builder.geographyOf(builder);
    }

    public int getGeography() {
        return geography;
    }

    public boolean isConsentNeeded() {
        return needsConsent;
    }

    public static class Builder {
        private final Context appContext;
        private final List testDeviceIds = new ArrayList();
        /**
         * Stays 0 unless changed before build.
         */
        private int geography = 0;
        private boolean forceEnabled;

        public Builder(Context context) {
            // Keeping the application context rather than the caller's context stops the builder
            // from holding an activity alive.
            appContext = context.getApplicationContext();
        }

        static int geographyOf(Builder builder) {
            return builder.geography;
        }

        public ConsentSettings build() {
            // The checks short-circuit, so the device id is looked up only when the environment
            // check is false. Consent is needed when any of the three holds.
            boolean needsConsent = EnvironmentChecks.isTestEnvironment(true)
                    || testDeviceIds.contains(DeviceIds.get(appContext))
                    || forceEnabled;
            return new ConsentSettings(needsConsent, this, null);
        }
    }
}
