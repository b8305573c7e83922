/*
 * Runs the app's single screen. Pages are PageFragment objects held by FragmentStack and shown in
 * two overlapping frames: one is on screen, and the other is a hidden buffer that takes the next
 * page. navigateRight and navigateLeft load a page into the hidden frame through navigate, slide
 * the frames while the backdrop overlay fades colour, move the back button, and flip isBuffer to
 * record which frame now shows. Views, flags and the activity itself live in static fields, so the
 * static methods depend on onCreate having run, and onRestoreInstanceState rebuilds frame and
 * stack state from the saved bundle. Around this sit a drop-down menu panel, an update notice,
 * flings that pop a page, accelerometer events passed only to the So-so page, and picker results
 * saved into DataStore.
 */
package uk.vallevan;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

import uk.vallevan.datastore.Contacts;
import uk.vallevan.fragments.About;
import uk.vallevan.fragments.Awful;
import uk.vallevan.fragments.Home;
import uk.vallevan.fragments.NotGoodListenMusic;
import uk.vallevan.fragments.PageFragment;
import uk.vallevan.fragments.Settings;
import uk.vallevan.fragments.SettingsContacts;
import uk.vallevan.fragments.Soso;
import uk.jalmevel.util.Debug;

/**
 * The activity is its own SensorEventListener, so navigate can register instance with the sensor
 * manager and onSensorChanged receives the events.
 */
public class ActivityMain extends FragmentActivity implements SensorEventListener {

	/**
	 * Fling detector built in onCreate; both page frames feed it every touch event through one
	 * shared listener.
	 */
	public static GestureDetectorCompat gesture;

    /**
     * container and buffer are the two overlapping page frames; the one isBuffer selects is on
     * screen, and navigate puts the next page into the other.
     */
    private static FrameLayout container;
    private static FrameLayout buffer;
    /**
     * Sits behind the pages and carries the top page's colour, which is faded between pages during
     * transitions.
     */
    private static View overlay;
    /**
     * dialogueLayout and settingsLayout are alternative contents of the drop-down panel settings;
     * toggleDialogue and toggleMenu pick one before opening or closing the panel.
     */
    public static FrameLayout dialogueLayout;
    private static LinearLayout settingsLayout;
    private static LinearLayout settings;
    /**
     * Tinted backdrop shown together with the panel; onSensorChanged checks its visibility to tell
     * whether the menu is open.
     */
    private static View settingsBackground;
    private static FrameLayout menu;
    /**
     * On-screen back button; its tag holds its laid-out top as a Float so the slide animations
     * know where it rests.
     */
    private static FrameLayout back;
    /**
     * Notice shown after an app update; it swallows input while visible.
     */
    private static RelativeLayout update;
    private static RelativeLayout layout;

    /**
     * True when the buffer frame is on screen and false when container is; it flips once per
     * navigateRight or navigateLeft call. Example: starting false with Home in container,
     * navigateRight loads the next page into buffer, slides it in and sets this true.
     */
    private static boolean isBuffer = false;
    /**
     * True from the start of a transition animation until its end; only the API 11+ path sets it.
     */
    public static boolean isAnimating = false;

    /**
     * Pixel size of the main layout, filled by the first global layout pass in onCreate; both are
     * 0 before that.
     */
    public static int xResolution = 0;
    public static int yResolution = 0;
    /**
     * Scale factors against a 720 by 1280 reference; xyRatio compares squared diagonals, as
     * 2156800 is 720 squared plus 1280 squared. Example: a 1080 by 1920 layout gives xRatio and
     * yRatio of 1.5 and xyRatio of 4852800 / 2156800 = 2.25.
     */
    public static float xRatio = 1;
    public static float yRatio = 1;
    public static float xyRatio = 1;

    /**
     * The page last placed in each frame; navigate compares against these to skip replacing a
     * frame with the page it already holds.
     */
    private static Fragment fragmentContainer;
    private static Fragment fragmentBuffer;
    
    /**
     * Set in onCreate; the static navigation methods reach the fragment manager and system
     * services through it.
     */
    public static ActivityMain instance;

    private static SensorManager sensorManager;
    private static Sensor accelerometer;

    /**
     * True while the So-so page should receive sensor events; onPause leaves it set so onResume
     * registers the listener again.
     */
    private static boolean isRegistered = false;

    /**
     * Work deferred until the current transition animation ends; the animation's end handler runs
     * these in order and empties the list.
     */
    public static ArrayList<Runnable> animationRunnables = new ArrayList<Runnable>();

    /**
     * Listens for the media-scanner-finished broadcast; registered in onCreate and unregistered in
     * onDestroy.
     */
    private static MediaScannerReceiver receiver;

    /**
     * Durations in milliseconds: frames slide for 300 and the back button for half of that, 150,
     * while the colour fade runs the longer 700.
     */
    private static final int TRANSITION_DURATION = 300;
    private static final int COLOUR_DURATION = 700;

    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");
        
        // Stored early so the listeners and static helpers set up below can reach the activity
        // through it.
        instance = this;

        //  register broadcast receiver
        receiver = new MediaScannerReceiver();
        // An intent that carries data matches a filter only if the filter lists its scheme, and
        // this broadcast carries a file URI, so without the file scheme it would never arrive.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        filter.addDataScheme("file");
        registerReceiver(receiver, filter);
        
        container = (FrameLayout) findViewById(R.id.activity_main_container);
        buffer = (FrameLayout) findViewById(R.id.activity_main_container_buffer);
        overlay = findViewById(R.id.activity_main_overlay);

        // set up the settings menu
        settings = (LinearLayout) findViewById(R.id.activity_main_settings);
        // The panel takes every click and touch, so taps on it never reach the pages behind it.
        settings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// eat click events
			}
		});
        settings.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint({ "InlinedApi", "ClickableViewAccessibility" })
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// eat touch events
				return true;
			}
        });
        settingsBackground = findViewById(R.id.activity_main_settings_background);
        // The backdrop also swallows input, so while the menu is open the pages underneath cannot
        // be tapped or flung.
        settingsBackground.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// eat click events
			}
		});
        settingsBackground.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint({ "InlinedApi", "ClickableViewAccessibility" })
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// eat touch events
				return true;
			}
        });
        settingsLayout = (LinearLayout) findViewById(R.id.activity_main_settings_layout);
        dialogueLayout = (FrameLayout) findViewById(R.id.activity_main_dialogue);
        ((TextView) findViewById(R.id.activity_main_menu_text)).setTypeface(Font.bold());

        //  set up swipe detection
        gesture = new GestureDetectorCompat(this, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) { }

            @Override
            public boolean onSingleTapUp(MotionEvent e) { return false; }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) { }

            // velocityX is in pixels per second and is positive for rightward motion, so a
            // leftward fling never pops.
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A fling to the right faster than the top page's escape velocity goes back one
                // page.
                if (velocityX > FragmentStack.top.getEscapeVelocity())
                    return FragmentStack.pop();
                return false;
            }
        });
        // Shared by both frames. Returning true keeps the frame receiving the rest of each
        // gesture, and an IllegalArgumentException from the detector is printed instead of
        // propagating.
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
			@Override
            public boolean onTouch(View v, MotionEvent event) {
            	try {
            		gesture.onTouchEvent(event);
            	}
            	catch(IllegalArgumentException ex) {
            		ex.printStackTrace();
            	}
            	return true;
            }
        };
        container.setOnTouchListener(touchListener);
        buffer.setOnTouchListener(touchListener);

        //  set up the menu and back buttons
        menu = (FrameLayout) findViewById(R.id.activity_main_menu_button);
        menu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleMenu();
			}
        });
        back = (FrameLayout) findViewById(R.id.activity_main_menu_back);
        // The on-screen back button follows the same path as the hardware back key.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        //  get size of the layout
        layout = (RelativeLayout) findViewById(R.id.activity_main_main);
        // getWidth and getHeight are 0 until the view has been laid out, so the sizes are read in
        // the first layout pass; the listener then removes itself, so the ratios are computed
        // once.
        layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
			@Override
            public void onGlobalLayout() {
                xResolution = layout.getWidth();
                yResolution = layout.getHeight();
                xRatio = xResolution / 720.0f;
                yRatio = yResolution / 1280.0f;
                xyRatio = (((float) xResolution * xResolution) + ((float) yResolution * yResolution)) / 2156800.0f;
                // removeOnGlobalLayoutListener exists only from API 16, so lower levels call the
                // older name for the same removal.
                if(Debug.getSDK() < 16)
                    layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                else
                    layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        //  set up the settings menu options
        TextView home = (TextView) findViewById(R.id.activity_main_settings_home);
        home.setTypeface(Font.regular());
        home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // popTo(0) returns to the bottom page of the stack, which is Home after a fresh
                // start; toggleMenu then closes the panel.
                FragmentStack.popTo(0);
                toggleMenu();
            }
        });
        TextView settings = (TextView) findViewById(R.id.activity_main_settings_settings);
        settings.setTypeface(Font.regular());
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each menu entry navigates first and then calls toggleMenu. Because the panel is
                // open at that point, toggleMenu closes it.
                FragmentStack.push(new Settings());
                toggleMenu();
            }
        });
        TextView about = (TextView) findViewById(R.id.activity_main_settings_about);
        about.setTypeface(Font.regular());
        about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentStack.push(new About());
                toggleMenu();
            }
        });
        TextView survey = (TextView) findViewById(R.id.activity_main_settings_survey);
        survey.setTypeface(Font.regular());
        survey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the survey address from resources in whichever app handles ACTION_VIEW;
                // the panel stays open.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(getResources().getString(R.string.settingsUrlSurvey)));
                startActivity(i);
            }
        });
        ((ImageView) findViewById(R.id.activity_main_settings_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Animates the panel shut without changing which of its two contents is selected.
                onMenuPressed();
            }
        });

        //  set up update
        update = (RelativeLayout) findViewById(R.id.activity_main_update);
        // The notice shows once, on the first start after an update.
        update.setVisibility(savedInstanceState == null && DataStore.Updates.hasJustUpdated() ? View.VISIBLE : View.GONE);
        // Like the panel, the notice consumes clicks and touches so pages behind it stay
        // untouched.
        update.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		// eat click events
        	}
        });
        update.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint({ "InlinedApi", "ClickableViewAccessibility" })
			@Override
        	public boolean onTouch(View v, MotionEvent event) {
        		// eat touch events
        		return true;
        	}
        });
        TextView text = (TextView) findViewById(R.id.activity_main_update_text);
        text.setTypeface(Font.regular());
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(getResources().getString(R.string.settingsUrlSurvey)));
                startActivity(i);
            }
        });
        ((ImageView) findViewById(R.id.activity_main_update_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding is all the close button does; whether the notice shows again depends only
                // on the check made in onCreate.
                update.setVisibility(View.GONE);
            }
        });

        //  get the accelerometer
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Linear acceleration sensors exist only from API 9, so lower levels get a null sensor
        // here.
        if(Debug.getSDK() >= 9)
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        else
            accelerometer = null;

        //  get the fragment containers ready
        if(savedInstanceState == null) {
            // Static stack contents can outlive an earlier activity instance, so leftover pages
            // are wiped before Home becomes the only entry.
            if (FragmentStack.top != null) {
                FragmentStack.wipeStack();
            }
            FragmentStack.top = new Home();
            FragmentStack.stack().add(FragmentStack.top);
            // Home goes straight into container with no slide. It is kept off the fragment back
            // stack, so back presses reach onBackPressed and FragmentStack instead.
            instance.getSupportFragmentManager().beginTransaction().replace(R.id.activity_main_container, FragmentStack.top).disallowAddToBackStack().commit();
            fragmentContainer = FragmentStack.top;

            // background colour
            overlay.setBackgroundColor(FragmentStack.top.getColour());
        }


    }

    /**
    *   Functions for saving/restoring instances
    */
    @SuppressLint("NewApi")
	@Override
    protected void onSaveInstanceState(Bundle out) {
        // On API 11+ transitions move frames, so their x and y positions are saved; below that
        // they only show and hide, so visibility is saved. The restore reads the same keys under
        // the same check.
        super.onSaveInstanceState(out);
        Debug.i("onSaveInstanceState");
        if(Debug.getSDK() >= 11) {
            out.putFloat("container_left", container.getX());
            out.putFloat("buffer_left", buffer.getX());
            out.putFloat("back_top", back.getY());
        }else {
            out.putInt("container_visibility", container.getVisibility());
            out.putInt("buffer_visibility", buffer.getVisibility());
        }
        out.putInt("back_visibility", back.getVisibility());
        out.putBoolean("isBuffer", isBuffer);
        out.putBoolean("isAnimating", isAnimating);
        out.putBoolean("isRegistered", isRegistered);
        out.putInt("xResolution", xResolution);
        out.putInt("yResolution", yResolution);
        out.putFloat("xRatio", xRatio);
        out.putFloat("yRatio", yRatio);
        out.putFloat("xyRatio", xyRatio);
        // DataStore and FragmentStack write their own state into the same bundle and are restored
        // in the same order.
        DataStore.saveState(out);
        FragmentStack.saveState(out);
    }

    @SuppressLint("NewApi")
	@Override
    protected void onRestoreInstanceState(Bundle in) {
        super.onRestoreInstanceState(in);
        Debug.i("onRestoreInstanceState");
        if(Debug.getSDK() >= 11) {
            container.setX(in.getFloat("container_left"));
            buffer.setX(in.getFloat("buffer_left"));
            back.setY(in.getFloat("back_top"));
        }else {
            container.setVisibility(in.getInt("container_visibility"));
            buffer.setVisibility(in.getInt("buffer_visibility"));
        }
        back.setVisibility(in.getInt("back_visibility"));
        isBuffer = in.getBoolean("isBuffer");
        // Restoring this before onResume runs lets onResume register the sensor again when the
        // So-so page was showing.
        isRegistered = in.getBoolean("isRegistered");
        DataStore.restoreState(in);
        FragmentStack.restoreState(in);
        // The fragment manager has rebuilt the pages in both frames. The one in the visible frame
        // becomes the stack's top, so navigate's equality check compares against what is really
        // shown. Pages below the top stay as restored, since popTo shows them again.
        fragmentContainer = getSupportFragmentManager().findFragmentById(R.id.activity_main_container);
        fragmentBuffer = getSupportFragmentManager().findFragmentById(R.id.activity_main_container_buffer);
        FragmentStack.top = (PageFragment) (isBuffer ? fragmentBuffer : fragmentContainer);
        // Example: with three saved pages and isBuffer true, index 2 is replaced by the page found
        // in the buffer frame.
        FragmentStack.stack().set(FragmentStack.stack().size() - 1, FragmentStack.top);

        // background colour
        overlay.setBackgroundColor(FragmentStack.top.getColour());
    }

    @Override
    public void onResume() {
        super.onResume();
    	// Only navigate sets this flag, so the listener is registered again only if the So-so page
    	// was showing before the pause.
    	if(isRegistered) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            isRegistered = true;
    	}
    }

    @Override
    public void onPause() {
        super.onPause();
    	// The flag stays true here, which is what lets onResume register the listener again.
    	if(isRegistered) {
            sensorManager.unregisterListener(this, accelerometer);
    	}
    }

    @Override
    public void onStart() {
    	super.onStart();
    	FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	FlurryAgent.onEndSession(this);
    }

    @Override
    public void onDestroy() {
    	// release the receiver
    	if(receiver != null)
    		unregisterReceiver(receiver);
        super.onDestroy();
        // The player is static and outlives this activity, so it is stopped, released and cleared
        // here; later null checks then treat it as gone.
        if (NotGoodListenMusic.player != null) {
            NotGoodListenMusic.player.stop();
            NotGoodListenMusic.player.release();
            NotGoodListenMusic.player = null;
        }
    }

    /**
     *  Functions for interaction with hardware controls
     */
    @Override
    public void onBackPressed() {
        // An open menu takes the back press and closes. Otherwise a page is popped, and only when
        // pop returns false does the default behaviour finish the activity.
        if(settings.getVisibility() == View.VISIBLE) {
            onMenuPressed();
        }else {
            if (!FragmentStack.pop()) {
                super.onBackPressed();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_MENU) {
            // The menu key toggles the panel unless the dialogue and the panel are both visible;
            // the key is passed on to super either way.
            if(dialogueLayout.getVisibility() != View.VISIBLE || settings.getVisibility() != View.VISIBLE)
                toggleMenu();
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Selects the dialogue view inside the panel, then opens or closes the panel depending on its
     * current state.
     */
    public void toggleDialogue() {
        settingsLayout.setVisibility(View.GONE);
        dialogueLayout.setVisibility(View.VISIBLE);
        onMenuPressed();
    }

    public void toggleMenu() {
        dialogueLayout.setVisibility(View.GONE);
        settingsLayout.setVisibility(View.VISIBLE);
        onMenuPressed();
    }

    /**
     * Opens the panel when it is GONE and closes it otherwise, so every caller gets a toggle.
     */
    @SuppressLint("NewApi")
    private void onMenuPressed() {
        // hide the keyboard, locking it down
        InputMethodManager imm = (InputMethodManager) ActivityMain.instance.getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(container.getWindowToken(), 0);
        if(Debug.getSDK() >= 11) {
            if (settings.getVisibility() == View.GONE) {
                // Subtracting 0xEF000000 lowers the alpha byte of the page colour, so the backdrop
                // is a faint tint of it. Example: an opaque 0xFF336699 becomes 0x10336699, the
                // same RGB at alpha 0x10.
                int c = FragmentStack.getColour() - 0xEF000000;
                settingsBackground.setBackgroundColor(c);
                // Both views are made visible before animating, because a GONE view is not drawn
                // while it moves.
                settingsBackground.setVisibility(View.VISIBLE);
                settings.setVisibility(View.VISIBLE);
                // The panel drops from one layout height above its place down to 0 while the
                // backdrop fades in, and both slow to rest together.
                ObjectAnimator yAnimation = ObjectAnimator.ofFloat(settings, "y", -layout.getHeight(), 0).setDuration(300);
                ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(settingsBackground, "alpha", 0, 1).setDuration(300);
                AnimatorSet animSet = new AnimatorSet();
                animSet.playTogether(yAnimation, alphaAnimation);
                animSet.setInterpolator(new DecelerateInterpolator());
                animSet.start();
            } else {
                // Views become GONE only when the closing animation ends. The panel stays drawn
                // while it slides away, and afterwards it stops catching input. onSensorChanged
                // and the next call here both read that GONE state.
                final Animator.AnimatorListener listener = new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationCancel(Animator animator) { }
                    @Override
                    public void onAnimationRepeat(Animator animator) {}
                    @Override
                    public void onAnimationStart(Animator animator) {}
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // turn off the layout after the animation is complete
                        settings.setVisibility(View.GONE);
                        settingsBackground.setVisibility(View.GONE);
                    }
                };

                ObjectAnimator yAnimation = ObjectAnimator.ofFloat(settings, "y", 0, -layout.getHeight()).setDuration(300);
                ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(settingsBackground, "alpha", 1, 0).setDuration(300);
                AnimatorSet animSet = new AnimatorSet();
                animSet.playTogether(yAnimation, alphaAnimation);
                animSet.setInterpolator(new AccelerateInterpolator());
                animSet.addListener(listener);
                animSet.start();
            }
        }else {
            // Property animation needs API 11, so lower levels show or hide the panel and backdrop
            // at once.
            if(settings.getVisibility() == View.GONE) {
                int c = FragmentStack.getColour() - 0xEF000000;
                settingsBackground.setBackgroundColor(c);
                settings.setVisibility(View.VISIBLE);
                settingsBackground.setVisibility(View.VISIBLE);
            }else {
                settings.setVisibility(View.GONE);
                settingsBackground.setVisibility(View.GONE);
            }
        }
    }

    /**
     *  Functions for navigating in the page
     */
    private static void navigate(PageFragment fragment) {
        // hide the keyboard, locking it down
        InputMethodManager imm = (InputMethodManager) instance.getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(container.getWindowToken(), 0);

        // The incoming page goes into the frame that is off screen: container when buffer is
        // showing, and buffer when container is showing.
        if(isBuffer) {
            // Replacing is skipped when the frame already holds a page equal to this one, so a
            // page still kept in that frame is reused.
            if(fragmentContainer == null || !fragmentContainer.equals(fragment)) {
                instance.getSupportFragmentManager().beginTransaction().replace(R.id.activity_main_container, fragment).commit();
                fragmentContainer = fragment;
            }
        }else {
            if(fragmentBuffer == null || !fragmentBuffer.equals(fragment)) {
                instance.getSupportFragmentManager().beginTransaction().replace(R.id.activity_main_container_buffer, fragment).commit();
                fragmentBuffer = fragment;
            }
        }

        // Only the So-so page receives sensor events; leaving it unregisters the
        // listener so the sensor does not run on other pages.
        if(fragment.getIdentifier() == PageFragment.FRAGMENT_SOSO) {
            // start the accelerometer
            sensorManager.registerListener(instance, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            isRegistered = true;
        }else if(isRegistered) {
            //  Stop the accelerometer
            sensorManager.unregisterListener(instance, accelerometer);
            isRegistered = false;

        }
    }

    /**
     * Forward transition: the new page enters from the right and the old one leaves to the left,
     * while the overlay fades to the new page's colour.
     */
    @SuppressLint("NewApi")
    public static void navigateRight(final PageFragment fragment, final Runnable finalCode) {
        // The page is loaded into the hidden frame before any animation starts, so both frames
        // have content while they slide.
        navigate(fragment);

        if(Debug.getSDK() >= 11) {
            Animator.AnimatorListener animListener = new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    isAnimating = true;
                }
                @Override
                public void onAnimationEnd(Animator animator) {
                    // finalCode runs while isAnimating is still true; the queued runnables run
                    // only after it has been cleared.
                    if(finalCode != null)
                        finalCode.run();

                    isAnimating = false;
                    //  run any animator runnables that have been generated
                    for (int i = 0; i < animationRunnables.size(); i++) {
                        animationRunnables.get(i).run();
                        animationRunnables.remove(i);
                        i--;
                    }
                }
                @Override
                public void onAnimationCancel(Animator animator) { }
                @Override
                public void onAnimationRepeat(Animator animator) { }
            };

            // animate the container and buffer out of the view
            ObjectAnimator containerAnim, bufferAnim;
            // containerAnim always moves the incoming frame and bufferAnim the outgoing one,
            // whatever their names say. Example: with isBuffer true, container slides from its
            // width to 0 and buffer from 0 to minus its width.
            if (isBuffer) {
                containerAnim = ObjectAnimator.ofFloat(container, "x", container.getWidth(), 0).setDuration(TRANSITION_DURATION);
                bufferAnim = ObjectAnimator.ofFloat(buffer, "x", 0, -buffer.getWidth()).setDuration(TRANSITION_DURATION);
            } else {
                containerAnim = ObjectAnimator.ofFloat(buffer, "x", buffer.getWidth(), 0).setDuration(TRANSITION_DURATION);
                bufferAnim = ObjectAnimator.ofFloat(container, "x", 0, -container.getWidth()).setDuration(TRANSITION_DURATION);
            }
            // The fade starts from whatever FragmentStack.top is when this runs and ends at the
            // new page's colour.
            ObjectAnimator overlayAnim = ObjectAnimator.ofObject(overlay, "backgroundColor", new ArgbEvaluator(), FragmentStack.top.getColour(), fragment.getColour()).setDuration(COLOUR_DURATION);
            AnimatorSet anim = new AnimatorSet();

            // With fewer than two pages in the stack at call time, the back button slides down
            // from just above its own height to the stored top. Its layout top is copied into the
            // tag only on first use, when the button is also made visible.
            if(FragmentStack.stack().size() < 2) {
                //  store the Back button's y position
                if (back.getTag() == null) {
                    back.setTag(Float.valueOf(back.getTop()));
                    back.setVisibility(View.VISIBLE);
                }
                ObjectAnimator backAnim = ObjectAnimator.ofFloat(back, "y", -back.getHeight(), (Float) back.getTag()).setDuration(TRANSITION_DURATION / 2);
                anim.playTogether(containerAnim, bufferAnim, overlayAnim, backAnim);
            }else {
                anim.playTogether(containerAnim, bufferAnim, overlayAnim);
            }
            anim.addListener(animListener);
            anim.start();
        }else {
            // Below API 11 the swap is immediate: the overlay takes FragmentStack.getColour(), the
            // incoming frame is shown, the outgoing one is hidden, and finalCode runs at once.
            overlay.setBackgroundColor(FragmentStack.getColour());
            if(isBuffer) {
                moveNeutral(container);
                moveRight(buffer);
            } else {
                moveNeutral(buffer);
                moveRight(container);
            }
            if (FragmentStack.canPop()) {
                back.setVisibility(View.VISIBLE);
            }
            if(finalCode != null)
                finalCode.run();
        }

        // Flipped as soon as the animation starts, not when it ends, so any call made during the
        // animation already treats the incoming frame as the one on screen.
        isBuffer = !isBuffer;
    }

    /**
     * Backward transition, mirroring navigateRight: the incoming page enters from the left and the
     * outgoing one leaves to the right.
     */
    @SuppressLint("NewApi")
    public static void navigateLeft(final PageFragment fragment, final Runnable finalCode) {
        navigate(fragment);

        if(Debug.getSDK() >= 11) {
            Animator.AnimatorListener animListener = new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    isAnimating = true;
                }
                @Override
                public void onAnimationEnd(Animator animator) {
                    if(finalCode != null)
                        finalCode.run();

                    isAnimating = false;
                    for (int i = 0; i < animationRunnables.size(); i++) {
                        animationRunnables.get(i).run();
                        animationRunnables.remove(i);
                        i--;
                    }
                }
                @Override
                public void onAnimationCancel(Animator animator) { }
                @Override
                public void onAnimationRepeat(Animator animator) { }
            };

            ObjectAnimator containerAnim, bufferAnim, overlayAnim;
            if (isBuffer) {
                // Example: with isBuffer true, container moves from minus its width to 0 and
                // buffer moves from 0 to its width.
                containerAnim = ObjectAnimator.ofFloat(container, "x", -container.getWidth(), 0).setDuration(TRANSITION_DURATION);
                bufferAnim = ObjectAnimator.ofFloat(buffer, "x", 0, buffer.getWidth()).setDuration(TRANSITION_DURATION);
                overlayAnim = ObjectAnimator.ofObject(overlay, "backgroundColor", new ArgbEvaluator(), FragmentStack.top.getColour(), fragment.getColour()).setDuration(COLOUR_DURATION);
            } else {
                containerAnim = ObjectAnimator.ofFloat(buffer, "x", -buffer.getWidth(), 0).setDuration(TRANSITION_DURATION);
                bufferAnim = ObjectAnimator.ofFloat(container, "x", 0, container.getWidth()).setDuration(TRANSITION_DURATION);
                overlayAnim = ObjectAnimator.ofObject(overlay, "backgroundColor", new ArgbEvaluator(), FragmentStack.top.getColour(), fragment.getColour()).setDuration(COLOUR_DURATION);
            }
            AnimatorSet anim = new AnimatorSet();

            // When canPopFuture reports false, the back button slides up off screen in half the
            // transition time. Its current top is written to the tag first, so navigateRight later
            // returns it to the same place.
            if(!FragmentStack.canPopFuture()) {
                back.setTag(Float.valueOf(back.getTop()));
                ObjectAnimator backAnim = ObjectAnimator.ofFloat(back, "y", (Float)back.getTag(), -back.getHeight()).setDuration(TRANSITION_DURATION / 2);
                anim.playTogether(containerAnim, bufferAnim, overlayAnim, backAnim);
            }else {
                anim.playTogether(containerAnim, bufferAnim, overlayAnim);
            }
            anim.addListener(animListener);
            anim.start();
        }else {
            overlay.setBackgroundColor(FragmentStack.getColour());
            if (isBuffer) {
                moveNeutral(container);
                moveLeft(buffer);
            } else {
                moveNeutral(buffer);
                moveLeft(container);
            }
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            if(!FragmentStack.canPopFuture())
                back.setVisibility(View.INVISIBLE);
            if(finalCode != null)
                finalCode.run();
        }
        isBuffer = !isBuffer;
    }

    /**
     * Below API 11 frames are not moved, so moveLeft and moveRight both just hide a frame and
     * moveNeutral shows it.
     */
    public static void moveLeft(FrameLayout layout) {
        layout.setVisibility(View.GONE);
    }

    public static void moveNeutral(FrameLayout layout) {
        layout.setVisibility(View.VISIBLE);
    }

    public static void moveRight(FrameLayout layout) {
        layout.setVisibility(View.GONE);
    }

    /**
     *  Functions handling the motion of the device
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int i) { }

    @Override
    public void onSensorChanged(SensorEvent sensor) {
        // Events are forwarded only while the menu overlay is hidden and the top page has
        // the So-so identifier, which is the page cast to Soso.
        if(settingsBackground.getVisibility() != View.VISIBLE && FragmentStack.top.getIdentifier() == PageFragment.FRAGMENT_SOSO)
            ((Soso) FragmentStack.top).onSensorChanged(sensor);
    }

    /**
     *  Functions for receiving data back from the contact and image pickers
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // This branch reads a contact's name and number from the returned URI; results other than
        // RESULT_OK are ignored.
        if(request == 10978 && result == RESULT_OK) {
            Uri contactData = data.getData();
            Cursor cursor;
            // managedQuery is used below API 11, where the activity manages the cursor; later
            // versions query the content resolver directly and close the cursor themselves.
            if(Debug.getSDK() < 11)
                cursor = managedQuery(contactData, null, null, null, null);
            else
                cursor =  getContentResolver().query(contactData, null, null, null, null);
            // Only the first row is read, and a null or empty cursor adds nothing.
            // getColumnIndexOrThrow throws IllegalArgumentException if either column is missing.
            if(cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                String name = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
                String number = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
                // A contact whose name is already stored is skipped, even when its number differs.
                if(!DataStore.Contacts.containsName(name)) {
                    DataStore.Contacts.addContact(new Contacts.Contact(name, number));
                    // The Awful and contact settings pages are refreshed so they show the added
                    // contact.
                    if (FragmentStack.top.getIdentifier() == PageFragment.FRAGMENT_AWFUL)
                        ((Awful) FragmentStack.top).resume();
                    else if (FragmentStack.top.getIdentifier() == PageFragment.FRAGMENT_SETTINGS_CONTACTS)
                        ((SettingsContacts) FragmentStack.top).resume();
                }
            }
            if(cursor != null && Debug.getSDK() >= 11)
                cursor.close();
        }else if(request == 10182 && result == RESULT_OK) {
            // This branch queries DataStore.Images.mCapturedImageURI sorted by _ID descending, so
            // the first row has the highest _ID; its file path is passed as both arguments of
            // addImage.
            String[] columns = new String[] { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA };
            Cursor cursor;
            if(Debug.getSDK() < 11)
                cursor = managedQuery(DataStore.Images.mCapturedImageURI, columns, null, null, BaseColumns._ID + " DESC");
            else
                cursor = getContentResolver().query(DataStore.Images.mCapturedImageURI, columns, null, null, BaseColumns._ID + " DESC");
            if(cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                String realLocation = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
                DataStore.Images.addImage(realLocation, realLocation);
            }
            if(cursor != null && Debug.getSDK() >= 11)
                cursor.close();
        }
    }

}
