/*
 * Builds the Context a view is inflated with. wrapContext reads materialThemeOverlay from the
 * view's attributes and default style. If that overlay is set, and the context is not already a
 * ContextThemeWrapper using it, wrapContext wraps the context with the overlay. It then applies
 * any android:theme or app theme found in the same attributes on top. Otherwise it returns the
 * caller's context as it is. Each helper obtains its own TypedArray and recycles it before
 * returning, so no styled-attribute state outlives a call.
 */
package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

public abstract class ThemeContextHelper {

    /**
     * Index 0 is android:theme and index 1 is the library's theme attribute; readThemeResourceId
     * reads them in that order.
     */
    private static final int[] THEME_ATTRS = {android.R.attr.theme, R.attr.theme};
    private static final int[] DEFAULT_ATTRS = new int[]{R.attr.materialThemeOverlay};

    private static int readThemeResourceId(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, THEME_ATTRS);
        int themeResId = a.getResourceId(0, 0);
        int overlayResId = a.getResourceId(1, 0);
        a.recycle();
        // The android attribute wins when both are set; for example android:theme absent (0) with
        // app theme set returns the app theme.
        return themeResId != 0 ? themeResId : overlayResId;
    }

    private static int readStyleAttr(Context context, AttributeSet attrs, int defStyleAttr,
                                     int defStyleRes) {
        // Resolved through the attribute set, then defStyleAttr, then defStyleRes; 0 means no
        // overlay was found anywhere.
        TypedArray a = context.obtainStyledAttributes(attrs, DEFAULT_ATTRS, defStyleAttr, defStyleRes);
        int styleAttr = a.getResourceId(0, 0);
        a.recycle();
        return styleAttr;
    }

    public static Context wrapContext(Context context, AttributeSet attrs, int defStyleAttr,
                               int defStyleRes) {
        int styleAttr = readStyleAttr(context, attrs, defStyleAttr, defStyleRes);
        // A ContextThemeWrapper whose getThemeResId() already equals styleAttr is returned
        // unwrapped, so no second layer is stacked on it.
        boolean alreadyThemed = context instanceof ContextThemeWrapper &&
            ((ContextThemeWrapper) context).getThemeResId() == styleAttr;
        // A zero styleAttr skips wrapping entirely, so views without an overlay keep the caller's
        // context.
        if (styleAttr != 0 && !alreadyThemed) {
            Context themedContext = new ContextThemeWrapper(context, styleAttr);
            // Read from the original context and attrs rather than themedContext, so the overlay
            // cannot change which theme attribute is found.
            int themeResId = readThemeResourceId(context, attrs);
            // The force flag true lets values in the view's own theme override those from the
            // overlay.
            if (themeResId != 0) {
                // apply overlay theme
                themedContext.getTheme().applyStyle(themeResId, true);
            }
            return themedContext;
        }

        // Reached when there is no overlay or the context already carries it.
        return context;
    }
}
