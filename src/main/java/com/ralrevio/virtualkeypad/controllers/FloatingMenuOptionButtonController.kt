/*
 * Drives a FloatingActionMenu as an option menu: a tap on the main button vibrates, then either
 * runs the cancel listener and restores the normal look or toggles the menu. Options from either
 * add overload run their listener, collapse the menu, and show the pressed look when doCancel
 * holds, so the next main-button tap cancels. cancel and cancelListener come from
 * OptionButtonController.
 */
package com.ralrevio.virtualkeypad.controllers

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.widget.AbsListView

import com.ralrevio.virtualkeypad.views.FloatingActionMenu

class FloatingMenuOptionButtonController : OptionButtonController<FloatingActionMenu> {
    var vibe : Vibrator? = null
    constructor(button: FloatingActionMenu) : super(button){
        // The service may yield no vibrator, so vibe is nullable and vibrate then does nothing.
        vibe = button.context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
        menu.button.setOnClickListener {
            vibrate()
            if(doCancel()){
                // doCancel has just confirmed cancelListener is not null, so this !! does not
                // throw.
                cancelListener!!.invoke()
                menu.showNormal()
            }
            else{
                menu.toggle()
            }
        }

    }

    constructor(button: FloatingActionMenu, listView: AbsListView): this(button){
        menu.attachToGrid(listView)
    }


    override fun clear() {
        // Removes every child, then re-adds baseLayout, the one view kept across a clear.
        menu.removeAllViews()
        menu.addView(menu.baseLayout)
    }

    override fun add(name: String, listener: () -> Unit): OptionButtonController<*> {
        menu.addButton(name, View.OnClickListener{
            listener.invoke()
            menu.collapse()
            if(doCancel()){
                menu.showPressed()
            }
        })
        return this
    }

    fun add(v: View, listener: () -> Unit): OptionButtonController<*> {
        v.setOnClickListener{
            listener.invoke()
            menu.collapse()
            if(doCancel()){
                menu.showPressed()
            }
        }
        // Index 0 places the custom view before all existing children.
        menu.addView(v, 0)
        return this
    }

    fun vibrate(){
        // VibrationEffect needs API 26 (O); older devices use the plain millisecond overload with
        // the same 25 ms.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            vibe?.vibrate(VibrationEffect.createOneShot(25, VibrationEffect.DEFAULT_AMPLITUDE))
        else
            vibe?.vibrate(25L)
    }

    fun showBusy(isBusy : Boolean){
        menu.showBusy(isBusy)
    }
    override fun isActive(): Boolean {
        return menu.isExpanded
    }

    override fun close() {
        menu.collapse()
    }

    override fun reset() {
        menu.showNormal()
    }

    /**
     * True only when cancel mode is on and a cancel listener is set.
     */
    fun doCancel() : Boolean{
        return cancel && cancelListener != null
    }

    fun setNormalButton(bm : BitmapDrawable){
        menu.setButtonNormal(bm)
    }
}
