package com.google.android.material.internal;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.google.android.material.resources.TextAppearance;
import com.google.android.material.resources.TextAppearanceFontCallback;

import java.lang.ref.WeakReference;

public class i_2 {
    // Receives text-change and state callbacks; held only weakly.
    public interface b_2 {
        int[] getState();

        boolean onStateChange(int[] state);

        void a();
    }

    // Cached width of the last measured text.
    private float c;
    private TextAppearance f;
    private final TextPaint a =
            new TextPaint(1);
    private final TextAppearanceFontCallback b =
            new TextAppearanceFontCallback() {
                @Override
                public void onFontRetrievalFailed(int reason) {
                    i_2.this.d = true;
                    b_2 delegate = (b_2) i_2.this.e.get();
                    if (delegate != null) {
                        delegate.a();
                    }
                }

                @Override
                public void onFontRetrieved(Typeface typeface, boolean unchanged) {
                    if (!unchanged) {
                        i_2.this.d = true;
                        b_2 delegate = (b_2) i_2.this.e.get();
                        if (delegate != null) {
                            delegate.a();
                        }
                    }
                }
            };
    // Whether the cached width has to be measured again.
    private boolean d = true;
    private WeakReference e = new WeakReference(null);

    public i_2(b_2 delegate) {
        g(delegate);
    }

    private float c(CharSequence text) {
        if (text == null) {
            return 0.0f;
        }
        return a.measureText(text, 0, text.length());
    }

    public TextAppearance d() {
        return f;
    }

    public TextPaint e() {
        return a;
    }

    public float f(String text) {
        if (!d) {
            return c;
        }
        float width = c(text);
        c = width;
        d = false;
        return width;
    }

    public void g(b_2 delegate) {
        e = new WeakReference(delegate);
    }

    public void h(TextAppearance appearance, Context context) {
        if (f != appearance) {
            f = appearance;
            if (appearance != null) {
                appearance.updateMeasureState(context, a, b);
                b_2 delegate = (b_2) e.get();
                if (delegate != null) {
                    a.drawableState = delegate.getState();
                }
                appearance.updateDrawState(context, a, b);
                d = true;
            }
            b_2 currentDelegate = (b_2) e.get();
            if (currentDelegate != null) {
                currentDelegate.a();
                currentDelegate.onStateChange(currentDelegate.getState());
            }
        }
    }

    public void i(boolean dirty) {
        d = dirty;
    }

    public void j(Context context) {
        f.updateDrawState(context, a, b);
    }
}
