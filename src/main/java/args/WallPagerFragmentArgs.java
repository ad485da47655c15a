/*
 * Carries one required int, categoryIndex, between navigation destinations. toBundle writes it
 * under the key "categoryIndex", and fromBundle reads it back from that key, so a round trip keeps
 * the value.
 */
package args;

import android.os.Bundle;

import androidx.navigation.NavArgs;

/**
 * The category index that the gallery and both pagers receive, read the way Safe Args would.
 */
public final class WallPagerFragmentArgs implements NavArgs {
    private final int categoryIndex;

    public WallPagerFragmentArgs(int categoryIndex) {
        this.categoryIndex = categoryIndex;
    }

    public static WallPagerFragmentArgs fromBundle(Bundle bundle) {
        bundle.setClassLoader(WallPagerFragmentArgs.class.getClassLoader());
        // A bundle without the key fails at once instead of letting getInt return its default of
        // 0, which would quietly open index 0.
        if (!bundle.containsKey("categoryIndex")) {
            throw new IllegalArgumentException("Required argument \"categoryIndex\" is missing and does not have an android:defaultValue");
        }
        return new WallPagerFragmentArgs(bundle.getInt("categoryIndex"));
    }

    public int getCategoryIndex() {
        return categoryIndex;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("categoryIndex", categoryIndex);
        return bundle;
    }
}
