/*
 * Measures and caches the width of text drawn with one anti-aliased TextPaint, styled from a
 * TextAppearance. setTextAppearance pushes the appearance's measure and draw state into the paint
 * and marks the cached width stale. A font that loads later reaches the same flag through
 * fontCallback. getTextWidth remeasures only while the flag is set, and each change is reported to
 * a delegate held through a WeakReference, so every notification first checks that the delegate
 * still exists.
 */
package com.google.android.material.internal;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.google.android.material.resources.TextAppearance;
import com.google.android.material.resources.TextAppearanceFontCallback;

import java.lang.ref.WeakReference;

public class TextDrawableHelper {
    // Receives text-change and state callbacks; held only weakly.
    public interface TextDrawableDelegate {
        /**
         * Read into textPaint.drawableState before the draw state is applied, and passed back to
         * onStateChange.
         */
        int[] getState();

        boolean onStateChange(int[] state);

        /**
         * Called whenever the cached width becomes stale, so the owner can remeasure and lay out
         * again.
         */
        void onTextSizeChange();
    }

    // Cached width of the last measured text.
    private float textWidth;
    private TextAppearance textAppearance;
    private final TextPaint textPaint =
            new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    private final TextAppearanceFontCallback fontCallback =
            new TextAppearanceFontCallback() {
                @Override
                public void onFontRetrievalFailed(int reason) {
                    // Marking stale makes the next getTextWidth remeasure with whatever font the
                    // paint now has.
                    textWidthDirty = true;
                    TextDrawableDelegate delegate = delegateRef.get();
                    if (delegate != null) {
                        delegate.onTextSizeChange();
                    }
                }

                @Override
                public void onFontRetrieved(Typeface typeface, boolean unchanged) {
                    // An unchanged typeface leaves the measurement valid, so there is no remeasure
                    // and no callback.
                    if (!unchanged) {
                        textWidthDirty = true;
                        TextDrawableDelegate delegate = delegateRef.get();
                        if (delegate != null) {
                            delegate.onTextSizeChange();
                        }
                    }
                }
            };
    // Whether the cached width has to be measured again.
    private boolean textWidthDirty = true;
    /**
     * Starts as an empty reference rather than null, so get() can always be called and yields null
     * until a delegate is set.
     */
    private WeakReference<TextDrawableDelegate> delegateRef = new WeakReference<>(null);

    public TextDrawableHelper(TextDrawableDelegate delegate) {
        setDelegate(delegate);
    }

    /**
     * Null text measures as 0; otherwise the whole sequence is measured with the paint's current
     * typeface and size.
     */
    private float calculateTextWidth(CharSequence text) {
        if (text == null) {
            return 0.0f;
        }
        return textPaint.measureText(text, 0, text.length());
    }

    public TextAppearance getTextAppearance() {
        return textAppearance;
    }

    public TextPaint getTextPaint() {
        return textPaint;
    }

    public float getTextWidth(String text) {
        // The cache is keyed only on the flag, not on the text: after one call, a different string
        // returns the first width until something sets the flag again.
        if (!textWidthDirty) {
            return textWidth;
        }
        textWidth = calculateTextWidth(text);
        textWidthDirty = false;
        return textWidth;
    }

    public void setDelegate(TextDrawableDelegate delegate) {
        delegateRef = new WeakReference<>(delegate);
    }

    public void setTextAppearance(TextAppearance appearance, Context context) {
        // Compared by reference, so passing the same instance again does nothing and notifies no
        // one.
        if (textAppearance != appearance) {
            textAppearance = appearance;
            if (appearance != null) {
                // Measure state goes in first, then drawableState from the delegate, then draw
                // state, so updateDrawState sees the delegate's current state.
                appearance.updateMeasureState(context, textPaint, fontCallback);
                TextDrawableDelegate delegate = delegateRef.get();
                if (delegate != null) {
                    textPaint.drawableState = delegate.getState();
                }
                appearance.updateDrawState(context, textPaint, fontCallback);
                textWidthDirty = true;
            }
            // Also reached when the appearance is set to null: the paint keeps its old styling and
            // the flag is left alone, but the delegate still hears of the change.
            TextDrawableDelegate currentDelegate = delegateRef.get();
            if (currentDelegate != null) {
                currentDelegate.onTextSizeChange();
                currentDelegate.onStateChange(currentDelegate.getState());
            }
        }
    }

    public void setTextWidthDirty(boolean dirty) {
        textWidthDirty = dirty;
    }

    public void updateTextPaintDrawState(Context context) {
        // Needs a non-null appearance, so call it only after setTextAppearance has been given one.
        textAppearance.updateDrawState(context, textPaint, fontCallback);
    }
}
