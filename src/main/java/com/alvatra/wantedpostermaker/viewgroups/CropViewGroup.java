/*
 * Stacks the first three children vertically, each spanning the full width: onMeasure sizes the
 * group and then its children, and onLayout places the children using those measured heights. With
 * fewer than three children nothing is measured or placed, and any children after the third are
 * ignored.
 */
package com.alvatra.wantedpostermaker.viewgroups;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class CropViewGroup extends ViewGroup {

    public CropViewGroup(Context context) {
        super(context);
    }

    public CropViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CropViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // First child is pinned to the top, second to the bottom, third fills the space between them.
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Positions come only from the sizes recorded in onMeasure, so layout relies on the
        // measure pass having run first.
        if (getChildCount() > 2) {
            View topChild = getChildAt(0);
            topChild.layout(0, 0, getMeasuredWidth(), topChild.getMeasuredHeight());

            View bottomChild = getChildAt(1);
            bottomChild.layout(0, getMeasuredHeight() - bottomChild.getMeasuredHeight(), getMeasuredWidth(), getMeasuredHeight());

            View middleChild = getChildAt(2);
            middleChild.layout(0, topChild.getMeasuredHeight(), getMeasuredWidth(), getMeasuredHeight() - bottomChild.getMeasuredHeight());
        }
    }

    // The third child gets the height left over after the top and bottom children.
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sets the group's own size first, because the third child's height below is derived from
        // getMeasuredHeight().
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (getChildCount() > 2) {
            measureChild(getChildAt(0), widthMeasureSpec, heightMeasureSpec);
            measureChild(getChildAt(1), widthMeasureSpec, heightMeasureSpec);
            // For example, a height of 1000 with top and bottom children of 200 and 150 leaves
            // 650, passed in the parent's height mode.
            measureChild(getChildAt(2), widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(getMeasuredHeight() -
                    (getChildAt(0).getMeasuredHeight() + getChildAt(1).getMeasuredHeight()), View.MeasureSpec.getMode(heightMeasureSpec)));
        }
    }
}
