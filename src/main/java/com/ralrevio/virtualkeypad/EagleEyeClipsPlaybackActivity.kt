/*
 * Shows a scrolling list of recorded clips for the camera channel passed in the launching intent,
 * grouped under date headers, with a thumbnail and start time on each row. The inner adapter owns
 * the clip list and a loading flag. Scrolling near the bottom fetches events older than the
 * earliest clip, and pull-to-refresh fetches events newer than the latest one; both go through
 * load, which appends, re-sorts newest first and drives the refresh spinner. Tapping a row opens
 * the clip screen for a result, and the start time it returns is highlighted in the list.
 */
package com.ralrevio.virtualkeypad

import android.content.Intent
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ralrevio.virtualkeypad.helpers.Colors
import com.ralrevio.virtualkeypad.helpers.TimeHelper
import com.ralrevio.virtualkeypad.managers.SharedVideoManager
import com.ralrevio.virtualkeypad.managers.SpinnerManager
import com.ralrevio.virtualkeypad.models.video_models.ThirdPartyChannelEvent
import com.ralrevio.virtualkeypad.models.video_models.ThirdPartyVideoChannel
import java.io.Serializable
import java.util.Collections
import org.joda.time.DateTime
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.textView

class EagleEyeClipsPlaybackActivity : ApplicationActivity() {
    /**
     * Set in init before anything else; if the extra is absent the activity finishes, so the
     * adapter never reads it uninitialised.
     */
    lateinit var channel: ThirdPartyVideoChannel
    internal lateinit var clipsList: ListView
    internal lateinit var swipeLayout: SwipeRefreshLayout
    internal var loading = false
    override var contentViewId: Int = R.layout.activity_clips

    private lateinit var adapter: ClipsAdapter

    /**
     * Passed to TimeHelper.formatDate for both the current and the previous row, so header
     * comparisons use the same zone.
     */
    var timeZone: String = ""

    override fun init() {
        channel = intent?.extras?.getSerializable("camera") as ThirdPartyVideoChannel?
            ?: run {
                finish()
                return
            }

        this.findViewById<View>(R.id.button)?.visibility = View.GONE
        this.findViewById<View>(R.id.delete_button)?.visibility = View.GONE
        this.findViewById<View>(R.id.back_button)?.setOnClickListener {
            finish()
        }
        this.findViewById<TextView>(R.id.camera_name).text = channel.name

        this.clipsList = this.findViewById<View>(R.id.clips_list) as ListView
        this.swipeLayout = this.findViewById<View>(R.id.swipeLayout) as SwipeRefreshLayout
        // The adapter constructor installs the scroll and refresh listeners, so the list and swipe
        // layout must be found first.
        this.adapter = ClipsAdapter(this.clipsList, this.swipeLayout)

        // With no clips, the scroll check 0 + 0 >= 0 holds, so the list's first scroll callback
        // starts the initial fetch.
        this.clipsList.adapter = adapter

        findViewById<View>(R.id.back_button).setOnClickListener {
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // The result code is ignored; with no data the start time becomes null, which clears the
        // highlight.
        if (requestCode == ApplicationActivity.REQUEST_VIEW_CLIP) {
            val startTime = data?.getStringExtra("startTime");
            // The setter redraws the list so the newly returned clip's row is shaded.
            adapter.activeStartTime = startTime;
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    internal inner class ClipsAdapter(internal var parentListView: AbsListView, internal var parentSwipeLayout: SwipeRefreshLayout) : BaseAdapter() {
        /**
         * Kept sorted newest first by startTime, so the first item is the latest clip and the last
         * is the earliest.
         */
        var clips: ArrayList<ThirdPartyChannelEvent> = ArrayList()
        var activeStartTime: String? = null
            set(value) {
                field = value
                this.notifyDataSetChanged()
            }
        /**
         * True while a fetch runs; after a paging fetch it stays true only if that page was empty,
         * which stops further paging.
         */
        internal var loading = false

        /**
         * Runs the supplier p, appends its events without removing duplicates, and re-sorts. On
         * failure it clears the spinner and flag, then rethrows for uiTryTo to handle.
         */
        suspend fun load(p: suspend () -> List<ThirdPartyChannelEvent>) {
            loading = true
            parentSwipeLayout.isRefreshing = true
            var items = try {
                p()
            } catch (e: Exception) {
                parentSwipeLayout.isRefreshing = false
                loading = false
                throw e
            }
            this.clips.addAll(items)
            // Compares c2 to c1 for descending order, e.g. 10:00 sorts before 09:00; a null
            // startTime throws here.
            Collections.sort(this@ClipsAdapter.clips) { c1, c2 ->
                c2.startTime!!.compareTo(c1.startTime)
            }
            // An empty page means nothing older was returned, so loading stays true and onScroll
            // stops asking.
            loading = items.isEmpty()
            notifyDataSetChanged()
            parentSwipeLayout.isRefreshing = false
        }

        init {
            parentListView.setOnScrollListener(object : AbsListView.OnScrollListener {
                override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                }

                override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                    // Fires at 80% of the list, e.g. with 50 items and rows 35–44 visible: 35 + 10
                    // = 45 >= 40, so a fetch starts.
                    if (firstVisibleItem + visibleItemCount >= totalItemCount * 0.8 && !loading) {
                        // Set before the asynchronous load so repeated scroll callbacks don't
                        // queue duplicate fetches.
                        loading = true
                        var earliestTime: DateTime? = null

                        if (this@ClipsAdapter.clips.isNotEmpty()) {
                            // The last clip is the earliest because of the sort; with no clips
                            // earliestTime stays null.
                            earliestTime = this@ClipsAdapter.clips.last().startTime
                        }

                        uiTryTo {
                            load {
                                SharedVideoManager.getEvents(
                                    channel,
                                    earliestTime,
                                    -20
                                )
                            }
                        }
                    }
                }
            })

            parentSwipeLayout.setOnRefreshListener {
                uiTryTo {
                    // load sets loading from the item count, so the prior value is restored
                    // afterwards to leave paging state unchanged. If load throws, the restore is
                    // skipped and loading stays false.
                    val wasLoading = loading
                    load {
                        var event = clips.firstOrNull()
                        // One second past the newest clip's end keeps that clip from being fetched
                        // again; null when there are no clips or no end time.
                        var start = event?.endTime?.plusSeconds(1)
                        // The range ends now, in the device's time zone.
                        var end = DateTime().withZone(channel.device?.dateTimeZone)
                        SharedVideoManager.getEvents(channel, start, end)
                    }
                    loading = wasLoading
                }
            }
        }

        override fun getCount(): Int {
            return clips.size
        }

        override fun getItem(position: Int): ThirdPartyChannelEvent {
            return clips[position]
        }

        /**
         * Ids are positions, so they change whenever a refresh inserts newer clips at the top.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var clip = clips[position]

            var formattedDate = TimeHelper.formatDate(clip.startTime!!, timeZone)

            // A header appears on the first row and wherever the date text differs from the row
            // above, e.g. a clip late on one day followed by one from the previous day.
            var showDateHeader = position == 0 || TimeHelper.formatDate(clips[position - 1].startTime!!, timeZone) != formattedDate;

            val timeString = clip.startTime?.toString("hh:mm:ss a")

            // A new row is built on every call and convertView is not reused, so the snapshot is
            // fetched again each time a row is shown.
            val row = parent.context.linearLayout {
                orientation = LinearLayout.VERTICAL

                if (showDateHeader) {
                    textView {
                        text = formattedDate
                        setPadding(dip(10), dip(10), dip(10), dip(10))
                        setBackgroundResource(R.color.navbar)
                        setTextColor(Colors.get(R.color.navbar_text))
                        layoutParams = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                    }
                } else {
                    // Rows on the same date as the row above get a divider instead of a header.
                    val divider =
                        LayoutInflater.from(context).inflate(
                            R.layout.partial_divider,
                            this@linearLayout,
                            false
                        )
                    addView(
                        divider,
                        LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                    )
                }

                linearLayout {
                    // The row is shaded when its start time string equals the one returned from
                    // the clip screen.
                    setBackgroundResource(
                        if (clip.startTime?.toString() == activeStartTime) R.color.disabled_background else R.color.section_background
                    )
                    gravity = Gravity.CENTER_VERTICAL
                    orientation = LinearLayout.HORIZONTAL

                    imageView {
                        adjustViewBounds = true

                        layoutParams = LinearLayout.LayoutParams(dip(100), dip(100))

                        setImageDrawable(null)

                        invalidate()
                    }.also { image ->
                        // The spinner wraps the image in its place, so it needs the image added first.
                        SpinnerManager.spin(image)

                        // The snapshot loads asynchronously; the spinner is removed once the
                        // bitmap is set.
                        uiTryTo {
                            image.setImageBitmap(SharedVideoManager.getSnapshot(clip))
                            SpinnerManager.unspin(image)
                        }
                    }

                    textView {
                        ellipsize = TextUtils.TruncateAt.END
                        gravity = Gravity.CENTER_VERTICAL
                        setPadding(dip(10), dip(10), dip(10), dip(10))
                        setSingleLine(true)
                        text = timeString
                        layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                            weight = 1.0f
                        }
                    }

                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                }
            }

            // The clip screen gets the channel id, the clip and its start time, and returns a
            // start time through onActivityResult.
            row.setOnClickListener {
                val intent = Intent(
                    this@EagleEyeClipsPlaybackActivity,
                    ThirdPartyClipActivity::class.java
                )
                intent.putExtra("camera", channel.id)
                intent.putExtra(
                    "clip",
                    clip as Serializable
                )
                intent.putExtra("startTime", clip.startTime?.toString())
                this@EagleEyeClipsPlaybackActivity.startActivityForResult(
                    intent,
                    ApplicationActivity.REQUEST_VIEW_CLIP
                )
            }
            return row
        }
    }
}
