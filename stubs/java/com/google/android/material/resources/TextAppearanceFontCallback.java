package com.google.android.material.resources;

import android.graphics.Typeface;

/**
 * Stand-in for Material Components' TextAppearanceFontCallback (not served by the registries
 * here): told when a text appearance's font could not be had, or when it was.
 */
public abstract class TextAppearanceFontCallback {

    public abstract void onFontRetrievalFailed(int reason);

    public abstract void onFontRetrieved(Typeface typeface, boolean fontResolvedSynchronously);
}
