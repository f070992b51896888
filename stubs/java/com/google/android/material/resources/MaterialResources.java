package com.google.android.material.resources;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Stand-in for Material Components' MaterialResources (not served by the registries here).
 */
public class MaterialResources {

    /**
     * The dimension at index in pixels; a reference to a theme attribute is resolved through the
     * context's theme. defaultValue when the attribute is absent or does not resolve.
     */
    public static int getDimensionPixelSize(Context context, TypedArray attributes, int index,
                                            int defaultValue) {
        TypedValue value = new TypedValue();
        if (!attributes.getValue(index, value) || value.type != TypedValue.TYPE_ATTRIBUTE) {
            return attributes.getDimensionPixelSize(index, defaultValue);
        }
        TypedArray themed = context.getTheme().obtainStyledAttributes(new int[]{value.data});
        int size = themed.getDimensionPixelSize(0, defaultValue);
        themed.recycle();
        return size;
    }
}
