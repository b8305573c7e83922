package uk.vallevan.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import uk.vallevan.ActivityMain;
import uk.vallevan.Font;
import uk.vallevan.R;
import uk.vallevan.widget.AspectImage;
import uk.jalmevel.util.Debug;

/**
 * The {@link About} {@link Fragment} documents various attributions of the app
 * 
 */
public class About extends PageFragment {

	/**
	 * Store resource view for fact image
	 * Note: onGlobalLayout event handler on its parent sets the bitmap
	 */
	private AspectImage fact;

	/**
	 * Store resource view for jalmevel image
	 * Note: onGlobalLayout event handler on the fact image's parent sets the bitmap
	 */
	private AspectImage jalmevel;
	
	/**
	 * Store resource view for nhs image
	 * Note: its own onGlobalLayout event handler sets the bitmap
	 */
	private AspectImage nhs;

	@Override
	public int getIdentifier() {
		return FRAGMENT_ABOUT;
	}

	@Override
	public int getColour() {
		return Color.argb(0xFF, 0x3E, 0x5D, 0x7C);
	}

	@Override
	public int getEscapeVelocity()	{
		return 500;
	}
	
	@Override
	public void destroy() {
		// The layout listeners read these fields, so they must not fire after destroy.
		nhs = null;
		fact = null;
		jalmevel = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Establish user interface
		View view = inflater.inflate(R.layout.fragment_about, container, false);

		// Style
		((TextView) view.findViewById(R.id.fragment_about_about))
				.setTypeface(Font.bold());
		((TextView) view.findViewById(R.id.fragment_about_main))
				.setTypeface(Font.regular());
		

		// Attach gesture listeners
		((ScrollView) view.findViewById(R.id.fragment_about_scroll))
		.setOnTouchListener(new View.OnTouchListener() {
			// Every touch is passed to the shared gesture detector, and returning false leaves the
			// event for the ScrollView so it still scrolls. An IllegalArgumentException from the
			// detector is logged instead of crashing.
			public boolean onTouch(View view, MotionEvent event) {
				try {
					ActivityMain.gesture.onTouchEvent(event);
				} catch (IllegalArgumentException ex) {
					ex.printStackTrace();
				}
				return false;
			}
		});
		
		// Image / URL for fact. Each image keeps the touch and opens its page when a tap is
		// released; a scroll takes the touch away first, so it opens nothing.
		fact = (AspectImage) view.findViewById(R.id.fragment_about_fact);
		fact.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP)
					openURL(getResources().getString(R.string.fragmentAboutUrlFact));
				return true;
			}
		});

		jalmevel = (AspectImage) view.findViewById(R.id.fragment_about_jalmevel);
		jalmevel.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP)
					openURL(getResources().getString(R.string.fragmentAboutUrlJalmevel));
				return true;
			}
		});
		
		nhs = (AspectImage) view.findViewById(R.id.fragment_about_nhs);
		nhs.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP)
					openURL(getResources().getString(R.string.fragmentAboutUrlNhs));
				return true;
			}
		});
		
		/*
		 * Use a GlobalLayout listener to draw the bitmap this image once we
		 * know it's size. If we try and do this when the Fragment is initially
		 * inflated, it may return sizes that are equivalent to the whole
		 * screen. This allows us to ensure we code a reliable image density for
		 * drawing the image.
		 */
		((LinearLayout) fact.getParent()).getViewTreeObserver()
			.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			
			// One listener on the shared parent sets both fact and jalmevel, so both must be laid
			// out in the same pass. SuppressLint covers the API 16 call, which runs only behind
			// the SDK check.
			@Override
			@SuppressLint("NewApi")
			public void onGlobalLayout() {
			
				// Calculate width, factoring in padding
				int viewWidth = fact.getWidth() - fact.getPaddingLeft()
						- fact.getPaddingRight();
				
				// Padding is subtracted so that scaling follows the drawable area rather than the
				// full view width.
				BitmapFactory.Options options = new BitmapFactory.Options();
				// BitmapFactory scales the decoded bitmap by inTargetDensity / inDensity, so using
				// the view width as the target makes the size follow the view. For example, a 304
				// px view gives 304 / 152 = 2x. Each drawable has its own inDensity, so the images
				// scale by different factors at the same width.
				options.inDensity = 152;
				options.inTargetDensity = viewWidth;

				// Display the resource
				fact.setImageBitmap(BitmapFactory.decodeResource(
						getResources(), R.drawable.about_fact, options));

				// Calculate width, factoring in padding
				viewWidth = jalmevel.getWidth() - jalmevel.getPaddingLeft()
						- jalmevel.getPaddingRight();
				
				options = new BitmapFactory.Options();
				options.inDensity = 192;
				options.inTargetDensity = viewWidth;

				// Display the resource
				jalmevel.setImageBitmap(BitmapFactory.decodeResource(
						getResources(), R.drawable.about_jalmevel, options));
				
				/*
				 * Remove this onGlobalLayout once the layout is complete.
				 * removeOnGlobalLayoutListener is only available from SDK 16,
				 * so older versions fall back on removeGlobalOnLayoutListener.
				 */
				if (Debug.getSDK() < 16) {
					((LinearLayout) fact.getParent()).getViewTreeObserver()
							.removeGlobalOnLayoutListener(this);
				} else {
					((LinearLayout) fact.getParent()).getViewTreeObserver()
							.removeOnGlobalLayoutListener(this);
				}
			}
		});
		
		/*
		 * Use a GlobalLayout listener to draw the bitmap this image once we
		 * know it's size. If we try and do this when the Fragment is initially
		 * inflated, it may return sizes that are equivalent to the whole
		 * screen. This allows us to ensure we code a reliable image density for
		 * drawing the image.
		 */
		nhs.getViewTreeObserver().addOnGlobalLayoutListener(
		new OnGlobalLayoutListener() {
					
			@Override
			@SuppressLint("NewApi")
			public void onGlobalLayout() {
			
				// Apply bitmap
				int viewWidth = nhs.getWidth()
						- nhs.getPaddingLeft()
						- nhs.getPaddingRight();
				BitmapFactory.Options options = new BitmapFactory.Options();
				// This uses the same scaling with this drawable's own inDensity. The listener sits
				// on nhs itself, so it runs independently of the other two images.
				options.inDensity = 320;
				options.inTargetDensity = viewWidth;

				// Display the resource
				nhs.setImageBitmap(BitmapFactory.decodeResource(
						getResources(), R.drawable.about_nhs, options));

				/*
				 * Remove this onGlobalLayout once the layout is complete.
				 * removeOnGlobalLayoutListener is only available from SDK 16,
				 * so older versions fall back on removeGlobalOnLayoutListener.
				 */
				if (Debug.getSDK() < 16) {
					nhs.getViewTreeObserver().removeGlobalOnLayoutListener(
							this);
				} else {
					nhs.getViewTreeObserver().removeOnGlobalLayoutListener(
							this);
				}
			}});
			
		return view;
	}	

	/**
	 * Function to encapsulate loading an url based on user interaction
	 * 
	 * @param url
	 *            Url to open
	 * @return
	 */
	private void openURL(String url) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}
}
