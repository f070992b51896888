/*
 * Sets up a text view and applies line height from its text appearance. The constructor passes the
 * context through ThemeContextHelper.wrapContext before the superclass sees it, so any theme
 * overlay is in effect from construction. After construction, and also on every setTextAppearance
 * call, the lineHeight from the text appearance style is applied. Both steps run only while the
 * theme flag textAppearanceLineHeightEnabled resolves to true. Each helper obtains its own
 * TypedArray from the theme and recycles it before returning.
 */
package app.widget;

import com.google.android.material.R;
import com.google.android.material.resources.MaterialAttributes;
import com.google.android.material.resources.MaterialResources;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.theme.ThemeContextHelper;

/**
 * Adds line-height handling on top of AppCompatTextView: a line height taken from the text
 * appearance is applied unless the view's own attributes already set one.
 */
public class ThemedTextView extends AppCompatTextView {

    public ThemedTextView(Context context, AttributeSet attrs) {
        // Uses the platform textViewStyle as the default style attribute, as the framework
        // TextView does.
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public ThemedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        // The wrapping must happen inside the super call because no statement may run before it;
        // getContext() then returns the wrapped context.
        super(
                ThemeContextHelper.wrapContext(
                        context, attrs, defStyleAttr, 0),
                attrs,
                defStyleAttr);
        applyThemeAttributes(attrs, defStyleAttr, 0);
    }

    private void applyThemeAttributes(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // This is the wrapped context, so its theme includes any overlay applied during
        // construction.
        Context context = getContext();

        // The flag defaults to true when the theme does not define it.
        if (!isFeatureEnabled(context)) {
            return;
        }

        Resources.Theme theme = context.getTheme();

        boolean hasLineHeight = hasLineHeightAttr(context, theme, attrs, defStyleAttr,
            defStyleRes);

        // A line height set through the attributes or default style takes precedence, so the text
        // appearance value is not applied.
        if (hasLineHeight) {
            return;
        }

        // Gives -1 when no textAppearance is set, and then no line height is applied.
        int styleResId = readStyleResourceId(theme, attrs, defStyleAttr, defStyleRes);
        if (styleResId != -1) {
            applyLineHeight(theme, styleResId);
        }
    }

    private static boolean isFeatureEnabled(Context context) {
        return MaterialAttributes
            .resolveBoolean(context, R.attr.textAppearanceLineHeightEnabled, true);
    }

    // The first attribute that yields a non-negative value wins.
    private static int readLineHeight(Context context, TypedArray a, int... attrs) {
        // -1 marks a missing value; the loop stops at the first non-negative result, for example
        // android:lineHeight absent and app lineHeight 20px gives 20.
        int lineHeight = -1;
        for (int i = 0; i < attrs.length && lineHeight < 0; i++) {
            lineHeight = MaterialResources.getDimensionPixelSize(context, a, attrs[i], -1);
        }
        return lineHeight;
    }

    private static int readStyleResourceId(Resources.Theme theme, AttributeSet attrs,
                                           int defStyleAttr, int defStyleRes) {
        TypedArray a = theme.obtainStyledAttributes(attrs, R.styleable.MaterialTextView,
            defStyleAttr, defStyleRes);
        // The default is -1 rather than 0 so that applyThemeAttributes can tell that no appearance
        // is set.
        int styleResId = a.getResourceId(R.styleable.MaterialTextView_android_textAppearance, -1);
        a.recycle();
        return styleResId;
    }

    private static boolean hasLineHeightAttr(Context context, Resources.Theme theme,
                                             AttributeSet attrs, int defStyleAttr,
                                             int defStyleRes) {
        TypedArray a = theme.obtainStyledAttributes(attrs, R.styleable.MaterialTextView,
            defStyleAttr, defStyleRes);
        int lineHeight = readLineHeight(context, a, R.styleable.MaterialTextView_android_lineHeight,
            R.styleable.MaterialTextView_lineHeight);
        a.recycle();
        // Only -1 counts as absent, so an explicit 0 still counts as a line height set on the
        // view.
        return lineHeight != -1;
    }

    @Override
    public void setTextAppearance(Context context, int resid) {
        // The base appearance is applied first so that the line height set below is not replaced
        // by it.
        super.setTextAppearance(context, resid);
        // The flag is read from the context passed in, not from the view's own context.
        if (isFeatureEnabled(context)) {
            applyLineHeight(context.getTheme(), resid);
        }
    }

    private void applyLineHeight(Resources.Theme theme, int resid) {
        // Attributes are read from the appearance style resource itself, not from the view's
        // attribute set.
        TypedArray ta = theme.obtainStyledAttributes(resid, R.styleable.MaterialTextAppearance);
        int lineHeight = readLineHeight(getContext(), ta, R.styleable.MaterialTextAppearance_android_lineHeight,
            R.styleable.MaterialTextAppearance_lineHeight);
        ta.recycle();
        // A negative result means the appearance defines no line height, and the current line
        // height stays as it is.
        if (lineHeight >= 0) {
            setLineHeight(lineHeight);
        }
    }

}
