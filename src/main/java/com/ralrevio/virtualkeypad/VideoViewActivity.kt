/*
 * Shows a video by hosting a VideoPlayerFragment in root_view and passing it the intent's "url"
 * extra under the same key.
 */
package com.ralrevio.virtualkeypad

import android.os.Bundle

import androidx.annotation.LayoutRes

import com.ralrevio.virtualkeypad.fragments.VideoPlayerFragment

class VideoViewActivity : ApplicationActivity() {
    override var lockScreen = false

    @LayoutRes
    override var contentViewId: Int = R.layout.activity_video_view

    override fun init() {
        val url = intent.getStringExtra("url")

        // If a fragment tagged "video" already exists, none is added, so repeated init calls never
        // stack a second player.
        if (supportFragmentManager.findFragmentByTag("video") != null) {
            return
        }

        val transaction = supportFragmentManager.beginTransaction()
        val fragment = VideoPlayerFragment()
        val args = Bundle()

        args.putSerializable("url", url)
        fragment.arguments = args

        transaction.add(R.id.root_view, fragment, "video")
        // Unlike commit, this does not throw if the activity's state has already been saved.
        transaction.commitAllowingStateLoss()
    }
}
