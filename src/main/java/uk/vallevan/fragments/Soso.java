package uk.vallevan.fragments;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.hardware.SensorEvent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import uk.vallevan.ActivityMain;
import uk.vallevan.DataStore;
import uk.vallevan.Font;
import uk.vallevan.FragmentStack;
import uk.vallevan.R;
import uk.vallevan.widget.RoundedButton;
import uk.jalmevel.util.Debug;

/**
 * "So so... ?"
 * <p>
 * Expansion binding: fragment_soso (layout xml)
 * <br>
 * <br>
 * When the top of the scroll view is reached, scrolling further will pull the view
 * further down and up, similar to how iOS list views work.
 * <br>
 * <br>
 * If the quote view is scrolled a certain distance, refresh the quote on release.
 */
public class Soso extends PageFragment {

    /** How long the quote text takes to fade */
    private static final int FADE_DURATION = 500;

    /** How long the snap back to original position takes */
    private static final int FLING_DURATION = 200;

    /** How long the arrow's rotation takes */
    private static final int ROTATION_DURATION = 150;

    /** Layout that holds the quote text */
    private LinearLayout layout;

    private View arrow;

    /** TextView that holds the quote itself */
    private TextView quote;

    /** ScrollView that holds the quote */
    private ScrollView scroll;

    /** Keeps track of where the pull began once the user is at the top of the scroll view */
    private int initialY = -1;

    private int layoutTop = -1;

    /** A counter to keep track of which quote to display next if the user taps for a new quote */
    private int cursor = 0;

    /** When the last shake event took place, to prevent continuous refreshes */
    private long shakeTimer = 0;

    /** Boolean to stop tapping refreshing quotes while the animation is in progress */
    private boolean isAnimating = false;

    @Override
    public int getColour() {
        return Color.argb(255, 191, 168, 125);
    }

    @Override
    public int getEscapeVelocity() {
        return 500;
    }

    @Override
    public int getIdentifier() {
        return FRAGMENT_SOSO;
    }

    @Override
    public void destroy() {
        // Cleared so pending animation and sensor callbacks see null and stop touching the view.
        quote = null;
    }

    /**
     * Save the pull state, the index of the displayed quote in DataStore and the shake timer.
     * @param outState Bundle to store the data in
     */
    @Override
    public void saveInstanceState(Bundle outState) {
        super.saveInstanceState(outState);
        // The keys must match those read in restoreInstanceState. Missing keys read back as 0.
        outState.putInt("sosoInitialY", initialY);
        outState.putInt("sosoLayoutTop", layoutTop);
        outState.putInt("sosoCursor", cursor);
        outState.putLong("sosoShakeTimer", shakeTimer);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveInstanceState(outState);
    }

    /**
     * Retrieves and stores the data saved by {@link #saveInstanceState(Bundle)}
     * @param inState Bundle to get the data from, as created by {@link #saveInstanceState(Bundle)}
     */
    @Override
    public void restoreInstanceState(Bundle inState) {
        super.restoreInstanceState(inState);
        initialY = inState.getInt("sosoInitialY");
        layoutTop = inState.getInt("sosoLayoutTop");
        cursor = inState.getInt("sosoCursor");
        shakeTimer = inState.getLong("sosoShakeTimer");
    }

    /**
     * {@inheritDoc}
     */
    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_soso, container, false);
        // Restoring first means the cursor check below sees the saved index.
        if (savedInstanceState != null) restoreInstanceState(savedInstanceState);

        TextView heading = (TextView)v.findViewById(R.id.fragment_soso_text);
        heading.setTypeface(Font.regular());

        scroll = (ScrollView) v.findViewById(R.id.fragment_soso_scroll);
        layout = (LinearLayout)v.findViewById(R.id.fragment_soso_layout);
        arrow = v.findViewById(R.id.fragment_soso_arrow);

        quote = (TextView)v.findViewById(R.id.fragment_soso_quote);
        quote.setTypeface(Font.bold());

        // A missing or out-of-range saved index is replaced by a random one in [0, quote count).
        if (savedInstanceState == null || cursor < 0 || cursor >= DataStore.Quotes.getQuoteCount())
            cursor = (int)(Math.random()*DataStore.Quotes.getQuoteCount());

        quote.setText(DataStore.Quotes.getQuote(cursor));

        RoundedButton share = (RoundedButton)v.findViewById(R.id.fragment_soso_share);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Share().execute("");
            }
        });

        // setOverScrollMode exists only from API 9, hence the check.
        if (Debug.getSDK() >= 9)
            scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);

        TextView refresh = (TextView) v.findViewById(R.id.fragment_soso_refresh);
        refresh.setTypeface(Font.regular());

        // Below API 11 there are no property animators, so a tap on the refresh label replaces the
        // pull gesture.
        if (Debug.getSDK() < 11) {
            refresh.setText(ActivityMain.instance.getString(R.string.fragmentSosoTapRefresh));
            refresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refreshQuote();
                }
            });
            scroll.setOnTouchListener(new View.OnTouchListener() {
                @Override
                @SuppressLint("ClickableViewAccessibility")
                public boolean onTouch(View v, MotionEvent event) {
                    // The gesture detector can throw IllegalArgumentException on some events. It
                    // is logged and the touch still goes on to the ScrollView.
                    try {
                        ActivityMain.gesture.onTouchEvent(event);
                    } catch(IllegalArgumentException ex) {
                        ex.printStackTrace();
                    }
                    return false;
                }
            });
        } else {

            //Keep the scrollbar visible
            scroll.setScrollbarFadingEnabled(false);
            
            View.OnTouchListener fling = new View.OnTouchListener() {
                @Override
                @SuppressLint("ClickableViewAccessibility")
                public boolean onTouch(View v, MotionEvent event) {
                    AnimatorSet anim = new AnimatorSet();
                    // The pull is anchored on the first event seen while scrolled to the top.
                    // initialY stays -1 outside a pull, so the anchor is not reset mid-drag.
                    if (scroll.getScrollY() == 0 && initialY == -1) {                        
                        initialY = (int) event.getRawY();
                        layoutTop = layout.getTop();
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        // Ends the pull, so the next touch at the top starts a fresh anchor.
                        initialY = -1;
                        ObjectAnimator layAnim = ObjectAnimator.ofFloat(layout, "y", layout.getY(), layoutTop).setDuration(FLING_DURATION);
                        // Releasing with the layout below y 0 counts as a full pull. The refresh
                        // starts before the snap-back animation. A cancelled pull only snaps back.
                        if (layout.getY() > 0 && event.getAction() == MotionEvent.ACTION_UP)
                            refreshQuote();
                        // Puts the arrow back to its resting 270 degrees only if a pull turned it
                        // away.
                        if (arrow.getRotation() != 270)
                            anim.playTogether(layAnim, ObjectAnimator.ofFloat(arrow, "rotation", 90, 270).setDuration(ROTATION_DURATION));
                        else
                            anim.playTogether(layAnim);
                        anim.start();
                    } else if (scroll.getScrollY() == 0 && initialY != -1) {
                        //How far were we willing to pull above 0?
                        float pullY = event.getRawY() < initialY 
                                ? initialY 
                                : event.getRawY();
                        //Scale and power to something nice and simple
                        float pos = layoutTop + 0.5f * (float) Math.pow(pullY - initialY, 0.92f);
                        //Snap the view to the new fling position
                        ObjectAnimator.ofFloat(layout, "y", pos, pos).setDuration(0).start();
                        // The arrow flips to 90 once the layout crosses y 0, showing that
                        // releasing now will refresh. It flips back if the user pulls up again.
                        if (pos > 0 && arrow.getRotation() == 270) 
                            ObjectAnimator.ofFloat(arrow, "rotation", 270, 90).setDuration(ROTATION_DURATION).start();
                        else if (pos < 0 && arrow.getRotation() == 90) 
                            ObjectAnimator.ofFloat(arrow, "rotation", 90, 270).setDuration(ROTATION_DURATION).start();

                    }
                    //If the layout is not at the top, we have stolen the touch events from
                    //the scroll view
                    if (layout.getY() != layoutTop)
                        return true;
                    //Otherwise pass the touch to the gesture detector to read the fling velocity
                    try {
                        ActivityMain.gesture.onTouchEvent(event);
                    } catch(IllegalArgumentException ex) {
                        ex.printStackTrace();
                    }
                    return false;
                }
            };
            scroll.setOnTouchListener(fling);
        }
        return v;
    }

    public void onSensorChanged(SensorEvent event) {
        long now = Calendar.getInstance(Locale.getDefault()).getTime().getTime();
        // A shake is a sum of absolute axis values above 7; for example (4, 3, 1) gives 8. At
        // least FADE_DURATION ms must pass between refreshes. A null quote means the view was
        // destroyed.
        if (Math.abs(event.values[0]) + Math.abs(event.values[1]) + Math.abs(event.values[2]) > 7 && quote != null && now - shakeTimer > FADE_DURATION) {
            refreshQuote();
            shakeTimer = now;
        }
    }

    /**
     * Start a quick fade out -> change text -> fade in animation. Doesn't animate on API level < 11
     */
    @SuppressLint("NewApi")
    private void refreshQuote() {
        // The flag is set only when the fade-out actually starts. It is cleared when the fade-in
        // ends or is cancelled, or when the fade-out is cancelled.
        if (!isAnimating)
            if (Debug.getSDK() >= 11) {
                ObjectAnimator anim = ObjectAnimator.ofFloat(quote, "alpha", 1.0f, 0.0f).setDuration(FADE_DURATION);
                anim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        isAnimating = true;
                    }
                    @Override
                    public void onAnimationRepeat(Animator animation) { }
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // destroy() may have cleared quote while the fade-out ran. In that case
                        // the text change and fade-in are skipped.
                        if (quote != null) {
                            // The cursor wraps to 0 after the last quote, so repeated refreshes
                            // cycle through every quote in order.
                            cursor++;
                            if (cursor >= DataStore.Quotes.getQuoteCount())
                                cursor = 0;
                            quote.setText(DataStore.Quotes.getQuote(cursor));
                            ObjectAnimator anim = ObjectAnimator.ofFloat(quote, "alpha", 0.0f, 1.0f).setDuration(FADE_DURATION);
                            anim.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    isAnimating = true;
                                }
                                @Override
                                public void onAnimationRepeat(Animator animation) { }
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    isAnimating = false;
                                }
                                @Override
                                public void onAnimationCancel(Animator animation) {
                                    isAnimating = false;                
                                }
                            });
                            anim.start();
                        }
                    }
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        isAnimating = false;                
                    }
                });
                anim.start();
            } else {
                // No fade is run here; the text is swapped at once with the same wrap rule.
                cursor++;
                if (cursor >= DataStore.Quotes.getQuoteCount())
                    cursor = 0;
                quote.setText(DataStore.Quotes.getQuote(cursor));
            }
    }
    
    /**
     * Runs on a background thread. The Toast below is therefore posted to the UI thread.
     */
    private class Share extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String...post) {
            List<Intent> targetedShareIntents = new ArrayList<Intent>();
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            // If no activity handles text/plain, nothing happens at all, not even the Toast.
            List<ResolveInfo> resInfo = ActivityMain.instance.getPackageManager().queryIntentActivities(shareIntent, 0);
            if (!resInfo.isEmpty()){
                for (ResolveInfo resolveInfo : resInfo) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    // One package is left out of the choices by name.
                    if (!packageName.equals("com.facebook.katana")) {
                        Intent targetedShareIntent = new Intent(Intent.ACTION_SEND);
                        targetedShareIntent.setType("text/plain");
                        targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, "Inspirational Quote");
                        // The quote is read from the cursor when the task runs, so it is whichever
                        // quote is showing then.
                        targetedShareIntent.putExtra(Intent.EXTRA_TEXT, DataStore.Quotes.getQuote(cursor));
                        targetedShareIntent.setPackage(packageName);
                        targetedShareIntents.add(targetedShareIntent);
                    }
                }
                if (targetedShareIntents.size() > 0) {
                    // The last targeted intent becomes the chooser's main target. The rest are
                    // added as extra initial intents, so every remaining app appears once.
                    Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size() - 1), "Share");
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
                    FragmentStack.top.startActivity(chooserIntent);
                } else ActivityMain.instance.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        Toast.makeText(ActivityMain.instance, "Sorry, we couldn't find anything to open this with", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            return null;
        }
    }

}
