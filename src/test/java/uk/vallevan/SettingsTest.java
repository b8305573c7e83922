/*
 * Drives the app's settings pages through Robolectric: it opens them from the main menu, clicks
 * their buttons, and checks what the page shows and what DataStore holds afterwards. Before each
 * test the fake media provider's tables are emptied and the provider is registered under the
 * "media" authority. Tests then fill it with image, thumbnail, video and audio rows and walk from
 * a settings page to its add page and back. The cells and musicRows helpers read straight from the
 * ListView's children, so they see only rows the list has actually laid out. The last tests call
 * DataStore directly and restart the app to check that what is written is read back unchanged.
 */
package uk.vallevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.vallevan.adapters.PictureListAdapter;
import uk.vallevan.datastore.Contacts.Contact;
import uk.vallevan.datastore.Music.MusicItem;
import uk.vallevan.fragments.NotGood;
import uk.vallevan.fragments.Settings;
import uk.vallevan.fragments.SettingsContacts;
import uk.vallevan.fragments.SettingsContactsEdit;
import uk.vallevan.fragments.SettingsMusic;
import uk.vallevan.fragments.SettingsMusicAdd;
import uk.vallevan.fragments.SettingsPictures;
import uk.vallevan.fragments.SettingsPicturesAdd;
import uk.vallevan.fragments.SettingsVideos;
import uk.vallevan.fragments.SettingsVideosAdd;

public class SettingsTest extends AppTest {

	@Before
	public void deviceMedia() {
		// TABLES is a static field, so without this clear the rows one test adds would still be
		// there in the next.
		DeviceMedia.TABLES.clear();
		// This must happen before any page opens, so the settings pages' media queries reach these
		// tables; one test registers NoThumbnails over it instead.
		Robolectric.setupContentProvider(DeviceMedia.class, "media");
	}

	/**
	 * Every later click in a test goes to page(), so this asserts Settings really is on top before
	 * returning.
	 */
	private void openSettings() {
		start();
		click(main.getWindow().getDecorView(), R.id.activity_main_menu_button);
		click(main.getWindow().getDecorView(), R.id.activity_main_settings_settings);
		assertTrue(FragmentStack.top instanceof Settings);
	}


	/**
	 * The index is a position in the list as shown, which is sorted, not an index into the store;
	 * idle(1000) lets the edit page replace the list before its fields are read.
	 */
	private void editContact(int position) {
		((ViewGroup) page().findViewById(R.id.fragment_settings_contacts_extra)).getChildAt(position).performClick();
		idle(1000);
		assertTrue(FragmentStack.top instanceof SettingsContactsEdit);
	}

	@Test
	public void settingsShowsItsPagesAndTheVersion() {
		openSettings();
		// Only checks that these labels appear somewhere among the page's texts, not their order.
		assertTrue(texts(page()).containsAll(Arrays.asList("Contacts", "Pictures", "Music", "Videos", main.getString(R.string.fragmentSettingsVersion))));
	}

	@Test
	public void contactSettingsListSortedAndEditSavesDeletesOrCancels() {
		openSettings();
		DataStore.Contacts.addContact(new Contact("Sam", "07700900002"));
		DataStore.Contacts.addContact(new Contact("Alex", "07700900001"));
		click(page(), R.id.fragment_settings_contacts);
		assertTrue(FragmentStack.top instanceof SettingsContacts);
		// The contacts were stored second-name-first, so reading them back in this order shows the
		// list is sorted by name, not by insertion.
		assertEquals(Arrays.asList("Alex", "Sam"), texts(page().findViewById(R.id.fragment_settings_contacts_extra)));

		editContact(0);
		EditText name = (EditText) page().findViewById(R.id.fragment_settings_contacts_edit_name);
		EditText phone = (EditText) page().findViewById(R.id.fragment_settings_contacts_edit_phone);
		assertEquals("Alex", name.getText().toString());
		assertEquals("07700900001", phone.getText().toString());
		name.setText("Alex Jones");
		phone.setText("07700900009");
		// The renamed contact still sorts first, so it keeps position 0 in the list.
		click(page(), R.id.fragment_settings_contacts_edit_save);
		assertTrue(FragmentStack.top instanceof SettingsContacts);
		assertEquals(Arrays.asList("Alex Jones", "Sam"), texts(page().findViewById(R.id.fragment_settings_contacts_extra)));

		// After the rename the list reads "Alex Jones", "Sam", so position 1 is the contact stored
		// first; a two-digit phone is what gets rejected here.
		editContact(1);
		((EditText) page().findViewById(R.id.fragment_settings_contacts_edit_phone)).setText("12");
		click(page(), R.id.fragment_settings_contacts_edit_save);
		assertEquals("Not Saved", ShadowToast.getTextOfLatestToast());
		// Store index 0 holds the contact the list shows at position 1, the one added first, so
		// list positions and store indexes differ; its phone is unchanged after the failed save.
		assertEquals("07700900002", DataStore.Contacts.getContact(0).phone);

		editContact(1);
		((EditText) page().findViewById(R.id.fragment_settings_contacts_edit_name)).setText("Someone else");
		// Cancel must leave the list and store untouched even though the name field was edited.
		click(page(), R.id.fragment_settings_contacts_edit_cancel);
		assertEquals(Arrays.asList("Alex Jones", "Sam"), texts(page().findViewById(R.id.fragment_settings_contacts_extra)));

		editContact(0);
		// Deleting from the edit page returns to the list with one contact left in both the view
		// and the store.
		click(page(), R.id.fragment_settings_contacts_edit_delete);
		assertEquals(Arrays.asList("Sam"), texts(page().findViewById(R.id.fragment_settings_contacts_extra)));
		assertEquals(1, DataStore.Contacts.getContactCount());
	}

	@Test
	public void contactSettingsAddByHandAndFromThePhoneBook() {
		// The phone book provider from AwfulTest stands behind the contacts authority, so the
		// picked contact URI below can be resolved to a name and number.
		Robolectric.setupContentProvider(AwfulTest.PhoneBook.class, ContactsContract.AUTHORITY);
		openSettings();
		click(page(), R.id.fragment_settings_contacts);
		click(page(), R.id.fragment_settings_contacts_add);
		// The add button opens a choice dialogue held in ActivityMain.dialogueLayout rather than
		// in the page, so the click is made there.
		click(ActivityMain.dialogueLayout, R.id.dialogue_contacts_manual);
		((EditText) page().findViewById(R.id.fragment_awful_add_manual_name)).setText("Sam");
		((EditText) page().findViewById(R.id.fragment_awful_add_manual_phone)).setText("07700900002");
		click(page(), R.id.fragment_awful_add_manual_save);
		assertTrue(FragmentStack.top instanceof SettingsContacts);
		assertEquals(Arrays.asList("Sam"), texts(page().findViewById(R.id.fragment_settings_contacts_extra)));

		click(page(), R.id.fragment_settings_contacts_add);
		click(ActivityMain.dialogueLayout, R.id.dialogue_contacts_auto);
		// Answers the picker the page started with RESULT_OK and the URI of row 5 of the phone
		// book provider; the name read from that row then sorts ahead of the contact added by
		// hand.
		Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://" + ContactsContract.AUTHORITY + "/data/5")));
		assertEquals(Arrays.asList("Robin Lee", "Sam"), texts(page().findViewById(R.id.fragment_settings_contacts_extra)));
	}

	/** The cells of a picture grid, in order, and the thumbnail each shows. */
	private List<View> cells(int list) {
		// A list child counts as a grid row only if it holds a picture image; each such row has
		// three cells, and invisible ones are left out so the empty slots after the last picture
		// are not counted.
		ListView view = (ListView) page().findViewById(list);
		List<View> out = new ArrayList<>();
		for (int i = 0; i < view.getChildCount(); i++)
			if (view.getChildAt(i) instanceof ViewGroup && view.getChildAt(i).findViewById(R.id.selection_picture_image) != null)
				for (int j = 0; j < 3; j++) {
					View cell = ((ViewGroup) view.getChildAt(i)).getChildAt(j);
					if (cell.getVisibility() == View.VISIBLE) out.add(cell);
				}
		return out;
	}

	private static String thumbnailOf(View cell) {
		// The adapter tags the image with an Object array whose first element is the thumbnail
		// path, so this reads which thumbnail a cell was bound to.
		return (String) ((Object[]) cell.findViewById(R.id.selection_picture_image).getTag())[0];
	}

	/**
	 * idle(100) gives the selection work the click posts time to run before the test looks at the
	 * page.
	 */
	private void tap(View view) {
		view.performClick();
		idle(100);
	}

	@Test
	public void pictureSettingsAddFromTheDeviceThenRemoveAndClear() throws IOException {
		openSettings();
		String[] photos = new String[3], thumbs = new String[3];
		// Photo i gets _id 10+i, and its thumbnail row carries the same number as a string in
		// image_id, which links the two; datetaken falls as 100, 99, 98, so the grid order
		// expected below is both the order added and newest first.
		for (int i = 0; i < 3; i++) {
			photos[i] = "/sdcard/DCIM/photo" + i + ".jpg";
			thumbs[i] = pictureFile("thumb" + i + ".png", Color.rgb(80 * i, 120, 60));
			DeviceMedia.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data", photos[i], "_id", 10L + i, "datetaken", 100L - i, "orientation", "0");
			DeviceMedia.add(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, "_id", 50L + i, "_data", thumbs[i], "image_id", String.valueOf(10 + i));
		}
		// The Pictures button leads to the add page here, and the picture list page only appears
		// after something is added.
		click(page(), R.id.fragment_settings_pictures);
		assertTrue(FragmentStack.top instanceof SettingsPicturesAdd);
		List<View> cells = cells(R.id.fragment_settings_pictures_add_list);
		assertEquals(3, cells.size());
		for (int i = 0; i < 3; i++) {
			assertEquals(thumbs[i], thumbnailOf(cells.get(i)));
			// A non-null drawable shows that the thumbnail file was loaded, not just that the tag
			// was set.
			assertTrue(((ImageView) cells.get(i).findViewById(R.id.selection_picture_image)).getDrawable() != null);
		}
		// Picking the first and last cells makes the clear button visible and leaves the middle
		// photo out of the add.
		tap(cells.get(0));
		tap(cells.get(2));
		assertEquals(View.VISIBLE, page().findViewById(R.id.fragment_settings_pictures_add_clear).getVisibility());
		click(page(), R.id.fragment_settings_pictures_add_add);

		assertTrue(FragmentStack.top instanceof SettingsPictures);
		// The store keeps the full photo paths, not the thumbnails, in grid order.
		assertEquals(Arrays.asList(photos[0], photos[2]), DataStore.Images.getImagePaths());
		cells = cells(R.id.fragment_settings_pictures_list);
		assertEquals(2, cells.size());
		// Remove stays hidden until a picture on the list page is selected.
		assertEquals(View.GONE, page().findViewById(R.id.fragment_settings_pictures_remove).getVisibility());

		// Clear only hides the selection mark on the second cell; both pictures stay in the store.
		tap(cells.get(1));
		click(page(), R.id.fragment_settings_pictures_clear);
		assertEquals(View.GONE, cells.get(1).findViewById(R.id.selection_picture_view).getVisibility());
		assertEquals(2, DataStore.Images.getImagePathCount());

		// Selecting the first cell brings back the remove button, and removing it leaves only the
		// third photo and one cell.
		tap(cells.get(0));
		assertEquals(View.VISIBLE, page().findViewById(R.id.fragment_settings_pictures_remove).getVisibility());
		click(page(), R.id.fragment_settings_pictures_remove);
		assertEquals(Arrays.asList(photos[2]), DataStore.Images.getImagePaths());
		assertEquals(1, cells(R.id.fragment_settings_pictures_list).size());

		// the page goes before the update its resume posted has run
		SettingsPictures shown = (SettingsPictures) FragmentStack.top;
		// Calling resume then destroy at once means the update resume posted runs after the page
		// is gone; the idle lets it run, and the test only requires that nothing throws.
		shown.resume();
		shown.destroy();
		idle(100);
	}

	@Test
	public void aPictureGridShowsPicturesAddedAfterItWasMade() {
		start();
		// The adapter is built directly and not through a page, so rows come from getView with no
		// ListView.
		PictureListAdapter grid = new PictureListAdapter(1, view -> { }, 0);
		grid.add("/sdcard/a.jpg");
		idle(100);
		ViewGroup row = (ViewGroup) grid.getView(0, null, null);
		// With one picture, the second cell of row 0 is INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, row.getChildAt(1).getVisibility());
		grid.add("/sdcard/b.jpg");
		idle(100);
		// Passing the old row back as convertView checks that a recycled row is rebound to show
		// the picture added later.
		assertEquals(View.VISIBLE, ((ViewGroup) grid.getView(0, row, null)).getChildAt(1).getVisibility());
		// a picture past the rows the grid was made with starts a new row
		grid.add("/sdcard/c.jpg");
		grid.add("/sdcard/d.jpg");
		idle(100);
		// Four pictures at three per row give two rows: a, b and c fill row 0, and d starts row 1
		// in its first cell.
		assertEquals(2, grid.getCount());
		assertEquals(View.VISIBLE, ((ViewGroup) grid.getView(1, null, null)).getChildAt(0).getVisibility());
	}

	@Test
	public void videoSettingsAddFromTheDeviceThenRemove() throws IOException {
		openSettings();
		String[] videos = { "/sdcard/Movies/a.mp4", "/sdcard/Movies/b.mp4" };
		for (int i = 0; i < 2; i++) {
			// Video i gets _id 20+i, and its thumbnail row names it in video_id as a string.
			DeviceMedia.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_data", videos[i], "_id", 20L + i, "datetaken", 100L - i);
			DeviceMedia.add(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, "_id", 60L + i, "_data", pictureFile("v" + i + ".png", Color.BLUE), "video_id", String.valueOf(20 + i));
		}
		click(page(), R.id.fragment_settings_video);
		assertTrue(FragmentStack.top instanceof SettingsVideosAdd);
		// The video add page reuses the picture add layout, so the picture list and button ids are
		// used here too.
		List<View> cells = cells(R.id.fragment_settings_pictures_add_list);
		assertEquals(2, cells.size());
		tap(cells.get(0));
		tap(cells.get(1));
		click(page(), R.id.fragment_settings_pictures_add_add);

		assertTrue(FragmentStack.top instanceof SettingsVideos);
		// Both videos are stored in the order of their cells.
		assertEquals(Arrays.asList(videos[0], videos[1]), DataStore.Videos.getVideoPaths());
		tap(cells(R.id.fragment_settings_pictures_list).get(0));
		click(page(), R.id.fragment_settings_pictures_remove);
		assertEquals(Arrays.asList(videos[1]), DataStore.Videos.getVideoPaths());
	}

	/** A media store whose thumbnail tables are not there. */
	public static class NoThumbnails extends DeviceMedia {
		@Override
		public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return uri.getPath().contains("thumbnails") ? null : super.query(uri, projection, selection, args, order);
		}
	}

	@Test
	public void videoSettingsWithoutThumbnailsOfferNothingToAdd() {
		Robolectric.setupContentProvider(NoThumbnails.class, "media");
		openSettings();
		DeviceMedia.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_data", "/sdcard/Movies/a.mp4", "_id", 20L, "datetaken", 100L);
		click(page(), R.id.fragment_settings_video);
		assertTrue(FragmentStack.top instanceof SettingsVideosAdd);
		// A video that has no thumbnail row is not offered at all, so the add list is empty.
		assertEquals(0, cells(R.id.fragment_settings_pictures_add_list).size());
	}

	@Test
	public void aVideoThumbnailBoundBeforeLayoutLoadsWhenBoundAgain() throws IOException {
		start();
		// Video 0 is stored with its own thumbnail file, and that file is what setImageDrawable is
		// expected to load.
		DataStore.Videos.addVideo("/sdcard/Movies/a.mp4", pictureFile("a.png", Color.BLUE));
		ImageView image = new ImageView(main);
		DataStore.Videos.setImageDrawable(image, 0);
		idle(100);
		// The ImageView has not been laid out and has zero size, so the first binding leaves it
		// without a drawable.
		assertEquals(null, image.getDrawable());
		image.layout(0, 0, 48, 48);
		// Once layout gives it 48 by 48, binding the same index again does load the thumbnail.
		DataStore.Videos.setImageDrawable(image, 0);
		idle(100);
		assertTrue(image.getDrawable() != null);
	}

	private List<View> musicRows(int list) {
		ListView view = (ListView) page().findViewById(list);
		List<View> out = new ArrayList<>();
		for (int i = 0; i < view.getChildCount(); i++)
			if (view.getChildAt(i).findViewById(R.id.selection_music_title) != null) out.add(view.getChildAt(i));
		return out;
	}

	private static String title(View row) {
		return ((TextView) row.findViewById(R.id.selection_music_title)).getText().toString();
	}

	@Test
	public void musicSettingsAddFromTheDeviceSortedWithoutDuplicatesThenRemove() throws IOException {
		openSettings();
		String art = pictureFile("art.png", Color.MAGENTA);
		// Of the three audio rows, the third has is_music 0, so only two rows are expected on the
		// add page.
		DeviceMedia.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "title", "Bright Morning", "artist", "The Larks", "album_id", "1", "_data", "/sdcard/Music/bright.mp3", "is_music", 1);
		DeviceMedia.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "title", "Calm Water", "artist", "River Band", "album_id", "2", "_data", "/sdcard/Music/calm.mp3", "is_music", 1);
		DeviceMedia.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "title", "Alarm", "artist", "<unknown>", "album_id", "2", "_data", "/sdcard/Ringtones/alarm.mp3", "is_music", 0);
		// Album 1 has an art file and album 2 has null art, so the first row shows a bitmap and
		// the second falls back to no_album.
		DeviceMedia.add(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, "_id", "1", "album_art", art);
		DeviceMedia.add(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, "_id", "2", "album_art", null);

		click(page(), R.id.fragment_settings_music);
		assertTrue(FragmentStack.top instanceof SettingsMusicAdd);
		List<View> rows = musicRows(R.id.fragment_settings_music_add_list);
		assertEquals(2, rows.size());
		assertEquals("Bright Morning", title(rows.get(0)));
		assertEquals("The Larks", ((TextView) rows.get(0).findViewById(R.id.selection_music_artist)).getText().toString());
		assertTrue(((ImageView) rows.get(0).findViewById(R.id.selection_music_image)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
		assertEquals(R.drawable.no_album, org.robolectric.Shadows.shadowOf(((ImageView) rows.get(1).findViewById(R.id.selection_music_image)).getDrawable()).getCreatedFromResId());
		// The rows are tapped in reverse order, yet the store holds them in list order, with the
		// first track's albumPath taken from album 1's art.
		tap(rows.get(1));
		tap(rows.get(0));
		click(page(), R.id.fragment_settings_music_add_add);

		assertTrue(FragmentStack.top instanceof SettingsMusic);
		assertEquals(2, DataStore.Music.getMusicCount());
		assertEquals("Bright Morning", DataStore.Music.getMusic(0).name);
		assertEquals(art, DataStore.Music.getMusic(0).albumPath);
		assertEquals("Calm Water", DataStore.Music.getMusic(1).name);

		// adding a stored track again keeps one of it
		click(page(), R.id.fragment_settings_music_add);
		tap(musicRows(R.id.fragment_settings_music_add_list).get(0));
		click(page(), R.id.fragment_settings_music_add_add);
		assertEquals(2, DataStore.Music.getMusicCount());

		// The second row of the music list is removed, leaving only the first title in the store
		// and the list.
		rows = musicRows(R.id.fragment_settings_music_list);
		assertEquals("Calm Water", title(rows.get(1)));
		tap(rows.get(1));
		click(page(), R.id.fragment_settings_music_remove);
		assertEquals(1, DataStore.Music.getMusicCount());
		assertEquals(Arrays.asList("Bright Morning"), titles(musicRows(R.id.fragment_settings_music_list)));
	}

	@Test
	public void musicToAddIsListedOnceWhenItsPageIsShownAgain() throws Exception {
		openSettings();
		DeviceMedia.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "title", "Calm Water", "artist", "River Band", "album_id", "2", "_data", "/sdcard/Music/calm.mp3", "is_music", 1);
		click(page(), R.id.fragment_settings_music);
		assertEquals(1, musicRows(R.id.fragment_settings_music_add_list).size());
		// About is opened on top of the add page, so after the restart the add page sits one Back
		// press below it.
		click(main.getWindow().getDecorView(), R.id.activity_main_menu_button);
		click(main.getWindow().getDecorView(), R.id.activity_main_settings_about);

		// a new process rebuilds the pages from their saved state; Back shows the list again
		restartFromSavedState();
		main.onBackPressed();
		idle(1000);
		assertTrue(FragmentStack.top instanceof SettingsMusicAdd);
		// After the page is rebuilt from saved state, the single device track must still appear
		// once and not twice.
		assertEquals(1, musicRows(R.id.fragment_settings_music_add_list).size());
	}

	/**
	 * Collects the titles of the rows in their order in the list.
	 */
	private static List<String> titles(List<View> rows) {
		List<String> out = new ArrayList<>();
		for (View row : rows) out.add(title(row));
		return out;
	}

	@Test
	public void withoutMusicOrVideosThePlayersOpenTheirSettingsAndCancelGoesBack() {
		start();
		// With nothing stored, the NotGood page's music and video images open the add pages rather
		// than players.
		click(page(), R.id.fragment_home_notgood);
		click(page(), R.id.fragment_notgood_listen_music_image);
		assertTrue(FragmentStack.top instanceof SettingsMusicAdd);
		click(page(), R.id.fragment_settings_music_add_cancel);
		assertTrue(FragmentStack.top instanceof NotGood);
		click(page(), R.id.fragment_notgood_watch_video_image);
		assertTrue(FragmentStack.top instanceof SettingsVideosAdd);
		click(page(), R.id.fragment_settings_pictures_add_cancel);
		assertTrue(FragmentStack.top instanceof NotGood);
		// Two entries are left on the stack, so each cancel removed its add page instead of
		// pushing a new one.
		assertEquals(2, FragmentStack.stack().size());
	}

	/**
	 * Wraps the items in a new ArrayList because the store's list methods are passed ArrayLists.
	 */
	private static ArrayList<String> list(String... items) {
		return new ArrayList<>(Arrays.asList(items));
	}

	@Test
	public void storesKeepEachPathWithItsOwnThumbnail() {
		start();
		// a camera picture is its own thumbnail; the device then offers it with another one
		DataStore.Images.addImage("/sdcard/a.jpg", "/sdcard/a.jpg");
		DataStore.Images.addImages(list("/sdcard/a.jpg", "/sdcard/b.jpg"), list("/sdcard/a_t.jpg", "/sdcard/b_t.jpg"));
		// a picture that shares b's thumbnail goes, and b keeps it
		DataStore.Images.addImage("/sdcard/c.jpg", "/sdcard/b_t.jpg");
		DataStore.Images.removeImages(list("/sdcard/c.jpg"), list("/sdcard/b_t.jpg"));
		// The videos follow the same rules: a.mp4 keeps shared.jpg when offered again, b.mp4 takes
		// shared.jpg, and removing a.mp4 leaves b.mp4 with shared.jpg.
		DataStore.Videos.addVideo("/sdcard/a.mp4", "/sdcard/shared.jpg");
		DataStore.Videos.addVideos(list("/sdcard/a.mp4", "/sdcard/b.mp4"), list("/sdcard/a.jpg", "/sdcard/shared.jpg"));
		DataStore.Videos.removeVideos(list("/sdcard/a.mp4"), list("/sdcard/shared.jpg"));
		// restart makes the stores read back what they wrote, so the checks below are of the saved
		// state.
		restart();
		assertEquals(Arrays.asList("/sdcard/a.jpg", "/sdcard/b.jpg"), DataStore.Images.getImagePaths());
		assertEquals(Arrays.asList("/sdcard/a.jpg", "/sdcard/b_t.jpg"), DataStore.Images.getImageThumbPaths());
		assertEquals(Arrays.asList("/sdcard/b.mp4"), DataStore.Videos.getVideoPaths());
		assertEquals(Arrays.asList("/sdcard/shared.jpg"), DataStore.Videos.getVideoThumbPaths());
	}

	@Test
	public void theStoresFilesReadBackAsWritten() {
		start();
		DataStore.Images.addImage("/sdcard/a.jpg", "/sdcard/a_t.jpg");
		DataStore.Images.addImages(new ArrayList<>(Arrays.asList("/sdcard/b.jpg", "/sdcard/c.jpg")), new ArrayList<>(Arrays.asList("/sdcard/b_t.jpg", "/sdcard/c_t.jpg")));
		DataStore.Images.removeImage("/sdcard/b.jpg");
		DataStore.Videos.addVideo("/sdcard/a.mp4", "/sdcard/a_v.jpg");
		DataStore.Videos.addVideos(new ArrayList<>(Arrays.asList("/sdcard/b.mp4")), new ArrayList<>(Arrays.asList("/sdcard/b_v.jpg")));
		DataStore.Videos.removeVideo("/sdcard/a.mp4");
		// The album path here is the four-letter string "null", not a Java null, and must come
		// back as a string.
		DataStore.Music.addMusic(new MusicItem("Zed", "Artist Z", "null", "/sdcard/z.mp3"));
		DataStore.Music.addMusic(new MusicItem("Abe", "Artist A", "/sdcard/art.jpg", "/sdcard/a.mp3"));
		DataStore.Comment.setComment("Tomorrow will be better.");
		restart();
		assertEquals(Arrays.asList("/sdcard/a.jpg", "/sdcard/c.jpg"), DataStore.Images.getImagePaths());
		assertEquals(Arrays.asList("/sdcard/a_t.jpg", "/sdcard/c_t.jpg"), DataStore.Images.getImageThumbPaths());
		assertEquals(Arrays.asList("/sdcard/b.mp4"), DataStore.Videos.getVideoPaths());
		assertEquals(Arrays.asList("/sdcard/b_v.jpg"), DataStore.Videos.getVideoThumbPaths());
		assertEquals(2, DataStore.Music.getMusicCount());
		// The tracks were added Zed then Abe but read back Abe first, so music is kept sorted by
		// name.
		MusicItem first = DataStore.Music.getMusic(0);
		assertEquals(Arrays.asList("Abe", "Artist A", "/sdcard/art.jpg", "/sdcard/a.mp3"), Arrays.asList(first.name, first.artist, first.albumPath, first.musicPath));
		assertEquals("Zed", DataStore.Music.getMusic(1).name);
		assertEquals("Tomorrow will be better.", DataStore.Comment.getComment());
	}
}
