package uk.vallevan;

import android.graphics.Color;
import android.os.Bundle;

import java.util.ArrayList;

import uk.vallevan.fragments.NotGoodWatchVideo;
import uk.vallevan.fragments.PageFragment;
import uk.vallevan.fragments.SettingsMusic;
import uk.vallevan.fragments.SettingsMusicAdd;
import uk.vallevan.fragments.SettingsPicturesAdd;
import uk.vallevan.fragments.SettingsVideos;
import uk.vallevan.fragments.SettingsVideosAdd;

/** A class that helps navigate through fragments */
public final class FragmentStack {

	/**
	 * Last fragment shown. It is set only when a navigation animation finishes.
	 */
	public static PageFragment top;
	private static boolean isNextHome = false;
	private static ArrayList<PageFragment> _stack = new ArrayList<PageFragment>();
	private static int _colour = Color.argb(0xFF, 0x3E, 0x5D, 0x7C);

	/** Returns all the fragments currently on the stack */
	public static ArrayList<PageFragment> stack() {
		return _stack;
	}

	/** Returns the colour of the top fragment */
	public static int getColour() {
		return _colour;
	}

	/** Saves the states of all the fragments currently on the stack */
	public static void saveState(Bundle savedInstanceState) {
		// The size tells restoreState how many "_stack" + i keys to read. Null entries are stored
		// as null and restored as null.
		savedInstanceState.putInt("_stackSize", _stack.size());


		for (int i = 0; i < _stack.size(); i++) {
			if (_stack.get(i) != null) _stack.get(i).saveInstanceState(savedInstanceState);
			savedInstanceState.putParcelable("_stack" + i, _stack.get(i));
		}

		savedInstanceState.putBoolean("isNextHome", isNextHome);
		savedInstanceState.putInt("_colour", _colour);
	}

	/** Restores the fragments from before the stack was destroyed */
	public static void restoreState(Bundle savedInstanceState) {
		_stack.clear();
		for (int i = 0; i < savedInstanceState.getInt("_stackSize"); i++) {
			PageFragment fragment = savedInstanceState.getParcelable("_stack" + i);

			if (fragment == null) _stack.add(null);
			else {
				_stack.add(fragment);
				_stack.get(i).restoreInstanceState(savedInstanceState);
			}
		}
		// Requires at least one restored entry.
		top = _stack.get(_stack.size() - 1);

		isNextHome = savedInstanceState.getBoolean("isNextHome");
		_colour = savedInstanceState.getInt("_colour");
	}

	/** Pushes the given fragment onto the stack, and displays it. */
	public static void push(PageFragment f) {
		// top must already be set before any push.
		top.destroying();

		// A null entry on the stack stands for the watch video fragment
		int fragmentIndex = -1;
		// The last match wins. A null entry stands for the watch video page.
		for (int i = 0; i < _stack.size(); i++) {
			if (_stack.get(i) == null && f.getIdentifier() == PageFragment.FRAGMENT_NOTGOOD_WATCHVIDEO || _stack.get(i) != null && _stack.get(i).getIdentifier() == f.getIdentifier()) fragmentIndex = i;
		}

		// Redirect entries added below are dropped again when no navigation follows
		int size = _stack.size();

		// If the fragment is a music fragment, but we don't have any music, show the settings fragment
		if (f.getIdentifier() == PageFragment.FRAGMENT_NOTGOOD_LISTENMUSIC && DataStore.Music.getMusicCount() == 0) {
			_stack.add(f);
			f = new SettingsMusic();
		}

		// If the fragment is a video fragment, but we don't have any videos, show the settings fragment
		if (f.getIdentifier() == PageFragment.FRAGMENT_NOTGOOD_WATCHVIDEO && DataStore.Videos.getVideoCount() == 0) {
			_stack.add(null);
			f = new SettingsVideos();
		}

		// If the fragment is image settings, but we don't have any image paths, show the add paths fragment
		if (f.getIdentifier() == PageFragment.FRAGMENT_SETTINGS_PICTURES && DataStore.Images.getImagePathCount() == 0) {
			_stack.add(f);
			f = new SettingsPicturesAdd();
		}

		// If the fragment is music settings, but we don't have any music, show the add music fragment
		if (f.getIdentifier() == PageFragment.FRAGMENT_SETTINGS_MUSIC && DataStore.Music.getMusicCount() == 0) {
			_stack.add(f);
			f = new SettingsMusicAdd();
		}

		// If the fragment is video settings, but we don't have any videos, show the add videos fragment
		if (f.getIdentifier() == PageFragment.FRAGMENT_SETTINGS_VIDEOS && DataStore.Videos.getVideoCount() == 0) {
			_stack.add(f);
			f = new SettingsVideosAdd();
		}

		if (ActivityMain.isAnimating || fragmentIndex != -1) _stack.subList(size, _stack.size()).clear();

		// Protect against creating multiple, same fragments
		if (!ActivityMain.isAnimating && fragmentIndex == -1) {
			_colour = f.getColour();

			final PageFragment finalFragment = f;
			ActivityMain.navigateRight(f, new Runnable() {
				@Override
				public void run() {
					// Set the top of the stack to this fragment that has been shown
					top = finalFragment;

					// A watch-video page left below the new page is stored as null; popTo rebuilds
					// it as NotGoodWatchVideo.
					boolean replaceNull = _stack.get(_stack.size() - 1).getIdentifier() == PageFragment.FRAGMENT_NOTGOOD_WATCHVIDEO;

					if (replaceNull) _stack.set(_stack.size() - 1, null);

					// Add the fragment to the stack
					_stack.add(finalFragment);
				}
			});
		} else if (!ActivityMain.isAnimating) {
			_colour = f.getColour();

			// The fragment is already on the stack, so go back to it instead of adding a
			// duplicate. Nothing happens if it is already on top.
			if (top.getIdentifier() != f.getIdentifier()) popTo(fragmentIndex);
		}
	}

	/** Pops/Navigates back one fragment */
	public static boolean pop() {
		// size - 2 is the entry directly below the top.
		return popTo(_stack.size() - 2);
	}

	/** Pops back to the fragment specified at the given array position */
	public static boolean popTo(int index) {
		// The checks run in order. Each index-- steps past a page that would only redirect again.
		// A null is converted a second time because index may have moved onto one.
		if (!ActivityMain.isAnimating && _stack.size() > 1) {
			// A special case: if the fragment is no video, replace it with a new no video fragment
			if (_stack.get(index) == null) {
				_stack.set(index, new NotGoodWatchVideo());
			}

			// If trying to pop image settings and there's no paths yet, use the previous page instead
			if (_stack.get(index).getIdentifier() == PageFragment.FRAGMENT_SETTINGS_PICTURES && DataStore.Images.getImagePathCount() == 0) {
				index--;
			}

			// If trying to pop music settings and there's no music yet, use the previous page instead
			if (_stack.get(index).getIdentifier() == PageFragment.FRAGMENT_SETTINGS_MUSIC && DataStore.Music.getMusicCount() == 0) {
				index--;
			}

			// If trying to pop video settings and there's no videos yet, use the previous page instead
			if (_stack.get(index).getIdentifier() == PageFragment.FRAGMENT_SETTINGS_VIDEOS && DataStore.Videos.getVideoCount() == 0) {
				index--;
			}

			// A special case: if the fragment is no video, replace it with a new no video fragment
			if (_stack.get(index) == null) {
				_stack.set(index, new NotGoodWatchVideo());
			}

			// If trying to pop to music and there isn't any music, use the settings fragment instead
			if (_stack.get(index).getIdentifier() == PageFragment.FRAGMENT_NOTGOOD_LISTENMUSIC && DataStore.Music.getMusicCount() == 0) {
				index--;
			}

			// If trying to pop to a watch video fragment, but there isn't any videos yet, use the set up fragment instead
			if (_stack.get(index).getIdentifier() == PageFragment.FRAGMENT_NOTGOOD_WATCHVIDEO && DataStore.Videos.getVideoCount() == 0) {
				index--;
			}

			// Read by canPopFuture: landing on index 0 means the next page is home.
			if (index == 0) {
				isNextHome = true;
			} else {
				isNextHome = false;
			}

			final int finalIndex = index;

			// The current top is handled here and in the callback, so the loop below skips it.
			if (_stack.get(_stack.size() - 1) != null) {
				_stack.get(_stack.size() - 1).destroying();
			}

			_colour = _stack.get(index).getColour();
			ActivityMain.navigateLeft(_stack.get(index), new Runnable() {
				@Override
				public void run() {
					_stack.get(_stack.size() - 1).destroy();
					// Removing from the end keeps lower indices valid.
					for (int i = _stack.size() - 1; i > finalIndex; i--) {
						if (i != _stack.size() - 1) {
							_stack.get(i).destroying();
							_stack.get(i).destroy();
						}
						_stack.remove(i);
					}

					// Set the top of the stack
					top = _stack.get(finalIndex);

					top.resume();
				}
			});

			return true;
		} else if (ActivityMain.isAnimating || _stack.size() > 1) {
			return true;
		}

		return false;
	}

	/** Whether the user can navigate back */
	public static boolean canPop() {
		// True even with one entry, where popTo does nothing.
		return _stack.size() > 0;
	}

	/** Whether the user can still navigate back after the next pop */
	public static boolean canPopFuture() {
		return !isNextHome;
	}

	/** Removes all the objects from the stack. */
	public static void wipeStack() {
		top = null;

		if (_stack != null) {
			for (int i = 0; i < _stack.size(); i++) {
				_stack.set(i, null);
			}
		}

		// A list obtained earlier from stack() keeps its entries, now all nulled.
		_stack = new ArrayList<PageFragment>();
	}
}
