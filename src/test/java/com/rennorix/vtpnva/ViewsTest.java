/*
 * Robolectric tests of three pieces of drawing code: ThemedTextView taking its line height from
 * its text appearance, TextDrawableHelper caching text width and styling its paint for the
 * delegate's state, and TouchFeedbackDrawView drawing a trail and a dot per pointer. Drawing is
 * checked through a Canvas subclass that records paint colours and dot positions instead of
 * pixels.
 */
package com.rennorix.vtpnva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import app.ui.IdRes;
import app.ui.LayoutRes;
import app.widget.ThemedTextView;

import com.google.android.material.internal.TextDrawableHelper;
import com.google.android.material.resources.TextAppearance;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Context context = TestApp.app();

    @Test
    public void themedTextViewTakesItsAppearancesLineHeightUnlessItSetsOne() {
        // Inflated with a parent only for layout params and not attached, so the row's XML
        // attributes apply as written.
        View row = LayoutInflater.from(context).inflate(LayoutRes.itemLayout, new FrameLayout(context), false);
        ThemedTextView label = row.findViewById(IdRes.itemLabelId);
        // 32 comes from the row's text appearance, which is the same TextAppearance.Row style used
        // below.
        assertEquals(32, label.getLineHeight());

        ThemedTextView own = new ThemedTextView(context, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.textAppearance, "@style/TextAppearance.Row")
                .addAttribute(android.R.attr.lineHeight, "20px").build());
        // An explicit lineHeight of 20px wins over the appearance's 32.
        assertEquals(20, own.getLineHeight());

        ThemedTextView plain = new ThemedTextView(context, null);
        // With no attributes the line height is something other than 32, so the next check shows
        // setTextAppearance itself applying 32.
        assertNotEquals(32, plain.getLineHeight());
        plain.setTextAppearance(context, R.style.TextAppearance_Row);
        assertEquals(32, plain.getLineHeight());
    }

    private static class Delegate implements TextDrawableHelper.TextDrawableDelegate {
        /**
         * An enabled state, so the colour is looked up for a real state rather than an empty one.
         */
        int[] state = {android.R.attr.state_enabled};
        int[] told;
        int changes;

        @Override
        public int[] getState() {
            return state;
        }

        @Override
        public boolean onStateChange(int[] state) {
            // Keeps the array itself, so the test can check by identity that the helper passed on
            // the delegate's own state.
            told = state;
            return true;
        }

        @Override
        public void onTextSizeChange() {
            changes++;
        }
    }

    @Test
    public void textHelperCachesWidthAndAppliesTheAppearanceForTheDelegatesState() {
        Delegate delegate = new Delegate();
        TextDrawableHelper helper = new TextDrawableHelper(delegate);
        TextAppearance large = new TextAppearance(context, android.R.style.TextAppearance_Large);
        helper.setTextAppearance(large, context);
        // One size change is reported when an appearance is first set.
        assertEquals(1, delegate.changes);
        // The helper hands the delegate's own state array back in onStateChange.
        assertSame(delegate.state, delegate.told);
        TypedArray a = context.obtainStyledAttributes(android.R.style.TextAppearance_Large,
                new int[]{android.R.attr.textSize, android.R.attr.textColor});
        assertEquals(a.getDimension(0, 0), helper.getTextPaint().getTextSize(), 0);
        // The paint's colour is the style's colour for the enabled state, not simply its default
        // colour.
        assertEquals(a.getColorStateList(1).getColorForState(delegate.state, 0), helper.getTextPaint().getColor());
        a.recycle();

        float wide = helper.getTextWidth("a much wider text");
        assertTrue(wide > 0);
        // Widths are cached regardless of the text: "x" returns the width measured for the longer
        // string until the cache is marked dirty.
        assertEquals(wide, helper.getTextWidth("x"), 0);
        helper.setTextWidthDirty(true);
        // After the dirty flag is set, "x" is measured again and comes out narrower.
        assertTrue(helper.getTextWidth("x") < wide);
        helper.setTextAppearance(large, context);
        // Setting the same appearance again does not report another size change; the count stays
        // at 1.
        assertEquals(1, delegate.changes);
    }

    /** Writes down the colour of each path and the place and colour of each dot drawn on it. */
    private static class DrawnCanvas extends Canvas {
        final List<Integer> paths = new ArrayList<>();
        final List<String> dots = new ArrayList<>();

        @Override
        public void drawPath(Path path, Paint paint) {
            paths.add(paint.getColor());
        }

        @Override
        public void drawCircle(float x, float y, float radius, Paint paint) {
            // Coordinates are cut to ints so each dot compares as one string, such as
            // "180,100,<colour>".
            dots.add((int) x + "," + (int) y + "," + paint.getColor());
        }
    }

    @Test
    public void touchFeedbackDrawsATrailAndADotPerPointer() {
        TouchFeedbackDrawView view = new TouchFeedbackDrawView(context, null);
        view.layout(0, 0, 200, 200);
        view.addPoint(0, 20, 100);
        view.addPoint(0, 180, 100);
        view.addPoint(1, 100, 250);
        DrawnCanvas canvas = new DrawnCanvas();
        view.onDraw(canvas);
        // One path per pointer, coloured by pointer id: 0 is red and 1 is green.
        assertEquals(List.of(Color.RED, Color.GREEN), canvas.paths);
        // A dot stays inside the view.
        assertEquals(List.of("180,100," + Color.RED, "100,200," + Color.GREEN), canvas.dots);

        // Removing pointer 1 drops both its path and its dot, while pointer 0 stays as it was.
        view.removePoint(1);
        canvas = new DrawnCanvas();
        view.onDraw(canvas);
        assertEquals(List.of(Color.RED), canvas.paths);
        assertEquals(List.of("180,100," + Color.RED), canvas.dots);

        // After a resize a dot may reach the new edge.
        view.layout(0, 0, 300, 300);
        view.addPoint(1, 250, 250);
        canvas = new DrawnCanvas();
        view.onDraw(canvas);
        // Once the view is 300 high, y = 250 is inside it, so the dot stays at 250; pointer 1 is
        // green again because colour follows the id.
        assertEquals(List.of("180,100," + Color.RED, "250,250," + Color.GREEN), canvas.dots);

        view.clear();
        canvas = new DrawnCanvas();
        view.onDraw(canvas);
        // clear removes every pointer, so nothing at all is drawn.
        assertTrue(canvas.paths.isEmpty() && canvas.dots.isEmpty());
    }
}
