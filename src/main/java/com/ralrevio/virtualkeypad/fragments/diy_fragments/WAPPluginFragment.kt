/*
 * Shows the plug-in step for the wireless access point. The step's graphic runs a frame animation.
 * The confirm button resolves the deferred from run(), and the video link plays a clip through
 * showVideo.
 */
package com.ralrevio.virtualkeypad.fragments.diy_fragments

import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.ralrevio.virtualkeypad.R

class WAPPluginFragment: TutorialFragment() {


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val layout: View = inflater.inflate(R.layout.wap_plugin_layout, container, false)

        val image: ImageView = layout.findViewById(R.id.plug_in_wap_graphic)
        // The cast requires the image's drawable, as set in the layout, to be an
        // AnimationDrawable, or it throws ClassCastException.
        val animation: AnimationDrawable = image.drawable as AnimationDrawable
        animation.start()

        val check: View = layout.findViewById(R.id.keypad_confirmed_button)
        check.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                deferred.resolve(null)
            }

        })

        val video: View = layout.findViewById(R.id.watch_video)
        video.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                showVideo(videoUrl)
            }

        })

        return layout
    }

    /**
     * Initialized at construction, so it is set before either click listener can read it.
     */
    internal val videoUrl: String = "https://videos.example/uploads/videos/gateway_bridge.mp4"
}
