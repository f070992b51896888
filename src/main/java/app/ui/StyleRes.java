/*
 * Style resource ids kept as non-final public static ints.
 */
package app.ui;

public abstract class StyleRes {

		public static int styleDialog = 0x7f120142,
				style2 = 0x7f12026e;
}
