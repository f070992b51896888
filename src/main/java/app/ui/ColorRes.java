/*
 * Color resource ids that the list adapter resolves through ContextCompat.getColor.
 */
package app.ui;

public abstract class ColorRes {

		public static int colorNormal = 0x7f05020b,
				colorSelected = 0x7f0502f0,
				colorSelectedText = 0x7f0502f1;
}
