/*
 * Shows one camera clip so its name and protect flag can be edited, and lets the user step to
 * neighbouring clips of the same camera, download it or delete it. init reads the Clip from the
 * launching intent, wires the views and buttons, then hands the clip to setClip, which renders it
 * as a video fragment or an image and updates the navigation buttons. Edits are written through
 * ClipManager.update by bowOut whenever the user leaves or switches clips. The bowing flag keeps
 * saves from overlapping, and leaving through back or delete returns the shown clip's id as the
 * result.
 */
package com.ralrevio.virtualkeypad

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.Toast

import com.ralrevio.virtualkeypad.api.APIError
import com.ralrevio.virtualkeypad.fragments.VideoPlayerFragment
import com.ralrevio.virtualkeypad.helpers.ViewHelper
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.managers.ClipManager
import com.ralrevio.virtualkeypad.managers.SpinnerManager
import com.ralrevio.virtualkeypad.models.video_models.Clip
import com.loopj.android.image.SmartImageView

import org.jetbrains.anko.toast

//edit or delete a camera clip.
class ClipEditActivity: ExtendedActivity() {
    override var contentViewId = R.layout.activity_clip_edit
    override var lockScreen = false
    internal lateinit var clip: Clip
    internal var nextButton: View? = null
    internal var prevButton: View? = null
    internal var downloadButton: View? = null
    internal var deleteButton: View? = null
    internal var nameView: EditText? = null
    internal var protectSwitch: Switch? = null
    /**
     * True while a save started by bowOut is pending; bowOut returns false during that time, so
     * back, next and previous do nothing until it clears.
     */
    internal var bowing: Boolean = false //bow out - on exit

    override fun init() {
        //report
        Logger.log(Logger.Level.ANALYTICS, "Video", "View Camera Clip SecureCom")

        //show api error
        handle(APIError::class.java) { toast(it.message.toString()); true }

        //handle back buttons
        findViewById<View>(R.id.back_button)?.setOnClickListener { onBackPressed() }

        //get extras
        val args = intent?.extras
        // An absent extra gives null and closes the activity before any view is wired, so clip is
        // never read uninitialised by later handlers.
        val c = args?.getSerializable("clip") as Clip?
        if (c == null) {
            finish()
            return
        }
        clip = c

        //get views
        nameView = findViewById(R.id.name)
        protectSwitch = findViewById(R.id.protect_switch)
        protectSwitch?.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                Logger.log(Logger.Level.ANALYTICS, "Video", "Protect Clip SecureCom")
            }
        }

        //handle buttons
        downloadButton = findViewById<View>(R.id.download_button)
        downloadButton?.setOnClickListener { download() }
        nextButton = findViewById<View>(R.id.next_button)
        // Navigation runs inside uiTryTo because toNext and toPrevious suspend through bowOut.
        nextButton?.setOnClickListener { uiTryTo { toNext() } }
        prevButton = findViewById<View>(R.id.prev_button)
        prevButton?.setOnClickListener { uiTryTo { toPrevious() } }
        deleteButton = findViewById<View>(R.id.delete_button)
        deleteButton?.setOnClickListener {
            val dialog = ProgressDialog(this)
            dialog.show()
            // The first block deletes the clip and closes with its id as the result; the second
            // block is where the progress dialog is dismissed.
            uiTryTo({
                //delete it
                ClipManager.delete(clip)

                //finish
                tearDown()
            }, {
                //stop spinner
                dialog.dismiss()
            })
        }

        //show it
        setClip(clip, false)
    }

    private fun download() {
        //ensure permission
        require(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            //report
            Logger.log(Logger.Level.ANALYTICS, "Video", "Share Clip")

            //get clip url
            val uri = Uri.parse(clip.url)

            //create request
            val request = DownloadManager.Request(uri)
            // The extension is the text after the URL's last dot when it has at most five
            // characters, else mp4; for example ".../clip.jpg" gives "<app name>/<clip name>.jpg",
            // while ".../clip.mp4?t=abcdef" gives the piece "mp4?t=abcdef", which is too long, so
            // mp4 is used.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, getString(R.string.app_name) + "/${clip.name}.${clip.url.split(".").lastOrNull()?.takeIf { it.length <= 5 } ?: "mp4"}")
            request.allowScanningByMediaScanner()
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

            //queue it
            val manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            manager.enqueue(request)

            //notify
            Toast.makeText(this, R.string.downloading_clip, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onBackPressed() {
        //bow out then close
        uiTryTo { if (bowOut())
            tearDown()
        }
    }

    internal fun tearDown() {
        //return the clip id to the caller
        val result = Intent()
        // After next or previous this is the id of the clip now shown, which can differ from the
        // clip that launched the activity.
        result.putExtra("clipId", clip.id)
        setResult(Activity.RESULT_OK, result)
        finish()
    }

    /**
     * Returns true when nothing changed or once a save has been started, and false only while an
     * earlier save is pending. The non-null assertions require init to have found both views.
     */
    internal suspend fun bowOut(): Boolean {
        //prevent duplicate bowing / saving
        if (bowing) return false

        //get changes
        val name = nameView!!.text.toString()
        val protect = protectSwitch!!.isChecked

        //ensure changes exist
        if (name == clip.name && protect == clip.flagged) return true

        //make dialog
        val dialog = SpinnerManager.spinDialog(this, R.string.saving)

        //lock
        bowing = true

        //update local
        clip.name = name
        // The clip's fields are changed before the backend call so that update sends the new
        // values.
        clip.flagged = protect

        //guarantee unlock
        uiTryTo({
            //save on backend
            ClipManager.update(clip)
        }, {
            //done bowing
            bowing = false

            //stop spinner
            dialog.cancel()
        })
        return true
    }

    /**
     * With swap false an existing "clip" fragment is kept, so only the first call builds the media
     * area; swap true always rebuilds it for the new clip.
     */
    fun setClip(c: Clip, swap: Boolean) {
        //set
        clip = c

        //set text
        if (nameView != null) nameView!!.setText(clip.name)
        if (protectSwitch != null) protectSwitch!!.isChecked = clip.flagged

        //add player on first call or when swapping
        if (supportFragmentManager.findFragmentByTag("clip") == null || swap) {
            //get view
            val view = ViewHelper.find<SmartImageView>(this, R.id.snapshot_view)

            //handle video vs image
            val trans = supportFragmentManager.beginTransaction()
            // Only the exact content type video/mp4 gets the player; any other type is shown as an
            // image in the snapshot view.
            if (clip.contentType == "video/mp4") {
                //create fragment
                val fragment = VideoPlayerFragment()
                //create arguments with the clip url
                val args = Bundle()
                args.putSerializable("url", clip.url)
                fragment.arguments = args

                //hide other view
                view?.visibility = View.GONE

                //add fragment
                trans.replace(R.id.clip_fragment_holder, fragment, "clip")
            }
            else {
                //show other view
                view?.visibility = View.VISIBLE

                //set image
                view?.setImageUrl(clip.url)

                //remove player
                if (supportFragmentManager.findFragmentByTag("clip") != null) {
                    val fragment = supportFragmentManager.findFragmentByTag("clip")
                    trans.remove(fragment!!)
                }
            }
            // Allows committing even after the activity's state was saved, where a plain commit
            // would throw.
            trans.commitAllowingStateLoss()
        }

        //set next button state
        val index = ClipManager.getClipIndex(clip.cameraId, clip)
        // Assumes ClipManager already holds a list for this camera; a missing entry throws here.
        val clips = ClipManager.clips[clip.cameraId]!!
        // Next moves toward the start of the list. With three clips, index 0 greys out next and
        // index 2 greys out previous. Only the background changes, and the click handlers still
        // run but stop at the same bounds.
        val nextIndex = index - 1
        if (nextIndex < 0) {
            nextButton?.setBackgroundResource(R.drawable.rounded_disabled_background)
        }
        else {
            nextButton?.setBackgroundResource(R.drawable.blue_button)
        }
        var prevIndex = index + 1
        if (prevIndex >= clips.size) {
            prevButton?.setBackgroundResource(R.drawable.rounded_disabled_background)
        }
        else {
            prevButton?.setBackgroundResource(R.drawable.blue_button)
        }
    }

    internal suspend fun toNext() {
        //get clips and index then go to next
        val clips = ClipManager.clips
        val list = clips[clip.cameraId]!!
        val index = ClipManager.getClipIndex(clip.cameraId, clip)
        val nextIndex = index - 1
        // At index 0 there is no next clip, so the press does nothing.
        if (nextIndex >= 0) {
            // Pending edits to the current clip are saved before switching. The switch is skipped
            // while an earlier save is still running.
            if (bowOut()) setClip(list[nextIndex], true)
        }
    }

    internal suspend fun toPrevious() {
        //get clips and index then go to previous
        val clips = ClipManager.clips
        val list = clips[clip.cameraId]!!
        val index = ClipManager.getClipIndex(clip.cameraId, clip)
        val prevIndex = index + 1
        // Mirrors toNext toward the end of the list; at the last index the press does nothing.
        if (prevIndex < list.size) {
            if (bowOut()) setClip(list[prevIndex], true)
        }
    }
}
