/*
 * Writes the display cutout mode directly into the given WindowManager.LayoutParams object,
 * changing it in place.
 */
package app.ui;

import android.view.WindowManager;

public abstract class WindowUtils {

    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams lp, int layoutInDisplayCutoutMode) {
        lp.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode;
    }
}
