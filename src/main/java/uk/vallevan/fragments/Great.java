package uk.vallevan.fragments;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.GestureDetectorCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

import uk.vallevan.ActivityMain;
import uk.vallevan.DataStore;
import uk.vallevan.Font;
import uk.vallevan.FragmentStack;
import uk.vallevan.R;
import uk.vallevan.widget.RoundedButton;
import uk.jalmevel.util.Debug;

/**
 * Shows a swipeable reel of images with captions and a share button
 */
public class Great extends PageFragment {
	// Variables
	private ImageView[] images; 			// The three images [previous / current / next]
	private LinearLayout[] layouts; 		// The 3 layout backdrops [previous / current / next]
	private RelativeLayout main; 			// The main UI container
	private TextView text; 					// The message
	private String[] captions; 				// The captions
	private static final int 
	SWIPE_VELOCITY = 500, 					// Velocity trigger speed
	TRANSITION_DURATION = 300; 				// Duration of the transition animation
	/**
	 * Set in onCreateView. For example, 40dp at density 2.0 gives 80px.
	 */
	private int margin = 0, 				// 40dp offset of the waiting layout
			width = 0; 						// UI width
	/**
	 * While true, flings are ignored and the Honeycomb swipes skip their animation.
	 */
	private boolean isAnimating = false; 	// True while a swipe animation is running
	/**
	 * Index of the current image, kept in 0 to count-1 by the wraps in the swipe methods.
	 */
	private int cursor = 0; 				// Image cursor
	/**
	 * -1 until the first fling.
	 */
	private float velocity = -1; 			// Last swipe velocity
	private LinearLayout shareLayout; 		// Sharing layout

	@Override
	public int getColour() { 
		return Color.argb(0xff, 70, 172, 158);
	}

	@Override
	public int getEscapeVelocity() { 
		return 8000;
	}

	@Override
	public int getIdentifier() { 
		return FRAGMENT_GREAT; 
	}
	
	@Override
	public void destroy() {
		if (this.images != null) {
			for (int i = 0; i < this.images.length; i++) {
				if (this.images[i] != null) {
					if (images[i].getDrawable() != null)
						images[i].getDrawable().setCallback(null);
					this.images[i] = null;
				}
			}
			this.images = null;
		}
		if (this.layouts != null)
			for (int i = 0; i < this.layouts.length; i++)
				layouts[i] = null;
		this.layouts = null;
		this.main = null; 		
		this.text = null; 
	}

	// Instance State
	@Override
	public void saveInstanceState(Bundle inState) { 
		super.saveInstanceState(inState);
		inState.putInt("greatMargin", margin);
		inState.putInt("greatWidth", width);
		inState.putBoolean("greatIsAnimating", isAnimating);
		inState.putInt("greatCursor", cursor);
		inState.putFloat("greatVelocity", velocity);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Routes the framework save through the same keys that restoreInstanceState reads.
		this.saveInstanceState(outState);
	}

	@Override
	public void restoreInstanceState(Bundle inState) {
		super.restoreInstanceState(inState);
		// onCreateView recomputes margin, width and cursor, so these restored values last only
		// until the view is next created.
		this.margin = inState.getInt("greatMargin");
		this.width = inState.getInt("greatWidth");
		this.isAnimating = inState.getBoolean("greatIsAnimating");
		this.cursor = inState.getInt("greatCursor");
		this.velocity = inState.getFloat("greatVelocity");
	}

	// UI
	@Override
	@SuppressLint("NewApi")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_great, container, false);

		// Variables. No swipe runs on a new view, even when a saved state said so.
		this.isAnimating = false;
		DataStore.Images.isAssets = this.getImageStore();
		this.images = new ImageView[3];
		this.layouts = new LinearLayout[3];
		this.captions = ActivityMain.instance.getResources().getStringArray(R.array.fragmentGreatCaptions);

		// Views
		this.images[0] = (ImageView) view.findViewById(R.id.fragment_great_image1);
		this.images[1] = (ImageView) view.findViewById(R.id.fragment_great_image2);
		this.images[2] = (ImageView) view.findViewById(R.id.fragment_great_image3);
		this.layouts[0] = (LinearLayout) view.findViewById(R.id.fragment_great_layout1);
		this.layouts[1] = (LinearLayout) view.findViewById(R.id.fragment_great_layout2);
		this.layouts[2] = (LinearLayout) view.findViewById(R.id.fragment_great_layout3);
		this.main = (RelativeLayout) view.findViewById(R.id.fragment_great_main);

		// Typeface
		((TextView) view.findViewById(R.id.fragment_great_loading1)).setTypeface(Font.regular());
		((TextView) view.findViewById(R.id.fragment_great_loading2)).setTypeface(Font.regular());
		((TextView) view.findViewById(R.id.fragment_great_loading3)).setTypeface(Font.regular());
		text = (TextView) view.findViewById(R.id.fragment_great_text);
		text.setTypeface(Font.bold());

		// Share button
		RoundedButton share = (RoundedButton) view.findViewById(R.id.fragment_great_share);
		share.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				try {
					String path = null;
					if (DataStore.Images.isAssets) {
						// The asset name comes from the cursor, so assets must be named 0.jpg up
						// to count-1. A null result from the insert falls through to the toast.
						InputStream asset = ActivityMain.instance.getAssets().open("images/" + cursor + ".jpg");
						path = MediaStore.Images.Media.insertImage(ActivityMain.instance.getContentResolver(), 
								BitmapFactory.decodeStream(asset), "title", null);
						asset.close();
					} else {
						path = "file://" + DataStore.Images.getImagePath(cursor);
					}
					if (path != null) {
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("image/png");
						intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
						FragmentStack.top.startActivity(Intent.createChooser(intent, "Share")); // Title is shown if there's no default app selected
					} else {
						ActivityMain.instance.runOnUiThread(new Runnable() {
							@Override public void run() {
								Toast.makeText(ActivityMain.instance, "Sorry, we weren't able to save this for sharing", Toast.LENGTH_SHORT).show();
							}
						});
					}									
				} catch (IOException e) { e.printStackTrace(); }
			}
		});
		shareLayout = (LinearLayout) view.findViewById(R.id.fragment_great_share_layout);

		// Size Variables
		DisplayMetrics metrics = ActivityMain.instance.getResources().getDisplayMetrics();
		// Set margin to 40dp
		this.margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, metrics);
		// Get the width
		if (Debug.getSDK() >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point p = new Point();
			ActivityMain.instance.getWindowManager().getDefaultDisplay().getSize(p);
			width = p.x;
		} else {
			width = ActivityMain.instance.getWindowManager().getDefaultDisplay().getWidth();
		}

		// Set up the layout properties
		if (Debug.getSDK() >= Build.VERSION_CODES.HONEYCOMB) {
			// From Honeycomb on, slots are placed with setX, so the margins are zeroed. Slot 0
			// starts at x=0 and slots 1 and 2 wait at margin.
			for (int i = 0; i < 3; i++) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layouts[i].getLayoutParams();
				params.leftMargin = 0;
				params.rightMargin = 0;
				layouts[i].setLayoutParams(params);
				if (i > 0) {
					layouts[i].setX(margin);
					layouts[i].requestLayout();
				}
			}
			main.invalidate();
		}

		// Set up current, next and previous images
		cursor = (int) (Math.random() * DataStore.Images.getImageCount());
		// Slots get cursor, cursor+1 and cursor+2, wrapped. With count 5 and cursor 4 this gives
		// 4, 0, 1; a single image fills all three. With no images the index stays out of range and
		// setImage leaves the page.
		for (int i = 0; i < 3; i++) {
			int n = cursor + i;
			if (DataStore.Images.getImageCount() > 0) { n %= DataStore.Images.getImageCount(); }
			this.setImage(i, n);
		}

		// Set up listeners
		for (int i = 0; i < 3; i++) {
			this.createListener(i);
		}

		return view;
	}

	// Graphics
	/**
	 * Set an image, or leave the page if the image index is out of range
	 * 
	 * @param index
	 * @param imageIndex
	 */
	private void setImage(final int index, final int imageIndex) {

		// Only the upper bound is checked. In asset mode the bound is getImageCount, otherwise
		// getImagePathCount.
		if ((index < this.images.length) && (imageIndex < (DataStore.Images.isAssets ? DataStore.Images.getImageCount() : DataStore.Images.getImagePathCount()))) {
			// Wait for the view to be laid out before loading into it
			if (images[index].getWidth() > 0 && images[index].getHeight() > 0)
				DataStore.Images.setImageDrawable(images[index], imageIndex, false);
			else
				images[index].post(new Runnable() {
					@Override
					public void run() {
						// The post can run after destroy, so the arrays are rechecked.
						if (Great.this.images != null && Great.this.images[index] != null)
							DataStore.Images.setImageDrawable(Great.this.images[index], imageIndex, false);
					}
				});
			if (text != null)
				text.setText(this.captions[this.cursor % this.captions.length]);
		}
		else if (ActivityMain.isAnimating) // popTo does nothing while a slide runs, so leave after it
			ActivityMain.animationRunnables.add(new Runnable() {
				@Override public void run() { FragmentStack.pop(); }
			});
		else
			FragmentStack.pop();
	}

	// Gestures
	/**
	 * Create a gesture processor and assign it to its layout
	 * 
	 * @param index
	 */
	private void createListener(final int index) {
		/*
		 * We have three elements within the inside of the reel
		 * 0
		 * 1
		 * 2
		 * It works on a cycle.
		 * If we're on the 0 currently, we flip to the right to get 2
		 * What it loads into the container is managed by setImage
		 * 
		 * The same happens with the flipping to (-) left
		 */

		GestureDetectorCompat gesture = new GestureDetectorCompat(
				ActivityMain.instance,
				new GestureDetector.OnGestureListener() {

					@Override public boolean onDown(MotionEvent e) { return true; }

					@Override public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
						velocity = velocityX;
						// Acts only when no animation is running and the image tag is an Object[]
						// whose second element is true. Positive velocity goes back, negative goes
						// forward, and a magnitude of 500 or less does nothing.
						if (!isAnimating && images[index].getTag() != null && (Boolean) ((Object[]) images[index].getTag())[1])
							if (velocity > SWIPE_VELOCITY) // Flinging to the right
								swipeBackward(index);
							else if (velocity < -SWIPE_VELOCITY) // Flinging to the left
								swipeForward(index);
						return false;
					}

					@Override public void onLongPress(MotionEvent e) {}

					@Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
						return false;
					}

					@Override public void onShowPress(MotionEvent e) {}
					@Override public boolean onSingleTapUp(MotionEvent e) { return false; }
				});

		View.OnTouchListener listener = new View.OnTouchListener() {
			private float startX = -1, 
					startLeft = -1;

			@SuppressLint({"NewApi", "ClickableViewAccessibility"})
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (Debug.getSDK() >= Build.VERSION_CODES.HONEYCOMB && false) {

					if (event.getAction() != MotionEvent.ACTION_UP && startX == -1) {
						startX = event.getRawX();
						startLeft = layouts[index].getX();
					}
					// Feed the gesture detector absolute coordinates, then restore the event
					float rawX = event.getRawX(), 
							x = event.getX(0);
					event.offsetLocation(rawX - x, 0f);
					try {
						gesture.onTouchEvent(event);
					} catch (IllegalArgumentException e) { e.printStackTrace(); }
					event.offsetLocation(x - rawX, 0f);

					if (event.getAction() == MotionEvent.ACTION_UP) {
						if (!isAnimating)
							if (event.getRawX() > startX) { // Swipe Right
								int i = index - 1;
								if (i < 0)
									i = 2;
								ObjectAnimator
								.ofFloat(layouts[i], "x", layouts[i].getX(), -width)
								.setDuration(TRANSITION_DURATION)
								.start();
							} else { // Let it Snap Back
								ObjectAnimator
								.ofFloat(layouts[index], "x", layouts[index].getX(), startLeft)
								.setDuration(TRANSITION_DURATION)
								.start();
							}
						startX = -1;
						startLeft = -1;
					} else {
						Debug.d("" + velocity);
						if (event.getRawX() > startX) { // Swipe Right
							int i = index - 1;
							if (i < 0)
								i = 2;
							int hidden = i - 1;
							if (hidden < 0)
								hidden = 2;
							layouts[hidden].bringToFront();
							layouts[index].bringToFront();
							layouts[i].bringToFront();
							text.bringToFront();
							shareLayout.bringToFront();
							main.invalidate(); 

							ObjectAnimator
							.ofFloat(layouts[i], "x", layouts[i].getX(), -width + event.getRawX() - startX)
							.setDuration(0)
							.start();
						} else { // Swipe Left
							ObjectAnimator
							.ofFloat(layouts[index], "x", layouts[index].getX(), startLeft + (event.getRawX() - startX))
							.setDuration(0)
							.start();
						}
					}
				} else {
					try {
						gesture.onTouchEvent(event);
					} catch (IllegalArgumentException e) { e.printStackTrace(); }
				}
				// Always consumes the event so this layout keeps receiving the rest of the
				// gesture.
				return true;
			}
		};

		if (layouts != null && layouts[index] != null && listener != null)
			layouts[index].setOnTouchListener(listener);

	}

	/**
	 * Swipe forward to the next image in the image sequence
	 * 
	 * @param index
	 */
	@SuppressLint("NewApi")
	private void swipeForward(final int index) {
		// Prepare the animation
		setImage(index, cursor);

		// Move the cursor onwards
		cursor++;
		if (cursor >= DataStore.Images.getImageCount())
			cursor -= DataStore.Images.getImageCount();

		// Work out the outgoing, incoming and "hidden" layouts
		int outgoing = index, 
				incoming = index + 1; 
		if (incoming >= images.length)
			incoming = 0;
		int fakeIndex = incoming + 1; 
		if (fakeIndex >= images.length)
			fakeIndex = 0;

		// The fake index is the "hidden" one that's waiting in the wings
		// It'll be populated before it's required on screen
		layouts[fakeIndex].bringToFront();
		// The last call ends up on top: outgoing above incoming above hidden, with the caption and
		// share kept above all three.
		layouts[incoming].bringToFront();
		layouts[outgoing].bringToFront();
		text.bringToFront();
		shareLayout.bringToFront();
		main.invalidate();

		if (Debug.getSDK() >= Build.VERSION_CODES.HONEYCOMB) {
			// If a swipe is already animating, only the cursor and stacking order change.
			if (!isAnimating) {
				// Set the correct end values
				layouts[fakeIndex].setX(margin);
				layouts[fakeIndex].requestLayout();
				// Swipe animation
				final int hiddenIndex = fakeIndex;
				Animator.AnimatorListener animListener = new Animator.AnimatorListener() {
					@Override
					public void onAnimationCancel(Animator animator) {}
					@Override
					public void onAnimationEnd(Animator animator) {
						isAnimating = false;
						// destroy may have run during the swipe
						if (main != null) main.invalidate();
					}
					@Override
					public void onAnimationRepeat(Animator animator) {}
					@Override
					public void onAnimationStart(Animator animator) {
						isAnimating = true;
						// The cursor has already advanced, so the hidden slot gets the image after
						// the incoming one.
						int n = cursor + 1;
						if (n >= DataStore.Images.getImageCount())
							n -= DataStore.Images.getImageCount();
						setImage(hiddenIndex, n);
					}
				};
				// Outgoing slides from its current x to -width while incoming slides from margin
				// to 0.
				ObjectAnimator containerAnim = ObjectAnimator
						.ofFloat(layouts[outgoing], "x", layouts[outgoing].getX(), -width)
						.setDuration(TRANSITION_DURATION);
				ObjectAnimator bufferAnim = ObjectAnimator
						.ofFloat(layouts[incoming], "x", margin, 0)
						.setDuration(TRANSITION_DURATION);
				AnimatorSet anim = new AnimatorSet();
				anim.setInterpolator(new AccelerateInterpolator());
				anim.playTogether(containerAnim, bufferAnim);
				anim.addListener(animListener);
				anim.start();
			}
		} else {
			// Before Honeycomb the slots jump by margins with no animation. rightMargin mirrors
			// leftMargin so the width is kept.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layouts[outgoing].getLayoutParams();
			params.leftMargin = -width;
			params.rightMargin = width;
			layouts[outgoing].setLayoutParams(params);

			params = (RelativeLayout.LayoutParams) layouts[incoming].getLayoutParams();
			params.leftMargin = 0;
			params.rightMargin = 0;
			layouts[incoming].setLayoutParams(params);

			params = (RelativeLayout.LayoutParams) layouts[fakeIndex].getLayoutParams();
			params.leftMargin = margin;
			params.rightMargin = -margin;
			layouts[fakeIndex].setLayoutParams(params);

			// Load the next image into the invisible position
			int n = cursor + 1;
			if (n >= DataStore.Images.getImageCount())
				n -= DataStore.Images.getImageCount();
			setImage(fakeIndex, n);
		}
	}

	/**
	 * Swipe backward to the previous image in the image sequence
	 * 
	 * @param index
	 */
	@SuppressLint("NewApi")
	private void swipeBackward(final int index) {
		// Prepare the animation
		setImage(index, cursor);

		// Move the cursor back
		cursor--;
		if (cursor < 0)
			cursor += DataStore.Images.getImageCount();

		// Work out the outgoing, incoming and "hidden" layouts
		int outgoing = index, 
				incoming = index - 1; 
		if (incoming < 0)
			incoming = 2;
		// For index 0, incoming is 2 and hidden is 1.
		int fakeIndex = outgoing + 1; 
		if (fakeIndex >= images.length)
			fakeIndex = 0;

		// The fake index is the "hidden" one that's waiting in the wings
		// It'll be populated before it's required on screen
		layouts[fakeIndex].bringToFront();
		layouts[outgoing].bringToFront();
		// Incoming goes on top so it covers the current slot as it slides in from -width.
		layouts[incoming].bringToFront();
		text.bringToFront();
		shareLayout.bringToFront();
		main.invalidate();
		// The cursor was already decremented, so the incoming slot shows the previous image.
		setImage(incoming, cursor);

		if (Debug.getSDK() >= Build.VERSION_CODES.HONEYCOMB) {
			if (!isAnimating) {
				// Set the correct end values
				layouts[fakeIndex].setX(margin);
				layouts[fakeIndex].requestLayout();
				// Swipe animation
				final int hiddenIndex = fakeIndex;
				Animator.AnimatorListener animListener = new Animator.AnimatorListener() {
					@Override
					public void onAnimationCancel(Animator animator) {}
					@Override
					public void onAnimationEnd(Animator animator) {
						isAnimating = false;
						// destroy may have run during the swipe
						if (main == null) return;
						// Unlike the forward swipe, the hidden slot is filled only when the
						// animation ends.
						int n = cursor - 1;
						if (n < 0)
							n += DataStore.Images.getImageCount();
						setImage(hiddenIndex, n);
						main.invalidate();
					}
					@Override
					public void onAnimationRepeat(Animator animator) {}
					@Override
					public void onAnimationStart(Animator animator) { isAnimating = true; }
				};
				ObjectAnimator containerAnim = ObjectAnimator
						.ofFloat(layouts[incoming], "x", -width, 0)
						.setDuration(TRANSITION_DURATION);
				ObjectAnimator bufferAnim = ObjectAnimator
						.ofFloat(layouts[outgoing], "x", 0, margin)
						.setDuration(TRANSITION_DURATION);
				AnimatorSet anim = new AnimatorSet();
				anim.setInterpolator(new DecelerateInterpolator());
				anim.playTogether(containerAnim, bufferAnim);
				anim.addListener(animListener);
				anim.start();
			}
		} else {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layouts[incoming].getLayoutParams();
			params.leftMargin = 0;
			params.rightMargin = 0;
			layouts[incoming].setLayoutParams(params);

			params = (RelativeLayout.LayoutParams) layouts[outgoing].getLayoutParams();
			params.leftMargin = margin;
			params.rightMargin = -margin;
			layouts[outgoing].setLayoutParams(params);

			params = (RelativeLayout.LayoutParams) layouts[fakeIndex].getLayoutParams();
			params.leftMargin = margin;
			params.rightMargin = -margin;
			layouts[fakeIndex].setLayoutParams(params);

			// Load the previous image into the invisible position
			int n = cursor - 1;
			if (n < 0)
				n += DataStore.Images.getImageCount();
			setImage(fakeIndex, n);
		}
	}

	public boolean getImageStore() {
		// Always true, so isAssets is true and the asset branches are the ones taken.
		return true; // true = assets, false = dynamic store
	}

}
