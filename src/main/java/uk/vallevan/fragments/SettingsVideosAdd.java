/*
 * Video variant of the picker screen: it keeps the inherited views, selection handling and saved
 * state, but runs a loader that reads videos and their thumbnails from the media store and hands
 * the selection to DataStore.Videos. The loader mirrors the image one: videos newest first,
 * thumbnails matched by VIDEO_ID into date-ordered slots, missing thumbnails requested from the
 * system and picked up by a second query, then the filled slots passed to the adapter.
 */
package uk.vallevan.fragments;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import uk.vallevan.ActivityMain;
import uk.vallevan.DataStore;
import uk.vallevan.R;
import uk.vallevan.adapters.PictureListAdapter;
import uk.jalmevel.util.Debug;

public class SettingsVideosAdd extends SettingsPicturesAdd {

	@Override
	public int getIdentifier() {
		return FRAGMENT_SETTINGS_VIDEOS_ADD;
	}

	/**
	 * Replaces the inherited image loader with the video loader.
	 */
	@Override
	protected void loadData() {
		(new LoadVideos()).execute();
	}

	/**
	 * Stores the chosen videos and their thumbnails as two parallel lists, called by the inherited
	 * Add button handler.
	 */
	@Override
	protected void add() {
		DataStore.Videos.addVideos(selected, selectedThumbs);
	}

	private class LoadVideos extends AsyncTask<String, Void, Void> {

		/**
		 * Starts as an empty list, so a device with no videos gives the adapter an empty list.
		 */
		private ArrayList<String> videoPaths = new ArrayList<String>();

		@Override
		protected Void doInBackground(String... params) {
			// Create a hashMap of the original videos taken on the phone
			HashMap<String, Integer> videoHash = new HashMap<String, Integer>();

			ContentResolver cr = ActivityMain.instance.getContentResolver();

			String[] columns = new String[] {
				MediaStore.Video.Media.DATA,
				MediaStore.Video.Media._ID,
				MediaStore.Video.Media.DATE_TAKEN,
			};

			Cursor cursor;

			if (Debug.getSDK() < 11) {
				cursor = ActivityMain.instance.managedQuery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, null, null, MediaStore.Video.Media.DATE_TAKEN + " DESC");
			} else {
				cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, null, null, MediaStore.Video.Media.DATE_TAKEN + " DESC");
			}

			ArrayList<Object[]> entriesList = new ArrayList<Object[]>();
			ArrayList<String> idsList = new ArrayList<String>();

			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();

				while (!cursor.isAfterLast()) {
					// Keys are video _IDs as strings mapped to their newest-first positions;
					// entries hold only the DATA path and _ID.
					videoHash.put(cursor.getLong(1)+"", entriesList.size());
					entriesList.add(new Object[] { cursor.getString(0), cursor.getLong(1) });
					idsList.add(cursor.getString(0));
					cursor.moveToNext();
				}

			}
			if (cursor != null) cursor.close();

			String[] thumbColumns = new String[] { MediaStore.Video.Thumbnails._ID, MediaStore.Video.Thumbnails.DATA, MediaStore.Video.Thumbnails.VIDEO_ID };

			if (entriesList.size() > 0) {
				Object[][] entries = entriesList.toArray(new Object[entriesList.size()][]);
				String[] ids = idsList.toArray(new String[idsList.size()]);

				// Apostrophes are doubled so paths stay inside their SQL string literals
				String selection = MediaStore.Video.Thumbnails.VIDEO_ID + " In ( select _id from video where _data In(";
				int i;

				// For /v/a.mp4 and /v/it's.mp4 the clause ends In('/v/a.mp4','/v/it''s.mp4')), so
				// no bound arguments are needed.
				for (i = 0; i < entries.length - 1; i++) {
					selection += "'" + ids[i].replace("'", "''") + "',";
				}

				selection += "'" + ids[entries.length - 1].replace("'", "''") + "'" + "))";

				Cursor cur;

				if (Debug.getSDK() < 11) {
					cur = ActivityMain.instance.managedQuery(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, thumbColumns, null, null, null);
				} else {
					cur = cr.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, thumbColumns, null, null, null);
				}

				// One slot per video in date order, each filled at most once because matched keys
				// are removed from videoHash.
				String[] videoPathsArray = new String[videoHash.size()];

				if (cur != null && cur.moveToFirst()) {
					Integer integerIndex;
					int index;

					do {
						integerIndex = videoHash.remove(cur.getString(2));
						if (integerIndex != null) {
							index = integerIndex;

							if (entries[index][0] != null) {
								videoPathsArray[index] = cur.getString(1);
								thumbHash.put(cur.getString(1), (String) entries[index][0]);
							}
						}
					} while (cur.moveToNext());
				}

				if (cur != null) cur.close();

				if (videoHash.size() > 0) {
					ActivityMain.instance.runOnUiThread(new Runnable() {
						public void run() {
							if (loading != null) {
								loading.setText(ActivityMain.instance.getResources().getString(R.string.fragmentSettingsThumbnails));
							}
						}
					});

					// Have the system generate the thumbnails that are still missing
					for (String key : videoHash.keySet()) {
						MediaStore.Video.Thumbnails.getThumbnail(cr, Long.parseLong(key), MediaStore.Video.Thumbnails.MINI_KIND, null);
					}

					Cursor thumbCur;

					if (Debug.getSDK() < 11) {
						// Below API 11 the built selection filters this query, with null arguments
						// since every path is inlined; from 11 on all thumbnail rows are read.
						thumbCur = ActivityMain.instance.managedQuery(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, thumbColumns, selection, null, null);
					} else {
						thumbCur = cr.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, thumbColumns, null, null, null);
					}

					if (thumbCur != null && thumbCur.moveToFirst()) {
						Integer integerIndex;
						int index;

						do {
							integerIndex = videoHash.remove(thumbCur.getString(2));
							if (integerIndex != null) {
								index = integerIndex;

								if (entries[index][0] != null) {	
									videoPathsArray[index] = thumbCur.getString(1);
									thumbHash.put(thumbCur.getString(1), (String) entries[index][0]);
								}
							}
						} while (thumbCur.moveToNext());
					}

					if (thumbCur != null) thumbCur.close();
				}

				videoPaths = new ArrayList<String>();

				// Skips slots of videos that still have no thumbnail, keeping newest-first order
				// for the rest.
				for (i = 0; i < videoPathsArray.length; i++) {
					if (videoPathsArray[i] != null)
						videoPaths.add(videoPathsArray[i]);
				}
			}

			return null;
		}

		/**
		 * Hides the status text, shows the list and sets the adapter, each step guarded against a
		 * destroy that ran during loading.
		 */
		@Override
		protected void onPostExecute(Void param) {
			if(loading != null)
				loading.setVisibility(View.GONE);

			if (picturesList != null)
				picturesList.setVisibility(View.VISIBLE);

			if (picturesList != null && pictureListener != null) {
				int margin = picturesList.getPaddingLeft();

				picturesList.setAdapter(new PictureListAdapter(videoPaths, pictureListener, margin));
			}

			if (picturesList != null)
				loadImages();
		}
	}
}
