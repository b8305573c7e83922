/*
 * Checks ActivityMain's frame around the pages. It covers the side menu opened by its button or
 * the Menu key, the back button and Back key walking FragmentStack, a fast rightward fling as
 * another way back, About's picture links, the update notice, and pages and stores surviving
 * recreation. Helpers search from the window's decor view because the menu, back button and notice
 * sit outside the page.
 */
package uk.vallevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;

import uk.vallevan.fragments.About;
import uk.vallevan.fragments.Awful;
import uk.vallevan.fragments.AwfulJot;
import uk.vallevan.fragments.Home;
import uk.vallevan.fragments.Settings;
import uk.vallevan.fragments.Soso;

public class MenuTest extends AppTest {

	private View screen() {
		return main.getWindow().getDecorView();
	}

	private boolean menuOpen() {
		// The menu counts as open only when its settings panel is VISIBLE; INVISIBLE and GONE both
		// count as closed.
		return screen().findViewById(R.id.activity_main_settings).getVisibility() == View.VISIBLE;
	}

	private void openMenu() {
		click(screen(), R.id.activity_main_menu_button);
		assertTrue(menuOpen());
		// isShown also checks every ancestor, so the inner layout must really be on screen, not
		// just flagged visible.
		assertTrue(screen().findViewById(R.id.activity_main_settings_layout).isShown());
	}

	private void key(int code) {
		// Both down and up go through the activity, as in a full press, so handling on either
		// event is exercised.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		idle(1000);
	}

	private void assertOpens(String url) {
		// The next started activity must be a VIEW of exactly this URI; if nothing was started,
		// the read fails with a NullPointerException.
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse(url), view.getData());
	}

	@Test
	public void theMenuOpensItsPagesTheSurveyAndCloses() {
		start();
		// The jot page is two levels deep, so choosing Home must go back past Awful.
		click(page(), R.id.fragment_home_awful);
		click(page(), R.id.fragment_awful_jot);
		openMenu();
		click(screen(), R.id.activity_main_settings_home);
		assertTrue(FragmentStack.top instanceof Home);
		// Choosing a page from the menu also closes it.
		assertFalse(menuOpen());

		openMenu();
		click(screen(), R.id.activity_main_settings_settings);
		assertTrue(FragmentStack.top instanceof Settings);
		openMenu();
		click(screen(), R.id.activity_main_settings_about);
		assertTrue(FragmentStack.top instanceof About);
		assertFalse(menuOpen());

		openMenu();
		click(screen(), R.id.activity_main_settings_survey);
		assertOpens(main.getString(R.string.settingsUrlSurvey));
		click(screen(), R.id.activity_main_settings_close);
		assertFalse(menuOpen());

		// The Menu key toggles: the first press opens the menu and the second closes it.
		key(KeyEvent.KEYCODE_MENU);
		assertTrue(menuOpen());
		key(KeyEvent.KEYCODE_MENU);
		assertFalse(menuOpen());
		openMenu();
		// With the menu open, Back only closes it and leaves About on top.
		key(KeyEvent.KEYCODE_BACK);
		assertFalse(menuOpen());
		assertTrue(FragmentStack.top instanceof About);
	}

	@Test
	public void backButtonAndKeyGoBackOnePageAndLeaveFromHome() {
		start();
		// On Home the back button is INVISIBLE rather than GONE.
		assertEquals(View.INVISIBLE, screen().findViewById(R.id.activity_main_menu_back).getVisibility());
		click(page(), R.id.fragment_home_awful);
		click(page(), R.id.fragment_awful_jot);
		assertTrue(FragmentStack.top instanceof AwfulJot);
		assertTrue(screen().findViewById(R.id.activity_main_menu_back).isShown());
		click(screen(), R.id.activity_main_menu_back);
		assertTrue(FragmentStack.top instanceof Awful);
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(FragmentStack.top instanceof Home);
		// Back finishes the activity only from Home.
		assertFalse(main.isFinishing());
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(main.isFinishing());
	}

	@Test
	public void aFastFlingToTheRightGoesBackAndASlowOneDoesNot() {
		start();
		click(page(), R.id.fragment_home_soso);
		click(screen(), R.id.activity_main_menu_button);
		click(screen(), R.id.activity_main_settings_settings);
		assertTrue(FragmentStack.top instanceof Settings);
		// Two hundred pixels over a second on the settings scroll view stays on Settings; the same
		// distance in 40 ms returns to Soso, the page underneath.
		swipe(page().findViewById(R.id.fragment_settings_scroll), 200, 1000);
		assertTrue(FragmentStack.top instanceof Settings);
		fling(page().findViewById(R.id.fragment_settings_scroll), 200);
		assertTrue(FragmentStack.top instanceof Soso);
	}

	@Test
	public void aboutShowsItsPicturesAndEachOpensItsPage() {
		start();
		click(screen(), R.id.activity_main_menu_button);
		click(screen(), R.id.activity_main_settings_about);
		// Pictures and URL strings are paired by index.
		int[] pictures = { R.id.fragment_about_fact, R.id.fragment_about_jalmevel, R.id.fragment_about_nhs };
		int[] urls = { R.string.fragmentAboutUrlFact, R.string.fragmentAboutUrlJalmevel, R.string.fragmentAboutUrlNhs };
		for (int i = 0; i < 3; i++) {
			ImageView picture = (ImageView) page().findViewById(pictures[i]);
			assertNotNull(picture.getDrawable());
			assertTrue(picture.getHeight() > 0);
			long t = android.os.SystemClock.uptimeMillis();
			// a scroll that starts on the picture takes the touch away, and opens nothing
			picture.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
			picture.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_CANCEL, 5, 5, 0));
			// Nothing has been started after the cancel, so a link opens only on a real up.
			assertNull(shadowOf(main).getNextStartedActivity());
			// A down and an up at the same point, 50 ms apart, make a tap that must open the
			// matching page.
			picture.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_DOWN, 5, 5, 0));
			picture.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 5, 5, 0));
			assertOpens(main.getString(urls[i]));
		}
	}

	@Test
	public void theUpdateNoticeShowsOnceAfterAnUpdate() {
		start();
		View notice = screen().findViewById(R.id.activity_main_update);
		// A start from clean statics shows the notice.
		assertTrue(notice.isShown());
		click(screen(), R.id.activity_main_update_text);
		assertOpens(main.getString(R.string.settingsUrlSurvey));
		click(screen(), R.id.activity_main_update_close);
		assertFalse(notice.isShown());

		// There is no cleanState between the two starts, unlike restart, so the dismissal is still
		// in effect when the app opens again.
		controller.pause().stop().destroy();
		controller = null;
		start();
		assertFalse(screen().findViewById(R.id.activity_main_update).isShown());
	}

	@Test
	public void pagesAndStoresSurviveTheActivityBeingRecreated() throws Exception {
		start();
		// The contact goes straight into the store before the simulated new process.
		DataStore.Contacts.addContact(new uk.vallevan.datastore.Contacts.Contact("Alex", "07700900001"));
		click(page(), R.id.fragment_home_awful);
		click(page(), R.id.fragment_awful_jot);
		((EditText) page().findViewById(R.id.fragment_awful_jot_text)).setText("Rain again");
		// a new process: nothing but the saved state is left, read back from its parcel
		restartFromSavedState();
		// Home, Awful and AwfulJot are rebuilt from the bundle alone, with the jot page on top.
		assertEquals(3, FragmentStack.stack().size());
		assertTrue(FragmentStack.top instanceof AwfulJot);
		// cleanState reset the statics, so the contact comes back only because the store kept it
		// outside them.
		assertEquals("Alex", DataStore.Contacts.getContact(0).name);
		assertTrue(screen().findViewById(R.id.activity_main_menu_back).isShown());

		// turned again: the page on screen is saved a second time
		controller.recreate();
		// recreate makes a new activity instance, so main must be fetched again.
		main = controller.get();
		idle(1000);
		assertTrue(page().isShown());
		// The typed text was never saved with Save, so it survives two recreations only through
		// the page's own saved state.
		assertEquals("Rain again", ((EditText) page().findViewById(R.id.fragment_awful_jot_text)).getText().toString());
		click(screen(), R.id.activity_main_menu_back);
		assertTrue(FragmentStack.top instanceof Awful);
		assertTrue(page().isShown());
		assertTrue(texts(page()).contains("Call Alex"));
	}
}
