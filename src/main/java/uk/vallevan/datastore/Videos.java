package uk.vallevan.datastore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import uk.vallevan.ActivityMain;

/**
 * The {@link Videos} class stores video data related to the app
 * 
 */
public class Videos {

	/**
	 * Handle on the number of videos in use
	 * 
	 * @see getVideoCount
	 */
	private static int videoCount = -1;

	/**
	 * Handle on the list of video paths (on mass storage) related to the videos
	 * in use.
	 * 
	 * @see getVideoPaths
	 */
	private static ArrayList<String> videoPaths = new ArrayList<String>();

	/**
	 * Handle on the list of video thumbnail paths.
	 * 
	 * @see getVideoThumbPaths
	 */
	private static ArrayList<String> thumbPaths = new ArrayList<String>();

	/**
	 * Save the state of this object's persistent data to the provided @{link
	 * Bundle}
	 * 
	 * @param outState
	 *            The {@link Bundle} to store persistent data
	 * @return void
	 */
	public static void saveState(Bundle outState) {
		outState.putInt("videoCount", Videos.videoCount);
		outState.putStringArrayList("videoPaths", videoPaths);
		outState.putStringArrayList("videoThumbPaths", thumbPaths);
	}

	/**
	 * Restore the state of this object's persistent data from the provided @{link
	 * Bundle}
	 * 
	 * @param inState
	 *            The {@link Bundle} holding persistent data
	 * @return void
	 */
	public static void restoreState(Bundle inState) {
		Videos.videoCount = inState.getInt("videoCount");
		// This expects a Bundle written by saveState; a missing key yields null lists.
		Videos.videoPaths = inState.getStringArrayList("videoPaths");
		Videos.thumbPaths = inState.getStringArrayList("videoThumbPaths");

	}

	/**
	 * Given the position of a video thumbnail, return it as a
	 * {@link Drawable}, downsampled to conserve memory.
	 * 
	 * @param position
	 *            Identifier for a thumbnail video in use by the app.
	 * @param viewWidth
	 *            Width of the view we'll be inserting this image into
	 * @param viewHeight
	 *            Height of the view we'll be inserting this image into
	 * @return {@link Drawable} Container object for this bitmap
	 */
	private static Drawable getImage(int position, int viewWidth, int viewHeight) {

		// Local handle on Drawable for this image
		BitmapDrawable drawable = null;

		// Ensure out position value is in range
		getVideoCount();
		// getVideoCount refreshes videoCount from the list before this check. A zero width or
		// height, which a view has before layout, returns null instead of decoding.
		if (position < videoCount
		// Make sure we have a valid view to bind this to
				&& viewWidth > 0 && viewHeight > 0) {

			try {
				// Load image path
				String thumbUri = thumbPaths.get(position);

				// First, decode with inJustDecodeBounds=true to check
				// dimensions
				BitmapFactory.Options options = new BitmapFactory.Options();
				// This pass reads only the dimensions and allocates no pixels. The stream is
				// consumed, so a fresh one is opened for the real decode.
				options.inJustDecodeBounds = true;

				FileInputStream stream = new FileInputStream(thumbUri);
				BitmapFactory.decodeStream(stream, null, options);
				stream.close();

				// Take the sample at this height and width or larger
				int heightRatio = 1;
				if (options.outHeight > viewHeight
						|| options.outWidth > viewWidth) {
					// This picks the power of two nearest the source-to-view ratio. For an 800 px
					// image in a 100 px view, log(100/800) / log(0.5) = 3, giving 8, which is
					// doubled below to 16 and decodes at 50 px. An image that already fits gets 1,
					// doubled to 2.
					heightRatio = (int) Math.pow(
							2,
							(int) Math.round(Math
									.log(Math.max(viewHeight, viewWidth)
											/ (double) Math.max(
													options.outHeight,
													options.outWidth))
									/ Math.log(0.5)));
				}

				// Double the sample size
				heightRatio *= 2;

				// Attempt to create the image using these sample sizes
				BitmapFactory.Options realOptions = new BitmapFactory.Options();
				realOptions.inSampleSize = heightRatio;
				stream = new FileInputStream(thumbUri);
				Bitmap bitmap = BitmapFactory.decodeStream(stream, null,
						realOptions);
				stream.close();

				// Apply and return drawable
				drawable = new BitmapDrawable(ActivityMain.instance
						.getResources(), bitmap);

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return drawable;
	}

	/**
	 * Function to set an image for the provided index
	 * 
	 * @param image
	 *            {@link ImageView} generated from bitmapFactory.
	 * @param position
	 *            Identifier for a thumbnail video in use by the app.
	 * @return void
	 */
	public static void setImageDrawable(ImageView image, int position) {
		Object[] tag = null;

		// The tag holds {video path, loaded flag}, and onPostExecute sets the flag to true. The
		// image reloads only when the tag is missing or names a different video.
		if (image.getTag() != null) {
			tag = (Object[]) image.getTag();
		}

		// Only change out the image if it's not already drawn
		if (tag == null
				|| !((String) tag[0]).equals(videoPaths
						.get(position))) {
			// The tag is set before the loader starts, so a second call for the same position
			// while loading does not start another loader.
			image.setTag(new Object[] { videoPaths.get(position), false });

			// Remove the current drawable from the ImageView
			if (image.getDrawable() != null) {
				// Detaching the callback stops the old drawable from keeping a reference to this
				// view.
				image.getDrawable().setCallback(null);
			}
			image.setImageDrawable(null);

			// Create a loader for this image
			new ImageLoader().execute(image, position);
		}
	}

	/**
	 * Return the total number of videos in use by the app
	 * 
	 * @return int Total number of videos in use by the app
	 */
	public static int getVideoCount() {
		videoCount = videoPaths.size();
		return videoCount;
	}

	/**
	 * Add the specified video to the array of tracked videos
	 * 
	 * @param videoUri
	 *            URI to the video
	 * @param thumbUri
	 *            URI to the related thumbnail
	 * @return void
	 */
	public static void addVideo(String videoUri, String thumbUri) {

		String videoFile = "videos.txt";

		try {

			// Append to the saved record of videos
			FileOutputStream fos = ActivityMain.instance.openFileOutput(videoFile,
					Context.MODE_APPEND);
			// Each record is a two-byte length, low byte first, then the string's bytes in the
			// platform default charset, which prepareVideos decodes with the same charset. A
			// length above 65535 loses its upper bits, so each URI must encode to at most 65535
			// bytes.
			fos.write(videoUri.getBytes().length & 0x00FF);
			fos.write((videoUri.getBytes().length & 0xFF00) >> 8);
			fos.write(videoUri.getBytes());
			fos.write(thumbUri.getBytes().length & 0x00FF);
			fos.write((thumbUri.getBytes().length & 0xFF00) >> 8);
			fos.write(thumbUri.getBytes());
			fos.close();

			// Add to the application's defined array of videos
			videoPaths.add(videoUri);
			// The lists change only after the file write completes, so on an IOException they are
			// left unchanged.
			thumbPaths.add(thumbUri);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Add the specified video to the array of tracked videos
	 * 
	 * @param videoUris
	 *            Array of URIs to the video
	 * @param thumbUris
	 *            Array of URIs to the related thumbnail
	 * @return void
	 */
	public static void addVideos(ArrayList<String> videoUris,
			ArrayList<String> thumbUris) {

		// Ensure that we're not trying to add videos we've already included. Each video goes
		// with the thumbnail at its index, so the loop below pairs them by index.
		Image.removePaired(videoUris, thumbUris, videoPaths);

		String videoFile = "videos.txt";

		try {

			// Append to the saved record of videos
			FileOutputStream fos = ActivityMain.instance.openFileOutput(videoFile,
					Context.MODE_APPEND);

			// Add each pair of video-thumb URIs
			for (int i = 0; i < videoUris.size(); i++) {
				fos.write(videoUris.get(i).getBytes().length & 0x00FF);
				fos.write((videoUris.get(i).getBytes().length & 0xFF00) >> 8);
				fos.write(videoUris.get(i).getBytes());
				fos.write(thumbUris.get(i).getBytes().length & 0x00FF);
				fos.write((thumbUris.get(i).getBytes().length & 0xFF00) >> 8);
				fos.write(thumbUris.get(i).getBytes());
			}

			fos.close();

			// Add to the application's defined array of videos
			videoPaths.addAll(videoUris);
			thumbPaths.addAll(thumbUris);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Remove the specified video from the array of tracked videos
	 * 
	 * @param uri
	 *            Video URI to remove
	 * @return
	 */
	public static void removeVideo(String uri) {

		// Attempt to remove the requested video
		for (int i = 0; i < videoPaths.size(); i++) {
			if (videoPaths.get(i).equals(uri)) {
				// Only the first match is removed, together with the thumbnail at the same index,
				// which keeps the two lists parallel.
				videoPaths.remove(i);
				thumbPaths.remove(i);
				break;
			}
		}

		// Update persistent storage
		String videoFile = "videos.txt";

		try {

			// Open the internal file and update it
			// Note: existing file is automatically overwritten (Context.MODE_PRIVATE)
			FileOutputStream fos = ActivityMain.instance.openFileOutput(videoFile,
					Context.MODE_PRIVATE);
			// The whole file is rewritten from the lists, so both must hold the same number of
			// entries.
			for (int i = 0; i < videoPaths.size(); i++) {
				// Write this video
				String thisUri = videoPaths.get(i);
				fos.write(thisUri.getBytes().length & 0x00FF);
				fos.write((thisUri.getBytes().length & 0xFF00) >> 8);
				fos.write(thisUri.getBytes());

				// Then add the thumbnail
				String thisThumbUri = thumbPaths.get(i);
				fos.write(thisThumbUri.getBytes().length & 0x00FF);
				fos.write((thisThumbUri.getBytes().length & 0xFF00) >> 8);
				fos.write(thisThumbUri.getBytes());
			}
			fos.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Remove the specified video from the array of tracked videos
	 * 
	 * @param uris
	 *            Array of URIs to remove
	 * @param thumbUris
	 *            Array of thumbnail URIs to remove
	 * @return void
	 */
	public static void removeVideos(ArrayList<String> uris,
			ArrayList<String> thumbUris) {		

		// Remove all associated videos, each with the thumbnail at its index, so the two lists
		// stay paired
		Image.removePaired(videoPaths, thumbPaths, uris);

		// Update persistent storage
		String videoFile = "videos.txt";

		try {

			// Open the internal file and update it
			// Note: existing file is automatically overwritten (Context.MODE_PRIVATE)
			FileOutputStream fos = ActivityMain.instance.openFileOutput(videoFile,
					Context.MODE_PRIVATE);
			for (int i = 0; i < videoPaths.size(); i++) {
				// Write this video
				String thisUri = videoPaths.get(i);
				fos.write(thisUri.getBytes().length & 0x00FF);
				fos.write((thisUri.getBytes().length & 0xFF00) >> 8);
				fos.write(thisUri.getBytes());

				// Then add the thumbnail
				String thisThumbUri = thumbPaths.get(i);
				fos.write(thisThumbUri.getBytes().length & 0x00FF);
				fos.write((thisThumbUri.getBytes().length & 0xFF00) >> 8);
				fos.write(thisThumbUri.getBytes());
			}
			fos.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Prepare the app by readying up the user's videos.
	 * 
	 * @param context
	 *            Context in which to operate.
	 * @return void
	 */
	public static void prepareVideos(Context context) {

		// Have we already loaded videos?
		if (videoPaths.size() == 0) {

			// This block runs only while the list is empty, which keeps repeated calls from
			// appending the file's entries twice.
			String videoFile = "videos.txt";

			try {

				// Get access to the saved file
				FileInputStream fis = context.openFileInput(videoFile);

				int fh, fl, fs;
				byte[] fb;

				// Read file until there's no more
				boolean read = true;
				while (read) {

					// Records are dynamic, so read each record based on the
					// length indicated by the first 2 bytes

					// Video URIs
					fh = fis.read();
					fl = fis.read();
					// Lengths are stored low byte first, so bytes 44 then 1 give 1 * 256 + 44 =
					// 300. At end of file both reads return -1, giving -257. A -1 in fl alone also
					// gives a negative size, which ends the loop.
					fs = (fl * 256) + fh;
					// If we've hit the end of the file, we're done
					if (fs < 0) {
						break;
					}
					fb = new byte[fs];
					fis.read(fb);
					videoPaths.add(new String(fb));

					// Thumbnail URIs
					fh = fis.read();
					fl = fis.read();
					fs = (fl * 256) + fh;
					// If we've hit the end of the file, we're done
					if (fs < 0) {
						break;
					}
					fb = new byte[fs];
					fis.read(fb);
					thumbPaths.add(new String(fb));
				}

				fis.close();

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Provide access to the number of video paths that we're currently tracking
	 * 
	 * @return int Total number of video paths being tracked
	 */
	public static int getVideoPathCount() {
		return videoPaths.size();
	}

	/**
	 * Given the array position of a video path from the array of paths, return
	 * it's URI
	 * 
	 * @param video
	 *            Array position of the URI of interest
	 * @return URI URI of interest
	 */
	public static String getVideoPath(int video) {
		return videoPaths.get(video);
	}

	/**
	 * Provide access to the array list of video paths
	 * 
	 * @return {@link ArrayList} Array of video paths
	 */
	public static ArrayList<String> getVideoPaths() {
		// This returns the stored list itself, so changes the caller makes alter the store without
		// updating videos.txt.
		return videoPaths;
	}

	/**
	 * Create an association between a thumbnail URI and a video URI
	 * 
	 * @return {@link HashMap} Map of thumbnail paths to video paths
	 */
	public static HashMap<String, String> getVideoThumbHash() {

		HashMap<String, String> hash = new HashMap<String, String>();

		for (int i = 0; i < videoPaths.size(); i++) {
			// The map is keyed by thumbnail path, so if two videos share a thumbnail the later
			// video wins.
			hash.put(thumbPaths.get(i), videoPaths.get(i));
		}

		return hash;
	}

	/**
	 * Provide access to the array list of video thumb paths
	 * 
	 * @return {@link ArrayList} Array of video thumbnails
	 */
	public static ArrayList<String> getVideoThumbPaths() {
		return thumbPaths;
	}

	/**
	 * Nested class for loading up images on a background thread.
	 * 
	 */
	private static class ImageLoader extends
			AsyncTask<Object, Void, Object[]> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Object[] doInBackground(Object... params) {
			// Width and height are zero until layout, in which case getImage returns null and
			// nothing is drawn.
			int width = ((ImageView) params[0]).getWidth();
			int height = ((ImageView) params[0]).getHeight();

			return new Object[] { params[0],
					Videos.getImage((Integer) params[1], width, height) };
		}

		@Override
		protected void onPostExecute(Object[] result) {
			super.onPostExecute(result);

			ImageView imageView = (ImageView) result[0];
			if (imageView != null) {
				imageView.setImageDrawable((Drawable) result[1]);

				Object[] tag = (Object[]) imageView.getTag();
				if (tag != null) {					
					// Mark this view's tag as having completely loaded the image. A view with no
					// size yet got no image, so its tag is dropped and the next bind loads again.
					tag[1] = true;
					imageView.setTag(result[1] != null ? tag : null);
				}
			}
		}
	};
}
