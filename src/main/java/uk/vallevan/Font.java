/*
 * Creates each of three Dosis typefaces from the main activity's assets the first time it is asked
 * for. It then keeps the typeface in a static field, so later calls return the same object.
 */
package uk.vallevan;

import android.graphics.Typeface;

// Handles the asset for fonts
public final class Font {
	private static Typeface _regular = null;
	private static Typeface _bold = null;
	private static Typeface _extrabold = null;

	public static Typeface regular() {
		// ActivityMain.instance must be non-null on the first call.
		if (_regular == null) _regular = Typeface.createFromAsset(ActivityMain.instance.getAssets(), "dosis-regular.ttf");

		return _regular;
	}

	public static Typeface bold() {
		if (_bold == null) _bold = Typeface.createFromAsset(ActivityMain.instance.getAssets(), "dosis-bold.ttf");

		return _bold;
	}

	public static Typeface extraBold() {
		if (_extrabold == null) _extrabold = Typeface.createFromAsset(ActivityMain.instance.getAssets(), "dosis-extra-bold.ttf");

		return _extrabold;
	}
}
