/*
 * Public static int fields holding animator ids, not declared final.
 */
package app.ui;

public abstract class AnimatorRes {

		public static int animator1 = 0x7f100000,
				animator2 = 0x7f100001;
}
