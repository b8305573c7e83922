/*
 * Plays the stored videos one at a time on a SurfaceView, with previous, play/pause and next
 * buttons, a draggable seek bar and elapsed and remaining time labels. When the view is built, the
 * page picks a video index and calls changeVideo, which replaces the MediaPlayer and prepares it
 * asynchronously. Playback starts only once the player is prepared and the surface exists:
 * onPrepared and surfaceCreated both call startVideo, and the isCreated and queued fields carry
 * the state between them. While a video plays, a self-reposting runnable on a static handler moves
 * the seek marker and updates the labels. When a video finishes, the next one in the list loads.
 */
package uk.vallevan.fragments;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.Random;

import uk.vallevan.ActivityMain;
import uk.vallevan.DataStore;
import uk.vallevan.Font;
import uk.vallevan.FragmentStack;
import uk.vallevan.R;
import uk.jalmevel.util.Register;

public class NotGoodWatchVideo extends PageFragment {

	private static final int SEEKER_FREQUENCY = 100;
	/**
	 * Static, so every instance of this page shares one handler; createHandler clears it before
	 * posting, so only one seeker loop runs.
	 */
	private static Handler seekerHandler = new Handler() {};
	/**
	 * Position in DataStore.Videos; -1 means none chosen yet, which makes the view build pick a
	 * random video.
	 */
	private int index = -1;
	private MediaPlayer mediaPlayer;
	private SuperEpicAmazingSurfaceView video;
	private RelativeLayout seekerOverlay;
	/**
	 * Set on the first surfaceCreated and never cleared here; until then, onPrepared and onResume
	 * do not start playback.
	 */
	private boolean isCreated = false;
	/**
	 * Index passed to the last changeVideo, or -1 once surfaceCreated has handled it; a pending
	 * value makes surfaceCreated start playback.
	 */
	private int queued = -1;
	private View anchorRight;
	private View anchorLeft;
	private ImageView previous;
	private ImageView play;
	private ImageView next;
	private View settings;
	private View seeker;
	private TextView textRight;
	private TextView textLeft;
	private RelativeLayout videoLay;
	
	@Override
	public void saveInstanceState(Bundle b) {
		super.saveInstanceState(b);

		if (mediaPlayer != null) {
			// Pauses only when the video view is on screen, so that a saved page does not keep
			// playing behind another one.
			if (video != null && video.isShown()) mediaPlayer.pause();
		}
		
		b.putInt("notGoodWatchVideoIndex", index);
	}
	
	@Override
	public void restoreInstanceState(Bundle b) {
		super.restoreInstanceState(b);
		
		// Bundle.getInt gives 0 when the key is missing, so a bundle without it restores the first
		// video instead of a random one.
		index = b.getInt("notGoodWatchVideoIndex");
	}
	
	@Override
	public int getColour() {
		return Color.argb(255, 247, 134, 51);
	}
	
	@Override
	public int getEscapeVelocity() {
		return 500;
	}
	
	@Override
	public int getIdentifier() {
		return FRAGMENT_NOTGOOD_WATCHVIDEO;
	}

	@Override
	public void destroying() {
		// Detaching the surface view and releasing the player frees the native playback resources.
		// With mediaPlayer null, a pending seeker loop stops at its next run.
		videoLay.removeAllViews();
		videoLay = null;
		video = null;
		if (mediaPlayer != null) mediaPlayer.release();
		mediaPlayer = null;
		
		previous = null;
		play = null;
		next = null;
		settings = null;
	}
	
	@Override
	public void destroy() {
	
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_notgood_watchvideo, container, false);
		
		videoLay = (RelativeLayout)view.findViewById(R.id.fragment_notgood_watchvideo_video);
		TextView loading = (TextView)view.findViewById(R.id.fragment_notgood_watchvideo_loading);
		loading.setTypeface(Font.regular());
		
		previous = (ImageView)view.findViewById(R.id.fragment_notgood_watchvideo_previous);
		previous.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				previousVideo();
			}
			
		});
		
		play = (ImageView)view.findViewById(R.id.fragment_notgood_watchvideo_play);
		play.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Starting playback also restarts the seeker loop, since the loop ends itself
				// whenever the player is not playing.
				if (mediaPlayer != null && play != null) {					
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.pause();
						play.setImageResource(R.drawable.notgood_play);
					} else {
						mediaPlayer.start();
						play.setImageResource(R.drawable.notgood_pause);
						createHandler();
					}
				}
			}
			
		});
		
		next = (ImageView)view.findViewById(R.id.fragment_notgood_watchvideo_next);
		next.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				nextVideo();
			}
			
		});
		
		settings = view.findViewById(R.id.fragment_notgood_watchvideo_settings);
		settings.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Register.register("Not Good Watch Video -> Settings Videos", Register.Type.CLICK);
				FragmentStack.push(new SettingsVideos());
			}
			
		});
		
		anchorRight = view.findViewById(R.id.anchorRight);
		anchorLeft = view.findViewById(R.id.anchorLeft);
		seeker = view.findViewById(R.id.fragment_notgood_watchvideo_seeker);
		textLeft = (TextView)view.findViewById(R.id.fragment_notgood_watchvideo_leftText);
		textLeft.setTypeface(Font.regular());
		textRight = (TextView)view.findViewById(R.id.fragment_notgood_watchvideo_rightText);
		textRight.setTypeface(Font.regular());
		
		seekerOverlay = (RelativeLayout)view.findViewById(R.id.fragment_notgood_watchvideo_seekerOverlay);
		// Shifts each touch x left by the seeker's width, then acts only when x lies between
		// anchorLeft's left edge and anchorRight's left edge minus its width. For example, with
		// anchorLeft at 40 and anchorRight at 1000 with width 40, the track is 920 px wide; x 500
		// gives (500-40)/920 = 0.5, so a 120000 ms video seeks to 60000. Touches outside the track
		// return false and pass on.
		seekerOverlay.requestDisallowInterceptTouchEvent(false);
		seekerOverlay.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				event.offsetLocation(-seeker.getWidth(), 0);

				if (mediaPlayer != null && anchorLeft.getLeft() < event.getX(0) && event.getX(0) < anchorRight.getLeft() - anchorRight.getWidth()) {
					RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)seeker.getLayoutParams();
					p.leftMargin = (int)event.getX(0);
					seeker.setLayoutParams(p);
					
					int width = (anchorRight.getLeft() - anchorRight.getWidth()) - (anchorLeft.getLeft());
					float percentagePX = (event.getX(0) - anchorLeft.getLeft()) / (float)width;
					
					mediaPlayer.seekTo((int)(mediaPlayer.getDuration() * percentagePX));
					if (textLeft != null) textLeft.setText(DateFormat.format("mm:ss", mediaPlayer.getCurrentPosition()));
					if (textRight != null) textRight.setText(DateFormat.format("mm:ss", mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition()));
					
					return true;
				}
				
				
				return false;
			}
			
		});
		
		// A view rebuilt over a player that already exists shows the icon that matches its current
		// state.
		if (mediaPlayer != null && play != null) {				
			if (mediaPlayer.isPlaying()) {
				play.setImageResource(R.drawable.notgood_pause);
			} else {
				play.setImageResource(R.drawable.notgood_play);
			}
		}

		// Runs only while this page is at the top of FragmentStack. An index outside the current
		// video list is replaced by a random one.
		Runnable inflateRun = new Runnable() {
			
			@Override
			public void run() {
				if (FragmentStack.top.getIdentifier() == FRAGMENT_NOTGOOD_WATCHVIDEO) {
					if (index < 0 || index >= DataStore.Videos.getVideoCount()) index = new Random().nextInt(DataStore.Videos.getVideoCount());
					changeVideo(index);
				}
			}
			
		};
		// During a page animation, loading is deferred by adding it to
		// ActivityMain.animationRunnables.
		if (!ActivityMain.isAnimating) {	
			inflateRun.run();
		} else {
			ActivityMain.animationRunnables.add(inflateRun);
		}
		
		return view;
	}
	
	/**
	 * Releases any current player and builds a new one for the given index. The old player's
	 * surface is handed to the new one only when a player was being replaced; on the first load,
	 * surfaceCreated attaches the display instead.
	 */
	private void changeVideo(int index) {
		if (video == null) {
			video = new SuperEpicAmazingSurfaceView(ActivityMain.instance);
		}
		
		queued = index;
		boolean shouldChange = false;
		
		try {
			if (mediaPlayer != null) {
				if (mediaPlayer.isPlaying()) mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
				shouldChange = true;
			}
			mediaPlayer = new MediaPlayer();
			if (shouldChange) mediaPlayer.setDisplay(video.getHolder());
			mediaPlayer.setLooping(false);
	    	mediaPlayer.setDataSource(DataStore.Videos.getVideoPath(index));
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.prepareAsync(); // might take long! (for buffering, etc)
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					nextVideo();
				}
				
			});
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Sizes the view to fit ActivityMain.xResolution on its longer side while keeping the
		// aspect ratio. With xResolution 1080, a 1280x720 video gets 1080x607 (720/1280*1080 =
		// 607.5, truncated); a 720x1280 video gets 607x1080. The surface view is added to the
		// layout on the first prepare, which triggers surfaceCreated.
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				int videoWidth = mediaPlayer.getVideoWidth();
                int videoHeight = mediaPlayer.getVideoHeight();
                int maxLargeVSize = ActivityMain.xResolution;
                
                if (video.getParent() == null) {
                	videoLay.addView(video);
                }
                
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)video.getLayoutParams();
                lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                
                if (videoWidth >= videoHeight) {
                	lp.width = maxLargeVSize;
                	lp.height = (int)(((float)videoHeight / (float)videoWidth) * (float)maxLargeVSize);
                } else {
                	lp.width = (int)(((float)videoWidth / (float)videoHeight) * (float)maxLargeVSize);
                	lp.height = maxLargeVSize;
                }
                
                
                video.setLayoutParams(lp);
                
                if (isCreated) startVideo();
			}
		});
	}
	
	/**
	 * Posting to the view's queue delays the start until the view has been handled on the UI
	 * thread. Playback begins only if the player exists and the view is actually shown.
	 */
	private void startVideo() {
		if (video != null) {
			video.post(new Runnable() {
				
				@Override
				public void run() {
					if (mediaPlayer != null && video != null && video.isShown()) {
						mediaPlayer.start();
						play.setImageResource(R.drawable.notgood_pause);
						
						createHandler();
						
						if (mediaPlayer != null && play != null) {				
							if (mediaPlayer.isPlaying()) {
								play.setImageResource(R.drawable.notgood_pause);
							} else {
								play.setImageResource(R.drawable.notgood_play);
							}
						}
					}
				}
				
			});
		}
	}
	
	/**
	 * Wraps to 0 after the last video; with 5 videos, index 4 becomes 0.
	 */
	private void nextVideo() {
		index++;
		
		if (index >= DataStore.Videos.getVideoCount()) index = 0;
		changeVideo(index);
	}
	
	/**
	 * Wraps from 0 to the last video; with 5 videos, 0 becomes 4.
	 */
	private void previousVideo() {
		index--;
		
		if (index < 0) index = DataStore.Videos.getVideoCount() - 1;
		changeVideo(index);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Restarts playback when the page returns, but only after the surface has been created at
		// least once.
		if (isCreated) startVideo();
	}
	
	/**
	 * Surface callbacks that connect the player's display to the surface as the surface is
	 * created, changed and destroyed.
	 */
	private final class SuperEpicAmazingSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

		@SuppressWarnings("deprecation")
		public SuperEpicAmazingSurfaceView(Context context) {
			super(context);
			
			SurfaceHolder holder = getHolder();
			holder.addCallback(this);
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			isCreated = true;
			// Starts playback when a video was queued before the surface existed. The queue is
			// then cleared so later surface recreations do not restart playback on their own.
			if (queued != -1) startVideo();
			queued = -1;
			if (mediaPlayer != null) mediaPlayer.setDisplay(holder);
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Only a playing player is released here; a paused one is kept.
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			// surfaceDestroyed may have released the player.
			if (mediaPlayer != null) mediaPlayer.setDisplay(holder);
		}
		
	}
	
	/**
	 * Moves the marker to the same fraction of the track as the playback position. For example, at
	 * 30000 of 120000 ms (0.25), with anchorLeft at 40 and a 920 px track, leftMargin becomes 40 +
	 * 230 = 270, and the labels read 00:30 and 01:30.
	 */
	private final Runnable seekerRunnable = new Runnable() {
		
		@Override
		public void run() {
			if (seekerHandler != null && mediaPlayer != null && mediaPlayer.isPlaying()) {
				if (seeker != null && anchorLeft != null && anchorRight != null) {
					float percentage = (float)mediaPlayer.getCurrentPosition() / (float)mediaPlayer.getDuration();
					int pX = anchorLeft.getLeft() + (int)((anchorRight.getLeft() - anchorRight.getWidth() - anchorLeft.getLeft()) * percentage); 
				
					RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)seeker.getLayoutParams();
					p.leftMargin = pX;
					seeker.setLayoutParams(p);
				}
				
				if (textLeft != null) textLeft.setText(DateFormat.format("mm:ss", mediaPlayer.getCurrentPosition()));
				if (textRight != null) textRight.setText(DateFormat.format("mm:ss", mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition()));
				
				// Reposts itself every 100 ms while playing. Once playback stops or the player is
				// gone, the loop ends.
				seekerHandler.postDelayed(seekerRunnable, SEEKER_FREQUENCY);
			}
		}
		
	};
	
	/**
	 * Shows the seek overlay and starts the seeker loop, at most one copy at a time. A loop still
	 * posted is replaced by this page's loop.
	 */
	public void createHandler() {
		if (seekerOverlay.getVisibility() != View.VISIBLE) {
			seekerOverlay.setVisibility(View.VISIBLE);
		}
		
		seekerHandler.removeCallbacksAndMessages(null);
		seekerHandler.post(seekerRunnable);
	}
	
}
