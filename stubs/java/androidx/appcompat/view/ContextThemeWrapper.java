package androidx.appcompat.view;

import android.content.Context;

/**
 * Stand-in for AppCompat's ContextThemeWrapper (not served by the registries here): the
 * framework's wrapper that also tells the theme it was made with.
 */
public class ContextThemeWrapper extends android.view.ContextThemeWrapper {
    private final int themeResId;

    public ContextThemeWrapper(Context base, int themeResId) {
        super(base, themeResId);
        this.themeResId = themeResId;
    }

    public int getThemeResId() {
        return themeResId;
    }
}
