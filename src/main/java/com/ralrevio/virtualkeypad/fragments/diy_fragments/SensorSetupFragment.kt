/*
 * Shows a tutorial step where the sensor-setup layout is inflated and its attach-sensors animation
 * is started. The step finishes only when the user taps the confirm button; the video button calls
 * showVideo with videoUrl.
 */
package com.ralrevio.virtualkeypad.fragments.diy_fragments

import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.ralrevio.virtualkeypad.R

class SensorSetupFragment : TutorialFragment() {

    internal val videoUrl = "https://media.vendor.example/uploads/videos/sensor_setup.mp4"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = (inflater.inflate(R.layout.sensor_setup_layout, container, false))

        (view.findViewById<ImageView>(R.id.attach_sensors_graphic).
                drawable as AnimationDrawable).start()

        // Resolving the inherited deferred with null signals completion of this step, carrying no
        // result value.
        view.findViewById<View>(R.id.sensors_confirmed_button).setOnClickListener { deferred.resolve(null) }
        view.findViewById<View>(R.id.watch_video).setOnClickListener { showVideo(videoUrl) }

        return view
    }

}
