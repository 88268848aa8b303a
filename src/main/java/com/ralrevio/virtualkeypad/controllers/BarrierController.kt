/*
 * Binds one barrier operator's row view to a shared BarrierOperator model. The constructor looks
 * up the child widgets, wires the open, close and retry taps through the ErrorHandler, and paints
 * the starting state. A tap changes the model's status or loading flags, then repaints while
 * BarrierOperatorManager is told about the change and while the movement is watched. updateView is
 * the only method that touches the widgets. It reads status, cacheStatus, loading, position and
 * changing() from the model, so a change to the model shows on screen only after updateView runs.
 */
package com.ralrevio.virtualkeypad.controllers

import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.ralrevio.virtualkeypad.ErrorHandler
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.helpers.Colors
import com.ralrevio.virtualkeypad.helpers.ViewHelper
import com.ralrevio.virtualkeypad.managers.BarrierOperatorManager
import com.ralrevio.virtualkeypad.models.BarrierOperator

/**
 * The handler parameter is not kept as a property; only the click listeners built in init capture
 * it.
 */
class BarrierController(val view: View, val barrier:BarrierOperator, handler:ErrorHandler) {

    /**
     * Taken once here and reused on every repaint for resources, strings and the icon font.
     */
    val context = view.context!!
    /**
     * These are unchecked casts, so a layout missing one of these ids, or holding another widget
     * type under it, fails when the controller is built rather than on a later update.
     */
    val name = view.findViewById(R.id.name) as TextView
    val icon = view.findViewById(R.id.icon) as ImageView
    val status = view.findViewById(R.id.status) as TextView
    val retry: TextView = view.findViewById(R.id.retry) as TextView
    val open = view.findViewById(R.id.open_button) as TextView
    val close = view.findViewById(R.id.close_button) as TextView

    /**
     * Clears loading first so that, if changing() reports movement, updateView plays the animation
     * instead of the retrieving text. The upper-case values still match updateView's checks
     * because it lower-cases status before comparing.
     */
    suspend fun setStatus(doOpen:Boolean) {
        barrier.loading = false
        barrier.status = if (doOpen) "OPEN" else "CLOSED"
        updateBarrier()
    }

    suspend fun updateBarrier() {
        // Set before the first repaint because updateView returns early on ERROR; without this,
        // the controls would stay hidden behind the retry button.
        barrier.cacheStatus = "PENDING";
        updateView();
        // The pending repaint happens before this call, so the toggles already show the requested
        // state.
        BarrierOperatorManager.uiUpdate(barrier);
        // Repaints on every progress report and once more when watching ends, whatever the
        // outcome. The always lambda's parameters are unused, and its barrier parameter shadows
        // the property.
        BarrierOperatorManager.watchMovement(barrier).progress {
            updateView()
        }.always { state, barrier, exception ->
            updateView()
        };
    }

    init {

        open.setOnClickListener(object:View.OnClickListener {
            override fun onClick(view: View?) {
            // All three buttons send their work through handler.uiTryTo in the same way.
            handler.uiTryTo { setStatus(true) } }
        });

        close.setOnClickListener(object:View.OnClickListener {
            override fun onClick(view: View?) {
            handler.uiTryTo { setStatus(false) } }
        });

        retry.setOnClickListener(object:View.OnClickListener {
            override fun onClick(view: View?) {
            handler.uiTryTo {
                    BarrierOperatorManager.refresh(barrier);
                    // Set after refresh, so the next repaint shows the retrieving text while the
                    // door reports movement.
                    barrier.loading = true
                    try {
                        BarrierOperatorManager.watchMovement().progress {
                            // Loading can only go from true to false within one watch. For
                            // example, reports of PENDING, PENDING, OK give true, true, false, and
                            // a later PENDING leaves it false.
                            barrier.loading = barrier.loading && barrier.cacheStatus == "PENDING"
                            updateView()
                        }
                    } catch (e:Exception){
                        // do nothing
                    } finally {
                        // Runs after normal completion and after a swallowed exception, so the
                        // view always ends on the model's latest state.
                        updateView()
                    }
            } }
        });

        // Paints the model's current state as soon as the listeners are in place.
        updateView();
    }

    private fun updateView(){

        // Throws if status is null. The toggle styling comes before the error check, so the
        // buttons follow status even when the error branch returns early. An "opening" or
        // "closing" status matches neither test, so both buttons get the off style.
        if (barrier.status!!.toLowerCase() == "open") {
            open.setBackgroundResource(R.drawable.toggle_top_on_accent)
            open.setTextColor(Colors.get(R.color.white))
            open.setElevation(10.0f)
        } else {
            open.setBackgroundResource(R.drawable.toggle_top_off_alt)
            open.setTextColor(Colors.get(R.color.black))
            open.setElevation(0.0f)
        }

        if (barrier.status!!.toLowerCase() == "closed") {
            close.setBackgroundResource(R.drawable.toggle_bottom_on_accent)
            close.setTextColor(Colors.get(R.color.white))
            close.setElevation(10.0f)
        } else {
            close.setBackgroundResource(R.drawable.toggle_bottom_off_alt)
            close.setTextColor(Colors.get(R.color.black))
            close.setElevation(0.0f)
        }
        name.text = barrier.name
        status.visibility = View.VISIBLE


        // The error branch leaves the icon untouched, so it keeps whatever was last drawn.
        if (barrier.cacheStatus == "ERROR") {
            retry.visibility = View.VISIBLE
            (view.findViewById(R.id.controls_layout) as View).visibility = View.GONE
            status.visibility = View.VISIBLE
            status.setText(R.string.not_responding)
            status.setTextColor(Colors.get(R.color.warning))
            return
        }

        // Undoes the error branch's visibility changes once cacheStatus is no longer ERROR.
        retry.visibility = View.GONE
        (view.findViewById(R.id.controls_layout) as View).visibility = View.VISIBLE


        // Resets a warning color left by the error branch or by the else case below.
        status.setTextColor(Colors.get(R.color.high_contrast_text))

        // The font is fetched again on every repaint.
        val icons= ResourcesCompat.getFont(context, R.font.dmpicons)
        val textcolor = Colors.get(R.color.high_contrast_text);
        when (barrier.status!!.toLowerCase()) {
            "open", "opening" -> {
                // changing() decides between the moving and resting pictures. While loading, only
                // one static frame and the retrieving text are shown.
                if (barrier.changing()) {
                    if (barrier.loading) {
                        status.setText(R.string.retrieving)
                        icon.setImageDrawable(BitmapDrawable(context.resources, ViewHelper.drawText(context, context.getString(R.string.dmpicon_garage_door_1), 70, textcolor, false, false, icons)))
                    } else {
                        // Seven frames at 200 ms each make 1.4 s per pass. AnimationDrawable
                        // repeats by default, so the pass loops until another drawable replaces
                        // it.
                        val frameAnimation = AnimationDrawable()
                        frameAnimation.addFrame(BitmapDrawable(context.resources, ViewHelper.drawText(context, context.getString(R.string.dmpicon_garage_door_1), 70, textcolor, false, false, icons)), 200)
                        frameAnimation.addFrame(BitmapDrawable(context.resources, ViewHelper.drawText(context, context.getString(R.string.dmpicon_garage_door_2), 70, textcolor, false, false, icons)), 200)
                        frameAnimation.addFrame(BitmapDrawable(context.resources, ViewHelper.drawText(context, context.getString(R.string.dmpicon_garage_door_3), 70, textcolor, false,false,icons)), 200)
                        frameAnimation.addFrame(BitmapDrawable(context.resources, ViewHelper.drawText(context, context.getString(R.string.dmpicon_garage_door_4), 70, textcolor, false,false,icons)), 200)
                        frameAnimation.addFrame(BitmapDrawable(context.resources, ViewHelper.drawText(context, context.getString(R.string.dmpicon_garage_door_5), 70, textcolor, false,false,icons)), 200)
                        frameAnimation.addFrame(BitmapDrawable(context.resources, ViewHelper.drawText(context, context.getString(R.string.dmpicon_garage_door_6), 70, textcolor, false,false,icons)), 200)
                        frameAnimation.addFrame(BitmapDrawable(context.resources, ViewHelper.drawText(context, context.getString(R.string.dmpicon_garage_door), 70, textcolor, false,false,icons)), 200)

                        icon.setImageDrawable(frameAnimation)
                        (icon.drawable as AnimationDrawable).start()
                        status.setText(R.string.opening)
                    }
                } else {
                    icon.setImageDrawable(BitmapDrawable(context.resources, ViewHelper.drawText(context, context.getString(R.string.dmpicon_garage_door_1), 70,textcolor, false,false,icons)))
                    status.setText(R.string.open)
                }
            }
            "closed", "closing" -> {
                if (barrier.changing()) {
                    if (barrier.loading) {
                        status.setText(R.string.retrieving)
                        icon.setImageDrawable(BitmapDrawable(context.resources, ViewHelper.drawText(context, context.getString(R.string.dmpicon_garage_door_1), 70, textcolor,false,false, icons)))
                    } else {
                        // The same seven frames as the opening branch, played in reverse order.
                        val frameAnimation = AnimationDrawable()
                        frameAnimation.addFrame(BitmapDrawable(context.resources, ViewHelper.drawText(context, context.getString(R.string.dmpicon_garage_door), 70, textcolor,false,false, icons)), 200)
                        frameAnimation.addFrame(BitmapDrawable(context.resources, ViewHelper.drawText(context, context.getString(R.string.dmpicon_garage_door_6), 70, textcolor, false,false,icons)), 200)
                        frameAnimation.addFrame(BitmapDrawable(context.resources, ViewHelper.drawText(context, context.getString(R.string.dmpicon_garage_door_5), 70, textcolor,false,false, icons)), 200)
                        frameAnimation.addFrame(BitmapDrawable(context.resources, ViewHelper.drawText(context, context.getString(R.string.dmpicon_garage_door_4), 70, textcolor, false,false,icons)), 200)
                        frameAnimation.addFrame(BitmapDrawable(context.resources, ViewHelper.drawText(context, context.getString(R.string.dmpicon_garage_door_3), 70, textcolor,false,false, icons)), 200)
                        frameAnimation.addFrame(BitmapDrawable(context.resources, ViewHelper.drawText(context, context.getString(R.string.dmpicon_garage_door_2), 70, textcolor,false,false, icons)), 200)
                        frameAnimation.addFrame(BitmapDrawable(context.resources, ViewHelper.drawText(context, context.getString(R.string.dmpicon_garage_door_1), 70, textcolor, false, false, icons)), 200)
                        icon.setImageDrawable(frameAnimation)
                        (icon.drawable as AnimationDrawable).start()
                        status.setText(R.string.closing)
                    }
                } else {
                    icon.setImageDrawable(BitmapDrawable(context.resources, ViewHelper.drawText(context, context.getString(R.string.dmpicon_garage_door), 70,textcolor,false,false, icons)))
                    status.setText(R.string.closed)
                }
            }
            "stopped" -> {
                status.setText(R.string.stopped)
                // Position buckets: 1–24 gives frame 5, 25–49 gives frame 4, 50–74 gives frame 3,
                // and 75 or more gives frame 2. For example, 60 draws frame 3. Zero or a negative
                // value also falls back to frame 3.
                if (barrier.position > 0) {
                    if (barrier.position < 25)
                        icon.setImageDrawable(BitmapDrawable(context.resources, ViewHelper.drawText(context, context.getString(R.string.dmpicon_garage_door_5), 70,textcolor, false,false, icons)))
                    else if (barrier.position < 50)
                        icon.setImageDrawable(BitmapDrawable(context.resources, ViewHelper.drawText(context, context.getString(R.string.dmpicon_garage_door_4), 70,textcolor,false,false, icons)))
                    else if (barrier.position < 75)
                        icon.setImageDrawable(BitmapDrawable(context.resources, ViewHelper.drawText(context, context.getString(R.string.dmpicon_garage_door_3), 70,textcolor,false,false, icons)))
                    else
                        icon.setImageDrawable(BitmapDrawable(context.resources, ViewHelper.drawText(context, context.getString(R.string.dmpicon_garage_door_2), 70, textcolor,false,false,icons)))
                } else {
                    status.setText(R.string.stopped)
                    icon.setImageDrawable(BitmapDrawable(context.resources, ViewHelper.drawText(context, context.getString(R.string.dmpicon_garage_door_3), 70, textcolor,false, false,icons)))
                }
            }
            "unknown" -> {
                // An unknown status shows the stopped text with frame 2.
                status.setText(R.string.stopped)
                icon.setImageDrawable(BitmapDrawable(context.resources, ViewHelper.drawText(context, context.getString(R.string.dmpicon_garage_door_2), 70, textcolor,false,false,icons)))
            }
            else -> {
                // Any other status value shows the not-responding text in the warning color,
                // overriding the reset made above.
                status.setText(R.string.not_responding)
                status.setTextColor(Colors.get(R.color.warning))
                icon.setImageDrawable(BitmapDrawable(context.resources, ViewHelper.drawText(context, context.getString(R.string.dmpicon_garage_door_2), 70,textcolor,false, false,icons)))
            }
        }
    }

}
