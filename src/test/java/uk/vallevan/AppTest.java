/*
 * Each test first runs cleanState, which snapshots the non-final statics of the STATEFUL classes
 * on its first run and writes copies of those first values back on every later run. start then
 * drives the splash into ActivityMain and keeps its controller and activity. The helpers use these
 * to click, swipe, idle the main looper and read texts, and finish tears the activity down after
 * each test. restart and restartFromSavedState reuse cleanState to imitate a fresh process.
 */
package uk.vallevan;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.vallevan.fragments.NotGoodListenMusic;
import uk.vallevan.fragments.NotGoodWatchVideo;

/**
 * Starts the app as its launcher does, from a clean state: the app keeps its state in statics,
 * which outlive a test in Robolectric's sandbox, so they are put back to their first values.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/**
	 * Classes whose static fields hold the app's state; a class not listed here keeps whatever an
	 * earlier test left in its statics.
	 */
	private static final Class<?>[] STATEFUL = { ActivityMain.class, FragmentStack.class, Font.class,
			MediaScannerReceiver.class, NotGoodListenMusic.class, NotGoodWatchVideo.class,
			uk.vallevan.datastore.Image.class, uk.vallevan.datastore.Quote.class,
			uk.vallevan.datastore.Comment.class, uk.vallevan.datastore.Contacts.class,
			uk.vallevan.datastore.Music.class, uk.vallevan.datastore.Videos.class,
			uk.vallevan.datastore.Updates.class };
	/**
	 * Null until the first cleanState; from then on it holds the values that every later
	 * cleanState restores, keyed by field.
	 */
	private static Map<Field, Object> first;

	/**
	 * Set by start and the restart helpers; finish tears down only a non-null controller, so a
	 * test that closes the app itself sets this to null.
	 */
	protected ActivityController<ActivityMain> controller;
	protected ActivityMain main;

	@Before
	public void cleanState() throws Exception {
		// The background part of every AsyncTask then runs at once on the thread that executes it,
		// so tests only need to idle the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		if (first == null) {
			first = new HashMap<>();
			// Only static, non-final fields are captured, because reflection cannot set a static
			// final field back.
			for (Class<?> c : STATEFUL)
				for (Field f : c.getDeclaredFields())
					if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
						// Private fields need setAccessible before both this read and the later
						// writes.
						f.setAccessible(true);
						// Collections are copied, so a test that adds to the live list does not
						// also change the snapshot.
						first.put(f, copy(f.get(null)));
					}
		} else {
			// Each field again gets a fresh copy and never the snapshot itself, so the snapshot
			// stays as first read across any number of tests.
			for (Map.Entry<Field, Object> e : first.entrySet())
				e.getKey().set(null, copy(e.getValue()));
		}
	}

	@After
	public void finish() {
		// pause, stop and destroy run in lifecycle order so the activity lets go of its resources
		// before the next test's cleanState.
		if (controller != null) controller.pause().stop().destroy();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object copy(Object value) throws Exception {
		// A Collection is rebuilt as the same class through its no-argument constructor, which
		// throws if that constructor is missing or not accessible, and is then filled with the old
		// elements. The copy is shallow, so a static ArrayList of three items yields a new
		// ArrayList holding the same three objects. Maps, arrays and everything else are returned
		// as they are.
		if (value instanceof Collection) {
			Collection c = (Collection) value.getClass().getDeclaredConstructor().newInstance();
			c.addAll((Collection) value);
			return c;
		}
		return value;
	}

	/** Launches the splash, lets its two seconds pass and opens the activity it started. */
	protected ActivityMain start() {
		// setup runs create, start, resume and the first layout pass on the splash.
		ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
		// Only paused looper time is advanced, so the splash's wait costs no real time.
		idle(2000);
		// Robolectric only records the splash's start request, so ActivityMain is built here from
		// that same intent; a null would mean the splash started nothing within its time.
		Intent next = shadowOf(splash).getNextStartedActivity();
		controller = Robolectric.buildActivity(ActivityMain.class, next).setup();
		main = controller.get();
		// A further second lets the first page's animations and posted work finish before a test
		// reads views.
		idle(1000);
		return main;
	}

	/** Runs the main looper for the given time, so animations and posted work finish. */
	protected static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The page on top, once its slide has finished. */
	protected View page() {
		// Reads the static FragmentStack.top, which cleanState resets; while the top fragment has
		// no view yet, this gives null.
		return FragmentStack.top.getView();
	}

	protected static void click(View root, int id) {
		// findViewById searches only under the given root, so a wrong root or id throws a
		// NullPointerException here; the second of idling lets the click's page change and its
		// animation finish.
		root.findViewById(id).performClick();
		idle(1000);
	}

	/** A quick swipe across the view, to the right for a positive distance. */
	protected static void fling(View view, float distance) {
		// Follows the same path as swipe but in 40 ms, so speed is the only difference between the
		// two. For example, 600 px gives 15 px per ms, against 0.6 px per ms for a one-second
		// swipe.
		swipe(view, distance, 40);
	}

	/** A swipe across the view that takes the given time. */
	protected static void swipe(View view, float distance, long millis) {
		long t = android.os.SystemClock.uptimeMillis();
		// The start x keeps the whole path at positive coordinates: a rightward swipe starts at
		// 10, and a leftward one starts at 10 minus the distance, so -600 runs from 610 to 10.
		float x = distance > 0 ? 10 : 10 - distance;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 100, 0));
		// Four evenly spaced moves at y 100. For example, distance 200 over 40 ms from x 10 gives
		// 60, 110, 160 and 210 at 10, 20, 30 and 40 ms; the up then lands on the last point.
		for (int i = 1; i <= 4; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + millis * i / 4, MotionEvent.ACTION_MOVE, x + distance * i / 4, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_UP, x + distance, 100, 0));
		// The idle lets whatever slide or page change the gesture started run to its end.
		idle(1000);
	}

	/** Closes the app and starts it again in a new process, so the stores are read from their files. */
	protected void restart() {
		// The old activity is destroyed before cleanState resets the statics and before start
		// builds a new one; controller is cleared so finish cannot destroy the same activity twice
		// if start fails.
		controller.pause().stop().destroy();
		controller = null;
		try {
			cleanState();
		} catch (Exception e) {
			// Turns the checked reflection errors from cleanState into an AssertionError, so
			// callers need no throws clause.
			throw new AssertionError(e);
		}
		start();
	}

	/** Closes the app with its saved state and starts it in a new process from that state alone, read back from its parcel. */
	protected void restartFromSavedState() throws Exception {
		Bundle saved = new Bundle();
		// The bundle is filled while the activity is still alive, and only then is the activity
		// torn down.
		controller.saveInstanceState(saved).pause().stop().destroy();
		Parcel parcel = Parcel.obtain();
		// Writing the bundle to a Parcel and reading it back drops any live objects it might hold
		// in memory, so only parcelable state survives, as it would across processes.
		saved.writeToParcel(parcel, 0);
		// Rewinds the parcel so readBundle starts at the bundle that was just written.
		parcel.setDataPosition(0);
		// The statics go back to their first values only after the bundle is held in the parcel.
		cleanState();
		// setup with a bundle hands it to the activity as its saved instance state; no intent is
		// given, so Robolectric supplies a default one.
		controller = Robolectric.buildActivity(ActivityMain.class).setup(parcel.readBundle(ActivityMain.class.getClassLoader()));
		main = controller.get();
		idle(1000);
	}

	/** A small picture file of one colour in the app's files folder. */
	protected String pictureFile(String name, int colour) throws IOException {
		File file = new File(main.getFilesDir(), name);
		// A 48 by 48 picture of one solid colour, which is enough to decode and to tell files
		// apart by colour.
		Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// getFilesDir is absolute, so this is a full path that tests hand straight to the stores.
		return file.getPath();
	}

	/** A content provider of the host's that holds nothing; tests give it the rows they need. */
	public static class Provider extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** The texts a person sees below the given view. */
	protected static List<String> texts(View view) {
		List<String> out = new ArrayList<>();
		// isShown needs this view and every ancestor to be visible and attached, so a hidden
		// branch is skipped whole.
		if (!view.isShown()) return out;
		// Buttons and edit texts are TextViews too, so their labels count; empty texts are left
		// out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.add(((TextView) view).getText().toString());
		// Depth-first in child order, so the list reads in layout order, for example Call Alex and
		// then Call Sam for two contact buttons.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				out.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return out;
	}
}
