/*
 * Shows every stored music track in a list under a text header, lets rows be selected and removed
 * from DataStore.Music, and floats a label with the first letter of the top visible title while
 * scrolling. Loading waits for a measured row height: onCreateView lays out one hidden sample row,
 * and its first layout pass records the height and starts LoadMusic. On the UI thread LoadMusic
 * swaps in new lists and installs a fresh MusicListAdapter, whose select callbacks maintain the
 * selection and show or hide the remove and clear controls. Lists, selection and measurements are
 * saved to and restored from a Bundle.
 */
package uk.vallevan.fragments;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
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

import uk.vallevan.DataStore;
import uk.vallevan.Font;
import uk.vallevan.FragmentStack;
import uk.vallevan.R;
import uk.vallevan.adapters.MusicListAdapter;
import uk.vallevan.datastore.Music;
import uk.jalmevel.util.Debug;
import uk.jalmevel.util.Register;

/**
 * Settings page listing stored music with multi-select removal. The rows come from four parallel
 * lists filled by LoadMusic, and index i in each list describes the same track.
 */
public class SettingsMusic extends PageFragment {
    private ListView musicList;
    private View border1;
    private Button add;
    private Button remove;
    private Button clear;
    private TextView letterText;
    /**
     * Pixel height of one sample row; it stays zero until the first layout pass, and resume will
     * not reload while it is zero.
     */
    private int height;

    private ArrayList<View> selectedViews = new ArrayList<>();
    private HashMap<String, String> musicAlbumPaths = new HashMap<>();
    /**
     * Positions reported by the adapter's select callbacks; the remove button uses each one as an
     * index into musicPaths.
     */
    private ArrayList<Integer> selected = new ArrayList<>();

    private ArrayList<String> musicPaths = new ArrayList<>();
    private ArrayList<String> musicTitles = new ArrayList<>();
    private ArrayList<String> musicArtists = new ArrayList<>();
    private ArrayList<String> musicAlbums = new ArrayList<>();
    /**
     * Top margin in pixels, added when positioning the letter label.
     */
    private int padding = 0;
    private View border2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings_music, container, false);

        musicList = (ListView) v.findViewById(R.id.fragment_settings_music_list);
        View top = inflater.inflate(R.layout.fragment_settings_music_text, null, false);
        ((TextView) top.findViewById(R.id.fragment_settings_music_main)).setTypeface(Font.bold());
        // Added as a non-selectable header, so list position 0 is this header and position p shows
        // track p - 1; the scroll handler depends on this offset.
        musicList.addHeaderView(top, null, false);

        // Keep a reference to the top padding
        padding = getResources().getDimensionPixelSize(R.dimen.top_margin);

        // Letter popup
        letterText = (TextView) v.findViewById(R.id.fragment_settings_music_letter);
        letterText.setTypeface(Font.regular());

        border1 = v.findViewById(R.id.border1);
        border2 = v.findViewById(R.id.border2);
        add = (Button) v.findViewById(R.id.fragment_settings_music_add);
        add.setTypeface(Font.regular());
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Register.register("Settings Music -> Add", Register.Type.CLICK);
                FragmentStack.push(new SettingsMusicAdd());
            }
        });

        clear = (Button) v.findViewById(R.id.fragment_settings_music_clear);
        clear.setTypeface(Font.regular());
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Register.register("Settings Music -> Clear", Register.Type.CLICK);
                // Only the selection is dropped and the adapter's clear is called; nothing is
                // removed from DataStore.Music, and the selection controls are hidden again.
                selected.clear();
                ((MusicListAdapter) ((HeaderViewListAdapter) musicList.getAdapter()).getWrappedAdapter()).clear();
                border1.setVisibility(View.GONE);
                border2.setVisibility(View.GONE);
                clear.setVisibility(View.GONE);
                remove.setVisibility(View.GONE);
            }
        });

        remove = (Button) v.findViewById(R.id.fragment_settings_music_remove);
        remove.setTypeface(Font.regular());
        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Register.register("Settings Music -> Remove", Register.Type.CLICK);
                // Each selected position is used as an index into musicPaths, so musicPaths must
                // still be the list the current adapter was built from.
                for (int i = 0; i < selected.size(); i++)
                    DataStore.Music.removeMusic(musicPaths.get(selected.get(i)));

                selected.clear();
                ((MusicListAdapter) ((HeaderViewListAdapter) musicList.getAdapter()).getWrappedAdapter()).clear();
                // Reloading rebuilds all four lists from the store, so indices line up again after
                // the removals.
                new LoadMusic().execute();
                border1.setVisibility(View.GONE);
                border2.setVisibility(View.GONE);
                clear.setVisibility(View.GONE);
                remove.setVisibility(View.GONE);
            }
        });

        // Calculate the height of the view for optimisation purposes
        final View itemView = inflater.inflate(R.layout.selection_music, null, false);
        itemView.setVisibility(View.INVISIBLE);
        ((RelativeLayout) musicList.getParent().getParent()).addView(itemView);
        itemView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                // Find out the height of the layout
                height = ((LinearLayout) itemView.findViewById(R.id.selection_music_layout)).getHeight();

                // Start loading the music
                new LoadMusic().execute();

                // Remove listener
                if (Debug.getSDK() < 16)
                    itemView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                else
                    itemView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                ((RelativeLayout) musicList.getParent().getParent()).removeView(itemView);
            }
        });

        musicList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The label is considered only once the header has scrolled off (firstVisibleItem
                // at least 1) and the list, titles and children are non-empty; in every other case
                // it is hidden.
                if (firstVisibleItem > 0 && musicList != null && musicList.getCount() > 0 && musicTitles != null && musicTitles.size() > 0 && musicList.getChildCount() > 0 && musicList.getChildAt(0) != null) {
                    float haltingHeight = musicList.getHeight();
                    // Short lists hide the label. With 100 px rows, 30 items give 3000, which is
                    // within 4 × 800 = 3200 for an 800 px tall list, so no label shows.
                    if (height * musicList.getCount() <= 4 * haltingHeight) {
                        letterText.setVisibility(View.INVISIBLE);
                    } else {
                        // Subtracts the header row to turn a list position into a musicTitles
                        // index.
                        int correctIndex = firstVisibleItem - 1;
                        if (correctIndex < 0)
                            correctIndex = 0;

                        if (Debug.getSDK() >= 11) {
                            View firstVisibleView = musicList.getChildAt(0);
                            // dY is the distance scrolled into the track rows, scaled to the label
                            // height and capped at 98% of it. With a 50 px label, 100 px rows,
                            // correctIndex 0 and the first row's top at -40, dY is 40 × 50 / 100 =
                            // 20, so y = 20 + padding - 50. From correctIndex 1 onward dY stays at
                            // the cap.
                            int dY = -firstVisibleView.getTop() + (firstVisibleView.getHeight() * correctIndex);
                            dY = (int) (((float) letterText.getHeight() * dY) / (float) firstVisibleView.getHeight());
                            if (dY > (letterText.getHeight() * 0.98f)) {
                                dY = (int) (letterText.getHeight() * 0.98f);
                            }
                            // A zero-duration ObjectAnimator on "y" moves the label at once.
                            ObjectAnimator.ofFloat(letterText, "y", dY + padding - letterText.getHeight()).setDuration(0).start();

                            if (dY > 0)
                                letterText.setVisibility(View.VISIBLE);
                        } else {
                            // Below SDK 11 the label is never moved; it simply shows from the
                            // second track row on.
                            if (correctIndex > 0)
                                letterText.setVisibility(View.VISIBLE);
                            else
                                letterText.setVisibility(View.INVISIBLE);
                        }

                        // The letter is the first character of the top visible title, upper-cased
                        // in the default locale.
                        letterText.setText(musicTitles.get(correctIndex).substring(0, 1).toUpperCase(Locale.getDefault()));
                    }
                } else if (letterText != null)
                    letterText.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        });

        return v;
    }

    @Override
    public void saveInstanceState(Bundle outState) {
        super.saveInstanceState(outState);
        // Keys and values are stored as two arrays. Restore pairs keys[i] with entries[i], relying
        // on a HashMap's keySet and values iterating in the same order while the map is unchanged.
        outState.putStringArray("settingsMusicHashKeys", musicAlbumPaths.keySet().toArray(new String[musicAlbumPaths.size()]));
        outState.putStringArray("settingsMusicHashEntries", musicAlbumPaths.values().toArray(new String[musicAlbumPaths.size()]));
        outState.putStringArrayList("settingsMusicPaths", musicPaths);
        outState.putStringArrayList("settingsMusicTitles", musicTitles);
        outState.putStringArrayList("settingsMusicArtists", musicArtists);
        outState.putStringArrayList("settingsMusicAlbums", musicAlbums);
        outState.putIntegerArrayList("settingsMusicSelected", selected);
        outState.putInt("settingsMusicHeight", height);
        outState.putInt("settingsMusicPadding", padding);
    }

    @Override
    public void restoreInstanceState(Bundle inState) {
        super.restoreInstanceState(inState);
        String[] keys = inState.getStringArray("settingsMusicHashKeys");
        String[] entries = inState.getStringArray("settingsMusicHashEntries");
        musicAlbumPaths.clear();
        for (int i = 0; i < keys.length; i++)
            musicAlbumPaths.put(keys[i], entries[i]);
        // The lists and the selection are replaced together from the same Bundle, so the restored
        // selection indexes the restored paths.
        musicPaths = inState.getStringArrayList("settingsMusicPaths");
        musicTitles = inState.getStringArrayList("settingsMusicTitles");
        musicArtists = inState.getStringArrayList("settingsMusicArtists");
        musicAlbums = inState.getStringArrayList("settingsMusicAlbums");
        selected = inState.getIntegerArrayList("settingsMusicSelected");
        height = inState.getInt("settingsMusicHeight");
        padding = inState.getInt("settingsMusicPadding");
    }

    @Override
    public void resume() {
        // Reloads only after the first load has set an adapter and a row height; before that, the
        // layout listener starts the first load.
        if (musicList != null && musicList.getAdapter() != null && height > 0)
            // Start loading the music
            new LoadMusic().execute();
    }

    private class LoadMusic extends AsyncTask<Integer, Void, Void> {
        // Filled off the UI thread, then handed to the page in onPostExecute, so the shown
        // adapter and the scroll handler never read a list while it changes
        private ArrayList<String> titles = new ArrayList<>(), artists = new ArrayList<>(), albums = new ArrayList<>(), paths = new ArrayList<>();

        @Override
        protected Void doInBackground(Integer... params) {
            // Run through the music
            for (int i = 0; i < DataStore.Music.getMusicCount(); i++) {
                // Reference to the item
                Music.MusicItem item = DataStore.Music.getMusic(i);

                // Title, artist, album path, music path
                titles.add(item.name);
                artists.add(item.artist);
                albums.add(item.albumPath);
                paths.add(item.musicPath);
            }

            // Return
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Setup
            musicTitles = titles;
            musicArtists = artists;
            musicAlbums = albums;
            musicPaths = paths;
            // Each load builds a new adapter from the measured row height and the lists just
            // swapped in.
            MusicListAdapter adapter = new MusicListAdapter(height, musicTitles, musicArtists, musicAlbums);
            adapter.setMusicListener(new MusicListAdapter.MusicListener() {
                @Override
                public void onSelect(int position) {
                    // Any selection reveals both borders and the clear and remove buttons.
                    selected.add(position);
                    border1.setVisibility(View.VISIBLE);
                    border2.setVisibility(View.VISIBLE);
                    clear.setVisibility(View.VISIBLE);
                    remove.setVisibility(View.VISIBLE);
                }

                @Override
                public void onUnselect(int position) {
                    // Integer.valueOf makes this remove the matching value; remove(int) would
                    // treat position as an index into selected. The controls hide again once the
                    // last selection is removed.
                    selected.remove(Integer.valueOf(position));
                    if (selected.size() == 0) {
                        border1.setVisibility(View.GONE);
                        border2.setVisibility(View.GONE);
                        clear.setVisibility(View.GONE);
                        remove.setVisibility(View.GONE);
                    }
                }
            });

            // Set the adapter
            if (musicList != null && adapter != null)
                musicList.setAdapter(adapter);
        }
    }

    @Override
    public int getIdentifier() {
        return FRAGMENT_SETTINGS_MUSIC;
    }

    @Override
    public int getColour() {
        return Color.argb(255, 62, 93, 124);
    }

    @Override
    public void destroy() {
        // Detaches the adapter and drops view references; the scroll handler checks musicList for
        // null before using it.
        if (selectedViews != null)
            selectedViews.clear();

        if (musicList != null)
            musicList.setAdapter(null);

        musicList = null;
        border1 = null;
        add = null;
        clear = null;
        remove = null;
    }

    @Override
    public int getEscapeVelocity() {
        return 500;
    }
}
