/*
 * Builds the page for the not-good answer: four image tiles with bold labels inside a scrolling
 * layout. Touches on the scroll view are also passed to the activity's shared gesture detector. On
 * the first layout pass, a one-shot listener stretches the divider to the layout's height and
 * decodes the four icons at a size taken from the view-photo tile. Three tiles log a click and
 * push a new page, while the take-photo tile creates a MediaStore entry and hands its URI to a
 * camera app.
 */
package uk.vallevan.fragments;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import uk.vallevan.ActivityMain;
import uk.vallevan.DataStore;
import uk.vallevan.DataStore.Images;
import uk.vallevan.Font;
import uk.vallevan.FragmentStack;
import uk.vallevan.R;
import uk.vallevan.widget.SquareImage;
import uk.jalmevel.util.Debug;
import uk.jalmevel.util.Register;
import uk.jalmevel.util.Register.Type;

public class NotGood extends PageFragment {

	private View divider;
	private RelativeLayout layout;
	private SquareImage takePhoto, viewPhoto, watchVideo, listenMusic;
	
	@Override
	public int getEscapeVelocity() {
		return 500;
	}

	@Override
	public int getColour() {
		return Color.argb(255, 247, 134, 51);
	}

	@Override
	public int getIdentifier() {
		return FRAGMENT_NOTGOOD;
	}
	
	@Override
	public void destroy() {
		divider = null;
		layout = null;
		
		takePhoto = null;
		viewPhoto = null;
		watchVideo = null;
		listenMusic = null;
	}
	
	@SuppressLint("NewApi")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_notgood, container, false);
		
		TextView main = (TextView) view.findViewById(R.id.fragment_notgood_main);
		main.setTypeface(Font.bold());
		TextView listenMusicText = (TextView) view.findViewById(R.id.fragment_notgood_listen_music_text);
		listenMusicText.setTypeface(Font.bold());
		TextView viewPhotoText = (TextView) view.findViewById(R.id.fragment_notgood_view_photo_text);
		viewPhotoText.setTypeface(Font.bold());
		TextView takePhotoText = (TextView) view.findViewById(R.id.fragment_notgood_take_photo_text);
		takePhotoText.setTypeface(Font.bold());
		TextView watchVideoText = (TextView) view.findViewById(R.id.fragment_notgood_watch_video_text);
		watchVideoText.setTypeface(Font.bold());
		
		ScrollView scroll = (ScrollView) view.findViewById(R.id.fragment_notgood_scroll);
		scroll.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				try {
					// Passes the event on to the activity's gesture detector and only prints an
					// IllegalArgumentException from it; returning false lets the ScrollView handle
					// the touch as well.
					ActivityMain.gesture.onTouchEvent(event);
				} catch (IllegalArgumentException ex) {
					ex.printStackTrace();
				}
				return false;
			}
		});
		
		divider = view.findViewById(R.id.fragment_notgood_divider);
		layout = (RelativeLayout) view.findViewById(R.id.fragment_notgood_layout);
		layout.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				// Set the dividers height
				LayoutParams params = (LayoutParams) divider.getLayoutParams();
				// The layout only has a height once it has been measured, so this step runs in a
				// layout listener rather than in onCreateView.
				params.height = layout.getHeight();
				divider.setLayoutParams(params);
				
				// Load up the icons
				int iconSize = viewPhoto.getWidth() - viewPhoto.getPaddingLeft() - viewPhoto.getPaddingRight();
				// With inDensity at medium (160) and inTargetDensity at the icon's inner width,
				// each drawable is scaled by iconSize/160: a tile 200 px wide with 20 px padding
				// on each side gives iconSize 160, so the icon decodes at file size, while an
				// iconSize of 320 would double it.
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inDensity = DisplayMetrics.DENSITY_MEDIUM;
				options.inTargetDensity = iconSize;
				viewPhoto.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.notgood_viewphoto, options));
				takePhoto.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.notgood_takephoto, options));
				watchVideo.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.notgood_watchvideo, options));
				// After the four decodes the listener removes itself, using the older method name
				// below API 16, so the icons load on the first layout only.
				listenMusic.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.notgood_listenmusic, options));
				
				// Remove the layout listener
				if (Debug.getSDK() < 16) layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				else layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});
		
		// The layout listener above reads this field and the other three tiles. Registering it
		// before they are assigned works because it only fires at layout, after onCreateView has
		// set them.
		viewPhoto = (SquareImage) view.findViewById(R.id.fragment_notgood_view_photo_image);
		viewPhoto.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Register.register("Not Good -> View photo", Type.CLICK);
				
				FragmentStack.push(new NotGoodViewPhoto());
			}
		});
		
		takePhoto = (SquareImage) view.findViewById(R.id.fragment_notgood_take_photo_image);
		takePhoto.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				boolean failed = false;
				
				try {
					// Create a media store entry for the photo
					ContentValues values = new ContentValues();
					// The title is the current image path count plus .jpg, so a count of 5 gives
					// 5.jpg.
					values.put(MediaStore.Images.Media.TITLE, Images.getImagePathCount() + ".jpg");
					// The new entry's URI is kept in a static DataStore field, not in this
					// fragment.
					DataStore.Images.mCapturedImageURI = ActivityMain.instance.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					
					// Start the image capture Intent
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// EXTRA_OUTPUT asks the camera app to write the full image to that URI.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, DataStore.Images.mCapturedImageURI);
					
					// Started through the activity, so the result is delivered to ActivityMain
					// with this request code.
					ActivityMain.instance.startActivityForResult(intent, 10182);
				} catch (UnsupportedOperationException | ActivityNotFoundException ex) {
					// A failed insert or a missing camera app lands here, and the tap is logged as
					// a failed click.
					failed = true;
					
					Register.register("Not Good -> Take a photo (Failed)", Type.CLICK);
				}
				
				// Logging after the try means each tap records exactly one of the two click
				// events.
				if (!failed) Register.register("Not Good -> Take a photo", Type.CLICK);
			}
		});
		
		listenMusic = (SquareImage) view.findViewById(R.id.fragment_notgood_listen_music_image);
		listenMusic.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Register.register("Not Good -> Listen to music", Type.CLICK);
				
				FragmentStack.push(new NotGoodListenMusic());
			}
		});
		
		watchVideo = (SquareImage) view.findViewById(R.id.fragment_notgood_watch_video_image);
		watchVideo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Register.register("Not Good -> Watch a video", Type.CLICK);
				
				FragmentStack.push(new NotGoodWatchVideo());
			}
		});
		
		return view;
	}
}
