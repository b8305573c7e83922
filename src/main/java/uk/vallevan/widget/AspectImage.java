/*
 * Lets ImageView measure first, then replaces only the height so that the padded content area
 * keeps the drawable's width-to-height ratio.
 */
package uk.vallevan.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view whose height follows its width in the proportions of its drawable.
 */
public class AspectImage extends ImageView {

    public AspectImage(Context context) {
        super(context);
    }

    public AspectImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The superclass pass has to run first, because the width it settles is the one the height
        // is derived from.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Drawable drawable = getDrawable();
        // A missing drawable, or one with no intrinsic width (a colour drawable reports -1), keeps
        // the superclass's measure; the check also stops a division by zero.
        if (drawable != null && drawable.getIntrinsicWidth() > 0) {
            int width = getMeasuredWidth();
            int inner = width - getPaddingLeft() - getPaddingRight();
            // Only the width inside the padding is scaled. For example, width 320 with 10 padding
            // on each side gives 300, and a 400×200 drawable then gives 300*200/400 = 150, plus
            // the top and bottom padding. Integer division truncates, and the height spec is
            // ignored.
            int height = inner * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
            setMeasuredDimension(width, height + getPaddingTop() + getPaddingBottom());
        }
    }
}
