/*
 * Supplies images for ImageViews from one of two sources, chosen by isAssets: bundled assets named
 * images/N.jpg, whose count comes from an integer resource, or image files the user has added.
 * Added files are kept as two index-aligned lists, full image and thumbnail. They are stored in
 * images.txt as pairs of strings, each with a two-byte little-endian length prefix, and also in a
 * Bundle. setImageDrawable tags a view with what it should show and starts an ImageLoader. The
 * loader's background step calls getImage to decode the image, scaled down for files, and its UI
 * step sets the drawable and marks the tag as loaded.
 */
package uk.vallevan.datastore;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import uk.vallevan.ActivityMain;
import uk.vallevan.R;

public class Image {
	/**
	 * Selects the source used by getImage, setImageDrawable and getImageCount; true means assets.
	 */
	public static boolean isAssets = true;
	/**
	 * This is -1 until getImageCount runs, and getImage calls getImageCount before each use.
	 */
	private static int imageCount = -1;
	
	/**
	 * imagePaths.get(i) and thumbPaths.get(i) describe the same image, and every add and remove
	 * below changes both lists at the same index.
	 */
	private static ArrayList<String> imagePaths = new ArrayList<String>();
	private static ArrayList<String> thumbPaths = new ArrayList<String>();
	
	/**
	 * Params are {ImageView, Integer index, Boolean preview} and the result is {ImageView,
	 * Drawable}. The view's size is read in the background step, so a view not yet laid out
	 * reports 0 and a file image comes back null.
	 */
	private static class ImageLoader extends AsyncTask<Object, Void, Object[]> {
		@Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
		
		@Override
        protected Object[] doInBackground(Object... params) {
			int width = ((ImageView)(params[0])).getWidth();
			int height = ((ImageView)(params[0])).getHeight();
	        return new Object[]{params[0], getImage((Integer)(params[1]), width, height, (Boolean)(params[2]))};
        }
		
		@Override
        protected void onPostExecute(Object[] result) {
            super.onPostExecute(result);
            
            ImageView image = (ImageView)(result[0]);
            
            if (image != null) {
	            image.setImageDrawable((Drawable)(result[1]));
	            
	            // The tag is {source key, loaded flag}; setting index 1 to true records that the
	            // drawable has arrived.
	            Object[] tag = (Object[]) image.getTag();
	            if (tag != null) {
		            tag[1] = true;
		            image.setTag(tag);
	            }
            }
        }
	}
	
	public static Uri mCapturedImageURI;
	
	public static void saveState(Bundle b) {
        b.putBoolean("isAssets", isAssets);
        b.putInt("imageCount", imageCount);
        b.putStringArrayList("imagePaths", imagePaths);
        b.putStringArrayList("imageThumbPaths", thumbPaths);
	}
	
	public static void restoreState(Bundle b) {
		isAssets = b.getBoolean("isAssets");
		imageCount = b.getInt("imageCount");
		imagePaths = b.getStringArrayList("imagePaths");
		thumbPaths = b.getStringArrayList("imageThumbPaths");
	}
	
	private static Drawable getImage(int index, int width, int height, boolean preview) {
		Drawable drawable = null;
		
		// Refreshes imageCount so the bound checks below match the current source.
		getImageCount();
		
		if (isAssets) {
			// An index at or beyond the count returns null without opening anything.
			if (index < imageCount) {
				try {
					String fileName = "images/" + index + ".jpg";
					AssetManager assets = ActivityMain.instance.getAssets();
					InputStream is = assets.open(fileName);
					drawable = Drawable.createFromStream(is, null);
					is.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		else {
			// A file image needs a measured target; a width or height of 0 returns null.
			if (index < imageCount && width > 0 && height > 0) {
				try {
					String path;
					if (preview) {
						path = thumbPaths.get(index);
					}
					else {
						path = imagePaths.get(index);
					}
					
					BitmapFactory.Options bounds = new BitmapFactory.Options();
					// This first pass decodes only the dimensions into bounds, without allocating
					// pixels.
					bounds.inJustDecodeBounds = true;
					
					FileInputStream is = new FileInputStream(path);
					Bitmap sourceBitmap = BitmapFactory.decodeStream(is, null, bounds);
					is.close();
					
					int sampleSize = 1;
					if (bounds.outHeight > height || bounds.outWidth > width) {
						// Picks the power of two nearest to source/target by rounding log base 0.5
						// of target/source, comparing only the larger side of each. Example: a
						// 4000px source and a 1000px target give 0.25, log 0.25 / log 0.5 = 2, so
						// 4.
						sampleSize = (int)Math.pow(2.0, (int)Math.round(Math.log(Math.max(height, width) / (double)Math.max(bounds.outHeight, bounds.outWidth)) / Math.log(0.5)));
					}
					
					// Doubling decodes at half that size again, so 4 becomes 8, and a source
					// already within bounds decodes at 2.
					sampleSize *= 2;
					
					BitmapFactory.Options sampler = new BitmapFactory.Options();
					sampler.inSampleSize = sampleSize;
					
					is = new FileInputStream(path);
					sourceBitmap = BitmapFactory.decodeStream(is, null, sampler);
					is.close();
					
					// Passing the activity's resources gives the drawable the display density.
					drawable = new BitmapDrawable(ActivityMain.instance.getResources(), sourceBitmap);
				}
	            catch (FileNotFoundException e) {
		            e.printStackTrace();
	            }
	            catch (IOException e) {
		            e.printStackTrace();
	            }
			}
		}
		
		return drawable;
	}
	
	public static void setImageDrawable(ImageView image, int index, boolean preview) {
		Object[] tag = null;
		
        if (image.getTag() != null) {
        	tag = (Object[])image.getTag();
        }
        
        if (isAssets) {
	        // Asset tags hold the Integer index. A load starts only when the view is untagged or
	        // shows another index, so repeated calls for the same index do nothing.
	        if (tag == null || (Integer)(tag[0]) != index) {
		        image.setTag(new Object[]{index, false});
		        
		        if (image.getDrawable() != null) {
			        // The old drawable's callback is detached and the view cleared before the new
			        // load starts.
			        image.getDrawable().setCallback(null);
		        }
		        image.setImageDrawable(null);
		        new ImageLoader().execute(new Object[]{image, index, preview});
	        }
        }
        else {
        	// File tags hold the full image path rather than the index, compared with equals.
        	if (tag == null || !((String)(tag[0])).equals(imagePaths.get(index))) {
				image.setTag(new Object[]{imagePaths.get(index), false});
				
				if (image.getDrawable() != null) {
					image.getDrawable().setCallback(null);
				}
				image.setImageDrawable(null);
				new ImageLoader().execute(new Object[]{image, index, preview});
			}
        }
	}
	
	public static int getImageCount() {
		if (isAssets) {
			// Asset indexes 0 to count - 1 are opened as images/N.jpg in getImage.
			imageCount = ActivityMain.instance.getResources().getInteger(R.integer.fragmentGreatImages);
			return imageCount;
		}
		else {
			imageCount = imagePaths.size();
			return imageCount;
		}
	}

	public static void addImage(String path, String thumb) {
		try {
			FileOutputStream file = ActivityMain.instance.openFileOutput("images.txt", Context.MODE_APPEND);
			
			// Each length takes two bytes; for example, 300 bytes is written as 0x2C and then
			// 0x01. The lists change only after the file closes without error.
			file.write(path.getBytes().length & 0xFF); // write LSB
			file.write((path.getBytes().length & 0xFF00) >> 8); // write MSB
			file.write(path.getBytes());
			file.write(thumb.getBytes().length & 0xFF); // write LSB
			file.write((thumb.getBytes().length & 0xFF00) >> 8); // write MSB
			file.write(thumb.getBytes());
			
			file.close();
			imagePaths.add(path);
			thumbPaths.add(thumb);
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void addImages(ArrayList<String> paths, ArrayList<String> thumbs) {
		// Entries already stored are dropped, each with its thumbnail, so they are not appended
		// twice; paths[i] is then written together with thumbs[i].
		removePaired(paths, thumbs, imagePaths);
		
		try {
			// The caller's paths and thumbs lists are the ones shortened in place by removePaired,
			// and they are also what gets appended to memory below.
			FileOutputStream file = ActivityMain.instance.openFileOutput("images.txt", Context.MODE_APPEND);
			
			for (int i = 0; i < paths.size(); ++i) {
				file.write(paths.get(i).getBytes().length & 0xFF); // write LSB
				file.write((paths.get(i).getBytes().length & 0xFF00) >> 8); // write MSB
				file.write(paths.get(i).getBytes());
				file.write(thumbs.get(i).getBytes().length & 0xFF); // write LSB
				file.write((thumbs.get(i).getBytes().length & 0xFF00) >> 8); // write MSB
				file.write(thumbs.get(i).getBytes());
			}
			
			file.close();
			imagePaths.addAll(paths);
			thumbPaths.addAll(thumbs);
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void removeImage(String path) {
		for (int i = 0; i < imagePaths.size(); ++i) {
			if (imagePaths.get(i).equals(path)) {
				imagePaths.remove(i);
				// The thumbnail at the same index is removed too, so the pairing by index holds.
				thumbPaths.remove(i);
				break;
			}
		}
		
		// the file is rewritten even when no image matched
		try {
			// MODE_PRIVATE truncates the file so it holds exactly the current
			// lists.
			FileOutputStream file = ActivityMain.instance.openFileOutput("images.txt", Context.MODE_PRIVATE);
			
			for (int j = 0; j < imagePaths.size(); ++j) {
				String imagePath = imagePaths.get(j);
				file.write(imagePath.getBytes().length & 0xFF); // write LSB
				file.write((imagePath.getBytes().length & 0xFF00) >> 8); // write MSB
				file.write(imagePath.getBytes());
				String thumbPath = thumbPaths.get(j);
				file.write(thumbPath.getBytes().length & 0xFF); // write LSB
				file.write((thumbPath.getBytes().length & 0xFF00) >> 8); // write MSB
				file.write(thumbPath.getBytes());
			}
			
			file.close();
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void removeImages(ArrayList<String> paths, ArrayList<String> thumbs) {
		// Each path is removed with the thumbnail at its index, so the rewrite below still pairs
		// them by index.
		removePaired(imagePaths, thumbPaths, paths);
		
		try {
			// MODE_PRIVATE truncates the file, so it is rebuilt from the lists as they are after
			// removal.
			FileOutputStream file = ActivityMain.instance.openFileOutput("images.txt", Context.MODE_PRIVATE);
			
			for (int i = 0; i < imagePaths.size(); ++i) {
				String path = imagePaths.get(i);
				file.write(path.getBytes().length & 0xFF); // write LSB
				file.write((path.getBytes().length & 0xFF00) >> 8); // write MSB
				file.write(path.getBytes());
				String thumbPath = thumbPaths.get(i);
				file.write(thumbPath.getBytes().length & 0xFF); // write LSB
				file.write((thumbPath.getBytes().length & 0xFF00) >> 8); // write MSB
				file.write(thumbPath.getBytes());
			}
			
			file.close();
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes each entry of keys that drop holds, together with the entry at the same index of
	 * pairs, so two lists kept in step by index stay in step.
	 */
	static void removePaired(ArrayList<String> keys, ArrayList<String> pairs, ArrayList<String> drop) {
		// Walking backwards keeps removals from shifting entries not yet checked. Example: keys
		// [a, b, c] with drop [b, c] removes c at index 2, then b at index 1.
		for (int i = keys.size() - 1; i >= 0; --i) {
			if (drop.contains(keys.get(i))) {
				keys.remove(i);
				pairs.remove(i);
			}
		}
	}
	
	public static void prepareImages(Context c) {
		// Loading only into an empty list keeps restored or already-loaded entries from being
		// duplicated.
		if (imagePaths.size() == 0) {
			try {
				FileInputStream file = c.openFileInput("images.txt");
				
				byte[] bytes;
				while (true) {
					int read = file.read();
					// At end of file both reads return -1, giving -1 + 256 * -1 = -257. That is
					// negative and ends the loop; a real length is 0 to 65535.
					int size = read + 256 * file.read();
					if (size < 0) {
						break;
					}
					bytes = new byte[size];
					file.read(bytes);
					String path = new String(bytes);
					imagePaths.add(path);
					
					read = file.read();
					size = read + 256 * file.read();
					// The thumbnail length uses the same end-of-file test as the path length.
					if (size < 0) {
						break;
					}
					bytes = new byte[size];
					file.read(bytes);
					path = new String(bytes);
					thumbPaths.add(path);
				}
				file.close();
			}
			catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static int getImagePathCount() {
		return imagePaths.size();
	}

	public static String getImagePath(int index) {
		return imagePaths.get(index);
	}
	
	public static ArrayList<String> getImagePaths() {
		// The live list is returned, so callers' changes alter the stored paths.
		return imagePaths;
	}
	
	public static HashMap<String, String> getImageThumbHash() {
		HashMap<String, String> hash = new HashMap<String, String>();
		for (int i = 0; i < imagePaths.size(); ++i) {
			// The map is keyed by thumbnail and points to the full path; a duplicate thumbnail
			// keeps the later path.
			hash.put(thumbPaths.get(i), imagePaths.get(i));
		}
		return hash;
	}
	
	public static ArrayList<String> getImageThumbPaths() {
		return thumbPaths;
	}
}
