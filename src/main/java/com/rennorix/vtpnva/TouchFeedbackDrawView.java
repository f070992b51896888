/*
 * Custom view that draws a trail and a filled dot for each touch pointer, keyed by pointer id.
 * Callers feed positions through addPoint and end pointers with removePoint or clear; each change
 * invalidates the view, so onDraw repaints from the two maps. Dot centres are clamped to a bounds
 * rectangle. onSizeChanged sets that rectangle to the full view, and on Android 9 and later
 * onApplyWindowInsets narrows it to the display cutout's safe area.
 */
package com.rennorix.vtpnva;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import java.util.HashMap;
import java.util.Map;

public class TouchFeedbackDrawView extends View {
    /**
     * Empty until onSizeChanged runs. Before then every dot clamps to the origin; for example, x
     * 300 becomes max(0, min(300, 0)) = 0.
     */
    private Rect bounds = new Rect();
    /**
     * Indexed by pointer id modulo 5, so id 7 gets index 2 (blue), and ids 0 and 5 both get red.
     */
    private final int[] colors;
    private final Paint fillPaint;
    private final Map<Integer, Path> paths;
    private final Paint strokePaint;
    /**
     * Holds only the latest position for each id, while paths holds the whole trail.
     */
    private final Map<Integer, Point> touchPoints = new HashMap<>();

    public TouchFeedbackDrawView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        HashMap<Integer, Path> map = new HashMap<>();
        this.paths = map;

        this.colors = new int[]{Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.MAGENTA};
        this.strokePaint = new Paint();
        this.fillPaint = new Paint();
        initPaints();
    }

    /**
     * Converts dp to pixels; with density 3.0, 10 dp gives 30 px.
     */
    private float dp(float dpVal) {
        return getContext()
                .getResources().getDisplayMetrics().density *
                dpVal;
    }

    private void initPaints() {
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setStrokeWidth(dp(2.0f));
        this.strokePaint.setAntiAlias(true);
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.fillPaint.setAntiAlias(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Asks for a stable fullscreen layout on Android 9 and later, the same versions on
            // which the cutout insets are read.
            setSystemUiVisibility(SYSTEM_UI_FLAG_LAYOUT_STABLE | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }
    /**
     * The first call for an id does moveTo and later calls add straight segments. After
     * removePoint the same id starts a fresh path, with no line from the old trail.
     */
    public void addPoint(int id, int x, int y) {
        this.touchPoints.put(id, new Point(x, y));
        Path pathOrDefault = (Path) this.paths.get(id);

        if (pathOrDefault == null) {
            Path newpath = new Path();
            newpath.moveTo((float) x, (float) y);
            this.paths.put(id, newpath);
        } else {
            pathOrDefault.lineTo((float) x, (float) y);
        }
        invalidate();
    }

    public void clear() {
        this.paths.clear();
        this.touchPoints.clear();
        invalidate();
    }

    public void removePoint(int id) {
        this.paths.remove(id);
        this.touchPoints.remove(id);
        invalidate();
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets windowInsets) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DisplayCutout displayCutout =
                    windowInsets.getDisplayCutout();
            if (displayCutout != null) {
                // Uses the current size; for example, a 1080x2400 view with a top inset of 80 and
                // no others gives bounds 0,80 to 1080,2400.
                this.bounds.set(displayCutout.getSafeInsetLeft(),
                        displayCutout.getSafeInsetTop(),
                        getWidth() - displayCutout.getSafeInsetRight(),
                        getHeight() - displayCutout.getSafeInsetBottom());
            }
        }
        return super.onApplyWindowInsets(windowInsets);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Trails are drawn first, so the dots are painted on top of them.
        for (Map.Entry<Integer, Path> entry : this.paths.entrySet()) {
            int pointerId = entry.getKey();
            this.strokePaint.setColor(this.colors[pointerId % this.colors.length]);
            canvas.drawPath(entry.getValue(), this.strokePaint);
        }
        for (Map.Entry<Integer, Point> pointEntry : this.touchPoints.entrySet()) {
            int pointerId = pointEntry.getKey();
            Point value = pointEntry.getValue();
            if (value != null) {
                // Keep the marker inside the safe area
                float x = (float) Math.max(this.bounds.left, Math.min(value.x, this.bounds.right));
                float y = (float) Math.max(this.bounds.top, Math.min(value.y, this.bounds.bottom));
                this.fillPaint.setColor(this.colors[pointerId % this.colors.length]);
                // Each dot has a 10 dp radius and the same colour as its trail.
                canvas.drawCircle(x, y, dp(10.0f), this.fillPaint);
            }
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // These full-view bounds stay as they are when there is no cutout.
        this.bounds.set(0, 0, width, height);
        // The cutout's safe insets are taken again for the new size.
        requestApplyInsets();
    }

}
