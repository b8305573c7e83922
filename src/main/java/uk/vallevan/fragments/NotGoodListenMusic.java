/*
 * Runs a music player page over the track list from Music, showing artist, song, album art and a
 * seek bar, with previous, play/pause, next and a settings link. Once the album view has been laid
 * out, resume calls loadCurrentTrack. That method picks a random track when the index is out of
 * range, builds and starts a MediaPlayer when needed, and loads scaled album art. Previous, next
 * and track completion release the player, wrap the index and load again. A static Handler re-runs
 * seekerRunnable while playing, and touches on the seek overlay seek the player.
 */
package uk.vallevan.fragments;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Random;

import uk.vallevan.ActivityMain;
import uk.vallevan.Font;
import uk.vallevan.FragmentStack;
import uk.vallevan.R;
import uk.vallevan.datastore.Music;
import uk.vallevan.datastore.Music.MusicItem;
import uk.vallevan.widget.SquareImage;
import uk.jalmevel.util.Debug;
import uk.jalmevel.util.Register;
import uk.jalmevel.util.Register.Type;

/**
 * Music player page. The player, track index and path are static, so playback continues
 * across instances of this fragment. Only the view references belong to one instance.
 */
public class NotGoodListenMusic extends PageFragment {

	private TextView artist, song, textLeft, textRight;
	private SquareImage album;
	private ImageView play, previous, next;
	private View seeker, anchorLeft, anchorRight, settings;
	private RelativeLayout seekerOverlay;

	/**
	 * The value -1 means no track has been chosen yet; loadCurrentTrack replaces any out-of-range
	 * value with a random track.
	 */
	private static int index = -1;
	/**
	 * This is the path the current player was created for. A new player is built when there is
	 * none, or when this differs from the selected track.
	 */
	private static String currentPath = "";
	public static MediaPlayer player;
	
	/**
	 * While playing, this moves the seeker and updates the elapsed and remaining times, then posts
	 * itself again. Once the player is paused or null, it stops, so createHandler must run again
	 * after playback resumes.
	 */
	private final Runnable seekerRunnable = new Runnable() {
		public void run() {
			
			if (seekerHandler != null && player != null && player.isPlaying()) {
			
				// Set up the seeker
				if (seeker != null && anchorLeft != null && anchorRight != null) {
					// Fraction of the track played: 30000 of 120000 ms gives 0.25.
					float progress = (float) player.getCurrentPosition() / (float) player.getDuration();

					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) seeker.getLayoutParams();
					// The seek track runs from anchorLeft's left edge to one anchor width before
					// anchorRight's left edge. With anchorLeft at 40 and anchorRight at 440 and 40
					// wide, the track is 360 px, and progress 0.5 gives a margin of 40 + 180 =
					// 220.
					params.leftMargin = anchorLeft.getLeft() + (int) ((anchorRight.getLeft() - anchorRight.getWidth() - anchorLeft.getLeft()) * progress);
					seeker.setLayoutParams(params);
				}

				// Set the texts
				if (textLeft != null) textLeft.setText(DateFormat.format("mm:ss", player.getCurrentPosition()));
				// The left text shows elapsed time and the right text shows remaining time as
				// minutes and seconds, so 90000 ms shows as 01:30.
				if (textRight != null) textRight.setText(DateFormat.format("mm:ss", player.getDuration() - player.getCurrentPosition()));
				
				// The loop only posts itself again inside the playing check, which is what ends it
				// once playback stops.
				seekerHandler.postDelayed(seekerRunnable, SEEKER_FREQUENCY);
			}
		}
	};
	/**
	 * Delay between seeker updates in milliseconds, so the times change once a second.
	 */
	private static final int SEEKER_FREQUENCY = 1000;
	/**
	 * Static, so one handler is shared by every instance of this page, which lets createHandler
	 * cancel a loop posted by an earlier instance.
	 */
	private static Handler seekerHandler = new Handler() {}; 
	
	@Override
	public void saveInstanceState(Bundle outState) {
		super.saveInstanceState(outState);
		
		// Only the track index and player path are saved; the static player itself is not put in
		// the bundle.
		outState.putInt("listenMusicIndex", index);
		outState.putString("listenMusicPath", currentPath);
	}
	
	@Override
	public void restoreInstanceState(Bundle inState) {
		super.restoreInstanceState(inState);
		
		index = inState.getInt("listenMusicIndex");
		currentPath = inState.getString("listenMusicPath");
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
		return FRAGMENT_NOTGOOD_LISTENMUSIC;
	}

	@Override
	public void destroy() {
		// Clears the views that the click handlers and loadCurrentTrack check for null before
		// using them.
		artist = null;
		song = null;
		album = null;
		play = null;
		previous = null;
		next = null;
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_notgood_listenmusic, container, false);
		
		anchorLeft = view.findViewById(R.id.anchorLeft);
		anchorRight = view.findViewById(R.id.anchorRight);
		seeker = view.findViewById(R.id.fragment_notgood_listenmusic_seeker);
		
		artist = (TextView) view.findViewById(R.id.fragment_notgood_listenmusic_artist);
		artist.setTypeface(Font.bold());
		song = (TextView) view.findViewById(R.id.fragment_notgood_listenmusic_song);
		song.setTypeface(Font.regular());
		
		textLeft = (TextView) view.findViewById(R.id.fragment_notgood_listenmusic_leftText);
		textLeft.setTypeface(Font.regular());
		textRight = (TextView) view.findViewById(R.id.fragment_notgood_listenmusic_rightText);
		textRight.setTypeface(Font.regular());
		
		album = (SquareImage) view.findViewById(R.id.fragment_notgood_listenmusic_album);
		
		previous = (ImageView) view.findViewById(R.id.fragment_notgood_listenmusic_previous);
		previous.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				previous();
			}
		});
		play = (ImageView) view.findViewById(R.id.fragment_notgood_listenmusic_play);
		play.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (player != null && play != null) {
					if (player.isPlaying()) {
						// Paused
						player.pause();
						play.setImageResource(R.drawable.notgood_play);
					} else {
						// Playing
						player.start();
						play.setImageResource(R.drawable.notgood_pause);
						
						createHandler();
					}
				}
			}
		});
		next = (ImageView) view.findViewById(R.id.fragment_notgood_listenmusic_next);
		next.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				next();
			}
		});
		
		settings = view.findViewById(R.id.fragment_notgood_listenmusic_settings);
		settings.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Register.register("Not Good Listen Music -> Settings Music", Type.CLICK);
				
				FragmentStack.push(new SettingsMusic());
			}
		});
		
		seekerOverlay = (RelativeLayout) view.findViewById(R.id.fragment_notgood_listenmusic_seekerOverlay);
		
		seekerOverlay.requestDisallowInterceptTouchEvent(false);
		seekerOverlay.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				
				event.offsetLocation(-seeker.getWidth(), 0);
				
				// If the player is active and the click location is within the slider
				boolean touch = false;
				// A touch is only handled when a player exists and the touch lies strictly inside
				// the track; anything else returns false, so the touch passes on.
				if (player != null && anchorLeft.getLeft() < event.getX(0) && event.getX(0) < anchorRight.getLeft() - anchorRight.getWidth()) {
					touch = true;
					
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) seeker.getLayoutParams();
					params.leftMargin = (int) event.getX(0);
					seeker.setLayoutParams(params);
					
					int overall = anchorRight.getLeft() - anchorRight.getWidth() - anchorLeft.getLeft();
					// Fraction along the track. With the numbers in the seeker loop, x = 220 gives
					// (220 - 40) / 360 = 0.5, so the player seeks to half its duration.
					float fill = (event.getX(0) - anchorLeft.getLeft())/(float)overall;
					
					player.seekTo((int) (player.getDuration() * fill));
					
					// Set the texts
					if (textLeft != null) textLeft.setText(DateFormat.format("mm:ss", player.getCurrentPosition()));
					if (textRight != null) textRight.setText(DateFormat.format("mm:ss", player.getDuration() - player.getCurrentPosition()));
				}
				
				return touch;
			}
		});
		
		// Set the button to pause if it is playing
		if (player != null && play !=  null) {
			// A static player left playing by an earlier visit keeps running, so returning to the
			// page shows the pause icon and restarts the seeker loop for the new views.
			if (player.isPlaying()) {
				play.setImageResource(R.drawable.notgood_pause);
				createHandler();
			}
			else play.setImageResource(R.drawable.notgood_play);
		}
		
		ScrollView scroll = (ScrollView) view.findViewById(R.id.fragment_notgood_listenmusic_scroll);
		scroll.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				try {
					// Passes the scroll view's touches to the seek overlay's onTouchEvent and
					// returns false, so scrolling still works.
					seekerOverlay.onTouchEvent(event);
				} catch (IllegalArgumentException ex) {
					ex.printStackTrace();
				}
				return false;
			}
		});
		
		album.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			public void onGlobalLayout() {

				// Called from the first layout pass, so the album view has its final width and
				// height before album art is scaled to it.
				resume();
				
				// Remove the layout listener
				if (Debug.getSDK() < 16) album.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				else album.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});
		
		return view;
	}
	
	private void next() {
		if (play != null) play.setImageResource(R.drawable.notgood_play);
		
		// The player is released before loading, so loadCurrentTrack always builds a new one and
		// restarts the track, even when the list has a single track.
		if (player != null) player.release();
		player = null;
		
		// Wraps past the last track to the first: with 3 tracks, index 2 becomes 0.
		index += 1;
		if (index >= Music.getMusicCount()) index = 0;
		
		loadCurrentTrack();
	}
	
	private void previous() {
		if (play != null) play.setImageResource(R.drawable.notgood_play);
		
		if (player != null) player.release();
		player = null;
		
		index -= 1;
		// Wraps before the first track to the last: with 3 tracks, index 0 becomes 2. With no
		// tracks, index becomes -1 and loadCurrentTrack does nothing.
		if (index < 0) index = Music.getMusicCount() - 1;
		
		loadCurrentTrack();
	}
	
	@Override
	public void resume() {
		super.resume();
		
		// An existing player is kept when it already plays the selected track, because
		// loadCurrentTrack only replaces a player whose path differs.
		loadCurrentTrack();
	}
	
	private void loadCurrentTrack() {
		
		// With an empty list nothing is loaded, and the views keep their current content.
		if (Music.getMusicCount() > 0) {
			if (index < 0 || index >= Music.getMusicCount()) index = new Random().nextInt(Music.getMusicCount());
			
			MusicItem music = Music.getMusic(index);
			
    		// A player made for a different file is stopped and released here, which also makes
    		// the creation test below pass.
    		if (player != null && !currentPath.equals(music.musicPath)) {
    			Debug.d(new String[]{currentPath, music.musicPath});
				player.stop();
				player.release();
				player = null;
    		}

    		if (song != null) song.setText(music.name);
    		if (artist != null) artist.setText(music.artist);
			
			// Music
    		if ((player == null || !currentPath.equals(music.musicPath)) && play != null) {
    			
    			// A player is only built while the play view exists, so no playback starts between
    			// destroy and the next onCreateView. currentPath is set before create, so a failed
    			// create leaves the path recorded with a null player.
    			currentPath = music.musicPath;
    			
    			player = MediaPlayer.create(ActivityMain.instance, Uri.parse("file://" + music.musicPath));
    			
    			if (player == null) {
    				// If MediaPlayer.create returns null, this logs the path and whether the file
    				// exists, and the track stays without a player until Next or Previous.
    				Debug.e("That bug in NotGoodListenMusic.java is still happening :( Here is the path: file://" + music.musicPath + " and the file " + ((new File(music.musicPath).exists()) ? "exists" : "does not exist"));
    			} else {
	    			player.start();
	    			play.setImageResource(R.drawable.notgood_pause);
	    			
	    			createHandler();
	    			
	    			// When the track ends, playback advances like the next button, so it runs
	    			// through the list and wraps.
	    			player.setOnCompletionListener(new OnCompletionListener() {
						public void onCompletion(MediaPlayer player) {
		    				next();
						}
	    			});
    			}
    		}
			
    		// Album art
    		if (music.albumPath != null && !music.albumPath.equals("null") && album != null) {
    			// Album paths that are null or the text null go to the else branch and show the
    			// no-album image.
    			try {
    				// Decode image size
    				BitmapFactory.Options o = new BitmapFactory.Options();
    				// The first pass reads only the image's dimensions and decodes no pixels.
    				o.inJustDecodeBounds = true;
    				FileInputStream fis = new FileInputStream(music.albumPath);
    				BitmapFactory.decodeStream(fis, null, o);
    				fis.close();

    				int scale = 1;
    				if (o.outHeight > album.getHeight() || o.outWidth > album.getWidth()) {
    					// Picks a power-of-two sample size from the ratio of the larger view side
    					// to the larger image side. A 300 px view and a 1200 px image give
    					// log(0.25)/log(0.5) = 2, so scale is 4 and the decode is a quarter of
    					// full size.
    					scale = (int)Math.pow(2, (int) Math.round(Math.log(Math.max(album.getHeight(), album.getWidth()) / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
    				}

    				//Decode with inSampleSize
    				BitmapFactory.Options o2 = new BitmapFactory.Options();
    				o2.inSampleSize = scale;
    				fis = new FileInputStream(music.albumPath);
    				
    				// The sampled bitmap is then stretched to exactly the view's size. Art that
    				// does not decode shows as no album.
    				Bitmap art = BitmapFactory.decodeStream(fis, null, o2);
    				if (art != null) album.setImageBitmap(Bitmap.createScaledBitmap(art, album.getWidth(), album.getHeight(), true));
    				else album.setImageResource(R.drawable.no_album);
    				fis.close();
    			} catch (FileNotFoundException e) {
    				e.printStackTrace();
    				album.setImageResource(R.drawable.no_album);
    			} catch (IOException e) {
    				// Other read errors are only printed and leave the album view as it was.
    				e.printStackTrace();
    			}
    		} else if (album != null) {
    			album.setImageResource(R.drawable.no_album);
    		}
		}
	}
	
	/**
	 * Shows the seeker overlay and starts this page's update loop in place of any other. It reads
	 * seekerOverlay, so it must only be called after onCreateView.
	 */
	public void createHandler() {
		// Make the seeker overlay visible
		if (seekerOverlay.getVisibility() != View.VISIBLE) {
			seekerOverlay.setVisibility(View.VISIBLE);
		}
		
		// Start this page's seeker loop. A loop still posted for an earlier page is replaced, so
		// only one loop runs.
		seekerHandler.removeCallbacksAndMessages(null);
		seekerHandler.post(seekerRunnable);
	}
}
