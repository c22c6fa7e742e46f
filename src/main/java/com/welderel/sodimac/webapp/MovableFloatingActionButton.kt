/*
 * Lets a floating action button be dragged around inside its parent while still acting as a button
 * on a tap. The down event records the grab offset. A move past the touch slop switches to
 * dragging and repositions the button within the parent. The up event clicks only when no drag
 * happened.
 */
package com.welderel.sodimac.webapp

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlin.math.abs

class MovableFloatingActionButton(context: Context, attrs: AttributeSet?) : FloatingActionButton(context, attrs) {

    val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    var offsetX = 0f
    var offsetY = 0f
    var dragging = false

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Screen-based raw coordinates minus the view position keep the grab point fixed
                // under the finger while the button moves.
                offsetX = event.rawX - x
                offsetY = event.rawY - y
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                val newX = event.rawX - offsetX
                val newY = event.rawY - offsetY
                // Only a move past the touch slop is a drag; anything less stays a tap.
                if (abs(newX - x) > touchSlop || abs(newY - y) > touchSlop) dragging = true
                if (dragging) {
                    val parent = parent as View
                    // Clamps x to 0..(parent.width - width). For example, a 1080-wide parent and a
                    // 168-wide button allow 0..912. The lower bound is applied last, so a parent
                    // narrower than the button pins x at 0.
                    x = newX.coerceAtMost((parent.width - width).toFloat()).coerceAtLeast(0f)
                    y = newY.coerceAtMost((parent.height - height).toFloat()).coerceAtLeast(0f)
                }
            }
            MotionEvent.ACTION_UP -> if (!dragging) performClick()
        }
        return true
    }
}
