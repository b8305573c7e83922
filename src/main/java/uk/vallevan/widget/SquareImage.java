/*
 * Measures as a plain ImageView, then forces the height to equal the measured width, whatever
 * height the parent offered.
 */
package uk.vallevan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view that is always as tall as it is wide.
 */
public class SquareImage extends ImageView {

    public SquareImage(Context context) {
        super(context);
    }

    public SquareImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The superclass measure settles the width first; a fixed or wrapped height from the
        // layout is still overridden, so 200 wide becomes 200 tall.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
}
