/*
 * Lets the user pick songs from the device's media store and add them to the app's music list.
 * onCreateView builds the page and lays out a hidden sample row to measure one row's height. Once
 * that height is known it starts LoadMusic, which fills four parallel track lists and an album-art
 * map off the main thread. LoadMusic's onPostExecute then installs the list adapter, whose select
 * callbacks record list indexes in selected. Add copies those tracks into DataStore.Music and pops
 * the page. The lists, selection, row height and padding are saved to and restored from a Bundle.
 */
package uk.vallevan.fragments;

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
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import uk.vallevan.ActivityMain;
import uk.vallevan.DataStore;
import uk.vallevan.Font;
import uk.vallevan.FragmentStack;
import uk.vallevan.R;
import uk.vallevan.adapters.MusicListAdapter;
import uk.vallevan.datastore.Music;
import uk.jalmevel.util.Debug;
import uk.jalmevel.util.Register;

public class SettingsMusicAdd extends PageFragment {
	private ListView musicList;
	private TextView letterText;
	private TextView loading;
	private Button add;
	private Button clear;
	private Button cancel;
	private View border1;
	private ArrayList<View> selectedViews = new ArrayList<View>();

	/**
	 * Maps album id to album-art path, or to the string "null" when the media store has no art for
	 * that album.
	 */
	private HashMap<String, String> musicAlbumPaths = new HashMap<String, String>();

	/**
	 * Indexes into the four track lists, in the order rows were picked; entries leave by value
	 * when a row is unselected.
	 */
	private ArrayList<Integer> selected = new ArrayList<Integer>();
	/**
	 * Parallel lists: index i of each describes the same track, and LoadMusic appends to all four
	 * together so they keep equal length.
	 */
	private ArrayList<String> musicPaths = new ArrayList<String>();
	private ArrayList<String> musicTitles = new ArrayList<String>();
	private ArrayList<String> musicArtists = new ArrayList<String>();
	private ArrayList<String> musicAlbums = new ArrayList<String>();

	/**
	 * Pixel height of one row, read from the sample row; it is given to the adapter and used to
	 * judge whether the letter overlay is worth showing.
	 */
	private int height;
	private int padding = 0;

	public int getIdentifier() {
		return FRAGMENT_SETTINGS_MUSIC_ADD;
	}

	/**
	 * Detaches the adapter and drops view references; a null musicList makes the scroll listener
	 * and onPostExecute skip their list work.
	 */
	@SuppressLint("NewApi")
	public void destroy() {
		if (selectedViews != null) selectedViews.clear();
		if (musicList != null) {
			musicList.setAdapter(null);
		}
		musicList = null;
		border1 = null;
		add = null;
		clear = null;
		cancel = null;
		loading = null;
	}
	
	public void saveInstanceState(Bundle args) {
		super.saveInstanceState(args);
		// Keys and values come from the same unchanged map, so index i of each array is one pair,
		// which restoreInstanceState zips back together.
		args.putStringArray("settingsMusicAddHashKeys", musicAlbumPaths.keySet().toArray(new String[musicAlbumPaths.size()]));
		args.putStringArray("settingsMusicAddHashEntries", musicAlbumPaths.values().toArray(new String[musicAlbumPaths.size()]));
		args.putStringArrayList("settingsMusicAddPaths", musicPaths);
		args.putStringArrayList("settingsMusicAddTitles", musicTitles);
		args.putStringArrayList("settingsMusicAddArtists", musicArtists);
		args.putStringArrayList("settingsMusicAddAlbums", musicAlbums);
		args.putIntegerArrayList("settingsMusicAddSelected", selected);
		args.putInt("settingsMusicAddHeight", height);
		args.putInt("settingsMusicAddPadding", padding);
	}

	/**
	 * Expects a Bundle written by saveInstanceState, since both album arrays are read and paired
	 * by index.
	 */
	public void restoreInstanceState(Bundle args) {
		super.restoreInstanceState(args);
		String[] itemKeys = args.getStringArray("settingsMusicAddHashKeys");
		String[] itemKeyValues = args.getStringArray("settingsMusicAddHashEntries");
		musicAlbumPaths.clear();
		for (int i=0; i<itemKeys.length; i++) {
			musicAlbumPaths.put(itemKeys[i], itemKeyValues[i]); 
		}
		
		musicPaths = args.getStringArrayList("settingsMusicAddPaths");
		musicTitles = args.getStringArrayList("settingsMusicAddTitles");
		musicArtists = args.getStringArrayList("settingsMusicAddArtists");
		musicAlbums = args.getStringArrayList("settingsMusicAddAlbums");
		selected = args.getIntegerArrayList("settingsMusicAddSelected");
		height = args.getInt("settingsMusicAddHeight");
		padding = args.getInt("settingsMusicAddPadding");
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings_music_add, container, false);

		loading = (TextView) view.findViewById(R.id.fragment_settings_music_add_loading);
		loading.setTypeface(Font.regular());

		musicList = (ListView) view.findViewById(R.id.fragment_settings_music_add_list);
		// This empty header is row 0 of the ListView, so the adapter ends up wrapped in a
		// HeaderViewListAdapter, which the Clear handler unwraps.
		musicList.addHeaderView(new View(ActivityMain.instance));

		// Set on every view creation, so it replaces any restored padding.
		padding = getResources().getDimensionPixelSize(R.dimen.top_margin);

		letterText = (TextView) view.findViewById(R.id.fragment_settings_music_add_letter);
		letterText.setTypeface(Font.regular());

		border1 = view.findViewById(R.id.border1);

		add = (Button) view.findViewById(R.id.fragment_settings_music_add_add);
		add.setTypeface(Font.regular());
		add.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Register.register("Settings Music Add -> Add", Register.Type.CLICK);
				// A track is added only when DataStore.Music does not already report its path.
				for (int i = 0; i < selected.size(); i++) {
					int item = selected.get(i).intValue();
					if (!DataStore.Music.containsPath(musicPaths.get(item))) DataStore.Music.addMusic(new Music.MusicItem(musicTitles.get(item), musicArtists.get(item), musicAlbums.get(item), musicPaths.get(item)));
				}
				FragmentStack.pop();
			}
		});

		clear = (Button) view.findViewById(R.id.fragment_settings_music_add_clear);
		clear.setTypeface(Font.regular());
		clear.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			public void onClick(View v) {
				Register.register("Settings Music Add -> Clear", Register.Type.CLICK);
				// Empties the selection and the adapter, then hides Clear and the border, as
				// happens when the last row is unselected.
				selected.clear();
				MusicListAdapter adapter = (MusicListAdapter) ((HeaderViewListAdapter) musicList.getAdapter()).getWrappedAdapter();
				adapter.clear();
				clear.setVisibility(View.GONE);
				border1.setVisibility(View.GONE);
			}
		});

		cancel = (Button) view.findViewById(R.id.fragment_settings_music_add_cancel);
		cancel.setTypeface(Font.regular());
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Register.register("Settings Music Add -> Cancel", Register.Type.CLICK);
				FragmentStack.pop();
			}
		});

		// Invisible sample row, laid out once to measure the row height
		final View itemView = inflater.inflate(R.layout.selection_music, null, false);
		itemView.setVisibility(View.INVISIBLE);

		((RelativeLayout) musicList.getParent().getParent()).addView(itemView);

		// On the first layout pass the row has its measured size, so height is set before
		// LoadMusic starts. The listener removes itself so the load runs once per view; below API
		// 16 only the older removal method exists.
		itemView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressLint("NewApi")
			public void onGlobalLayout() {
				LinearLayout layout = (LinearLayout) itemView.findViewById(R.id.selection_music_layout);
				height = layout.getHeight();

				new LoadMusic().execute();

				if (Debug.getSDK() < 16) itemView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				else itemView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

				((RelativeLayout) musicList.getParent().getParent()).removeView(itemView);
			}
		});

		musicList.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@SuppressLint("NewApi")
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (musicList != null && musicList.getCount() > 0 && musicTitles != null && musicTitles.size() > 0 && musicList.getChildCount() > 0 && musicList.getChildAt(0) != null) {
					float listHeight = musicList.getHeight();
					// Hides the letter when all rows together are at most four list heights tall.
					// For example, 30 rows of 100px give 3000, which is at most 4 × 800 = 3200, so
					// the letter stays hidden.
					if (height * musicList.getCount() <= listHeight * 4) letterText.setVisibility(View.INVISIBLE);
					else {
						// Subtracting one skips the header to get a track index, clamped to 0
						// while the header is still on screen.
						int pos = firstVisibleItem -1;
						if (pos < 0) pos = 0;
						
						if (Debug.getSDK() >= 11) {
							View c = musicList.getChildAt(0);
							// Estimates the scroll offset in pixels, then rescales it so one row
							// of scrolling equals one letter height. For example, rows of 100px
							// with the first child's top at −40 and pos 2 give 240; with a 50px
							// letter that becomes 120, capped at 49 (0.98 × 50).
							int scrollY = -c.getTop() + c.getHeight() * pos; 
							scrollY = (int) ((float) letterText.getHeight() * scrollY / c.getHeight());
							
							if(scrollY > letterText.getHeight()* 0.98f) scrollY = (int) (letterText.getHeight() * 0.98f); 
							// A zero-length animation just sets y, sliding the letter down from
							// above the top margin as the list scrolls.
							ObjectAnimator.ofFloat(letterText, "y", (padding + scrollY - letterText.getHeight())).setDuration(0).start();
							
							if (scrollY > 0) letterText.setVisibility(View.VISIBLE);	
						} else {
							if (pos > 0) letterText.setVisibility(View.VISIBLE);	
							else letterText.setVisibility(View.INVISIBLE);
						}
						
						// Shows the upper-cased first character of the title at pos; because
						// titles are loaded in ascending order, the letters follow alphabetically.
						letterText.setText(musicTitles.get(pos).substring(0, 1).toUpperCase(Locale.getDefault()));
					}
				}
			}
		});

		return view;
	}

	private class LoadMusic extends AsyncTask<String, Void, Void> {
		protected Void doInBackground(String... params) {
			ContentResolver contentResolver = ActivityMain.instance.getContentResolver();
			String[] projection = { MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
					MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.IS_MUSIC };
			Cursor cursor;
			// A re-created view loads again, so the lists start empty rather than doubled.
			musicTitles.clear();
			musicArtists.clear();
			musicAlbums.clear();
			musicPaths.clear();
			
			// Below API 11 the activity's managedQuery is used. Both paths sort by title.
			if (Debug.getSDK() < 11) cursor = ActivityMain.instance.managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Audio.Media.TITLE + " ASC");
			else cursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Audio.Media.TITLE + " ASC");
			
			// Fall back to internal phone storage when external storage has no audio
			if (cursor == null || cursor.getCount() <= 0) {
				// The empty cursor is closed before the variable is replaced by the fallback
				// query.
				if (cursor != null) cursor.close();
				if (Debug.getSDK() < 11) cursor = ActivityMain.instance.managedQuery(MediaStore.Audio.Media.getContentUri("phoneStorage"), projection, null, null,
						MediaStore.Audio.Media.TITLE + " ASC");
				else cursor = contentResolver.query(MediaStore.Audio.Media.getContentUri("phoneStorage"), projection, null, null,
						MediaStore.Audio.Media.TITLE + " ASC");
				
			}
			
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					// Column indexes follow the projection: 0 title, 1 artist, 2 album id, 3 path,
					// 4 IS_MUSIC. Only rows flagged as music whose artist is not "<unknown>" are
					// kept.
					if (cursor.getInt(4) != 0 && !cursor.getString(1).equals("<unknown>")) {
						musicTitles.add(cursor.getString(0));
						musicArtists.add(cursor.getString(1));
						musicAlbums.add(cursor.getString(2));
						musicPaths.add(cursor.getString(3));
					}
					cursor.moveToNext();
				}
			}
			if (cursor != null) cursor.close();
			
			// Album art is always read from external storage, even when tracks came from the
			// fallback.
			if (Debug.getSDK() < 11) cursor = ActivityMain.instance.managedQuery(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM_ART }, null, null, null);
			else cursor = contentResolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM_ART }, null, null, null);
			
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					if (cursor.getString(1) != null) musicAlbumPaths.put(cursor.getString(0), cursor.getString(1));
					else musicAlbumPaths.put(cursor.getString(0), "null");
					cursor.moveToNext();
				}
			}
			if (cursor != null) cursor.close();
			
			return null;
		}

		protected void onPostExecute(Void result) {
			// Runs on the main thread after the load; the null checks cover views cleared by
			// destroy.
			if (loading != null) loading.setVisibility(View.GONE);
			if (musicList != null) musicList.setVisibility(View.VISIBLE);

			// The adapter gets the same list and map objects this fragment holds, not copies made
			// here.
			MusicListAdapter adapter = new MusicListAdapter(height, musicTitles, musicArtists, musicAlbums, musicAlbumPaths);

			adapter.setMusicListener(new MusicListAdapter.MusicListener() {
				public void onSelect(int position) {
					selected.add(position);
					border1.setVisibility(View.VISIBLE);
					clear.setVisibility(View.VISIBLE);
				}

				public void onUnselect(int position) {
					// The Integer cast calls remove(Object), removing this value rather than the
					// element at index position.
					selected.remove((Integer) position);
					if (selected.size() == 0) {
						border1.setVisibility(View.GONE);
						clear.setVisibility(View.GONE);
					}
				}
			});

			if (musicList != null && adapter != null) musicList.setAdapter(adapter);
		}
	}

	public int getEscapeVelocity() {
		return 500;
	}

	/**
	 * Opaque colour for this page, with alpha at 255.
	 */
	public int getColour() {
		return Color.argb(255, 62, 93, 124);
	}
}
