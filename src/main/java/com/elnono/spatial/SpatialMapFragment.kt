/*
 * Wraps the map fragment's view in a FrameLayout that reports each ACTION_DOWN event to an
 * optional TouchListener before dispatching it normally. onCreateView stores the map's view,
 * places it inside the wrapper and returns the wrapper as the fragment's root, while getView hands
 * back the inner map view instead. Until setTouchListener is called, touches pass through
 * unreported.
 */
package com.elnono.spatial

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.gms.maps.SupportMapFragment

class SpatialMapFragment : SupportMapFragment() {

    private var baseView: View? = null
    private var touchLayer: TouchFrameLayout? = null
    private var touchListener: TouchListener? = null

    override fun getView(): View? {
        // Hand out the map's own view rather than the touch wrapper
        return baseView
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        parent: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        baseView = super.onCreateView(inflater, parent, savedInstanceState)
        touchLayer = TouchFrameLayout(requireActivity())
        touchLayer?.addView(baseView)

        return touchLayer
    }

    fun setTouchListener(listener: TouchListener) {
        touchListener = listener
    }

    inner class TouchFrameLayout(context: Context) : FrameLayout(context) {

        override fun dispatchTouchEvent(event: MotionEvent): Boolean {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> touchListener?.onTouch(event)
            }

            // Returning the parent's result keeps the map's own gestures working, since the
            // listener only observes the event and cannot consume it.
            return super.dispatchTouchEvent(event)
        }
    }

    interface TouchListener {
        fun onTouch(event: MotionEvent)
    }
}
