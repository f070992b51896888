/*
 * Layout resource ids kept as non-final public static ints; the list adapter inflates itemLayout
 * once per row view it creates.
 */
package app.ui;

public abstract class LayoutRes {

		public static int layoutMain = 0x7f0b001c,
				layoutBubble = 0x7f0b002d,
				layoutTouchFeedback = 0x7f0b002e,
				layoutMessageDialog = 0x7f0b002f,
				layoutNormalEditor = 0x7f0b0030,
				layoutSpecialA = 0x7f0b0031,
				layoutSpecialB = 0x7f0b0032,
				layoutStepEditor = 0x7f0b0033,
				layout9 = 0x7f0b0036,
				itemLayout = 0x7f0b0037,
				layout11 = 0x7f0b0076;
}
