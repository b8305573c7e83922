/*
 * Tests Great's three-slot picture reel. The slot at x 0 is the one in view, the first element of
 * its image's tag is the picture's key, and flings on that slot step through the pictures and wrap
 * at either end. Bundled pictures are keyed by index, with captions taken from a string array,
 * while NotGoodViewPhoto keys them by file path. Share starts a chooser, or shows a Sorry toast
 * when the media store returns no URI.
 */
package uk.vallevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import uk.vallevan.fragments.Great;
import uk.vallevan.fragments.NotGood;
import uk.vallevan.fragments.NotGoodViewPhoto;

public class GreatTest extends AppTest {

	/**
	 * Slot containers and their images share indexes, so the index shownSlot returns also picks
	 * the matching image.
	 */
	private static final int[] SLOTS = { R.id.fragment_great_layout1, R.id.fragment_great_layout2, R.id.fragment_great_layout3 };
	private static final int[] IMAGES = { R.id.fragment_great_image1, R.id.fragment_great_image2, R.id.fragment_great_image3 };

	private int shownSlot() {
		for (int i = 0; i < 3; i++)
			if (page().findViewById(SLOTS[i]).getX() == 0) return i;
		throw new AssertionError("no picture in view");
	}

	/** The key of the picture in view: its index for bundled pictures, its path for the user's. */
	private Object shownPicture() {
		ImageView image = (ImageView) page().findViewById(IMAGES[shownSlot()]);
		assertNotNull(image.getDrawable());
		// The tag's first element is an Integer index for bundled pictures and a String path for
		// the user's own.
		return ((Object[]) image.getTag())[0];
	}

	private String caption() {
		return ((TextView) page().findViewById(R.id.fragment_great_text)).getText().toString();
	}

	private void flingShown(float distance) {
		fling(page().findViewById(SLOTS[shownSlot()]), distance);
	}

	@Test
	public void greatShowsABundledPictureWithItsCaptionAndFlingsMoveThroughThem() {
		List<String> captions = Arrays.asList(start().getResources().getStringArray(R.array.fragmentGreatCaptions));
		click(page(), R.id.fragment_home_great);
		assertTrue(FragmentStack.top instanceof Great);
		// The reel need not open on index 0, so steps are counted from whatever picture shows
		// first.
		int first = (Integer) shownPicture();
		assertEquals(captions.get(first), caption());

		// forward through every picture and past the last, over the three slots more than once
		for (int step = 1; step <= 5; step++) {
			flingShown(-600);
			assertEquals((first + step) % 4, shownPicture());
			assertEquals(captions.get((first + step) % 4), caption());
		}
		// and back again, before the first
		for (int step = 4; step >= -2; step--) {
			flingShown(600);
			assertEquals(((first + step) % 4 + 4) % 4, shownPicture());
		}
		// No number of flings leaves the Great page.
		assertTrue(FragmentStack.top instanceof Great);
	}

	@Test
	public void aSlowSwipeLeavesThePicture() {
		start();
		click(page(), R.id.fragment_home_great);
		Object first = shownPicture();
		// Forty pixels over a whole second is too short and too slow to change the picture.
		swipe(page().findViewById(SLOTS[shownSlot()]), -40, 1000);
		assertEquals(first, shownPicture());
	}

	@Test
	public void aSwipeStillRunningWhenThePageGoesEndsQuietly() {
		start();
		click(page(), R.id.fragment_home_great);
		Great great = (Great) FragmentStack.top;
		android.view.View shown = page().findViewById(SLOTS[shownSlot()]);
		long t = android.os.SystemClock.uptimeMillis();
		// A fast 600 px rightward swipe in 40 ms starts a slide; destroy then runs while the slide
		// is still pending.
		shown.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
		shown.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 310, 100, 0));
		shown.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 610, 100, 0));
		// the stack lets the page go, as after Back, before its swipe has ended
		great.destroy();
		// Idling runs the rest of the slide against a destroyed page; the test passes as long as
		// nothing throws.
		idle(1000);
	}

	@Test
	public void shareHandsTheShownPictureToAChooser() {
		start();
		click(page(), R.id.fragment_home_great);
		click(page(), R.id.fragment_great_share);
		// With the default media provider the share goes ahead and a chooser wrapping a send
		// intent is started.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// Only the image/ prefix is fixed, not the exact format.
		assertTrue(send.getType().startsWith("image/"));
		assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	/** A media store that saves nothing. */
	public static class RefusingMediaStore extends Provider {
	}

	@Test
	public void shareSaysSorryWhenThePictureCannotBeSaved() {
		// Registered under the media authority before start, so the share's insert reaches it.
		Robolectric.setupContentProvider(RefusingMediaStore.class, "media");
		start();
		click(page(), R.id.fragment_home_great);
		click(page(), R.id.fragment_great_share);
		// When the picture cannot be saved, no chooser is started.
		assertEquals(null, shadowOf(main).getNextStartedActivity());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sorry"));
	}

	@Test
	public void viewPhotoShowsTheUsersOwnPicturesAndSharesTheirFiles() throws Exception {
		start();
		String[] paths = new String[3];
		for (int i = 0; i < 3; i++) {
			// Each file has a different red channel (0, 60 and 120), so the three decode to
			// different pictures.
			paths[i] = pictureFile("photo" + i + ".png", Color.rgb(60 * i, 100, 200));
			DataStore.Images.addImage(paths[i], paths[i]);
		}
		click(page(), R.id.fragment_home_notgood);
		assertTrue(FragmentStack.top instanceof NotGood);
		click(page(), R.id.fragment_notgood_view_photo_image);
		assertTrue(FragmentStack.top instanceof NotGoodViewPhoto);
		// The reel may open on any of the three; -1 here would mean the key is not one of the
		// added paths.
		int first = Arrays.asList(paths).indexOf(shownPicture());
		assertTrue(first >= 0);
		flingShown(-600);
		// One leftward fling moves to the next path and wraps after the third.
		assertEquals(paths[(first + 1) % 3], shownPicture());

		click(page(), R.id.fragment_great_share);
		Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The user's picture is shared as a file URI of its stored path.
		assertEquals(Uri.parse("file://" + paths[(first + 1) % 3]), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
