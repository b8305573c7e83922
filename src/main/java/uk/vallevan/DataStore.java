package uk.vallevan;

import android.os.Bundle;

/** A class that stores user data */
public final class DataStore {
	/**
	 * All stores write into one Bundle, so their keys must not collide. Updates is not saved here
	 * or restored below.
	 */
	public static void saveState(Bundle savedInstanceState) {
		Images.saveState(savedInstanceState);
		Quotes.saveState(savedInstanceState);
		Comment.saveState(savedInstanceState);
		Contacts.saveState(savedInstanceState);
		Music.saveState(savedInstanceState);
		Videos.saveState(savedInstanceState);
	}

	/**
	 * Each store reads back only the keys it wrote in saveState.
	 */
	public static void restoreState(Bundle savedInstanceState) {
		Images.restoreState(savedInstanceState);
		Quotes.restoreState(savedInstanceState);
		Comment.restoreState(savedInstanceState);
		Contacts.restoreState(savedInstanceState);
		Music.restoreState(savedInstanceState);
		Videos.restoreState(savedInstanceState);
	}

	/** A class that stores image data */
	public static class Images extends uk.vallevan.datastore.Image {}

	/** A class that stores quote data */
	public static class Quotes extends uk.vallevan.datastore.Quote {}

	/** A class that stores comment data */
	public static class Comment extends uk.vallevan.datastore.Comment {}

	/** A class that stores contact data */
	public static class Contacts extends uk.vallevan.datastore.Contacts {}

	/** A class that stores music data */
	public static class Music extends uk.vallevan.datastore.Music {}

	/** A class that stores video data */
	public static class Videos extends uk.vallevan.datastore.Videos {}

	/** A class that stores app update data */
	public static class Updates extends uk.vallevan.datastore.Updates {}
}
