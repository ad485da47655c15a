/*
 * Builds a context themed for a view. It resolves a theme overlay from the view's attributes and
 * default style, then wraps the context with that overlay. Any theme set directly on the view is
 * layered on top. If no overlay resolves, or the context is already a wrapper using that same
 * overlay, the original context is returned unchanged.
 */
package ui.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.qualano.alessio.topwallpapers.R;

public abstract class ThemeOverlayHelper {

    /**
     * Index 0 is the platform theme attribute and index 1 the app's own; readViewThemeId prefers
     * index 0.
     */
    private static final int[] themeAttrs = new int[] { android.R.attr.theme, R.attr.theme };
    private static final int[] overlayAttrs = new int[] { R.attr.themeOverlay };

    private static int readViewThemeId(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, themeAttrs);
        int systemThemeId = ta.getResourceId(0, 0);
        int customThemeId = ta.getResourceId(1, 0);
        // The TypedArray is recycled right after reading, as the framework expects.
        ta.recycle();
        // Falls back to the app attribute only when the platform one resolves to 0.
        return systemThemeId != 0 ? systemThemeId : customThemeId;
    }

    private static int readThemeOverlayId(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Unlike readViewThemeId, this lookup also consults the default style attribute and
        // resource, so an overlay can come from a style.
        TypedArray ta = context.obtainStyledAttributes(attrs, overlayAttrs, defStyleAttr, defStyleRes);
        int themeOverlayId = ta.getResourceId(0, 0);
        ta.recycle();
        return themeOverlayId;
    }

    public static Context createThemedContext(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        final int themeOverlayId = readThemeOverlayId(context, attrs, defStyleAttr, defStyleRes);
        // Without this check, a context that had already been wrapped with the same overlay would
        // be wrapped again each time it is passed through.
        final boolean isAlreadyThemed = context instanceof ContextThemeWrapper && ((ContextThemeWrapper) context).getThemeResId() == themeOverlayId;
        if (themeOverlayId != 0 && !isAlreadyThemed) {
            // Wrap the context with the overlay style resolved from attrs
            final Context result = new ContextThemeWrapper(context, themeOverlayId);
            // Apply any theme set directly on this view
            final int viewThemeId = readViewThemeId(context, attrs);
            if (viewThemeId != 0) {
                // The true argument forces the view's theme values to override those of the
                // overlay.
                result.getTheme().applyStyle(viewThemeId, true);
            }
            return result;
        }
        return context;
    }
}
