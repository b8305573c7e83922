/*
 * Lays out pictures from file paths as a list whose rows each hold three cells. Every cell view is
 * kept in the views table by row and column, so the same cell objects move between recycled row
 * layouts. A picture's list index equals row * 3 + col; the Index helper converts both ways, and
 * selectedViews and displayedViews store that number. getView builds or reattaches cells and
 * records them as displayed. The caller passes the visible row range to update, which releases
 * drawables of unselected cells outside it and starts background loads for cells inside it. add
 * appends a picture on the UI thread, grows the table and starts loading the new cell at once.
 */
package uk.vallevan.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import uk.vallevan.ActivityMain;
import uk.vallevan.R;

public class PictureListAdapter extends BaseAdapter {
	private ArrayList<String> images;
	private AbsListView.LayoutParams layoutParams;
	private LinearLayout.LayoutParams pictureParams;
	private View.OnClickListener pictureListener;
	private int margin;
	/**
	 * Hashes of cells handed out by getView, so update knows which cells may need freeing.
	 */
	private ArrayList<Integer> displayedViews;
	
	/**
	 * Hashes of selected cells; update never deallocates these.
	 */
	public ArrayList<Integer> selectedViews;
	
	/**
	 * Cell views, three per row; a null row or cell means none has been built yet or it was freed.
	 */
	private View[][] views;
	
	// Row/column position of a picture in the three-column grid
	private class Index {
		public int row;
		public int col;
		
		public Index(int row, int col) {
			this.row = row;
			this.col = col;
		}
		
		public Index(int hash) {
			// For hash 7, 7 / 3.0 = 2.33 truncates to row 2 and 7 % 3 gives column 1, the inverse
			// of toHash.
			this.row = (int) ((float) hash / 3.0f);
			this.col = hash % 3;
		}
		
		public int toHash() {
			return row * 3 + col;
		}
	}
	
	public PictureListAdapter(ArrayList<String> images, View.OnClickListener pictureListener, int margin) {
		this.images = images;
		
		if (this.images == null) this.images = new ArrayList<String>();
		
		this.pictureListener = pictureListener;
		
		this.margin = margin;
		
		this.displayedViews = new ArrayList<Integer>();
		this.selectedViews = new ArrayList<Integer>();
		
		// The row array is sized from the initial image count; add grows it for later rows.
		this.views = new View[this.getCount()][];
	}
	
	public PictureListAdapter(int count, View.OnClickListener pictureListener, int margin) {
		this.images = new ArrayList<String>();
		
		this.pictureListener = pictureListener;
		
		this.margin = margin;
		
		this.displayedViews = new ArrayList<Integer>();
		this.selectedViews = new ArrayList<Integer>();
		
		this.views = new View[count][];
	}
	
	public int getCount() {
		// Rows needed at three pictures each: 7 images give ceil(2.33) = 3 rows, the last holding
		// one picture.
		return (int) Math.ceil(this.images.size() / 3.0f);
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}
	
	private void deallocateView(Index i) {
		// Selected cells keep their views and drawables even when off screen.
		if (!this.selectedViews.contains(i.toHash())) {
			if (this.views[i.row] != null && this.views[i.row][i.col] != null) {
				ImageView image = (ImageView) this.views[i.row][i.col].findViewById(R.id.selection_picture_image);
				// Clearing the slot makes the next getView for this row inflate a fresh cell.
				this.views[i.row][i.col] = null;
				if (image.getDrawable() != null) {
					// Detaching the drawable's callback and then the drawable leaves the cell
					// holding no reference to the bitmap.
					image.getDrawable().setCallback(null);
					image.setImageDrawable(null);
				}
			}
			this.displayedViews.remove((Integer) i.toHash());
		}
	}
	
	private void allocateView(Index i) {
		// Requires views[i.row][i.col] to exist; both callers ensure this first.
		ImageView image = (ImageView) this.views[i.row][i.col].findViewById(R.id.selection_picture_image);
		
		// Only cells without a drawable are loaded, so repeated update calls don't reload pictures
		// already shown.
		if (image.getDrawable() == null) {
			final int finalPosition = i.row;
			final int finalColumn = i.col;
			// Posting to the view starts the task later on the UI thread; LoadImage reads the
			// cell's current size, and getImage yields no picture when either side is zero.
			image.post(new Runnable() {
				public void run() {
					new LoadImage().execute(finalPosition, finalColumn);
				}
			});
		}
		
		// Cells past the last picture get no tag here.
		if ((i.row * 3 + i.col) < this.images.size()) {
			String path = this.images.get(i.row * 3 + i.col);
			image.setTag(new Object[] {path, true});
		}
	}
	
	public void update(int firstVisiblePosition, int lastVisiblePosition) {
		// Widens the range by one row each way: visible rows 4 to 6 keep rows 3 to 7 and load rows
		// 3 to 6, since the load loop below excludes its upper bound.
		firstVisiblePosition = firstVisiblePosition - 1;
		lastVisiblePosition = lastVisiblePosition + 1;
		
		if (firstVisiblePosition < 0) {
			firstVisiblePosition = 0;
		}
		// Clamping to views.length keeps the exclusive load loop inside the table.
		if (lastVisiblePosition >= this.views.length) {
			lastVisiblePosition = this.views.length;
		}
		
		// Backwards, since deallocateView removes the entry at i.
		for (int i = this.displayedViews.size() - 1; i >= 0; i--) {
			Index index = new Index(this.displayedViews.get(i));
			if (index.row < firstVisiblePosition || index.row > lastVisiblePosition) {
				this.deallocateView(index);
			}
		}
		
		for (int i = firstVisiblePosition; i < lastVisiblePosition; i++) {
			// Rows never built by getView or add are skipped, as are cells freed by
			// deallocateView.
			if (i >= 0 && i < this.views.length && this.views[i] != null) {
				for (int j = 0; j < 3; j++) {
					if (this.views[i][j] != null) {
						this.allocateView(new Index(i, j));
					}
				}
			}
		}
	}
	
	/**
	 * Paths may arrive from any thread; the whole update runs through runOnUiThread, so images and
	 * views change only on the UI thread.
	 */
	public void add(final String picturePath) {
		ActivityMain.instance.runOnUiThread(new Runnable() {
			public void run() {
				images.add(picturePath);
				
				Index i = new Index(images.size() - 1);

				// With six pictures in two rows, the seventh has index 6, row 2, column 0, so
				// views grows to length 3 and the new row slot starts as null.
				if (i.row >= views.length) views = Arrays.copyOf(views, i.row + 1);
				if (views[i.row] == null) {
					views[i.row] = new View[3];
					for (int j = 0; j < 3; j++) {
						LayoutInflater layoutInflater = (LayoutInflater) ActivityMain.instance.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
						views[i.row][j] = layoutInflater.inflate(R.layout.selection_picture, null, false);
					
						if (pictureParams == null) {
							pictureParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
							pictureParams.weight = 1.0f;
						}
						views[i.row][j].setLayoutParams(pictureParams);
						views[i.row][j].setPadding(margin, margin, margin, margin);
					}
				}
				
				// Starts loading the new cell right away instead of waiting for the next update
				// call.
				allocateView(i);
				notifyDataSetChanged();
			}
		});
	}
	
	public View getView(int position, View convertView, ViewGroup parentView) {
		LinearLayout row;
		// A new row layout fills the list width, and the shared LayoutParams object is created
		// once.
		if (convertView == null) {
			row = new LinearLayout(ActivityMain.instance);
			if (this.layoutParams == null) this.layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
			row.setLayoutParams(this.layoutParams);	
			row.setOrientation(LinearLayout.HORIZONTAL);
		}
		else {
			row = (LinearLayout) convertView;
		}
		// The row is emptied first because its previous cells may belong to another position.
		row.removeAllViews();
		for (int i = 0; i < 3; i++) {
			if (this.views[position] == null) {
				this.views[position] = new View[3];
			}
			// A missing cell, whether never built or freed by deallocateView, is inflated with
			// weight 1 and zero width so the three cells share the row width equally.
			if (this.views[position][i] == null) {			
				if (this.pictureParams == null) {
					this.pictureParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
					this.pictureParams.weight = 1.0f;
				}
				
				LayoutInflater layoutInflater = (LayoutInflater) ActivityMain.instance.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				this.views[position][i] = layoutInflater.inflate(R.layout.selection_picture, null, false);
				this.views[position][i].setLayoutParams(this.pictureParams);
				this.views[position][i].setPadding(this.margin, this.margin, this.margin, this.margin);
				row.addView(this.views[position][i]);
			}
			else {
				// A cached cell may still sit in another row layout, and a view that has a parent
				// cannot be added again, so it is detached first.
				LinearLayout parentLayout = (LinearLayout) this.views[position][i].getParent();
				if (parentLayout != null) {
					parentLayout.removeView(this.views[position][i]);
				}
				row.addView(this.views[position][i]);
			}
			
			ImageView image = (ImageView) this.views[position][i].findViewById(R.id.selection_picture_image);
			
			final Index index = new Index(position, i);
			
			if ((position * 3 + i) < this.images.size()) {
				String path = this.images.get(position * 3 + i);
				// The tag pairs the path with false; allocateView and a finished LoadImage set the
				// second entry to true.
				image.setTag(new Object[] {path, false});
				this.views[position][i].setVisibility(View.VISIBLE);
			}
			else {
				// Cells past the last image stay in the layout but are invisible until a picture
				// fills them, so that the three weighted columns keep equal widths.
				this.views[position][i].setVisibility(View.INVISIBLE);
			}
			
			this.views[position][i].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The visibility of selection_picture_view is read before pictureListener
					// runs, so visible means the cell was selected at click time.
					if (v.findViewById(R.id.selection_picture_view).getVisibility() == View.VISIBLE) {
						selectedViews.remove((Integer) index.toHash());
					}
					else {
						// Removing before adding keeps each hash in selectedViews only once.
						selectedViews.remove((Integer) index.toHash());
						selectedViews.add(index.toHash());
					}
					pictureListener.onClick(v);
				}
			});
			// The same remove-then-add keeps displayedViews free of duplicates.
			this.displayedViews.remove((Integer) index.toHash());
			this.displayedViews.add(index.toHash());
		}
		return row;
	}
	
	/**
	 * Params are the row and column as Integers; the result pairs the ImageView with its drawable,
	 * or is null when the cell or picture is missing or loading throws.
	 */
	private class LoadImage extends AsyncTask<Object, Void, Object[]> {
		@Override
		protected Object[] doInBackground(Object... params) {
			try {
				View cell = null;
				View[] row = views[((Integer) params[0]).intValue()];
				if (row != null) {
					cell = row[((Integer) params[1]).intValue()];
				}
				ImageView image = null;
				if (cell != null) {
					image = (ImageView) cell.findViewById(R.id.selection_picture_image);
				}

				if (image != null) {
					// The cell's laid-out size sets the decode target.
					int imageWidth = image.getWidth();
					int imageHeight = image.getHeight();
					
					int index = ((Integer) params[0]).intValue() * 3 + ((Integer) params[1]).intValue();
					
					if (image != null && images != null && index < images.size() && images.get(index) != null) {
						return new Object[] {image, getImage(images.get(index), imageWidth, imageHeight)};
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		protected void onPostExecute(Object[] params) {
			super.onPostExecute(params);
			
			ImageView image = null;
			if (params != null) {
				if (params[0] != null) {
					image = (ImageView) params[0];
				}
			}
			
			if (image != null && params != null) {
				// The drawable is set even when getImage returned null.
				image.setImageDrawable((Drawable) params[1]);
			}
			
			Object[] tag = null;
			if (image != null) {
				tag = (Object[]) image.getTag();
			}
			if (image != null && tag != null) {
				// The tag array is changed in place and set again, marking the cell as loaded.
				tag[1] = true;
				image.setTag(tag);
			}
		}
		
		private Drawable getImage(String path, int width, int height) {
			// A cell with zero width or height gets no picture.
			if (width > 0 && height > 0) {
				Bitmap bitmap;
				try {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					FileInputStream input = new FileInputStream(path);
					BitmapFactory.decodeStream(input, null, options);
					input.close();
					// Power-of-two sample size for the view, then halved again
					int scaleTo = 1;
					if (options.outHeight > height || options.outWidth > width) {
						// For a 200 by 200 cell and a 1600 by 1200 photo: 200/1600 = 0.125 gives
						// exponent 3 and sample 8, doubled next to 16, so the bitmap decodes at
						// 100 by 75.
						scaleTo = (int) Math.pow(2, (int) Math.round(Math.log(Math.max(height, width) / (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
					}
					// The doubling is unconditional, so even a picture smaller than the cell is
					// decoded at half size.
					scaleTo = scaleTo * 2;
					options = new BitmapFactory.Options();
					options.inSampleSize = scaleTo;
					
					input = new FileInputStream(path);
					bitmap = BitmapFactory.decodeStream(input, null, options);
					input.close();

					return new BitmapDrawable(ActivityMain.instance.getResources(), bitmap);
				}
				catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
	}

	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * Rows are disabled for list selection; taps reach only the cell click listeners set in
	 * getView.
	 */
	public boolean isEnabled(int position) {
		return false;
	}
}
