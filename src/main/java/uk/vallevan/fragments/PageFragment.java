/*
 * Base class for every page pushed onto FragmentStack. Each subclass supplies a colour, an escape
 * velocity and an identifier. Each identifier constant is a distinct single bit. A page is
 * parcelled as its identifier alone, and CREATOR turns that identifier back into a new, empty
 * instance of the matching subclass. Any per-page state therefore has to travel through the
 * saveInstanceState and restoreInstanceState bundles instead.
 */
package uk.vallevan.fragments;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;

public abstract class PageFragment extends Fragment implements Parcelable {

	public static final int FRAGMENT_HOME = 0x00000001;
	public static final int FRAGMENT_ABOUT = 0x00000002;

	public static final int FRAGMENT_SETTINGS = 0x00000004;
	public static final int FRAGMENT_GREAT = 0x00000008;
	public static final int FRAGMENT_SOSO = 0x00000010;
	
	public static final int FRAGMENT_NOTGOOD = 0x00000020;
	public static final int FRAGMENT_NOTGOOD_VIEWPHOTO = 0x00000040;
	public static final int FRAGMENT_NOTGOOD_WATCHVIDEO = 0x00000080;
	public static final int FRAGMENT_NOTGOOD_LISTENMUSIC = 0x00000100;
	public static final int FRAGMENT_SETTINGS_CONTACTS = 0x00001000;
	public static final int FRAGMENT_SETTINGS_CONTACTS_EDIT = 0x00002000;
	
	public static final int FRAGMENT_SETTINGS_PICTURES = 0x00004000;
	public static final int FRAGMENT_SETTINGS_PICTURES_ADD = 0x00008000;
	
	public static final int FRAGMENT_SETTINGS_MUSIC = 0x00010000;
	public static final int FRAGMENT_SETTINGS_MUSIC_ADD = 0x00020000;
	
	public static final int FRAGMENT_SETTINGS_VIDEOS = 0x00040000;
	public static final int FRAGMENT_SETTINGS_VIDEOS_ADD = 0x00080000;
	
	public static final int FRAGMENT_AWFUL = 0x00000200;
	public static final int FRAGMENT_AWFUL_ADD = 0x00000800;
	public static final int FRAGMENT_AWFUL_JOT = 0x00000400;
	
	/**
	 * Rebuilds a page from the single int that writeToParcel wrote, so the parcel holds no field
	 * values. A new identifier constant needs a case here, or its pages come back as null.
	 */
	public static final Parcelable.Creator<PageFragment> CREATOR = new Parcelable.Creator<PageFragment>() {

		@Override
		public PageFragment createFromParcel(Parcel source) {
			PageFragment fragment = null;

			switch (source.readInt()) {
			case FRAGMENT_HOME:
				fragment = new Home();
				break;
				
			case FRAGMENT_ABOUT:
				fragment = new About();
				break;
				
			case FRAGMENT_SETTINGS:
				fragment = new Settings();
				break;
				
			case FRAGMENT_GREAT:
				fragment = new Great();
				break;
				
			case FRAGMENT_SOSO:
				fragment = new Soso();
				break;

			case FRAGMENT_NOTGOOD:
				fragment = new NotGood();
				break;
				
			case FRAGMENT_NOTGOOD_VIEWPHOTO:
				fragment = new NotGoodViewPhoto();
				break;
				
			case FRAGMENT_NOTGOOD_WATCHVIDEO:
				fragment = new NotGoodWatchVideo();
				break;
				
			case FRAGMENT_NOTGOOD_LISTENMUSIC:
				fragment = new NotGoodListenMusic();
				break;
				
			case FRAGMENT_SETTINGS_CONTACTS:
				fragment = new SettingsContacts();
				break;
				
			case FRAGMENT_SETTINGS_CONTACTS_EDIT:
				fragment = new SettingsContactsEdit();
				break;
			
			case FRAGMENT_SETTINGS_PICTURES:
				fragment = new SettingsPictures();
				break;
				
			case FRAGMENT_SETTINGS_PICTURES_ADD:
				fragment = new SettingsPicturesAdd();
				break;
			
			case FRAGMENT_SETTINGS_MUSIC:
				fragment = new SettingsMusic();
				break;
				
			case FRAGMENT_SETTINGS_MUSIC_ADD:
				fragment = new SettingsMusicAdd();
				break;
			
			case FRAGMENT_SETTINGS_VIDEOS:
				fragment = new SettingsVideos();
				break;
			
			case FRAGMENT_SETTINGS_VIDEOS_ADD:
				fragment = new SettingsVideosAdd();
				break;
			
			case FRAGMENT_AWFUL:
				fragment = new Awful();
				break;
				
			case FRAGMENT_AWFUL_ADD:
				fragment = new AwfulAddManual();
				break;
				
			case FRAGMENT_AWFUL_JOT:
				fragment = new AwfulJot();
				break;
			}

			// Null when the identifier matches no case.
			return fragment;
		}

		@Override
		public PageFragment[] newArray(int size) {
			return new PageFragment[size];
		}
		
	};
	
	/**
	 * Optional hooks with empty defaults; subclasses override only the ones they need, while
	 * destroy and the getters below must be implemented.
	 */
	public void saveInstanceState(Bundle b) {}
	public void restoreInstanceState(Bundle b) {}
	public void destroying() {}
	public void resume() {}
	public abstract void destroy();
	
	public abstract int getColour();
	public abstract int getEscapeVelocity();
	
	/**
	 * Must return one of the constants above; writeToParcel and CREATOR both depend on it.
	 */
	public abstract int getIdentifier();

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The identifier is the only value written; CREATOR reads it back.
		dest.writeInt(getIdentifier());
	}
	
}
