/*
 * Immutable snapshot of consent settings, an ads-allowed flag and a consent string, created
 * through the nested Builder. The constructor reads the builder's three fields once through static
 * accessors, so a built instance keeps the values present at build time.
 */
package consent;

public class ConsentInfo {
    private final ConsentSettings settings;
    private final boolean adsAllowed;
    private final String consentString;

    ConsentInfo(Builder builder, InfoMarker marker) {
        this.adsAllowed = Builder.readAdsAllowed(builder);
        this.consentString = Builder.readConsentString(builder);
        this.settings = Builder.readSettings(builder);
    }

    public ConsentSettings getSettings() {
        return this.settings;
    }

    public boolean canRequestAdsFlag() {
        return this.adsAllowed;
    }

    public final String getConsentString() {
        return this.consentString;
    }

    /**
     * Holds the pending values; build can be called repeatedly.
     */
    public static final class Builder {
        private ConsentSettings settings;
        private boolean adsAllowed;
        private String consentString;

        static ConsentSettings readSettings(Builder builder) {
            return builder.settings;
        }

        static String readConsentString(Builder builder) {
            return builder.consentString;
        }

        static boolean readAdsAllowed(Builder builder) {
            return builder.adsAllowed;
        }

        /**
         * Each call returns a new ConsentInfo from the builder's current fields.
         */
        public ConsentInfo build() {
            return new ConsentInfo(this, null);
        }
    }
}
