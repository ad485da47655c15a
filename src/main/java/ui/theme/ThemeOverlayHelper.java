package ui.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.qualano.alessio.topwallpapers.R;

public abstract class ThemeOverlayHelper {

    private static final int[] themeAttrs = new int[] { android.R.attr.theme, R.attr.theme };
    private static final int[] overlayAttrs = new int[] { R.attr.themeOverlay };

    private static int readOverlayId(Context context, AttributeSet attrs) {
        int systemThemeId = 0;
        int customThemeId = 0;
        TypedArray ta = context.obtainStyledAttributes(attrs, themeAttrs);
        systemThemeId = ta.getResourceId(0, 0);
        customThemeId = ta.getResourceId(1, 0);
        ta.recycle();
        // android:theme wins over the custom theme attribute. Returns 0 when neither is set.
        return systemThemeId != 0 ? systemThemeId : customThemeId;
    }

    private static int readStyleId(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        int textAppearanceId = 0;
        // The overlay can come from the view's attrs, the default style attribute or the default
        // style resource.
        TypedArray ta = context.obtainStyledAttributes(attrs, overlayAttrs, defStyleAttr, defStyleRes);
        textAppearanceId = ta.getResourceId(0, 0);
        ta.recycle();
        return textAppearanceId;
    }

    /**
     * Returns the given context unchanged when no overlay style resolves.
     */
    public static Context createThemedContext(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        final int textAppearanceId = readStyleId(context, attrs, defStyleAttr, defStyleRes);
        // Skips wrapping when the context already carries this style. This avoids stacking
        // identical wrappers on repeated inflation.
        final boolean isAlreadyThemed = context instanceof ContextThemeWrapper && ((ContextThemeWrapper) context).getThemeResId() == textAppearanceId;
        if (textAppearanceId != 0 && !isAlreadyThemed) {
            // Wrap the context with the overlay style resolved from attrs
            final Context result = new ContextThemeWrapper(context, textAppearanceId);
            // Apply any theme set directly on this view
            final int overlayId = readOverlayId(context, attrs);
            if (overlayId != 0) {
                // force = true lets the view's own theme override values already set by the
                // overlay style.
                result.getTheme().applyStyle(overlayId, true);
            }
            return result;
        }
        return context;
    }
}
