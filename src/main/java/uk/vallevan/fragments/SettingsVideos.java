/*
 * Video variant of the pictures settings screen: it lists the video thumbnails kept in
 * DataStore.Videos, removes selected videos from there, and opens SettingsVideosAdd to add more.
 */
package uk.vallevan.fragments;

import uk.vallevan.ActivityMain;
import uk.vallevan.DataStore;
import uk.vallevan.FragmentStack;
import uk.vallevan.R;
import uk.vallevan.adapters.PictureListAdapter;

public class SettingsVideos extends SettingsPictures {

	@Override
	public int getIdentifier() {
		return FRAGMENT_SETTINGS_VIDEOS;
	}

	@Override
	public void resume() {
		super.resume();

		// Each resume swaps in the store's video thumbnail map and rebuilds the adapter from the
		// stored thumbnail paths.
		thumbHash = DataStore.Videos.getVideoThumbHash();

		if (picturesList != null) {
			int margin = picturesList.getPaddingLeft();

			picturesList.setAdapter(new PictureListAdapter(DataStore.Videos.getVideoThumbPaths(), pictureListener, margin));

			loadImages();
		}
	}

	@Override
	public void removeSelectedPictures() {
		// The store is only called when something is selected; the lists are then emptied and the
		// adapter rebuilt so removed items disappear.
		if (selected.size() > 0)
			DataStore.Videos.removeVideos(selected, selectedThumbs);

		selected.clear();
		selectedThumbs.clear();

		if (picturesList != null) {
			int margin = picturesList.getPaddingLeft();

			picturesList.setAdapter(new PictureListAdapter(DataStore.Videos.getVideoThumbPaths(), pictureListener, margin));

			loadImages();
		}
	}

	@Override
	protected void add() {
		FragmentStack.push(new SettingsVideosAdd());
	}

	@Override
	protected String getHeaderText() {
		return ActivityMain.instance.getResources().getString(R.string.fragmentSettingsVideoMain);
	}
}
