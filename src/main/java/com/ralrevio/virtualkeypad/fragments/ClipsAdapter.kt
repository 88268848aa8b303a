/*
 * Supplies the rows of the fragment's clips list, reading records straight from the fragment's
 * clipsList, so the fragment owns the data and calls notifyDataSetChanged after changing it. Each
 * row shows an icon, the doorbell name, the event type and a start time shifted into the
 * doorbell's zone. It also loads a small thumbnail through the fragment's uiTryTo helper while a
 * spinner runs. The thumbnail's view_key tag holds the row's start time, so a recycled row ignores
 * a load begun for its previous record. The share button sends the full image through a cache
 * file, and tapping the row opens playback.
 */
package com.ralrevio.virtualkeypad.fragments

import android.content.Intent
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.FileProvider

import com.ralrevio.virtualkeypad.HikDoorbellPlaybackActivity
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.managers.HikvisionDoorbellManager
import com.ralrevio.virtualkeypad.managers.SpinnerManager
import com.ralrevio.virtualkeypad.managers.unspin
import com.ralrevio.virtualkeypad.models.HikvisionDoorbell.HikEvent
import com.ralrevio.virtualkeypad.models.HikvisionDoorbell.HikEzDeviceRecord

import java.io.File
import java.io.FileOutputStream

import org.jetbrains.anko.setTextResource
import org.jetbrains.anko.support.v4.startActivity
import org.joda.time.DateTime

internal class ClipsAdapter(private val fragment: HikDoorbellDisplayFragment) : BaseAdapter() {
    override fun getItem(position: Int): HikEzDeviceRecord {
        return fragment.clipsList[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return fragment.clipsList.size
    }

    /**
     * Adds emptyView as a footer only when the list is empty and no footer exists yet, so repeated
     * calls don't stack duplicates; with no doorbell, footers are left untouched.
     */
    override fun notifyDataSetChanged() {
        super.notifyDataSetChanged()
        if (fragment.doorbell == null) {
            return
        }
        if (isEmpty) {
            if (fragment.clipsListView.footerViewsCount == 0) {
                fragment.clipsListView.addFooterView(fragment.emptyView)
            }
        } else {
            fragment.clipsListView.removeFooterView(fragment.emptyView)
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = getItem(position)
        // A non-null convertView is a reused row that may still show the previous record's
        // thumbnail, hidden views or spinner, so it is reset below.
        val isRecycled = convertView != null
        val rowView =
            convertView ?: LayoutInflater.from(fragment.context)
                .inflate(R.layout.hik_device_record, parent, false)
        val iconText = rowView.findViewById<TextView>(R.id.icon)
        // Button-press events get the chime icon; any other type, or a missing event, gets the
        // running icon.
        iconText.setTextResource(
            if (item.event?.messageType === HikEvent.MessageType.BUTTONPRESS) R.string.dmpicon_chime else R.string.dmpicon_running
        )
        val nameText = rowView.findViewById<TextView>(R.id.name_view)
        nameText.text = fragment.doorbell?.name
        val typeText = rowView.findViewById<TextView>(R.id.type_view)
        val res = item.event?.messageType?.resource
        // Event types without a string resource hide the label with GONE, so it takes no space in
        // the row.
        if (res == null) {
            typeText.visibility = View.GONE
        } else {
            typeText.visibility = View.VISIBLE
            typeText.setTextResource(res)
        }
        val dateText = rowView.findViewById<TextView>(R.id.date_view)
        // The time is converted to the doorbell's zone before formatting, for example "3/4/21
        // 09:15 PM"; with no start time the date text is set to null.
        val date = item.startTime
            ?.withZone(fragment.doorbell?.timeZone)
            ?.toString("M/d/yy hh:mm a")
        dateText.text = date
        val shareButton = rowView.findViewById<View>(R.id.share_button)
        val thumbnail = rowView.findViewById<ImageView>(R.id.thumbnail)

        // Reset to default unloaded state
        if (isRecycled) {
            shareButton.visibility = View.VISIBLE
            thumbnail.visibility = View.VISIBLE
            thumbnail.setImageBitmap(null)
            thumbnail.unspin()
        }

        fragment.doorbell?.let { db ->
            if (db.isPortrait()) {
                // Use a different weight for portrait doorbells
                val vparms = thumbnail.layoutParams as LinearLayout.LayoutParams
                vparms.weight = 0.8f
                thumbnail.layoutParams = vparms
                thumbnail.invalidate()
            }
        }
        // The tag is set before loading starts so both callbacks can check it. A row reused for a
        // 10:05 clip no longer matches a load begun for the 10:00 clip.
        thumbnail.setTag(
            R.id.view_key,
            item.startTime.toString() // key identifying this thumb
        )
        fragment.uiTryTo({
            // Show spin animation while loading
            SpinnerManager.spin(thumbnail)
            // A null thumbnail makes the thumbnail and share button invisible while keeping their
            // space, so row layout stays the same.
            val thumb = HikvisionDoorbellManager.getPhoto(item.event?.imageFile?.small)
            if (thumbnail.getTag(R.id.view_key) == item.startTime.toString()) {
                if (thumb != null) {
                    thumbnail.setImageBitmap(thumb)
                    thumbnail.visibility = View.VISIBLE
                    shareButton.visibility = View.VISIBLE
                } else {
                    thumbnail.visibility = View.INVISIBLE
                    shareButton.visibility = View.INVISIBLE
                }
            }
            // Make sure this view is still waiting
            if (thumbnail.getTag(R.id.view_key) == item.startTime.toString() && thumb != null) {
                thumbnail.setImageBitmap(thumb)
            }
        }, {
            // Make sure this view is still waiting
            if (thumbnail.getTag(R.id.view_key) == item.startTime.toString()) {
                // The spinner is stopped only while the tag still matches, so a spinner started
                // for a newer record on this view keeps running.
                SpinnerManager.unspin(thumbnail)
            }
        })
        shareButton.setOnClickListener {
            // The dialog stays up while the full image downloads; both blocks passed to uiTryTo
            // dismiss it.
            val dialog = SpinnerManager.spinDialog(fragment.activity!!)

            // Download Image
            fragment.uiTryTo({
                // Download full sized image
                val lg = HikvisionDoorbellManager.getPhoto(item.event?.imageFile?.full)
                // Dismiss dialog
                dialog.dismiss()
                // Open share chooser using temp file
                val date = DateTime(item.event?.unixMilliSeconds)
                // The name comes from the event's time, so sharing the same event again reuses and
                // overwrites one cache file.
                val temp = File(fragment.requireActivity().cacheDir, "$date.jpeg")
                if (!temp.exists()) {
                    temp.createNewFile()
                }
                // Opening the stream truncates the file; if the download returned null, nothing is
                // written and the file stays empty.
                FileOutputStream(temp).use { out -> lg?.compress(Bitmap.CompressFormat.JPEG, 100, out) }
                // The authority is the package name plus ".fileprovider" and must match a
                // FileProvider declared by the app that covers the cache directory.
                val uri = FileProvider.getUriForFile(
                    fragment.requireActivity(),
                    fragment.activity?.packageName + ".fileprovider", temp
                )
                val share = Intent(Intent.ACTION_SEND)
                share.type = "image/jpeg"
                share.putExtra(Intent.EXTRA_STREAM, uri)
                fragment.startActivity(Intent.createChooser(share, fragment.activity?.getString(R.string.send_to)))
            }, {
                // quit if error downloading
                dialog.dismiss()
            })
        }
        rowView.setOnClickListener {
            // An absent full snapshot path is passed as an empty string rather than left out.
            fragment.startActivity<HikDoorbellPlaybackActivity>(
                "doorbell" to fragment.doorbell!!,
                "record" to item.record!!,
                "snapshot_url" to (item.event?.imageFile?.full ?: "")
            )
        }
        return rowView
    }
}
