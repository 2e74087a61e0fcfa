/*
 * Frame layout that reports each touch event passing through it to an optional delegate before
 * normal dispatch. This lets the host react to touches without consuming them.
 */
package com.selviza.stockvalueanalyzerpro;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MyFrameLayout extends FrameLayout {
    
    public interface LayoutTuched
    {
        void LayoutTouched();
    }

    public LayoutTuched layoutTuchedDelegate;
    public MyFrameLayout(Context context) {
        super(context);
    }

    public MyFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The delegate is called for every event, whether down, move or up. The default dispatch still
     * decides the return value, so children receive the touch as usual.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        if (layoutTuchedDelegate!=null)
        {
            layoutTuchedDelegate.LayoutTouched();
        }

        return super.dispatchTouchEvent(ev);
    }
}
