/*
 * A FrameLayout that, once given a positive aspect ratio, rewrites its measure specs so the area
 * inside the padding matches that width-to-height ratio by shrinking whichever side is too long.
 * setAspectRatio stores the ratio and requests a layout, and onMeasure applies it on the next
 * pass.
 */
package com.pelvevik.trivia;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AspectFrameLayout extends FrameLayout
{
    /**
     * Width divided by height; -1 marks it unset, and any value not above zero leaves measuring
     * unchanged.
     */
    private double aspectRatio;

    public AspectFrameLayout(Context context)
    {
        super(context);
        aspectRatio = -1.0D;
    }

    public AspectFrameLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        aspectRatio = -1.0D;
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (aspectRatio > 0.0D)
        {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            int horizontalPadding = getPaddingLeft() + getPaddingRight();
            int verticalPadding = getPaddingTop() + getPaddingBottom();
            int contentWidth = width - horizontalPadding;
            int contentHeight = height - verticalPadding;
            // relative difference between the wanted and the available aspect ratio
            double aspectDiff = aspectRatio / ((double)contentWidth / (double)contentHeight) - 1.0D;
            // A ratio within 1% of the available space keeps the parent's specs as given.
            if (!(Math.abs(aspectDiff) < 0.01D))
            {
                // Positive aspectDiff means the space is too tall for the ratio, so height shrinks.
                // For example, ratio 1.5 with 300x300 of content space gives aspectDiff = 0.5 and a
                // height of 200.
                if (aspectDiff > 0.0D)
                {
                    contentHeight = (int)(contentWidth / aspectRatio);
                } else
                {
                    // Too wide: for ratio 1.0 and 400x200 of content space, aspectDiff is -0.5 and
                    // the width becomes 200.
                    contentWidth = (int)(contentHeight * aspectRatio);
                }
                // Padding is added back and both specs become EXACTLY, so children measure against
                // the fitted size.
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(contentWidth + horizontalPadding, MeasureSpec.EXACTLY);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(contentHeight + verticalPadding, MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setAspectRatio(double ratio)
    {
        if (ratio < 0.0D)
        {
            throw new IllegalArgumentException();
        }
        // Zero is accepted and turns the fitting off; a layout is requested only when the value
        // actually changes.
        if (aspectRatio != ratio)
        {
            aspectRatio = ratio;
            requestLayout();
        }
    }
}
