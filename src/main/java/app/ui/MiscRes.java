/*
 * Holds a single non-final public static int id field.
 */
package app.ui;

public abstract class MiscRes {

		public static int misc1 = 0x7f0d0000;
}
