/*
 * Places every non-GONE child inside a sub-rectangle of this view, given as percentages of its own
 * width and height, and centres each child there at its measured size. setPosition stores the four
 * percentages and asks for a new layout. onMeasure takes the size the parent offers and caps each
 * child at the sub-rectangle's size. onLayout recomputes the same rectangle from the final bounds
 * and places the children in it. Both passes read the same four fields with the same integer
 * formulas, which is what keeps a child's cap and its slot the same size.
 */
package org.bradarex.apprtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out in a rectangle given in percent of its own size, centred there at their
 * measured size.
 */
public class PercentFrameLayout extends ViewGroup {
    /**
     * Left and top edges of the sub-rectangle, in percent of this view's width and height; with
     * the 100% defaults below the rectangle is the whole view.
     */
    private int xPercent = 0;
    private int yPercent = 0;
    private int widthPercent = 100;
    private int heightPercent = 100;

    public PercentFrameLayout(Context context) {
        super(context);
    }

    public PercentFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PercentFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** All values are 0-100; (0, 0, 100, 100) is the whole layout. */
    public void setPosition(int xPercent, int yPercent, int widthPercent, int heightPercent) {
        this.xPercent = xPercent;
        this.yPercent = yPercent;
        this.widthPercent = widthPercent;
        this.heightPercent = heightPercent;
        // Without this the new rectangle would not be used until something else triggered a
        // measure and layout pass.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec's mode is ignored: the view always claims the full size it carries, whether the
        // mode is EXACTLY, AT_MOST or UNSPECIFIED.
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        // AT_MOST lets a child be smaller than its slot. Integer division truncates, so a width of
        // 1080 at 33% gives 35640 / 100 = 356 pixels.
        final int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width * widthPercent / 100, MeasureSpec.AT_MOST);
        final int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height * heightPercent / 100, MeasureSpec.AT_MOST);
        for (int i = 0; i < getChildCount(); ++i) {
            final View child = getChildAt(i);
            // GONE children are skipped here and in onLayout, so they take no space and keep their
            // old measurements.
            if (child.getVisibility() != GONE) {
                child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int width = right - left;
        final int height = bottom - top;
        // Example: a width of 1000 with xPercent 70 and widthPercent 25 gives subLeft 700 and
        // subWidth 250.
        final int subWidth = width * widthPercent / 100;
        final int subHeight = height * heightPercent / 100;
        final int subLeft = width * xPercent / 100;
        final int subTop = height * yPercent / 100;

        for (int i = 0; i < getChildCount(); ++i) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                final int childWidth = child.getMeasuredWidth();
                final int childHeight = child.getMeasuredHeight();
                // Continuing the example, a 200-pixel-wide child gets left 700 + (250 - 200) / 2 =
                // 725. A child measured wider than its slot gets a negative offset and overhangs
                // its slot equally on both sides.
                final int childLeft = subLeft + (subWidth - childWidth) / 2;
                final int childTop = subTop + (subHeight - childHeight) / 2;
                child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
            }
        }
    }
}
