/*
 * A ViewPager whose touch handlers both return false, so it never intercepts touches from its
 * children and never consumes swipes itself. User touches therefore cannot move between pages.
 */
package com.veldevan.mamba.intro

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class NotScrollableViewPager : ViewPager {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    //Block the user interaction to not allow swiping pages.

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return false
    }
}
