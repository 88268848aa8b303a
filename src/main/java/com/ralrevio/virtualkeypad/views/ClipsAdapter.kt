/*
 * Shows one video channel's clips in a ListView, newest first, with a date header above the first
 * clip of each day; rows are built in code with Anko. The data lives in ClipManager's per-channel
 * cache, and every notifyDataSetChanged copies and re-sorts it before the base class redraws.
 * Scrolling near the end and pull-to-refresh both go through load, which runs a suspending fetch
 * inside activity.uiTryTo, drives the spinner and repopulates the list. In select mode each row
 * has a checkbox backed by the selected set; otherwise tapping a row opens ClipEditActivity and
 * marks that clip as active.
 */
package com.ralrevio.virtualkeypad.views

import android.content.Intent
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ListView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.ralrevio.virtualkeypad.ApplicationActivity
import com.ralrevio.virtualkeypad.ClipEditActivity
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.helpers.Colors
import com.ralrevio.virtualkeypad.helpers.Fonts
import com.ralrevio.virtualkeypad.helpers.TimeHelper
import com.ralrevio.virtualkeypad.managers.ClipManager
import com.ralrevio.virtualkeypad.models.video_models.Clip
import com.ralrevio.virtualkeypad.models.video_models.VideoChannel

import java.util.Collections
import java.util.Comparator

import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.checkBox
import org.jetbrains.anko.dip
import org.jetbrains.anko.include
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

class ClipsAdapter (private val activity: ApplicationActivity, private val channel: VideoChannel,
                    internal var parentListView: ListView, internal var parentSwipeLayout: androidx.swiperefreshlayout.widget.SwipeRefreshLayout) : BaseAdapter() {

    /**
     * The !! throws at construction if the channel has no device; the device's time zone is used
     * for every date and time shown.
     */
    private val device = channel.device!!
    var clips = ArrayList<Clip>()
    /**
     * Membership is checked with contains on clips that populate reloads from ClipManager, so it
     * depends on how Clip defines equality.
     */
    val selected = mutableSetOf<Clip>()
    /**
     * Turning select off empties the selection. The notify rebuilds every row, so checkboxes
     * appear or disappear at once.
     */
    var select: Boolean = true
        set(value) {
            field = value
            if (!value)
                selected.clear()
            notifyDataSetChanged()
        }
    /**
     * Zero means no row is highlighted, unless a clip actually has id 0.
     */
    private var activeClipId: Long = 0
    /**
     * Keeps the scroll listener from starting a second page fetch while one is running.
     */
    internal var loading = false

    init {
        parentListView.setOnScrollListener(object: AbsListView.OnScrollListener{
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
            }

            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                // Fetch the next page once the list is scrolled past 80% of its items
                if (firstVisibleItem + visibleItemCount >= totalItemCount*0.8 && !loading && !ClipManager.getPager(channel.id).empty) {
                    // Set before launching, so scroll callbacks that fire before load starts see
                    // the flag and don't start another fetch.
                    loading = true
                    activity.uiTryTo { load {ClipManager.get(channel.id)} }
                }
            }
        })
        parentSwipeLayout.setOnRefreshListener(object : androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                activity.uiTryTo { load { ClipManager.refresh(channel.id) } }
            }
        })
    }

    override fun getItemId(position: Int): Long {
        // Ids are just positions, so they are not stable when populate re-sorts or grows the list.
        return position.toLong()
    }

    override fun getItem(index: Int): Clip {
        return this.clips[index]
    }

    override fun getCount(): Int {
        return this.clips.size
    }

    /**
     * convertView is never reused, so each call builds a new row tree. The checkbox is captured so
     * the row's click handler can toggle it.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var checkbox: CheckBox? = null
        val clip = this.clips[position]
        // Compared as formatted strings in the device time zone. Two clips at 23:50 and 00:10
        // local time get separate headers.
        val date = TimeHelper.formatDate(clip.createdAt, device.timeZone)
        // Show a date header only for the first clip of each day
        val showDate =
                    if (position == 0) true
                    else date != TimeHelper.formatDate(this.clips[position - 1].createdAt, device.timeZone)
        val view = parent.context.linearLayout {
                orientation = LinearLayout.VERTICAL
                if (showDate)
                    textView(date) {
                        backgroundResource = R.color.navbar
                        textColor = Colors.get(R.color.white_text)
                    }.lparams(matchParent, wrapContent)
                else
                    include<View>(R.layout.partial_divider)
                        .lparams(wrapContent, wrapContent)
                linearLayout {
                    // The active clip, the last one opened for editing, is drawn with the disabled
                    // background.
                    backgroundResource =
                            if (clip.id == activeClipId)
                                R.color.disabled_background
                            else
                                R.color.section_background
                    gravity = Gravity.CENTER_VERTICAL
                    orientation = LinearLayout.HORIZONTAL
                    padding = dip(5)
                    textView {
                        padding = dip(0)
                        textSize = 34f
                        typeface = Fonts.ionicons
                        setText(R.string.ionicon_ios7_film)
                    }.lparams(wrapContent, dip(34))
                    textView(clip.name) {
                        ellipsize = TextUtils.TruncateAt.END
                        gravity = Gravity.CENTER_VERTICAL
                        singleLine = true
                    }.lparams(0, wrapContent) {weight = 1f}
                    if (clip.flagged) {
                        textView {
                            typeface = Fonts.ionicons
                            setText(R.string.ionicon_locked)
                        }
                    }
                    textView(TimeHelper.formatTime(clip.createdAt, device.timeZone))
                    if (select)
                        checkbox = checkBox {
                            isChecked = selected.contains(clip)
                            // This listener also fires when a row click flips isChecked, so both
                            // paths keep selected up to date.
                            setOnCheckedChangeListener { _, isChecked ->
                                if (isChecked)
                                    selected.add(clip)
                                else
                                    selected.remove(clip)
                            }
                        }
                }.lparams(matchParent, wrapContent)
                setOnClickListener {
                    if (select)
                        checkbox?.apply {
                            isChecked = !(checkbox?.isChecked ?: false)
                        }
                    else {
                        val i = Intent(activity, ClipEditActivity::class.java)
                        i.putExtra("camera", channel.id)
                        i.putExtra("clip", clip)
                        // Recorded without a notify, so the highlight appears only at the next
                        // rebuild. setActiveClipId refreshes right away.
                        activeClipId = clip.id
                        activity.startActivityForResult(i, ApplicationActivity.REQUEST_VIEW_CLIP)
                    }
                }
        }
        return view
    }

    override fun notifyDataSetChanged() {
        // Repopulating first means every notify, including those from the setters and load, shows
        // ClipManager's current data.
        populate()
        super.notifyDataSetChanged()
    }

    private fun populate() {
        // Copies the cached list so that sorting doesn't reorder ClipManager's own list. A channel
        // with no entry shows an empty list.
        this.clips = ClipManager.clips[channel.id]?.let { ArrayList(it) } ?: ArrayList()
        // Newest clips first
        Collections.sort(this.clips, Comparator<Clip> {o1, o2-> o2.createdAt.compareTo(o1.createdAt)})
    }

    fun setActiveClipId(id: Long) {
        this.activeClipId = id
        notifyDataSetChanged()
    }

    suspend fun load(p: suspend ()->List<Clip>) {
        loading = true
        // The swipe spinner shows for both paging and pull-to-refresh, and loading is held true
        // until the list is repopulated or the fetch fails.
        parentSwipeLayout.isRefreshing = true
        try {
            // The list returned by p is discarded. The rows come from ClipManager.clips through
            // notifyDataSetChanged, and if p throws, the exception passes on to the caller after
            // the finally block.
            p()
            notifyDataSetChanged()
        } finally {
            parentSwipeLayout.isRefreshing = false
            loading = false
        }
    }
}
