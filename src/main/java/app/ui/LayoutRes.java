package app.ui;

public abstract class LayoutRes {

		/**
		 * itemLayout is inflated for every list row and must contain the views named by
		 * IdRes.itemLabelId and IdRes.itemCheckBoxId.
		 */
		public static int layout1 = 0x7f0b001c,
				layout2 = 0x7f0b002d,
				layout3 = 0x7f0b002e,
				layout4 = 0x7f0b002f,
				layout5 = 0x7f0b0030,
				layout6 = 0x7f0b0031,
				layout7 = 0x7f0b0032,
				layout8 = 0x7f0b0033,
				layout9 = 0x7f0b0036,
				itemLayout = 0x7f0b0037,
				layout11 = 0x7f0b0076;
}
