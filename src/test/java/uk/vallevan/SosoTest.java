/*
 * Tests the Soso page, which shows one of five quotes bundled as assets, moves to the next on a
 * shake or a pull-down, and shares the quote. openSoso registers a fake linear-acceleration sensor
 * before start so the page can find it. It then reads the five quote assets so a shown text can be
 * mapped back to its index, and opens the page from home. shake sends one sensor event to the
 * listeners and idles. Every check on the next quote uses (first + n) % 5, since the quotes wrap
 * after the last.
 */
package uk.vallevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import uk.vallevan.fragments.Soso;

public class SosoTest extends AppTest {

	private SensorManager sensors;
	private Sensor sensor;
	private List<String> quotes = new ArrayList<>();

	private void openSoso() throws IOException {
		// The sensor is added to the application's manager before start, so it exists when the
		// page looks it up.
		sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		sensor = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
		shadowOf(sensors).addSensor(sensor);
		start();
		// After start the manager is fetched again from the activity, and events are sent through
		// it.
		sensors = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
		for (int i = 0; i < 5; i++)
			try (InputStream in = main.getAssets().open("quotes/" + i + ".txt")) {
				// With "\\A" as the delimiter, next() returns the whole asset as one string, which
				// must match the TextView text exactly.
				quotes.add(new Scanner(in).useDelimiter("\\A").next());
			}
		click(page(), R.id.fragment_home_soso);
		assertTrue(FragmentStack.top instanceof Soso);
	}

	private int shownQuote() {
		// indexOf gives -1 when the shown text is not exactly one of the assets, and the assert
		// catches that.
		int index = quotes.indexOf(((TextView) page().findViewById(R.id.fragment_soso_quote)).getText().toString());
		assertTrue(index >= 0);
		return index;
	}

	private void shake(float x, float y, float z) {
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
				.setTimestamp(System.nanoTime()).setValues(new float[] { x, y, z }).build());
		idle(1200);
	}

	@Test
	public void soSoShowsABundledQuoteAndAShakeShowsTheNextOne() throws IOException {
		openSoso();
		int first = shownQuote();
		// The reading 1, 1, 1 leaves the quote unchanged, while 4, -3, 1 moves it to the next one.
		shake(1, 1, 1);
		assertEquals(first, shownQuote());
		shake(4, -3, 1);
		assertEquals((first + 1) % 5, shownQuote());
	}

	@Test
	public void aShakeStillRefreshesAfterThePageWasPausedAndResumed() throws IOException {
		openSoso();
		int first = shownQuote();
		// Pausing and resuming the activity must leave the shake still advancing the quote.
		controller.pause().resume();
		shake(8, 0, 0);
		assertEquals((first + 1) % 5, shownQuote());
	}

	@Test
	public void afterTheActivityIsRecreatedShakeAndShareActOnTheQuoteOnScreen() throws IOException {
		offerTextTo("org.example.mail");
		openSoso();
		int first = shownQuote();
		// recreate builds a new activity, so main and sensors are refreshed, otherwise events
		// would go to the old one.
		controller.recreate();
		main = controller.get();
		sensors = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
		idle(1000);
		assertTrue(page().isShown());
		assertEquals(first, shownQuote());
		shake(8, 0, 0);
		assertEquals((first + 1) % 5, shownQuote());
		click(page(), R.id.fragment_soso_share);
		// The share click starts a chooser, and its EXTRA_INTENT carries the quote now on screen,
		// which is the one after the shake.
		Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(quotes.get((first + 1) % 5), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void pullingDownPastTheTopAndLettingGoShowsTheNextQuoteWrappingAfterTheLast() throws IOException {
		openSoso();
		int first = shownQuote();
		View scroll = page().findViewById(R.id.fragment_soso_scroll);
		View arrow = page().findViewById(R.id.fragment_soso_arrow);
		for (int step = 1; step <= 5; step++) {
			long t = android.os.SystemClock.uptimeMillis();
			// Each round presses at y 100 and drags to y 400; while held the arrow is at 90
			// degrees, and after release the next quote shows with the arrow at 270. After five
			// rounds the quotes have wrapped back to the first.
			scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
			scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_MOVE, 100, 400, 0));
			idle(300);
			assertEquals(90, arrow.getRotation(), 0.1);
			scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, 100, 400, 0));
			idle(1200);
			assertEquals((first + step) % 5, shownQuote());
			assertEquals(270, arrow.getRotation(), 0.1);
		}
	}

	/**
	 * Registers a fake activity for text/plain ACTION_SEND under each package, so the package
	 * manager reports it as able to take text.
	 */
	private static void offerTextTo(String... packages) {
		for (String name : packages) {
			ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			info.activityInfo.packageName = name;
			info.activityInfo.name = name + ".Share";
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
					.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
		}
	}

	@Test
	public void shareOffersTheQuoteToEveryTextAppButTheOneLeftOut() throws IOException {
		// Three packages take text but only two are offered, as the chooser's main intent plus its
		// initial intents, each carrying the shown quote.
		offerTextTo("org.example.mail", "com.facebook.katana", "org.example.chat");
		openSoso();
		String quote = quotes.get(shownQuote());
		click(page(), R.id.fragment_soso_share);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		List<Intent> offered = new ArrayList<>();
		offered.add(chooser.getParcelableExtra(Intent.EXTRA_INTENT));
		for (Parcelable p : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) offered.add((Intent) p);
		List<String> packages = new ArrayList<>();
		for (Intent i : offered) {
			packages.add(i.getPackage());
			assertEquals(quote, i.getStringExtra(Intent.EXTRA_TEXT));
		}
		assertEquals(2, packages.size());
		assertTrue(packages.contains("org.example.mail") && packages.contains("org.example.chat"));
	}

	@Test
	public void shareOpensNothingWhenNoAppTakesText() throws IOException {
		openSoso();
		click(page(), R.id.fragment_soso_share);
		// With no app taking text, share starts nothing.
		assertEquals(null, shadowOf(main).getNextStartedActivity());
		// With only the left-out package able to take text, share still starts nothing and shows a
		// toast instead.
		offerTextTo("com.facebook.katana");
		click(page(), R.id.fragment_soso_share);
		assertEquals(null, shadowOf(main).getNextStartedActivity());
		assertNotEquals(null, org.robolectric.shadows.ShadowToast.getLatestToast());
	}
}
