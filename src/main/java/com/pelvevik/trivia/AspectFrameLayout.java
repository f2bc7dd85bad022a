package com.pelvevik.trivia;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AspectFrameLayout extends FrameLayout
{
    /**
     * Any value not above zero leaves measuring to FrameLayout; it starts at -1 until
     * setAspectRatio is called.
     */
    private double aspectRatio;

    public AspectFrameLayout(Context context)
    {
        super(context);
        aspectRatio = -1.0D;
    }

    public AspectFrameLayout(Context context, AttributeSet attributeset)
    {
        super(context, attributeset);
        aspectRatio = -1.0D;
    }

    protected void onMeasure(int i, int j)
    {
        if (aspectRatio > 0.0D)
        {
            int k = MeasureSpec.getSize(i);
            int l = MeasureSpec.getSize(j);
            int horizontalPadding = getPaddingLeft() + getPaddingRight();
            int verticalPadding = getPaddingTop() + getPaddingBottom();
            int i1 = k - horizontalPadding;
            int j1 = l - verticalPadding;
            // relative difference between the wanted and the available aspect ratio
            double d = aspectRatio / ((double)i1 / (double)j1) - 1.0D;
            // Within 1% of the wanted ratio the incoming specs are passed on unchanged.
            if (!(Math.abs(d) < 0.01D))
            {
                // Positive d means the space is too tall for the ratio, so height shrinks. For
                // example, ratio 1.5 with 300x300 of content space gives d = 0.5 and a height of
                // 200.
                if (d > 0.0D)
                {
                    j1 = (int)(i1 / aspectRatio);
                } else
                {
                    i1 = (int)(j1 * aspectRatio);
                }
                // Both sizes are forced with EXACTLY, with the padding added back.
                i = MeasureSpec.makeMeasureSpec(i1 + horizontalPadding, 0x40000000);
                j = MeasureSpec.makeMeasureSpec(j1 + verticalPadding, 0x40000000);
            }
        }
        super.onMeasure(i, j);
    }

    /**
     * Negative values throw; zero is accepted and turns resizing off, since onMeasure needs a
     * ratio above zero.
     */
    public void setAspectRatio(double d)
    {
        if (d < 0.0D)
        {
            throw new IllegalArgumentException();
        }
        if (aspectRatio != d)
        {
            aspectRatio = d;
            requestLayout();
        }
    }
}
