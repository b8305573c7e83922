/*
 * Tests the NotGood page and its media pages against Robolectric's shadows. The camera and photo
 * viewer go through CameraMediaStore, music goes through ShadowMediaPlayer with every source
 * lasting 60 s, and video uses a SurfaceView whose callbacks the test fires itself. The music
 * player is read from NotGoodListenMusic's static field, and the video player is read by
 * reflection from the page on top, so assertions always see the live player.
 */
package uk.vallevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;

import uk.vallevan.datastore.Music.MusicItem;
import uk.vallevan.fragments.NotGood;
import uk.vallevan.fragments.NotGoodListenMusic;
import uk.vallevan.fragments.NotGoodViewPhoto;
import uk.vallevan.fragments.NotGoodWatchVideo;

public class NotGoodTest extends AppTest {

	@Before
	public void media() {
		// Every data source reports a duration of 60 000 ms and a preparation delay of 10 ms, so
		// preparation succeeds and a track ends after 60 s of looper time. This runs after
		// AppTest's cleanState.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
	}

	private void openNotGood() {
		start();
		click(page(), R.id.fragment_home_notgood);
		assertTrue(FragmentStack.top instanceof NotGood);
	}

	private static int resourceOf(ImageView view) {
		// Robolectric records which resource a drawable was created from, so icons are compared by
		// resource id rather than by pixels.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	/** The media store's row for the camera's picture. */
	public static class CameraMediaStore extends Provider {
		/**
		 * Every insert answers the table URI with 7 appended, and that URI then serves as the new
		 * picture's id.
		 */
		@Override public Uri insert(Uri uri, android.content.ContentValues values) { return Uri.withAppendedPath(uri, "7"); }
		@Override public android.database.Cursor query(Uri u, String[] columns, String s, String[] a, String o) {
			MatrixCursor row = new MatrixCursor(columns);
			// Only a query on a URI ending in 7 gets a row. Its two values fill the requested
			// columns in order, so the app must ask for exactly two columns, id first and path
			// second.
			if (u.getLastPathSegment().equals("7")) row.addRow(new Object[] { 7, "/sdcard/DCIM/photo7.jpg" });
			return row;
		}
	}

	@Test
	public void takeAPhotoAsksTheCameraAndStoresItsPicture() {
		org.robolectric.Robolectric.setupContentProvider(CameraMediaStore.class, "media");
		openNotGood();
		// a device with no camera app stays on Not good
		shadowOf(main.getApplication()).checkActivities(true);
		click(page(), R.id.fragment_notgood_take_photo_image);
		assertTrue(FragmentStack.top instanceof NotGood);
		assertNotEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
		// Checking goes off again, so the second click's capture intent is recorded without
		// needing a handler.
		shadowOf(main.getApplication()).checkActivities(false);

		click(page(), R.id.fragment_notgood_take_photo_image);
		Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The capture writes to the URI the image store holds, and looking that URI up later must
		// lead to row 7.
		assertEquals(DataStore.Images.mCapturedImageURI, output);

		// RESULT_OK with an empty intent, so the picture's path can only come from the stored URI,
		// not from the result data.
		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent());
		assertEquals("/sdcard/DCIM/photo7.jpg", DataStore.Images.getImagePath(0));
		assertEquals(1, DataStore.Images.getImagePathCount());
	}

	@Test
	public void viewPhotosWithNoPictureGoesBackAndWithOnePictureShowsItInEverySlot() throws IOException {
		openNotGood();
		click(page(), R.id.fragment_notgood_view_photo_image);
		// With no pictures the viewer does not stay open: NotGood is back on top and shown, and
		// the stack holds only Home and NotGood.
		assertTrue(FragmentStack.top instanceof NotGood);
		assertTrue(page().isShown());
		assertEquals(2, FragmentStack.stack().size());

		String photo = pictureFile("photo.png", Color.BLUE);
		DataStore.Images.addImage(photo, photo);
		click(page(), R.id.fragment_notgood_view_photo_image);
		assertTrue(FragmentStack.top instanceof NotGoodViewPhoto);
		// With one picture, all three slots are filled with it.
		for (int id : new int[] { R.id.fragment_great_image1, R.id.fragment_great_image2, R.id.fragment_great_image3 }) {
			ImageView image = (ImageView) page().findViewById(id);
			assertNotNull(image.getDrawable());
			assertEquals(photo, ((Object[]) image.getTag())[0]);
		}
	}

	private TextView song() {
		return (TextView) page().findViewById(R.id.fragment_notgood_listenmusic_song);
	}

	private void openMusic() {
		click(page(), R.id.fragment_notgood_listen_music_image);
		assertTrue(FragmentStack.top instanceof NotGoodListenMusic);
	}

	@Test
	public void listenToMusicPlaysTheStoredTracksWithTheirTitlesArtistsAndArt() throws IOException {
		openNotGood();
		String art = pictureFile("art.png", Color.RED);
		DataStore.Music.addMusic(new MusicItem("Bright Morning", "The Larks", art, "/music/bright.mp3"));
		// The string "null" as art marks a track with no picture, which the page shows as
		// no_album.
		DataStore.Music.addMusic(new MusicItem("Calm Water", "River Band", "null", "/music/calm.mp3"));
		openMusic();
		// The player is a static on NotGoodListenMusic and is already playing once the page opens.
		MediaPlayer player = NotGoodListenMusic.player;
		assertTrue(player.isPlaying());
		String first = song().getText().toString();
		ImageView album = (ImageView) page().findViewById(R.id.fragment_notgood_listenmusic_album);
		ImageView play = (ImageView) page().findViewById(R.id.fragment_notgood_listenmusic_play);
		// Which track comes up first is not fixed, so each branch checks the one that did: the
		// art-less track shows no_album, and the other shows its art as a bitmap as wide as the
		// album view.
		if (first.equals("Calm Water")) {
			assertEquals("River Band", ((TextView) page().findViewById(R.id.fragment_notgood_listenmusic_artist)).getText().toString());
			assertEquals(R.drawable.no_album, resourceOf(album));
		} else {
			assertEquals("The Larks", ((TextView) page().findViewById(R.id.fragment_notgood_listenmusic_artist)).getText().toString());
			assertEquals(album.getWidth(), ((android.graphics.drawable.BitmapDrawable) album.getDrawable()).getBitmap().getWidth());
		}
		assertEquals(R.drawable.notgood_pause, resourceOf(play));
		assertEquals(View.VISIBLE, page().findViewById(R.id.fragment_notgood_listenmusic_seekerOverlay).getVisibility());

		// With two tracks, next goes to the other track and back again, and previous does the same
		// in reverse, while the player keeps playing.
		click(page(), R.id.fragment_notgood_listenmusic_next);
		assertNotEquals(first, song().getText().toString());
		assertTrue(NotGoodListenMusic.player.isPlaying());
		click(page(), R.id.fragment_notgood_listenmusic_next);
		assertEquals(first, song().getText().toString());
		click(page(), R.id.fragment_notgood_listenmusic_previous);
		assertNotEquals(first, song().getText().toString());
		click(page(), R.id.fragment_notgood_listenmusic_previous);
		assertEquals(first, song().getText().toString());

		// Play toggles: the first press stops the player and shows the play icon, and the second
		// resumes it and shows pause again.
		click(page(), R.id.fragment_notgood_listenmusic_play);
		assertFalse(NotGoodListenMusic.player.isPlaying());
		assertEquals(R.drawable.notgood_play, resourceOf(play));
		click(page(), R.id.fragment_notgood_listenmusic_play);
		assertTrue(NotGoodListenMusic.player.isPlaying());
		assertEquals(R.drawable.notgood_pause, resourceOf(play));
	}

	@Test
	public void aTouchOnTheSeekBarSeeksThroughTheTrack() {
		openNotGood();
		DataStore.Music.addMusic(new MusicItem("Calm Water", "River Band", "null", "/music/calm.mp3"));
		openMusic();
		View overlay = page().findViewById(R.id.fragment_notgood_listenmusic_seekerOverlay);
		View left = page().findViewById(R.id.anchorLeft), right = page().findViewById(R.id.anchorRight);
		View seeker = page().findViewById(R.id.fragment_notgood_listenmusic_seeker);
		// Usable track width: from the left anchor's left edge to the right anchor's left edge,
		// minus the right anchor's width. For example, left at 40 and a 20 px right anchor at 340
		// give 340 - 20 - 40 = 280.
		int track = right.getLeft() - right.getWidth() - left.getLeft();
		// The touch lands halfway along the track, shifted by the seeker's width; with the numbers
		// above and a 30 px seeker that is 40 + 140 + 30 = 210.
		float x = left.getLeft() + track / 2f + seeker.getWidth();
		long t = android.os.SystemClock.uptimeMillis();
		// The overlay must consume the down event itself.
		assertTrue(overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0)));
		idle(1000);
		// Halfway through 60 s is 30 s, and the second idled after the seek adds about 1 s; the
		// 600 ms tolerance accepts 30 400 to 31 600.
		assertEquals(31000, NotGoodListenMusic.player.getCurrentPosition(), 600);
		// The time shows as minutes and seconds, so 00:3 means some thirty seconds.
		assertTrue(((TextView) page().findViewById(R.id.fragment_notgood_listenmusic_leftText)).getText().toString().startsWith("00:3"));
	}

	@Test
	public void withOneTrackNextAndTheTracksEndPlayItAgain() {
		openNotGood();
		DataStore.Music.addMusic(new MusicItem("Calm Water", "River Band", "null", "/music/calm.mp3"));
		openMusic();
		// With a single track, next plays the same track again and the player must still exist.
		click(page(), R.id.fragment_notgood_listenmusic_next);
		assertNotNull(NotGoodListenMusic.player);
		assertTrue(NotGoodListenMusic.player.isPlaying());
		// Sixty-one seconds runs past the 60 s end of the track, after which the single track must
		// be playing again.
		idle(61000);
		assertNotNull(NotGoodListenMusic.player);
		assertTrue(NotGoodListenMusic.player.isPlaying());
	}

	@Test
	public void musicPlaysAgainAfterTheAppWasClosedAndOpened() {
		openNotGood();
		DataStore.Music.addMusic(new MusicItem("Calm Water", "River Band", "null", "/music/calm.mp3"));
		openMusic();
		// A full teardown leaves the static player null.
		controller.pause().stop().destroy();
		controller = null;
		assertEquals(null, NotGoodListenMusic.player);
		// There is no cleanState here, so the stored track is still in the store when the page
		// opens again.
		start();
		click(page(), R.id.fragment_home_notgood);
		openMusic();
		assertTrue(NotGoodListenMusic.player.isPlaying());
	}

	/** The text shows the player's position, as of the seeker's last tick up to a second ago. */
	private static void assertShowsPosition(TextView text, int position) {
		String[] shown = text.getText().toString().split(":");
		// Turns mm:ss into seconds, so 00:31 gives 31.
		int seconds = Integer.parseInt(shown[0]) * 60 + Integer.parseInt(shown[1]);
		// The text may trail the player by up to a second, so a position of 31 800 ms passes with
		// 31 or 30 shown.
		assertTrue(text.getText() + " at " + position, seconds <= position / 1000 && seconds >= position / 1000 - 1);
	}

	@Test
	public void aReopenedMusicPageMovesItsOwnTimes() {
		openNotGood();
		DataStore.Music.addMusic(new MusicItem("Calm Water", "River Band", "null", "/music/calm.mp3"));
		openMusic();
		// The page is left and opened again, so the times on screen belong to a new view; the
		// three seconds let its ticks update them.
		main.onBackPressed();
		idle(1000);
		openMusic();
		idle(3000);
		assertShowsPosition((TextView) page().findViewById(R.id.fragment_notgood_listenmusic_leftText), NotGoodListenMusic.player.getCurrentPosition());
	}

	@Test
	public void aTrackThatCannotPlayWithArtThatIsNoPictureShowsWithoutPlaying() throws IOException {
		openNotGood();
		java.io.File art = new java.io.File(main.getFilesDir(), "art.png");
		// The file holds bytes that are not an image, and the BitmapFactory shadow stops accepting
		// invalid data, so decoding the art fails.
		java.nio.file.Files.write(art.toPath(), "not a picture".getBytes());
		org.robolectric.shadows.ShadowBitmapFactory.setAllowInvalidImageData(false);
		// Preparing this source throws an IOException; it is matched by the file URI built from
		// the track's path.
		ShadowMediaPlayer.addException(DataSource.toDataSource(main, Uri.parse("file:///music/gone.mp3")), new IOException("no such file"));
		DataStore.Music.addMusic(new MusicItem("Gone", "Nobody", art.getPath(), "/music/gone.mp3"));
		openMusic();
		assertEquals("Gone", song().getText().toString());
		// The title still shows, but no player is kept and the art falls back to no_album.
		assertEquals(null, NotGoodListenMusic.player);
		assertEquals(R.drawable.no_album, resourceOf((ImageView) page().findViewById(R.id.fragment_notgood_listenmusic_album)));
	}

	/**
	 * The video page keeps its player in a private instance field, read here from whatever page is
	 * on top, so the top page must be NotGoodWatchVideo.
	 */
	private MediaPlayer videoPlayer() throws Exception {
		Field field = NotGoodWatchVideo.class.getDeclaredField("mediaPlayer");
		field.setAccessible(true);
		return (MediaPlayer) field.get(FragmentStack.top);
	}

	@Test
	public void watchAVideoPlaysTheStoredVideosOnceTheirSurfaceExists() throws Exception {
		openNotGood();
		String[] videos = { "/movies/a.mp4", "/movies/b.mp4", "/movies/c.mp4" };
		// Each video's thumbnail path is the video path with .jpg added.
		for (String video : videos) DataStore.Videos.addVideo(video, video + ".jpg");
		click(page(), R.id.fragment_notgood_watch_video_image);
		assertTrue(FragmentStack.top instanceof NotGoodWatchVideo);
		ViewGroup frame = (ViewGroup) page().findViewById(R.id.fragment_notgood_watchvideo_video);
		// The surface is the last child of the video frame.
		SurfaceView surface = (SurfaceView) frame.getChildAt(frame.getChildCount() - 1);
		// Nothing plays before a surface exists.
		assertFalse(videoPlayer().isPlaying());

		// the host makes the surface the page asked for
		SurfaceHolder holder = surface.getHolder();
		// Robolectric never creates the surface itself, so every registered callback is told it
		// now exists, as the host would do.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(holder);
		idle(100);
		assertTrue(videoPlayer().isPlaying());
		ImageView play = (ImageView) page().findViewById(R.id.fragment_notgood_watchvideo_play);
		assertEquals(R.drawable.notgood_pause, resourceOf(play));

		int first = 0;
		while (!DataSource.toDataSource(videos[first]).equals(shadowOf(videoPlayer()).getDataSource())) first++;
		click(page(), R.id.fragment_notgood_watchvideo_next);
		assertEquals(DataSource.toDataSource(videos[(first + 1) % 3]), shadowOf(videoPlayer()).getDataSource());
		assertTrue(videoPlayer().isPlaying());
		// Two previous steps from first + 1 land on first - 1, written as (first + 2) % 3 to stay
		// non-negative, so first 0 gives c.mp4.
		click(page(), R.id.fragment_notgood_watchvideo_previous);
		click(page(), R.id.fragment_notgood_watchvideo_previous);
		assertEquals(DataSource.toDataSource(videos[(first + 2) % 3]), shadowOf(videoPlayer()).getDataSource());

		click(page(), R.id.fragment_notgood_watchvideo_play);
		assertFalse(videoPlayer().isPlaying());
		assertEquals(R.drawable.notgood_play, resourceOf(play));
		click(page(), R.id.fragment_notgood_watchvideo_play);
		assertTrue(videoPlayer().isPlaying());

		// the page's saved state is restored while the video waits; once it plays, its times move
		android.os.Bundle saved = new android.os.Bundle();
		// State is saved and restored on FragmentStack directly, with no activity change, and half
		// a second passes in between.
		FragmentStack.saveState(saved);
		idle(500);
		FragmentStack.restoreState(saved);
		click(page(), R.id.fragment_notgood_watchvideo_play);
		// After the restore, one press of play starts the video, and two seconds let the left time
		// follow the player.
		idle(2000);
		assertShowsPosition((TextView) page().findViewById(R.id.fragment_notgood_watchvideo_leftText), videoPlayer().getCurrentPosition());

		// the app goes to the background and back: the host makes the surface again
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			// For each callback the surface is destroyed, created and changed in turn, and the
			// page must still be on top afterwards.
			callback.surfaceDestroyed(holder);
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, android.graphics.PixelFormat.RGBA_8888, 320, 180);
		}
		idle(100);
		assertTrue(FragmentStack.top instanceof NotGoodWatchVideo);
	}
}
