/*
 * Keeps a RelativeLayout square by measuring it with the smaller of the two offered sizes in both
 * directions.
 */
package com.garvenex.radio.ui.control;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

@SuppressWarnings({"unused", "NullableProblems"})
public class SquaredRelativeLayout extends RelativeLayout
{
    public SquaredRelativeLayout(Context context) {
        super(context);
    }

    public SquaredRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquaredRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The whole smaller spec, mode included, is passed for both axes. For example, an offer of
        // 400 wide by 300 high measures the layout as 300 by 300.
        if (width > height) super.onMeasure(heightMeasureSpec, heightMeasureSpec);
        else super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

}
