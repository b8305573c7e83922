/*
 * A settings page that shows the stored image thumbnails in a ListView under a text header and
 * lets the user tap thumbnails to toggle their selection, then delete the selected images from
 * DataStore or clear the selection. Each selection is tracked three ways: full-size paths in
 * selected, thumbnail paths in selectedThumbs, and the tapped row views in selectedViews;
 * thumbHash converts a thumbnail path to its full-size path. onCreateView wires the buttons and
 * listeners, then calls resume, which reloads thumbHash, installs a fresh PictureListAdapter and
 * asks it to load the visible images. The Clear and Remove buttons and both borders are shown when
 * a picture is selected and hidden once the selection is emptied.
 */
package uk.vallevan.fragments;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import uk.vallevan.ActivityMain;
import uk.vallevan.DataStore;
import uk.vallevan.Font;
import uk.vallevan.FragmentStack;
import uk.vallevan.R;
import uk.vallevan.adapters.PictureListAdapter;
import uk.jalmevel.util.Debug;
import uk.jalmevel.util.Register;

public class SettingsPictures extends PageFragment
{
	/**
	 * Full-size paths of the selected pictures, found through thumbHash; kept index-aligned with
	 * selectedThumbs so both can be passed together to DataStore.Images.removeImages.
	 */
	protected ArrayList<String> selected = new ArrayList<String>();
	protected ArrayList<String> selectedThumbs = new ArrayList<String>();
	/**
	 * Thumbnail path to full-size path; resume replaces the whole map with a fresh one from
	 * DataStore.
	 */
	protected HashMap<String,String> thumbHash = new HashMap<String,String>();
	
	/**
	 * Row views currently marked as selected, so Clear can find and unmark them; these are not
	 * written to the saved state bundle.
	 */
	private ArrayList<View> selectedViews = new ArrayList<View>();
	protected ListView picturesList;
	protected OnClickListener pictureListener;
	
	private Button add, clear, remove;
	private View border1, border2;
	/**
	 * Length of each scale animation in milliseconds, as taken by ObjectAnimator.setDuration.
	 */
	private static final int SCALE_DURATION = 30;
	
	@Override
	public int getColour()
	{
		return Color.argb(255, 62, 93, 124);
	}
	
	@Override
	public void destroy()
	{
		// Drops the adapter and all view references; the Runnable that loadImages posts checks
		// picturesList for null so it does nothing if this has already run.
		if(selectedViews != null) selectedViews.clear();
		if(picturesList != null) picturesList.setAdapter(null);
			
		picturesList = null;
		pictureListener = null;
		add = clear = remove = null;
		border1 = border2 = null;
	}
	
	@Override
	public int getEscapeVelocity()
	{
		return 500;
	}
	
	@Override
	public int getIdentifier()
	{
		return FRAGMENT_SETTINGS_PICTURES;
	}
	
	@Override
	public void saveInstanceState(Bundle outState)
	{
		super.saveInstanceState(outState);
		
		// Keys and values go into two separate arrays; for the same unmodified HashMap, keySet and
		// values iterate in matching order, so element i of each array forms one pair again on
		// restore.
		outState.putStringArray("settingsPicturesHashKeys", thumbHash.keySet().toArray(new String[thumbHash.size()]));
		outState.putStringArray("settingsPicturesHashEntries", thumbHash.values().toArray(new String[thumbHash.size()]));
		outState.putStringArrayList("settingsPicturesSelected", selected);
		outState.putStringArrayList("settingsPicturesSelectedThumbs", selectedThumbs);
	}
	
	@Override
	public void restoreInstanceState(Bundle inState)
	{
		super.restoreInstanceState(inState);
		
		String[] keys = inState.getStringArray("settingsPicturesHashKeys");
		String[] entries = inState.getStringArray("settingsPicturesHashEntries");
		// Rebuilds the map by pairing keys[i] with entries[i].
		thumbHash.clear();
		for(int i=0; i<keys.length; i++)
			thumbHash.put(keys[i], entries[i]);
		
		selected = inState.getStringArrayList("settingsPicturesSelected");
		selectedThumbs = inState.getStringArrayList("settingsPicturesSelectedThumbs");
	}
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_settings_pictures, container, false);
		
		//-- Set up buttons
		
		border1 = view.findViewById(R.id.border1);
		border2 = view.findViewById(R.id.border2);
	
		add = (Button) view.findViewById(R.id.fragment_settings_pictures_add);
		add.setTypeface(Font.regular());
		add.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v)
			{
				// Any identifier other than FRAGMENT_SETTINGS_PICTURES is logged under the Videos label.
				if(getIdentifier() == FRAGMENT_SETTINGS_PICTURES)
					Register.register("Settings Pictures -> Add", Register.Type.CLICK);
				else
					Register.register("Settings Videos -> Add", Register.Type.CLICK);
				
				add();
			}
			
		});
		
		clear = (Button) view.findViewById(R.id.fragment_settings_pictures_clear);
		clear.setTypeface(Font.regular());
		clear.setOnClickListener(new OnClickListener(){

			@SuppressLint("NewApi")
			@Override
			public void onClick(View v)
			{
				if(getIdentifier() == FRAGMENT_SETTINGS_PICTURES)
					Register.register("Settings Pictures -> Clear", Register.Type.CLICK);
				else
					Register.register("Settings Videos -> Clear", Register.Type.CLICK);
				
				selected.clear();
				selectedThumbs.clear();
				
				// Any remembered row whose overlay is visible is scaled back from 0.9 to full size
				// and its overlay is hidden; null entries and hidden overlays are skipped.
				for(int i=0; i<selectedViews.size(); i++)
				{
					View view = null;
					
					if(selectedViews.get(i) != null)
						view = selectedViews.get(i).findViewById(R.id.selection_picture_view);
					
					if(view != null && view.getVisibility() == View.VISIBLE)
					{
						// Animation runs only on Honeycomb or later, where ObjectAnimator exists,
						// which is why NewApi lint is suppressed; older devices just toggle the
						// overlay.
						if(Debug.getSDK() >= Build.VERSION_CODES.HONEYCOMB)
						{
							ObjectAnimator animX = ObjectAnimator.ofFloat(selectedViews.get(i), "scaleX", 0.9f, 1f).setDuration(SCALE_DURATION); 
							ObjectAnimator animY = ObjectAnimator.ofFloat(selectedViews.get(i), "scaleY", 0.9f, 1f).setDuration(SCALE_DURATION); 
							AnimatorSet anim = new AnimatorSet();
							anim.playTogether(animX, animY);
							anim.start();
						}
					
						view.setVisibility(View.GONE);
					}
				}
				
				// Emptied after the loop so every row in it is visited first.
				selectedViews.clear();
				
				clear.setVisibility(View.GONE);
				remove.setVisibility(View.GONE);
				border1.setVisibility(View.GONE);
				border2.setVisibility(View.GONE);
			}
			
		});
		
		remove = (Button) view.findViewById(R.id.fragment_settings_pictures_remove);
		remove.setTypeface(Font.regular());
		remove.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v)
			{
				if(getIdentifier() == FRAGMENT_SETTINGS_PICTURES)
					Register.register("Settings Pictures -> Remove", Register.Type.CLICK);
				else
					Register.register("Settings Videos -> Remove", Register.Type.CLICK);
				
				// Deletes the selection from the store and reloads the list, then hides the
				// selection controls.
				removeSelectedPictures();
				clear.setVisibility(View.GONE);
				remove.setVisibility(View.GONE);
				border1.setVisibility(View.GONE);
				border2.setVisibility(View.GONE);
			}
			
		});
		
		// The visibility of a row's selection_picture_view overlay is its selected state: hidden
		// means tapping selects it (shrink to 0.9), visible means tapping deselects it (grow back
		// to 1).
		pictureListener = new OnClickListener()
		{

			@SuppressLint("NewApi")
			@Override
			public void onClick(View v)
			{
				ImageView image = (ImageView) v.findViewById(R.id.selection_picture_image);
				View view = v.findViewById(R.id.selection_picture_view);
				
				if(view.getVisibility() != View.VISIBLE)
				{
					if(Debug.getSDK() >= Build.VERSION_CODES.HONEYCOMB)
					{
						ObjectAnimator animX = ObjectAnimator.ofFloat(v, "scaleX", 1f, 0.9f).setDuration(SCALE_DURATION); 
						ObjectAnimator animY = ObjectAnimator.ofFloat(v, "scaleY", 1f, 0.9f).setDuration(SCALE_DURATION); 
						AnimatorSet anim = new AnimatorSet();
						anim.playTogether(animX, animY);
						anim.start();
					}
					
					view.setVisibility(View.VISIBLE);
					
					// The image's tag must be an Object[] whose first element is the thumbnail
					// path; that path is stored in selectedThumbs and its mapped full-size path in
					// selected, keeping the two lists aligned.
					String thumb = (String) ((Object[])image.getTag())[0];
					
					selected.add(thumbHash.get(thumb));
					selectedThumbs.add(thumb);

					clear.setVisibility(View.VISIBLE);
					remove.setVisibility(View.VISIBLE);
					border1.setVisibility(View.VISIBLE);
					border2.setVisibility(View.VISIBLE);
					
					selectedViews.add(v);
				}
				else
				{
					if(Debug.getSDK() >= Build.VERSION_CODES.HONEYCOMB)
					{
						ObjectAnimator animX = ObjectAnimator.ofFloat(v, "scaleX", 0.9f, 1f).setDuration(SCALE_DURATION); 
						ObjectAnimator animY = ObjectAnimator.ofFloat(v, "scaleY", 0.9f, 1f).setDuration(SCALE_DURATION); 
						AnimatorSet anim = new AnimatorSet();
						anim.playTogether(animX, animY);
						anim.start();
					}
					
					view.setVisibility(View.GONE);
					
					String thumb = (String) ((Object[])image.getTag())[0];
					
					// List.remove by value drops the first equal entry; if thumbHash has no entry
					// for the thumb, get returns null, and remove looks for a null element.
					selected.remove(thumbHash.get(thumb));
					selectedThumbs.remove(thumb);

					// The controls are hidden only when the last selection is removed.
					if(selected.size() == 0)
					{
						clear.setVisibility(View.GONE);
						remove.setVisibility(View.GONE);
						border1.setVisibility(View.GONE);
						border2.setVisibility(View.GONE);
					}
					
					selectedViews.remove(v);
				}
			}
			
		};
		
		picturesList = (ListView) view.findViewById(R.id.fragment_settings_pictures_list);
		
		// Added as a non-selectable header, so the ListView wraps its adapter in a
		// HeaderViewListAdapter; loadImages unwraps it for that reason.
		View headerView = inflater.inflate(R.layout.fragment_settings_pictures_text, null, false);
		
		TextView text = (TextView) headerView.findViewById(R.id.fragment_settings_pictures_main);
		text.setText(getHeaderText());
		text.setTypeface(Font.bold());
		
		picturesList.addHeaderView(headerView, null, false);
		
		picturesList.setOnScrollListener(new AbsListView.OnScrollListener(){

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				// Images are loaded only once scrolling settles, not on every scroll frame.
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && 
						picturesList != null && picturesList.getAdapter() != null)
					loadImages();
			}
		
		});
			
		// Called directly so the list is filled when the view is first built.
		resume();
				
		return view;
	}
	
	@Override
	public void resume()
	{
		super.resume();
		
		//Load thumb hash to map thumbs to full size images
		thumbHash = DataStore.Images.getImageThumbHash();
		
		// picturesList is null before onCreateView and after destroy, so only the map is refreshed
		// then.
		if(picturesList != null)
		{
			// Set up the adapter to show the results
			picturesList.setAdapter(new PictureListAdapter(DataStore.Images.getImageThumbPaths(), pictureListener, picturesList.getPaddingLeft()));

			loadImages();
		}
	}
	
	public void removeSelectedPictures()
	{
		// The store is left alone when nothing is selected, but the list is still rebuilt below.
		if(selected.size() > 0)
		{
			DataStore.Images.removeImages(selected, selectedThumbs);
		}
		
		selected.clear();
		selectedThumbs.clear();
		
		// Set up the adapter to show the results
		int margin = picturesList.getPaddingLeft();
		// A new adapter built from the current thumbnail paths makes the list match the store
		// after the deletion; the list's left padding is passed in as the margin.
		picturesList.setAdapter(new PictureListAdapter(DataStore.Images.getImageThumbPaths(), pictureListener, margin));

		loadImages();
	}
	
	protected void add()
	{
		// Opens the add screen on top of this one through FragmentStack.
		FragmentStack.push(new SettingsPicturesAdd());
	}
	
	protected String getHeaderText()
	{
		// Reads the header text from string resources through ActivityMain.instance, which must
		// already be set.
		return ActivityMain.instance.getResources().getString(R.string.fragmentSettingsPicturesMain);
	}
	
	public void loadImages()
	{
		// Posted so it runs after the list has laid out its rows, when the first and last visible
		// positions are current; those positions count the header as position 0, so with the
		// header and four rows on screen the adapter gets 0 and 4.
		picturesList.post(new Runnable(){

			public void run()
			{
				// Tell the picture list adapter to update the images, unless destroy ran first
				if (picturesList != null && picturesList.getAdapter() != null)
					((PictureListAdapter) ((HeaderViewListAdapter) picturesList.getAdapter()).getWrappedAdapter()).
						update(picturesList.getFirstVisiblePosition(), picturesList.getLastVisiblePosition());
			}
		});
	}
}
