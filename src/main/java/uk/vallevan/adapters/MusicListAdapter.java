/*
 * Backs a list of songs where each row shows a title, an artist and square album art decoded from
 * a file path, and a tap on a row toggles whether it is selected. The three lists are read in
 * parallel by position, and titles alone decide the row count. Selected positions live in the
 * selected list. getView reads that list to restore the overlay and the shrunken scale whenever a
 * row view is recycled. Each row's click listener updates the list and reports the change to the
 * optional MusicListener.
 */
package uk.vallevan.adapters;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import uk.vallevan.ActivityMain;
import uk.vallevan.Font;
import uk.vallevan.R;
import uk.jalmevel.util.Debug;

public class MusicListAdapter extends BaseAdapter {
	/**
	 * Side length in pixels of the square album image; art is decoded near this size and then
	 * scaled to exactly it.
	 */
	private int height;
	
	private ArrayList<String> titles;
	private ArrayList<String> artists;
	private ArrayList<String> albums;
	
	/**
	 * Positions of selected rows, stored boxed so they can be removed by value rather than by
	 * index.
	 */
	private ArrayList<Integer> selected;
	
	private static final int SCALE_DURATION = 30;
	
	private MusicListener musicListener;
	
	/**
	 * Receives a row's position after its selection flips; set through setMusicListener, and calls
	 * are skipped while it is null.
	 */
	public static abstract class MusicListener {
		public abstract void onSelect(int position);
		public abstract void onUnselect(int position);
	}
	
	public MusicListAdapter(int height, ArrayList<String> titles, ArrayList<String> artists, ArrayList<String> albums) {
		this.height = height;
		
		this.titles = titles;
		this.artists = artists;
		this.albums = albums;
		
		this.selected = new ArrayList<Integer>();
		this.musicListener = null;
	}

	public MusicListAdapter(int height, ArrayList<String> titles, ArrayList<String> artists, ArrayList<String> albums, HashMap<String, String> albumHash) {
		this.height = height;
		
		this.titles = titles;
		this.artists = artists;
		this.albums = albums;
		
		// Replace each album key with its mapped artwork path
		for (int i = 0; i < this.albums.size(); i++) {
			// This writes into the caller's albums list itself; an album with no entry in
			// albumHash becomes null, which getView draws as the no_album placeholder.
			this.albums.set(i, albumHash.get(this.albums.get(i)));
		}
		
		this.selected = new ArrayList<Integer>();
		this.musicListener = null;
	}
	
	public void setMusicListener(MusicListener musicListener) {
		this.musicListener = musicListener;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * Rows are disabled for the list's own selection, so taps are handled only by the click
	 * listener that getView sets on each row.
	 */
	@Override
	public boolean isEnabled(int position) {
		return false;
	}
	
	public int getCount() {
		return this.titles.size();
	}
	
	private class ViewHolder {
		public View overlay;
		public ImageView image;
		public TextView title;
		public TextView artist;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * Drops every selection and redraws, so each visible row loses its overlay and returns to full
	 * scale.
	 */
	public void clear() {
		this.selected.clear();
		notifyDataSetChanged();
	}

	@SuppressLint("NewApi")
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		// New rows are inflated once and their child views cached in a ViewHolder on the tag;
		// recycled rows reuse that holder.
		if (convertView == null) {
			LayoutInflater layoutInflater = (LayoutInflater) ActivityMain.instance.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			convertView = layoutInflater.inflate(R.layout.selection_music, null, false);
			
			holder = new ViewHolder();
			
			RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) convertView.findViewById(R.id.selection_music_layout).getLayoutParams();
			
			holder.overlay = convertView.findViewById(R.id.selection_music_overlay);
			// The overlay shares the layout params of selection_music_layout so it covers the same
			// area.
			holder.overlay.setLayoutParams(imageParams);
			
			holder.image = (ImageView) convertView.findViewById(R.id.selection_music_image);
			holder.image.setLayoutParams(new LinearLayout.LayoutParams(this.height, this.height));
			
			holder.title = (TextView) convertView.findViewById(R.id.selection_music_title);
			holder.title.setTypeface(Font.bold());
			
			holder.artist = (TextView) convertView.findViewById(R.id.selection_music_artist);
			holder.artist.setTypeface(Font.regular());
			
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final int pos = position;
		final View overlay = holder.overlay;
		// A fresh listener is set on every bind because a recycled view must report its new
		// position.
		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The overlay's visibility stands for the row's current selection state.
				if (overlay.getVisibility() == View.VISIBLE) {
					// The Integer cast makes remove match the value pos instead of treating it as
					// a list index.
					selected.remove((Integer) pos);
					overlay.setVisibility(View.GONE);
					if (musicListener != null) musicListener.onUnselect(pos);
					
					// Property animators and setScaleX need API 11, so older devices get the
					// overlay change with no scaling.
					if (Debug.getSDK() >= 11) {
						ObjectAnimator animX = ObjectAnimator.ofFloat(v, "scaleX", 0.95f, 1.0f).setDuration(SCALE_DURATION);
						ObjectAnimator animY = ObjectAnimator.ofFloat(v, "scaleY", 0.95f, 1.0f).setDuration(SCALE_DURATION);
						AnimatorSet anim = new AnimatorSet();
						anim.playTogether(animX, animY);
						anim.start();
					}
				}
				else {
					selected.add(pos);
					overlay.setVisibility(View.VISIBLE);
					if (musicListener != null) musicListener.onSelect(pos);
					
					if (Debug.getSDK() >= 11) {
						ObjectAnimator animX = ObjectAnimator.ofFloat(v, "scaleX", 1.0f, 0.95f).setDuration(SCALE_DURATION);
						ObjectAnimator animY = ObjectAnimator.ofFloat(v, "scaleY", 1.0f, 0.95f).setDuration(SCALE_DURATION);
						AnimatorSet anim = new AnimatorSet();
						anim.playTogether(animX, animY);
						anim.start();
					}
				}
			}
		});
		
		// Both overlay and scale are reset explicitly, since a recycled view may still carry the
		// state of another position.
		if (this.selected.contains(position)) {
			holder.overlay.setVisibility(View.VISIBLE);
			if (Debug.getSDK() >= 11) {
				convertView.setScaleX(0.95f);
				convertView.setScaleY(0.95f);
			}
		}
		else {
			holder.overlay.setVisibility(View.GONE);
			if (Debug.getSDK() >= 11) {
				convertView.setScaleX(1.0f);
				convertView.setScaleY(1.0f);
			}
		}
		
		String path = this.albums.get(position);
		// The literal string "null" is treated like a missing path.
		if (path != null && !path.equals("null")) {
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The first pass reads only the image dimensions, without allocating pixels.
				options.inJustDecodeBounds = true;
				FileInputStream input = new FileInputStream(path);
				BitmapFactory.decodeStream(input, null, options);
				input.close();
				// Pick a power-of-two sample size close to the target size
				int scaleTo = 1;
				if (options.outHeight > this.height || options.outWidth > this.height) {
					// For height 100 and an 800 by 600 image: 100/800 = 0.125, whose log base 0.5
					// is 3, so inSampleSize 8 decodes it at 100 by 75. A 300 pixel image gives
					// about 1.58, rounded to 2, so sample 4 and 75 pixels, later stretched up.
					scaleTo = (int) Math.pow(2, (int) Math.round(Math.log(this.height / (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
				}
				options = new BitmapFactory.Options();
				options.inSampleSize = scaleTo;
				input = new FileInputStream(path);
				Bitmap art = BitmapFactory.decodeStream(input, null, options);
				if (art != null) {
					// The decoded bitmap is forced into a height by height square, so non-square
					// art is stretched.
					holder.image.setImageBitmap(Bitmap.createScaledBitmap(art, this.height, this.height, true));
				}
				else {
					holder.image.setImageResource(R.drawable.no_album);
				}
				input.close();
			}
			catch (FileNotFoundException e) {
				e.printStackTrace();
				holder.image.setImageResource(R.drawable.no_album);
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		else {
			holder.image.setImageResource(R.drawable.no_album);
		}
		
		holder.title.setText(this.titles.get(position));
		holder.artist.setText(this.artists.get(position));
		
		return convertView;
	}
}
