/*
 * Overrides only three of Great's answers: a fully opaque colour, this page's identifier, and
 * false for the image store, which points the reel at the dynamic store.
 */
package uk.vallevan.fragments;

import android.graphics.Color;

/**
 * The reel of Great over the user's own pictures, kept in the dynamic image store.
 */
public class NotGoodViewPhoto extends Great {

	@Override
	public int getColour() {
		return Color.argb(255, 247, 134, 51);
	}

	@Override
	public int getIdentifier() {
		return FRAGMENT_NOTGOOD_VIEWPHOTO;
	}

	@Override
	public boolean getImageStore() {
		return false; // true = assets, false = dynamic store
	}
}
