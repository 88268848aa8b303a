/*
 * Plays the doorbell flash animation on the install screen and completes the step when the user
 * taps continue.
 */
package com.ralrevio.virtualkeypad.fragments.doorbell_fragments

import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.ralrevio.virtualkeypad.R

class InstallDoorbellStep: BluetoothFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.install_doorbell_layout, container, false)

        // The layout's image must hold an AnimationDrawable, since the casts fail otherwise.
        val graphic = (view?.findViewById<ImageView>(R.id.doorbell_flash_graphic) as ImageView).drawable as AnimationDrawable
        graphic.start()

        // Listener for the continue button
        view.findViewById<View>(R.id.continue_button)?.setOnClickListener {
            // Resolving deferred with an empty Bundle passes no values on from this step.
            deferred.resolve(Bundle())
        }

        return view
    }
}
