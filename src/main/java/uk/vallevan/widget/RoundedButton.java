/*
 * Draws a button as a rounded rectangle whose ends are semicircles, filled with the text colour
 * or, when that colour is transparent, outlined with a dotted white stroke. The label is drawn in
 * white through a StaticLayout, cut to its first line when it wraps; the cut text is cached in a
 * field that onSizeChanged and onTextChanged empty so the next onDraw cuts it again. onMeasure
 * sets up the text paint, so it must run before onDraw. Each compound drawable gets a height taken
 * from the right padding and is centred vertically; left and right ones also keep their aspect
 * ratio.
 */
package uk.vallevan.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.Button;

import uk.vallevan.ActivityMain;
import uk.vallevan.Font;

/**
 * A button with the corners rounded.
 * <p>
 * If the text colour is transparent, a dotted white outline is drawn instead of a filled button.
 * Long text is cut to a single line, and left and right compound drawables are scaled to fit.
 */
public class RoundedButton extends Button {

    /**
     * Layout of the cut text, reused across draws; set to null whenever the text is cut again so
     * it is rebuilt from the new text.
     */
    private StaticLayout staticLayout = null;
    private TextPaint textPaint = new TextPaint();
    private int height = 0;
    /**
     * An empty value means onDraw must cut the label again before drawing.
     */
    private String text = "";
    private Paint paint = new Paint();
    private RectF rect = new RectF();
    /**
     * Stamps a circle of radius 2 every 20 pixels along the outline, moved along the path without
     * rotating.
     */
    private PathDashPathEffect dashPattern;

    public RoundedButton(Context context) {
        super(context);
        dashPattern = new PathDashPathEffect(makeCircle(2), 20, 0, PathDashPathEffect.Style.TRANSLATE);
        constructor();
    }

    public RoundedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        dashPattern = new PathDashPathEffect(makeCircle(2), 20, 0, PathDashPathEffect.Style.TRANSLATE);
        constructor();
    }

    public RoundedButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        dashPattern = new PathDashPathEffect(makeCircle(2), 20, 0, PathDashPathEffect.Style.TRANSLATE);
        constructor();
    }

    /**
     * Removes the platform background so only the shape drawn in onDraw shows.
     */
    public void constructor() {
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(getTextSize());
        if (ActivityMain.instance != null)
            textPaint.setTypeface(Font.regular());
        height = heightMeasureSpec;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        text = "";
    }

    @Override
    protected void onTextChanged(CharSequence label, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(label, start, lengthBefore, lengthAfter);
        text = "";
    }

    /**
     * The circle is centred on the origin, so each stamp sits centred on the outline.
     */
    private Path makeCircle(float radius) {
        Path p = new Path();
        p.moveTo(0, 0);
        p.addCircle(0, 0, radius, Path.Direction.CW);
        p.close();
        return p;
    }

    @SuppressLint("DrawAllocation")
    @Override
    public void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        int half = height/2;
        int quarter = height/4;
        if (width > 0 && height > 0) {
            canvas.drawARGB(0, 0, 0, 0);
            //If text colour is not initialised, draw a dotted white outline instead of
            //filling the button
            if (getTextColors().getDefaultColor() == Color.TRANSPARENT) {
                paint.setColor(Color.WHITE);
                paint.setStyle(Paint.Style.STROKE);
                paint.setPathEffect(dashPattern);
                paint.setStrokeWidth(2.0f);
                // Insets the outline so the 2 pixel stroke is not clipped: for a height of 40, top
                // is 2 and bottom is 36.
                rect.left = paint.getStrokeWidth();
                rect.top = paint.getStrokeWidth();
                rect.bottom = height - paint.getStrokeWidth()*2.0f;
                rect.right = width - paint.getStrokeWidth()*2.0f;
            } else {
                paint.setColor(getTextColors().getDefaultColor());
                paint.setStyle(Paint.Style.FILL);
                paint.setPathEffect(null);
                rect.top = 0.0f;
                rect.left = 0.0f;
                rect.bottom = height;
                rect.right =  width;
            }
            // A radius of half the height gives round ends, for example 20 for a 40 pixel button.
            canvas.drawRoundRect(rect, half, half, paint);
            
            //Cut the text to the first line if it does not fit. A new label or size empties text,
            //so it is cut again here.
            if (text.length() == 0) {
                // Spaces become underscores so the layout wraps at the width rather than at word
                // boundaries, and the length stays the same so line offsets match the label. The
                // width leaves 1.5 times the right padding, for example 200 minus 30 gives 170.
                staticLayout = new StaticLayout(getText().toString().replace(" ", "_"), textPaint, width - (int)(getPaddingRight() * 1.5f), Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);
                if (staticLayout.getLineCount() > 1) {
                    // If the first line ends at offset 12, the first 11 characters are kept and
                    // U+FFFD is added as the cut marker.
                    text = getText().toString().substring(0, staticLayout.getLineEnd(0)-1).concat("\ufffd");
                } else {
                    text = getText().toString();
                }
                // Forces the layout below to be rebuilt from the cut text rather than the
                // measuring text.
                staticLayout = null;
            }
            if (staticLayout == null)
                staticLayout = new StaticLayout(text, textPaint, width - (int)(getPaddingRight() * 1.5f), Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);
            // Centres the text block vertically in the button.
            int y = height/2 - staticLayout.getHeight()/2;

            canvas.save();
            // Shifts the text by 0.75 of the right padding, half of what was taken from the layout
            // width, so the text stays horizontally centred.
            canvas.translate(getPaddingRight()*0.75f, y);
            staticLayout.draw(canvas);
            canvas.restore();

            if (getCompoundDrawables() != null)
                for (int i = 0; i < 4; i++) {
                    if (getCompoundDrawables()[i] != null) {
                        Rect bounds = getCompoundDrawables()[i].getBounds();
                        float oldHeight = bounds.bottom - bounds.top;
                        // With a right padding of 40, the inset is 10, the new height is 20, and
                        // the scale is 20 divided by the old height.
                        int inset = getPaddingRight() / 4;
                        bounds.top = inset;
                        bounds.bottom = getPaddingRight() - inset;
                        float scale = (bounds.bottom - bounds.top) / oldHeight;
                        //Centre the drawable vertically
                        int drawableHeight = bounds.bottom - bounds.top;
                        // Centres the drawable on the vertical midpoint, which is half.
                        bounds.top = half - drawableHeight / 2;
                        bounds.bottom = drawableHeight / 2 + half;
                        if (i == 0) {
                            // The left drawable's width is scaled by the same factor and placed at
                            // the inset from the left edge.
                            bounds.right = (int) ((bounds.right - bounds.left) * scale) + inset;
                            bounds.left = inset;
                        } else if (i == 2) {
                            // The right drawable ends at the inset from the right edge; top and
                            // bottom drawables keep their horizontal bounds.
                            bounds.left = (int) (width - ((bounds.right - bounds.left) * scale + inset));
                            bounds.right = width - inset;
                        }
                        getCompoundDrawables()[i].setBounds(bounds);
                        getCompoundDrawables()[i].draw(canvas);
                    }
                }
        }
    }


}
