/*
 * Builds and fills row and tile views for favorites, video channels, doors and events. favorite
 * and channelItem inflate a new view that the caller adds to the parent; the other methods bind
 * into a view passed in, so they suit recycled rows. Before an async load starts, the binding
 * stores a key under R.id.view_key on the view. The coroutine then runs on the main dispatcher and
 * writes its result only if that key still matches, so a view reused for another item keeps its
 * new content. The two eventRow overloads share the date, photo and message steps; one decides the
 * "add card" button itself and the other hands it to a ClientEventHandler.
 */
package com.ralrevio.virtualkeypad.helpers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.ralrevio.virtualkeypad.ClientEventHandler
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.EventManager
import com.ralrevio.virtualkeypad.managers.PersonsManager
import com.ralrevio.virtualkeypad.managers.SpinnerManager
import com.ralrevio.virtualkeypad.managers.UserCodesManager
import com.ralrevio.virtualkeypad.models.Credential
import com.ralrevio.virtualkeypad.models.Door
import com.ralrevio.virtualkeypad.models.Event
import com.ralrevio.virtualkeypad.models.Favorite
import com.ralrevio.virtualkeypad.models.video_models.PlayableVideoStream
import com.ralrevio.virtualkeypad.models.video_models.VideoChannel
import com.ralrevio.virtualkeypad.tabs.UsersTab
import com.ralrevio.virtualkeypad.UserEditActivity
import com.ralrevio.virtualkeypad.UserOverviewActivity

import java.util.regex.Pattern

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundResource

object ViewBuilder {
    val VIEW_DATA = 1100007708

    /**
     * Inflates partial_favorite without attaching it (attachToRoot false), so the caller must add
     * it; the icon glyph comes from the favorite's appIcon through ViewHelper.setIcon.
     */
    fun favorite(f: Favorite, inflater: LayoutInflater, parent: ViewGroup): View {
        val v = inflater.inflate(R.layout.partial_favorite, parent, false)
        val name = ViewHelper.find(v, R.id.name) as TextView
        name.text = f.name
        val icon = ViewHelper.find(v, R.id.icon) as TextView
        ViewHelper.setIcon(icon, f.appIcon)
        return v
    }

    /**
     * Reuses the favorite layout for a video channel; the icon text is cleared, so only the name
     * shows.
     */
    fun channelItem(c: VideoChannel, inflater: LayoutInflater, parent: ViewGroup): View {
        val v = inflater.inflate(R.layout.partial_favorite, parent, false)
        val name = ViewHelper.find(v, R.id.name) as TextView
        name.text = c.name
        val icon = ViewHelper.find(v, R.id.icon) as TextView
        icon.text = ""
        return v
    }

    /**
     * The two buttons act as halves of one toggle. The lock half is highlighted only for status
     * "LOCKED" and the unlock half only for "UNLOCKED", so states such as "LOCK", "UNLOCK" or
     * "ACCESS" show both halves off.
     */
    fun doorRow(d: Door, v: View, midLockdown: Boolean) {
        val name = ViewHelper.find(v, R.id.name) as TextView
        val lockButton = ViewHelper.find(v, R.id.lock_button) as TextView
        val unlockButton = ViewHelper.find(v, R.id.unlock_button) as TextView
        name.text = d.name
        // The highlighted look uses the "on" drawable, the control background and elevation 10;
        // unlock() and the false branch of enableUnlock reset to the "off" drawable, the plain
        // background and elevation 0.
        fun lock() {
            lockButton.backgroundResource = R.drawable.toggle_right_on
            lockButton.backgroundColor = Colors.get(R.color.control_background)
            lockButton.setTextColor(Colors.get(R.color.high_contrast_text))
            lockButton.elevation = 10f
        }

        fun unlock() {
            lockButton.backgroundResource = R.drawable.toggle_right_off
            lockButton.backgroundColor = Colors.get(R.color.background)
            lockButton.setTextColor(Colors.get(R.color.high_contrast_text))
            lockButton.elevation = 0f
        }

        fun enableUnlock(flag: Boolean) {
            if (flag) {
                unlockButton.backgroundResource = R.drawable.toggle_left_on
                unlockButton.backgroundColor = Colors.get(R.color.control_background)
                unlockButton.setTextColor(Colors.get(R.color.high_contrast_text))
                unlockButton.elevation = 10f
            } else {
                unlockButton.backgroundResource = R.drawable.toggle_left_off
                unlockButton.backgroundColor = Colors.get(R.color.background)
                unlockButton.setTextColor(Colors.get(R.color.high_contrast_text))
                unlockButton.elevation = 0f
            }
        }

        if ("LOCKED" == d.status) lock() else unlock()
        enableUnlock("UNLOCKED" == d.status)
        val status = ViewHelper.find(v, R.id.status) as TextView

        // During a lockdown every public door reads "locking" whatever its reported status, while
        // the buttons above still show the real status.
        if (midLockdown && d.isPublic) {
            status.visibility = View.VISIBLE
            status.setText(R.string.locking)
            return
        }

        status.visibility = View.VISIBLE
        // An unrecognized status string blanks the text, but the status view stays visible.
        when (d.status) {
            "UNLOCK" -> status.setText(R.string.unlocking)
            "LOCKED" -> status.setText(R.string.locked)
            "LOCK" -> status.setText(R.string.locking)
            "UNLOCKED" -> status.setText(R.string.unlocked)
            "ACCESS" -> status.setText(R.string.accessing)
            else -> status.text = ""
        }
    }

    /**
     * Binds into an existing tile: the black placeholder and spinner show at once, and the
     * snapshot loads later in a coroutine on the main dispatcher.
     */
    fun channelBox(context: Context, channel: PlayableVideoStream, v: View) {
        val textView = v.findViewById<TextView>(R.id.name)
        val icon = v.findViewById<TextView>(R.id.icon)
        icon.text = ""
        val background = ViewHelper.find(v, R.id.background) as ImageView
        textView.text = channel.name
        textView.setTextColor(Colors.get(R.color.white_text))
        background.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.black_placeholder))
        SpinnerManager.spin(background)
        // The tag lets the coroutine tell whether the tile was rebound before the snapshot
        // arrived; it is compared by identity (===), so only this exact channel object counts.
        background.setTag(R.id.view_key, channel)
        GlobalScope.launch(Dispatchers.Main) {
            try {
                val image = channel.getSnapshot()
                val imageDrawable = BitmapDrawable(context.resources, image)
                if (background.getTag(R.id.view_key) === channel) {
                    background.setImageDrawable(imageDrawable)
                }
            } catch (e: Throwable) {
                // Any failure, including one from getSnapshot, shows the unable-to-load image,
                // again only if the tile still belongs to this channel.
                if (background.getTag(R.id.view_key) === channel) {
                    background.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.unable_to_load_image))
                }
            } finally {
                // Runs on success and on failure, pairing the spin call above; it runs even when
                // the tile has since been rebound.
                SpinnerManager.unspin(background)
            }
        }
    }

    /**
     * previousEvent is the row above, or null for the first row, and only decides whether the date
     * header shows.
     */
    fun eventRow(event: Event, previousEvent: Event?, v: View, fallback: Bitmap?) {
        // The event id as a string is the row's key; the photo and action coroutines compare
        // against it before changing the row.
        v.setTag(R.id.view_key, event.eventId.toString())

        val dateText = v.findViewById<TextView>(R.id.dateText)
        val date = event.dateTime.toString(event.displayFormat)
        dateText.text = date
        // The header shows when there is no previous event or when the two formatted dates differ;
        // both are formatted with this event's displayFormat, so two events that give the same
        // date string share one header.
        v.findViewById<View>(R.id.date_break).visibility = if (previousEvent == null || previousEvent.dateTime.toString(event.displayFormat) != date) View.VISIBLE else View.GONE
        val imageView = v.findViewById<ImageView>(R.id.photo_view)
        val imageUrl = event.imageUrl

        if (imageUrl == null || imageUrl.toString().isBlank()) {
            imageView.setImageBitmap(fallback)
        } else {
            // The fallback is set first, so a reused row does not keep the previous event's photo
            // while the download runs.
            imageView.setImageBitmap(fallback)
            GlobalScope.launch(Dispatchers.Main) {
                try {
                    val photo = PersonsManager.getPhoto(imageUrl)
                    if (v.getTag(R.id.view_key) == event.eventId.toString()) {
                        imageView.setImageBitmap(photo)
                    }
                } catch (e: Exception) {
                    // photo could not be loaded; the view is left as it is
                }
            }
        }

        // Collapses each run of whitespace, newlines included, into one space; the text is shown
        // that way, and the code regex below matches on it.
        val message = Regex("\\s+").replace(event.message, " ")
        val actionButton = v.findViewById<View>(R.id.action_button)
        actionButton.visibility = View.GONE

        // The "add card" button is offered only for invalid-code events while the users tab is
        // available; otherwise it stays hidden.
        if (Event.SubCategory.INVALID_CODE == event.subcategory && UsersTab.available()) {
            GlobalScope.launch(Dispatchers.Main) {
                try {
                    // Sends the current system id, or 0 when none is selected, together with the
                    // event id; the reply decides whether the button may appear.
                    val show = EventManager.doShowClientEvent(ControlSystemsManager.currentSystem?.id ?: 0, event.eventId)
                    // Stops if the row now shows another event, so the button is never set up on
                    // the wrong row.
                    if (v.getTag(R.id.view_key).toString() != event.eventId.toString()) return@launch
                    val actionButton = v.findViewById<TextView>(R.id.action_button)
                    if (show) {
                        // Matches digits followed directly by one or more dots at the end of the
                        // message: "Invalid code 1234..." gives "1234", and any character after
                        // the dots gives no match.
                        val regex = Regex("\\d+(?=\\.+\$)")
                        val result = regex.find(message)
                        if (result != null) {
                            val value = result.value
                            // A code is offered only if its length is one of the allowed lengths;
                            // for example "1234" needs 4 in codeLength().
                            if (UserCodesManager.codeLength().contains(value.length)) {
                                actionButton.setText(R.string.add_card)
                                actionButton.visibility = View.VISIBLE
                                actionButton.setOnClickListener {
                                    MainScope().launch(Dispatchers.Main) {
                                        // Builds a new code and badge, fills them from the invalid
                                        // event (event id, panel id and the captured digits) and
                                        // opens the user overview with them.
                                        val (code, badge) = UserEditActivity.createCode()
                                        code.isFromInvalid = true
                                        code.invalidEventId = event.eventId
                                        code.invalidEventPanelId = ControlSystemsManager.currentSystem?.id ?: 0
                                        code.code = value
                                        badge.type = Credential.Type.badge
                                        try {
                                            UserOverviewActivity.create(v.context, code, badge)
                                        } catch (e: Exception) {
                                            // ignored
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        actionButton.visibility = View.GONE
                    }
                } catch (e: Exception) {
                    // ignored; the action button stays hidden
                }
            }
        } else {
            v.findViewById<View>(R.id.action_button).visibility = View.GONE
        }

        val eventText = v.findViewById<TextView>(R.id.event)
        // Matches times such as "9:05 PM" or "12:30 AM"; the hour may have one or two digits.
        val pm = Pattern.compile("[0-9]{1,2}:[0-9]{2} (AM|PM)")
        val m = pm.matcher(message)
        // When no time is found, group() throws IllegalStateException. That is logged, and the
        // plain message set here stays.
        eventText.text = message
        m.find()
        try {
            val time = m.group()
            val spanText = SpannableStringBuilder(message)
            val bss = StyleSpan(Typeface.BOLD)
            val fcs = ForegroundColorSpan(Colors.get(R.color.black_text))
            // Both spans cover characters 0 up to the time's length, for example 0 to 7 for "9:05
            // PM".
            spanText.setSpan(bss, 0, time.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            spanText.setSpan(fcs, 0, time.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            eventText.text = spanText
        } catch (e: Exception) {
            Logger.log(Logger.Level.ERROR, "APIError: Event", e.message, e)
        }
    }

    /**
     * Works like the other eventRow except for the date header and the action button, which are
     * handled as described below.
     */
    fun eventRow(event: Event, previousEvent: Event?, v: View, fallback: Bitmap?, clientEventHandler: ClientEventHandler) {
        v.setTag(R.id.view_key, event.eventId.toString())

        val dateText = v.findViewById<TextView>(R.id.dateText)
        val date = event.dateTime.toString(event.displayFormat)
        dateText.text = date
        // The header shows when the previous event falls on a different day of the year; only
        // dayOfYear is compared, so the year plays no part.
        v.findViewById<View>(R.id.date_break).visibility = if (previousEvent == null || previousEvent.dateTime.dayOfYear() != event.dateTime.dayOfYear()) View.VISIBLE else View.GONE
        val imageView = v.findViewById<ImageView>(R.id.photo_view)
        val imageUrl = event.imageUrl

        if (imageUrl == null || imageUrl.toString().isBlank()) {
            imageView.setImageBitmap(fallback)
        } else {
            imageView.setImageBitmap(fallback)
            GlobalScope.launch(Dispatchers.Main) {
                try {
                    val photo = PersonsManager.getPhoto(imageUrl)
                    if (v.getTag(R.id.view_key) == event.eventId.toString()) {
                        imageView.setImageBitmap(photo)
                    }
                } catch (e: Exception) {
                    // photo could not be loaded; the view is left as it is
                }
            }
        }

        val message = Regex("\\s+").replace(event.message, " ")
        val actionButton = v.findViewById<View>(R.id.action_button)
        actionButton.visibility = View.GONE

        // The button is hidden just before this call, so the handler always starts from a hidden
        // button and decides what to show for this event and row.
        clientEventHandler.handleClientEvent(event, v)

        val eventText = v.findViewById<TextView>(R.id.event)
        val pm = Pattern.compile("[0-9]{1,2}:[0-9]{2} (AM|PM)")
        val m = pm.matcher(message)
        eventText.text = message
        m.find()
        try {
            val time = m.group()
            val spanText = SpannableStringBuilder(message)
            val bss = StyleSpan(Typeface.BOLD)
            val fcs = ForegroundColorSpan(Colors.get(R.color.black_text))
            spanText.setSpan(bss, 0, time.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            spanText.setSpan(fcs, 0, time.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            eventText.text = spanText
        } catch (e: Exception) {
            Logger.log(Logger.Level.ERROR, "APIError: Event", e.message, e)
        }
    }
}
