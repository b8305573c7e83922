/*
 * Lets the user pick photos from the device's media store to add to the app's stored pictures. On
 * creation the list is hidden and loadData starts a background task that reads images newest
 * first, pairs each with a media store thumbnail (asking the system to create any that are
 * missing), and fills thumbHash with thumbnail path to original path. When the task finishes, the
 * list is shown with an adapter of thumbnail paths, and loadImages asks it to refresh the visible
 * rows; scroll events that move both ends of the visible range ask again. Tapping a row toggles
 * its overlay and the parallel selected and selectedThumbs lists, which the Add button hands to
 * add() before popping the fragment. The selection and thumbHash are written to and read back from
 * the saved state bundle.
 */
package uk.vallevan.fragments;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import uk.vallevan.ActivityMain;
import uk.vallevan.DataStore;
import uk.vallevan.Font;
import uk.vallevan.FragmentStack;
import uk.vallevan.R;
import uk.vallevan.adapters.PictureListAdapter;
import uk.jalmevel.util.Debug;
import uk.jalmevel.util.Register;

/**
 * Serves as the base of SettingsVideosAdd, which overrides getIdentifier, loadData and add while
 * reusing the view, selection and lifecycle code here.
 */
public class SettingsPicturesAdd extends PageFragment {

	/**
	 * Original media paths chosen by the user, in tap order, looked up from thumbHash by the
	 * tapped row's thumbnail path.
	 */
	protected ArrayList<String> selected = new ArrayList<String>();
	/**
	 * Thumbnail paths of the chosen items, added and removed together with selected so both lists
	 * hold the same items in the same order.
	 */
	protected ArrayList<String> selectedThumbs = new ArrayList<String>();
	/**
	 * Row views whose selection overlay is showing, kept so Clear can reset them; emptied on
	 * destroy so no row views stay referenced.
	 */
	private ArrayList<View> selectedViews = new ArrayList<View>();
	/**
	 * Maps each thumbnail path to the original file path it was made from; filled by the loader
	 * task and written to the saved state bundle.
	 */
	protected HashMap<String, String> thumbHash = new HashMap<String, String>();
	protected TextView loading;
	protected ListView picturesList;
	protected View.OnClickListener pictureListener;
	private View border1;
	private Button add;
	private Button clear;
	private Button cancel;
	/**
	 * Length in milliseconds of the scale animations that mark a row as selected or unselected.
	 */
	private static final int SCALE_DURATION = 30;

	/**
	 * Subclasses return their own identifier, and the button handlers branch on it to pick the
	 * label they log.
	 */
	@Override
	public int getIdentifier() {
		return FRAGMENT_SETTINGS_PICTURES_ADD;
	}


	@Override
	public int getColour() {
		return Color.argb(255, 62, 93, 124);
	}

	@Override
	public int getEscapeVelocity() {
		return 500;
	}

	/**
	 * Callbacks that can run after this method, such as onPostExecute and the posted refresh,
	 * check these fields for null before using them.
	 */
	@Override
	public void destroy() {
		if (selectedViews != null)
			selectedViews.clear();

		if (picturesList != null)
			picturesList.setAdapter(null);

		picturesList = null;
		pictureListener = null;
		border1 = null;
		add = null;
		clear = null;
		cancel = null;
		loading = null;
	}

	@Override
	public void saveInstanceState(Bundle state) {
		super.saveInstanceState(state);

		// Keys and values are stored as two arrays taken from the same map; restoreInstanceState
		// pairs them back up by index.
		state.putStringArray("settingsPicturesAddHashKeys", thumbHash.keySet().toArray(new String[thumbHash.size()]));
		state.putStringArray("settingsPicturesAddHashEntries", thumbHash.values().toArray(new String[thumbHash.size()]));
		state.putStringArrayList("settingsPicturesAddSelected", selected);
		state.putStringArrayList("settingsPicturesAddSelectedThumbs", selectedThumbs);
	}

	@Override
	public void restoreInstanceState(Bundle state) {
		super.restoreInstanceState(state);

		String[] keys = state.getStringArray("settingsPicturesAddHashKeys");
		String[] entries = state.getStringArray("settingsPicturesAddHashEntries");

		// Cleared first so entries loaded before the restore do not survive next to the saved
		// ones.
		thumbHash.clear();

		for (int i = 0; i < keys.length; i++) {
			thumbHash.put(keys[i], entries[i]);
		}

		// The selection lists are replaced outright by the saved ones rather than merged.
		selected = state.getStringArrayList("settingsPicturesAddSelected");
		selectedThumbs = state.getStringArrayList("settingsPicturesAddSelectedThumbs");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings_pictures_add, container, false);

		loading = (TextView) view.findViewById(R.id.fragment_settings_pictures_add_loading);
		loading.setTypeface(Font.regular());

		border1 = view.findViewById(R.id.border1);

		add = (Button) view.findViewById(R.id.fragment_settings_pictures_add_add);
		add.setTypeface(Font.regular());
		add.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Logs the click under a pictures or videos label chosen by getIdentifier, so one
				// handler serves both screens.
				if (getIdentifier() == FRAGMENT_SETTINGS_PICTURES_ADD) {
					Register.register("Settings Pictures Add -> Add", Register.Type.CLICK);
				} else {
					Register.register("Settings Videos Add -> Add", Register.Type.CLICK);
				}

				// add() runs before the pop so the current selection is handed over while this
				// fragment is still on the stack.
				add();
				FragmentStack.pop();
			}
		});

		clear = (Button) view.findViewById(R.id.fragment_settings_pictures_add_clear);
		clear.setTypeface(Font.regular());
		clear.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			public void onClick(View v) {
				if (getIdentifier() == FRAGMENT_SETTINGS_PICTURES_ADD) {
					Register.register("Settings Pictures Add -> Clear", Register.Type.CLICK);
				} else {
					Register.register("Settings Videos Add -> Clear", Register.Type.CLICK);
				}

				// Both parallel lists are emptied first, then every tracked row is reset so the
				// visuals match the empty selection.
				selected.clear();
				selectedThumbs.clear();

				for (int i = 0; i < selectedViews.size(); i++) {
					View overlay = null;

					// Null entries are skipped, and only rows whose overlay is still showing are
					// scaled back from 0.9 to full size and unmarked.
					if (selectedViews.get(i) != null)
						overlay = selectedViews.get(i).findViewById(R.id.selection_picture_view);

					if (overlay != null && overlay.getVisibility() == View.VISIBLE) {
						// Property animators need API level 11, so older devices only toggle the
						// overlay, without the scale effect.
						if (Debug.getSDK() >= 11) {
							ObjectAnimator animX = ObjectAnimator.ofFloat(selectedViews.get(i), "scaleX", 0.9f, 1f).setDuration(SCALE_DURATION);
							ObjectAnimator animY = ObjectAnimator.ofFloat(selectedViews.get(i), "scaleY", 0.9f, 1.0f).setDuration(SCALE_DURATION);
							AnimatorSet anim = new AnimatorSet();
							anim.playTogether(animX, animY);
							anim.start();
						}

						overlay.setVisibility(View.GONE);
					}
				}

				// With nothing selected, the Clear button and its border stay hidden until the
				// next selection.
				selectedViews.clear();
				clear.setVisibility(View.GONE);
				border1.setVisibility(View.GONE);
			}
		});

		cancel = (Button) view.findViewById(R.id.fragment_settings_pictures_add_cancel);
		cancel.setTypeface(Font.regular());
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (getIdentifier() == FRAGMENT_SETTINGS_PICTURES_ADD) {
					Register.register("Settings Pictures Add -> Cancel", Register.Type.CLICK);
				} else {
					Register.register("Settings Videos Add -> Cancel", Register.Type.CLICK);
				}

				FragmentStack.pop();
			}
		});

		// Passed to each list adapter; a tap toggles the row between selected (overlay shown,
		// scaled to 0.9) and unselected (overlay hidden, full size).
		pictureListener = new View.OnClickListener() {
			@SuppressLint("NewApi")
			public void onClick(View v) {
				final ImageView image = (ImageView) v.findViewById(R.id.selection_picture_image);
				final View overlay = v.findViewById(R.id.selection_picture_view);

				if (overlay.getVisibility() != View.VISIBLE) {
					if (Debug.getSDK() >= 11) {
						ObjectAnimator animX = ObjectAnimator.ofFloat(v, "scaleX", 1f, 0.9f).setDuration(SCALE_DURATION);
						ObjectAnimator animY = ObjectAnimator.ofFloat(v, "scaleY", 1.0f, 0.9f).setDuration(SCALE_DURATION);
						AnimatorSet anim = new AnimatorSet();
						anim.playTogether(animX, animY);
						anim.start();
					}

					overlay.setVisibility(View.VISIBLE);

					// The first element of the image's tag array is the thumbnail path; if
					// /t/1.jpg maps to /DCIM/a.jpg in thumbHash, /DCIM/a.jpg goes into selected
					// and /t/1.jpg into selectedThumbs.
					String thumb = (String) ((Object[]) image.getTag())[0];
					selected.add(thumbHash.get(thumb));
					selectedThumbs.add(thumb);

					// Any selection makes Clear and its border visible.
					clear.setVisibility(View.VISIBLE);
					border1.setVisibility(View.VISIBLE);

					selectedViews.add(v);
				} else {
					if (Debug.getSDK() >= 11) {
						ObjectAnimator animX = ObjectAnimator.ofFloat(v, "scaleX", 0.9f, 1f).setDuration(SCALE_DURATION);
						ObjectAnimator animY = ObjectAnimator.ofFloat(v, "scaleY", 0.9f, 1.0f).setDuration(SCALE_DURATION);
						AnimatorSet anim = new AnimatorSet();
						anim.playTogether(animX, animY);
						anim.start();
					}

					overlay.setVisibility(View.GONE);

					String thumb = (String) ((Object[]) image.getTag())[0];
					// ArrayList.remove(Object) drops the first equal element from each list, which
					// keeps them aligned as long as each path appears once.
					selected.remove(thumbHash.get(thumb));
					selectedThumbs.remove(thumb);

					// Clear and its border are hidden again only when the last item is deselected.
					if (selected.size() == 0) {
						clear.setVisibility(View.GONE);
						border1.setVisibility(View.GONE);
					}

					selectedViews.remove(v);
				}
			}
		};

		// Hidden until the loader task has built the adapter; onPostExecute shows it.
		picturesList = (ListView) view.findViewById(R.id.fragment_settings_pictures_add_list);
		picturesList.setVisibility(View.GONE);
		picturesList.setOnScrollListener(new AbsListView.OnScrollListener() {
			// Last visible range for which a refresh was requested; starting at -1 lets the first
			// scroll event with an adapter trigger one.
			int curTop = -1;
			int curBottom = -1;

			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (picturesList != null) {
					int top = picturesList.getFirstVisiblePosition();
					int bottom = picturesList.getLastVisiblePosition();
					// Both ends must move: from 0..5, scrolling to 1..6 refreshes but 0..6 does
					// not; the range is only recorded when an adapter exists, so scrolls before
					// loading finishes are not counted.
					if (curTop != top && curBottom != bottom) {
						if (picturesList.getAdapter() != null) {
							loadImages();
							curTop = top;
							curBottom = bottom;
						}
					}
				}
			}
		});

		// Starts the asynchronous load; the view is returned at once and the list appears in
		// onPostExecute.
		loadData();

		return view;
	}

	/**
	 * Overridable hook that passes the two parallel lists to the data store.
	 */
	protected void add() {
		DataStore.Images.addImages(selected, selectedThumbs);
	}

	/**
	 * Overridable hook, so a subclass can run a different loader task.
	 */
	protected void loadData() {
		(new LoadImages()).execute();
	}

	/**
	 * Posted to the list's message queue so it runs later on the UI thread, asking the adapter to
	 * update only the rows between the first and last visible positions at that moment.
	 */
	protected void loadImages() {
		picturesList.post(new Runnable() {
			public void run() {
				// destroy may have run since the post
				if (picturesList != null && picturesList.getAdapter() != null)
					((PictureListAdapter) picturesList.getAdapter()).update(picturesList.getFirstVisiblePosition(), picturesList.getLastVisiblePosition());
			}
		});
	}

	/**
	 * Runs the media store queries off the UI thread and builds imagePaths, the thumbnail paths to
	 * show in newest-first order.
	 */
	private class LoadImages extends AsyncTask<String, Void, Void> {

		/**
		 * Left null when the image query returns no rows; otherwise one thumbnail path per image
		 * that ended up with a thumbnail.
		 */
		private ArrayList<String> imagePaths;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... params) {
			// Maps each image _ID, as a string, to its position in the date-ordered entries, e.g.
			// ids 41, 17, 9 give {41: 0, 17: 1, 9: 2}; keys are removed as thumbnails are matched,
			// so what remains are images without one.
			HashMap<String, Integer> imageHash = new HashMap<String, Integer>();

			ContentResolver cr = ActivityMain.instance.getContentResolver();

			String[] columns = new String[] {
				MediaStore.Images.Media.DATA,
				MediaStore.Images.Media._ID,
				MediaStore.Images.Media.DATE_TAKEN,
				MediaStore.Images.Media.ORIENTATION
			};

			Cursor cursor;

			// managedQuery, whose cursor the activity manages, is used below API level 11 and
			// ContentResolver.query from 11 on; the same split recurs for each query below.
			if (Debug.getSDK() < 11) {
				cursor = ActivityMain.instance.managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
			} else {
				cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
			}

			ArrayList<Object[]> entriesList = new ArrayList<Object[]>();
			ArrayList<String> idsList = new ArrayList<String>();

			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();

				while (!cursor.isAfterLast()) {
					// Each entry holds the DATA path, the _ID and the ORIENTATION column, while
					// idsList holds the DATA path alone.
					imageHash.put(cursor.getLong(1)+"", entriesList.size());
					entriesList.add(new Object[] { cursor.getString(0), cursor.getLong(1), cursor.getString(3) });
					idsList.add(cursor.getString(0));
					cursor.moveToNext();
				}

			}
			if (cursor != null) cursor.close();

			String[] thumbColumns = new String[] { MediaStore.Images.Thumbnails._ID, MediaStore.Images.Thumbnails.DATA, MediaStore.Images.Thumbnails.IMAGE_ID };

			// Thumbnail matching runs only when at least one image was found.
			if (entriesList.size() > 0) {
				Object[][] entries = entriesList.toArray(new Object[entriesList.size()][]);
				String[] ids = idsList.toArray(new String[idsList.size()]);

				// Paths containing apostrophes are bound as arguments instead of being inlined
				String selection = MediaStore.Images.Thumbnails.IMAGE_ID + " In ( select _id from images where _data In(";
				ArrayList<String> caughtApostrophesList = new ArrayList<String>();
				int i;

				// All but the last path get a trailing comma and the last closes both parentheses:
				// for /a.jpg and /b's.jpg the clause ends In('/a.jpg',?)) with caughtApostrophes
				// holding /b's.jpg.
				for (i = 0; i < entries.length - 1; i++) {
					if (ids[i].contains("'")) {
						selection += "?,";
						caughtApostrophesList.add(ids[i]);
					} else {
						selection += "'" + ids[i] + "',";
					}
				}

				if (ids[entries.length - 1].contains("'")) {
					selection += "?" + "))";
					caughtApostrophesList.add(ids[entries.length - 1]);
				} else {
					selection += "'" + ids[entries.length - 1] + "'" + "))";
				}

				String[] caughtApostrophes = new String[caughtApostrophesList.size()];
				caughtApostrophes = caughtApostrophesList.toArray(caughtApostrophes);

				Cursor cur;

				if (Debug.getSDK() < 11) {
					// This first pass reads every thumbnail row with no filter and keeps those
					// whose IMAGE_ID is still a key in imageHash.
					cur = ActivityMain.instance.managedQuery(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, thumbColumns, null, null, null);
				} else {
					cur = cr.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, thumbColumns, null, null, null);
				}

				// One slot per image in date order, so matched thumbnails keep newest-first order
				// whatever order the thumbnail rows arrive in.
				String[] imagePathsArray = new String[imageHash.size()];

				if (cur != null && cur.moveToFirst()) {
					Integer integerIndex;
					int index;

					do {
						// Removing the key both yields the slot index and marks the image as
						// matched, so a later thumbnail row for the same image is ignored.
						integerIndex = imageHash.remove(cur.getString(2));
						if (integerIndex != null) {
							index = integerIndex;

							// Only entries with a DATA path are recorded, in the slot and in
							// thumbHash as thumbnail path to original path.
							if (entries[index][0] != null) {
								imagePathsArray[index] = cur.getString(1);
								thumbHash.put(cur.getString(1), (String) entries[index][0]);
							}
						}
					} while (cur.moveToNext());
				}

				if (cur != null) cur.close();

				// Leftover keys are images that had no thumbnail row.
				if (imageHash.size() > 0) {
					// Views may only be changed on the UI thread, so the status text update is
					// posted there; the null check covers a destroy in the meantime.
					ActivityMain.instance.runOnUiThread(new Runnable() {
						public void run() {
							if (loading != null) {
								loading.setText(ActivityMain.instance.getResources().getString(R.string.fragmentSettingsThumbnails));
							}
						}
					});

					// Have the system generate the thumbnails that are still missing
					for (String key : imageHash.keySet()) {
						// MINI_KIND requests the smaller thumbnail size; the returned bitmap is
						// not kept, and the query below looks for the new thumbnail rows.
						MediaStore.Images.Thumbnails.getThumbnail(cr, Long.parseLong(key), MediaStore.Images.Thumbnails.MINI_KIND, null);
					}

					Cursor thumbCur;

					if (Debug.getSDK() < 11) {
						// Below API 11 this query is filtered by the built selection, with the
						// apostrophe paths as its bound arguments; from 11 on it reads all
						// thumbnail rows.
						thumbCur = ActivityMain.instance.managedQuery(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, thumbColumns, selection, caughtApostrophes, null);
					} else {
						thumbCur = cr.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, thumbColumns, null, null, null);
					}

					if (thumbCur != null && thumbCur.moveToFirst()) {
						Integer integerIndex;
						int index;

						do {
							// Same matching as the first pass, but only images still left in
							// imageHash can match, so filled slots are not overwritten.
							integerIndex = imageHash.remove(thumbCur.getString(2));
							if (integerIndex != null) {
								index = integerIndex;

								if (entries[index][0] != null) {
									imagePathsArray[index] = thumbCur.getString(1);
									thumbHash.put(thumbCur.getString(1), (String) entries[index][0]);
								}
							}
						} while (thumbCur.moveToNext());
					}

					if (thumbCur != null) thumbCur.close();
				}

				imagePaths = new ArrayList<String>();

				// Compacts the slots into the list, dropping images that still have no thumbnail
				// while keeping the order of the rest.
				for (i = 0; i < imagePathsArray.length; i++) {
					if (imagePathsArray[i] != null)
						imagePaths.add(imagePathsArray[i]);
				}
			}

			return null;
		}

		/**
		 * Runs on the UI thread after the background work; each view is null-checked because
		 * destroy may have cleared it while the task ran.
		 */
		@Override
		protected void onPostExecute(Void param) {
			if (picturesList != null)
				picturesList.setVisibility(View.VISIBLE);

			if(loading != null)
				loading.setVisibility(View.GONE);

			if (picturesList != null && pictureListener != null) {
				// The list's left padding is handed to the adapter as its margin.
				int margin = picturesList.getPaddingLeft();

				picturesList.setAdapter(new PictureListAdapter(imagePaths, pictureListener, margin));
			}

			// Requests the first refresh of the visible rows once the adapter is in place.
			if (picturesList != null)
				loadImages();
		}
	}
}
