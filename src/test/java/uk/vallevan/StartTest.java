/*
 * Checks app start-up under Robolectric: the splash screen's timed hand-off to ActivityMain and
 * its Home page, that a task stored with MediaScannerReceiver.refreshMedia runs on only one
 * scan-finished broadcast, and that the ids in the freshly packaged R.java match the committed R
 * classes.
 */
package uk.vallevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.vallevan.fragments.Home;

public class StartTest extends AppTest {

	@Test
	public void splashLoadsTheStoresAndOpensHomeAfterTwoSeconds() {
		ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
		assertTrue(texts(splash.getWindow().getDecorView()).contains("Vallevan"));
		// Checking at 1900 and then 100 later pins the hand-off to the two-second mark: nothing is
		// started before it, and ActivityMain is started at it.
		idle(1900);
		assertEquals(null, shadowOf(splash).getNextStartedActivity());
		idle(100);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		// ActivityMain is built from the splash's own intent, so it gets whatever that intent
		// carries.
		controller = Robolectric.buildActivity(ActivityMain.class, next).setup();
		idle(1000);
		assertTrue(FragmentStack.top instanceof Home);
		assertTrue(texts(page()).containsAll(Arrays.asList("How are you feeling today?", "Great", "So-so", "Not good", "Awful")));
	}

	@Test
	public void aStoredMediaTaskRunsOnceOnTheNextFinishedScan() {
		start();
		// A one-slot array lets the anonymous task change the count from inside.
		int[] runs = { 0 };
		MediaScannerReceiver.refreshMedia(new AsyncTask<String, Void, Void>() {
			@Override protected Void doInBackground(String... none) { runs[0]++; return null; }
		});
		Intent scanned = new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.parse("file:///sdcard"));
		main.sendBroadcast(scanned);
		idle(100);
		// A second broadcast that leaves the count at 1 shows the task is dropped after its first
		// run.
		main.sendBroadcast(scanned);
		idle(100);
		assertEquals(1, runs[0]);
	}

	@Test
	public void packagedResourcesKeepTheCommittedIds() throws Exception {
		String packaged = new String(Files.readAllBytes(Paths.get("target/aapt-r/R.java")), "UTF-8");
		// Group 1 catches a nested class header; groups 2 and 3 catch a field's name and hex
		// value.
		Matcher m = Pattern.compile("class (\\w+) \\{|int (\\w+)=(0x[0-9a-f]+);").matcher(packaged);
		String type = null;
		int checked = 0;
		while (m.find()) {
			if (m.group(1) != null) { type = m.group(1); continue; }
			Class<?> committed;
			// Types with no committed class are skipped.
			try { committed = Class.forName("uk.vallevan.R$" + type); } catch (ClassNotFoundException e) { continue; }
			for (java.lang.reflect.Field f : committed.getFields())
				if (f.getName().equals(m.group(2))) {
					// Long.decode then a cast to int accepts hex values above Integer.MAX_VALUE,
					// which Integer.decode rejects.
					assertEquals(type + "." + f.getName(), (int) Long.decode(m.group(3)).longValue(), f.getInt(null));
					checked++;
				}
		}
		// Requiring more than 50 matches stops the test from passing when the pattern finds
		// nothing.
		assertTrue(checked > 50);
	}
}
