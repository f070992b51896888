package com.google.android.material.resources;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextPaint;

/**
 * Stand-in for Material Components' TextAppearance (not served by the registries here): text
 * size, colour, style and family of a text appearance style, put on a paint. Fonts are resolved
 * at once from the family name, so the callback has nothing to wait for.
 */
public class TextAppearance {
    // Sorted by attribute id, as obtainStyledAttributes needs.
    private static final int[] ATTRS = {android.R.attr.textSize, android.R.attr.typeface,
            android.R.attr.textStyle, android.R.attr.textColor, android.R.attr.fontFamily};

    private final float textSize;
    private final ColorStateList textColor;
    private final Typeface typeface;

    public TextAppearance(Context context, int id) {
        TypedArray a = context.obtainStyledAttributes(id, ATTRS);
        textSize = a.getDimension(0, 0f);
        int typefaceIndex = a.getInt(1, 0);
        int textStyle = a.getInt(2, Typeface.NORMAL);
        ColorStateList color = a.getColorStateList(3);
        String family = a.getString(4);
        a.recycle();
        textColor = color != null ? color : ColorStateList.valueOf(0xFF000000);
        Typeface base = family != null ? Typeface.create(family, Typeface.NORMAL)
                : typefaceIndex == 2 ? Typeface.SERIF
                : typefaceIndex == 3 ? Typeface.MONOSPACE
                : Typeface.SANS_SERIF;
        typeface = Typeface.create(base, textStyle);
    }

    public void updateMeasureState(Context context, TextPaint paint,
                                   TextAppearanceFontCallback callback) {
        paint.setTypeface(typeface);
        paint.setTextSize(textSize);
    }

    public void updateDrawState(Context context, TextPaint paint,
                                TextAppearanceFontCallback callback) {
        updateMeasureState(context, paint, callback);
        paint.setColor(textColor.getColorForState(paint.drawableState, textColor.getDefaultColor()));
    }
}
