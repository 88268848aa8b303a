/*
 * Drives the app's screens under Robolectric, through taps and list picks, to check the support
 * screen (dealer contact, central station system test, emergency contacts), the overview tab's
 * menu (section choice, reorder, cover photo), on-demand monitoring periods and saved payment
 * cards. Each test reaches its screen from a main screen, then advances the main looper in 50 ms
 * steps until a condition holds or a new activity starts, and opens that activity through Screens.
 * Tests that change seeded service data read it with Screens.cloud first and put it back in a
 * finally block, so later tests start from the same data. Request bodies the app sends are
 * captured by a NetworkManager listener that is registered only while one block runs. The
 * FileImageDecoder shadow at the end lets the cover photo test decode a picked file.
 */
package com.ralrevio.virtualkeypad

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ralrevio.virtualkeypad.managers.ArmedStatusManager
import com.ralrevio.virtualkeypad.managers.CentralStationIntegrationManager
import com.ralrevio.virtualkeypad.managers.NetworkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class OverviewTest {
    /**
     * Runs before every test, so that no test inherits a login, an armed status or central station
     * data left by an earlier one.
     */
    @Before
    fun fresh() {
        Screens.loggedOut()
        ArmedStatusManager.clear()
        CentralStationIntegrationManager.clear()
    }

    /** Screens.settle, with the main looper's clock running along (the screens wait with delay()). */
    private fun settle(seconds: Int = 5, until: () -> Boolean = { false }): Intent? {
        // The loop runs seconds * 20 steps of 50 ms of looper time each, so the default of 5 gives
        // at most 100 steps, about five seconds of looper clock.
        repeat(seconds * 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // A started activity ends the wait at once. The main looper is idled first so its
            // queued work runs. The intent is taken off the shadow's queue and returned, and the
            // caller opens it.
            shadowOf(Screens.app).nextStartedActivity?.let { shadowOf(Looper.getMainLooper()).idle(); return it }
            // The condition is checked only after the started activity check, so a new activity
            // takes precedence. A met condition returns null, the same value as a timeout.
            if (until()) return null
            // The real sleep gives work on other threads, such as network calls, time to finish
            // between looper steps.
            Thread.sleep(50)
        }
        // A timeout does not fail by itself: callers that need an activity apply !! to the result
        // and fail there.
        return null
    }

    /**
     * Returns v itself first, then every descendant depth-first in child order, so
     * filterIsInstance finds nested lists and text views.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf()

    /** The drawer's last row, "Contact support". */
    private fun contactSupport(main: MainActivity): Activity {
        // The drawer is taken to be the first ListView whose adapter holds at least one Tab item.
        val drawer = views(main.window.decorView).filterIsInstance<android.widget.ListView>()
            .first { list -> (0 until list.count).any { list.getItemAtPosition(it) is com.ralrevio.virtualkeypad.tabs.Tab } }
        // Builds the last row fresh (null convertView), so the footer can be checked and tapped
        // without the list being laid out.
        val footer = drawer.adapter.getView(drawer.count - 1, null, drawer)
        // Confirms the row reads the contact support label before tapping, so a change to the
        // drawer's order fails here instead of opening another screen.
        assertTrue(views(footer).any { it is TextView && it.text.toString() == main.getString(R.string.contact_support) })
        footer.performClick()
        // With no condition, settle waits until some activity is started. The !! fails the test if
        // none starts within five seconds.
        return Screens.open(settle()!!)
    }

    /** The bodies the app sent while [work] ran (the stand-in keeps only the last one per address). */
    private fun sentDuring(work: (List<String>) -> Unit): List<String> {
        // A copy-on-write list, because responses may be added from network threads while the test
        // thread reads the list in settle conditions.
        val sent = java.util.concurrent.CopyOnWriteArrayList<String>()
        // A response with no params is recorded as an empty string, so every response still adds
        // an entry.
        val listener = { r: com.ralrevio.virtualkeypad.api.APIResponse -> sent.add(r.params ?: ""); Unit }
        // The listener sees only the responses that arrive between here and the unlisten below.
        NetworkManager.listen(listener)
        try {
            // The block receives the live list, so its settle conditions can wait for a given
            // request while it is still running.
            work(sent)
        } finally {
            // Removed in finally, so a failing block does not leave this listener collecting
            // bodies during later tests.
            NetworkManager.unlisten(listener)
        }
        return sent
    }

    /** Runs [block], then puts back the GraphQL service's data (the system's test and contacts). */
    private fun keepingGraph(block: () -> Unit) {
        // The GraphQL address whose held data is saved before the block and written back after it,
        // even when the block throws.
        val graph = "https://gq.service.example/graphql"
        stubs.cloud.CloudServer.ensureStarted()
        val held = Screens.cloud(graph)
        try { block() } finally { Screens.put(graph, held) }
    }

    @Test
    fun dealerContactAndCentralStationSystemTest() = keepingGraph {
        val main = Screens.main()
        val dealer = contactSupport(main)
        settle { dealer.findViewById<TextView>(R.id.dealer_name).text.isNotEmpty() }
        assertEquals("Example Alarm Co.", dealer.findViewById<TextView>(R.id.dealer_name).text.toString())
        dealer.findViewById<View>(R.id.dealer_phone_1).performClick()
        // The dial intent is read straight from the shadow's queue, since tapping the phone row
        // starts it at once.
        val call = shadowOf(Screens.app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, call.action)
        assertEquals("tel:555-0101", call.dataString)

        // The central station offers a system test: it starts after a confirmation.
        val label = dealer.findViewById<TextView>(R.id.system_test_label)
        // The system test row shows only when the central station offers a test, and it starts out
        // offering to begin one.
        assertEquals(View.VISIBLE, dealer.findViewById<View>(R.id.system_test_layout).visibility)
        assertEquals(dealer.getString(R.string.system_test_start), label.text.toString())
        val sent = sentDuring { sent ->
            dealer.findViewById<View>(R.id.system_test_layout).performClick()
            settle { Screens.dialog() != null }
            // button1 is the dialog's positive button, the one that confirms starting the test.
            Screens.dialog()!!.findViewById<View>(android.R.id.button1).performClick()
            // Waits until the putSystemOnTest mutation has gone out, so the list returned below
            // contains it.
            settle { sent.any { it.contains("putSystemOnTest") } }
        }
        val mutation = sent.first { it.contains("putSystemOnTest") }
        // The mutation must carry the expected system string and a test length of 60 minutes.
        assertTrue(mutation, mutation.contains("Q29udHJvbFN5c3RlbTox") && mutation.contains("minutes: 60"))
        // The service then reports the system on test, and the screen offers to end it.
        settle { label.text.toString() == dealer.getString(R.string.system_test_end) }
        assertEquals(dealer.getString(R.string.system_test_end), label.text.toString())
    }

    @Test
    fun aListenerThatStopsListeningLeavesTheOthersAndTheRequestWhole() {
        val main = Screens.main()
        // Told of the dealer screen's test status request, it stops listening while the others are told.
        val once = object : (com.ralrevio.virtualkeypad.api.APIResponse) -> Unit {
            override fun invoke(r: com.ralrevio.virtualkeypad.api.APIResponse) {
                // Removes itself from within its own callback, while NetworkManager is still
                // telling other listeners about the same response.
                if (r.params.orEmpty().contains("systemTestExpiresAt")) NetworkManager.unlisten(this)
            }
        }
        // Registered outside sentDuring, so it is removed only when the test status request
        // arrives.
        NetworkManager.listen(once)
        val sent = sentDuring {
            val dealer = contactSupport(main)
            settle { dealer.findViewById<TextView>(R.id.dealer_name).text.isNotEmpty() }
            assertEquals("Example Alarm Co.", dealer.findViewById<TextView>(R.id.dealer_name).text.toString())
        }
        // The sentDuring listener still saw the test status request, so a listener removing itself
        // mid-dispatch did not cut the others off.
        assertTrue(sent.any { it.contains("systemTestExpiresAt") })
    }

    @Test
    fun emergencyContactsListAndSave() {
        val main = Screens.main()
        val dealer = contactSupport(main)
        settle { dealer.findViewById<TextView>(R.id.dealer_name).text.isNotEmpty() }
        assertEquals(View.VISIBLE, dealer.findViewById<View>(R.id.emergency_contacts_layout).visibility)
        dealer.findViewById<View>(R.id.emergency_contacts_layout).performClick()
        val contacts = Screens.open(settle()!!)
        val list = contacts.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.contact_list)
        @Suppress("UNCHECKED_CAST")
        fun texts() = (list.adapter as androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>?)?.let { a ->
            (0 until a.itemCount).flatMap { i ->
                val holder = a.createViewHolder(list, a.getItemViewType(i))
                a.bindViewHolder(holder, i)
                views(holder.itemView).filterIsInstance<TextView>().map { it.text.toString() }
            }
        } ?: listOf()
        // The contacts load from the service after the screen opens, so the seeded contact appears
        // only after some looper steps.
        settle { texts().contains("Pat Neighbor") }
        assertTrue(texts().toString(), texts().contains("Pat Neighbor"))
        val sent = sentDuring {
            contacts.findViewById<View>(R.id.save_button).performClick()
            settle { contacts.isFinishing }
        }
        assertTrue(contacts.isFinishing)
        // The save sends an updateEmergencyContacts mutation that holds the seeded contact's name
        // and number.
        val mutation = sent.first { it.contains("updateEmergencyContacts") }
        assertTrue(mutation, mutation.contains("Pat") && mutation.contains("555-0111"))
    }

    /** Taps the overview's menu button and picks [option] from the list it shows. */
    private fun menu(main: MainActivity, option: String) {
        // The overview's menu button opens an AlertDialog whose list names the menu's options.
        main.menu.performClick()
        settle { Screens.dialog() != null }
        val list = (Screens.dialog() as android.app.AlertDialog).listView
        val names = (0 until list.count).map { list.getItemAtPosition(it).toString() }
        // The option is found by its shown text, so the caller passes a section name or a resource
        // string.
        val i = names.indexOf(option)
        // Passes the row view built for that position, as a real tap on the row would.
        list.performItemClick(list.adapter.getView(i, null, list), i, i.toLong())
    }

    /** The main screen's overview tab, its sections loaded. */
    private fun overview(): Pair<MainActivity, com.ralrevio.virtualkeypad.tabs.ArmingTab> {
        val main = Screens.main()
        // Waits for the overview tab to become current, then gives its sections two more seconds
        // to load before the tab is returned.
        settle { main.currentTab is com.ralrevio.virtualkeypad.tabs.ArmingTab }
        settle(2)
        return main to main.currentTab as com.ralrevio.virtualkeypad.tabs.ArmingTab
    }

    @Test
    fun overviewChooseItems() {
        val (main, tab) = overview()
        // The first section that can be changed. Its name is also the menu entry that opens its
        // item picker.
        val section = tab.groups.first { it.supportsChange }
        menu(main, section.name)
        // The start intent is kept so it can be passed back with the result, since the main screen
        // matches a result to its request.
        val pick = settle()!!
        val select = Screens.open(pick) as com.ralrevio.virtualkeypad.views.SelectReorderActivity
        val list = select.findViewById<android.widget.ListView>(R.id.cell_list)
        val cells = (0 until list.adapter.count).map { list.adapter.getItem(it) as com.ralrevio.virtualkeypad.views.CellID }
        // Only the first item stays on the dashboard.
        cells.indices.forEach { i ->
            val box = list.adapter.getView(i, null, list).findViewById<android.widget.CheckBox>(R.id.include_box)
            // performClick flips a checkbox, so only boxes in the wrong state are clicked.
            // Afterwards only position 0 is checked.
            if (box.isChecked != (i == 0)) box.performClick()
        }
        select.findViewById<View>(R.id.save_button).performClick()
        assertTrue(select.isFinishing)
        // Robolectric does not return results by itself: the select screen's result code and
        // intent are handed to the main screen as if the select screen had returned.
        shadowOf(main).receiveResult(pick, shadowOf(select).resultCode, shadowOf(select).resultIntent)
        settle(1)
        // Compared by their JSON forms. The section then holds the first cell alone.
        assertEquals(listOf(cells[0].jsonify().toString()), section.included.map { it.jsonify().toString() })
    }

    @Test
    fun overviewSectionsAreReordered() {
        val (main, tab) = overview()
        // Reads each section's title in the order the tab's sections view shows them.
        fun titles() = (0 until tab.sectionsView.childCount).map { tab.sectionsView.getChildAt(it).findViewById<TextView>(R.id.title).text.toString() }
        val before = titles()
        // At least two sections are needed for a move to change the order.
        assertTrue(before.toString(), before.size >= 2)
        menu(main, main.getString(R.string.reorder))
        val reordering = settle()!!
        val reorder = Screens.open(reordering) as ReorderActivity
        val list = reorder.findViewById<android.widget.ListView>(R.id.cell_list)
        // A ListView has no children until it is measured and laid out, here at 480 by 1600, which
        // gives its rows positions for the drag.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 1600)
        // The first section's handle is dragged onto the last row.
        list.getChildAt(0).findViewById<View>(R.id.drag_button)
            .dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        val last = list.getChildAt(list.childCount - 1)
        // Started, one location at the middle of the last row, then ended. For a row from 300 to
        // 400, y is 350.
        for (action in listOf(android.view.DragEvent.ACTION_DRAG_STARTED, android.view.DragEvent.ACTION_DRAG_LOCATION, android.view.DragEvent.ACTION_DRAG_ENDED)) {
            list.dispatchDragEvent(org.robolectric.shadows.DragEventBuilder.newBuilder().setAction(action)
                .setX(10f).setY((last.top + last.bottom) / 2f).build())
        }
        reorder.findViewById<View>(R.id.save_button).performClick()
        assertTrue(reorder.isFinishing)
        shadowOf(main).receiveResult(reordering, shadowOf(reorder).resultCode, shadowOf(reorder).resultIntent)
        // The first section moves to the end: titles A, B, C become B, C, A.
        assertEquals(before.drop(1) + before.first(), titles())
    }

    @Test
    @org.robolectric.annotation.Config(shadows = [FileImageDecoder::class])
    fun overviewCoverPhotoIsCropped() {
        val (main, tab) = overview()
        // A cover photo from the gallery goes to the crop screen.
        shadowOf(Screens.app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        menu(main, main.getString(R.string.cover_photo))
        settle { Screens.dialog() != null }
        val choices = (Screens.dialog() as android.app.AlertDialog).listView
        // Item 1 of the choice list is taken to be the gallery, which the ACTION_PICK check below
        // confirms.
        choices.performItemClick(null, 1, 1)
        val gallery = settle()!!
        assertEquals(Intent.ACTION_PICK, gallery.action)
        // A 40 by 20 PNG written to the cache directory stands for the photo picked from the
        // gallery.
        val photo = java.io.File(Screens.app.cacheDir, "photo.png")
        photo.outputStream().use {
            android.graphics.Bitmap.createBitmap(40, 20, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it)
        }
        // Answers the gallery request with the file's URI, which starts the crop screen.
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, Intent().setData(android.net.Uri.fromFile(photo)))
        val cropping = settle()!!
        val crop = Screens.open(cropping) as CropActivity
        // The picked photo is cropped into the tab's temporary file, which becomes the cover.
        assertEquals(android.net.Uri.fromFile(photo), cropping.getParcelableExtra<android.net.Uri>("sourceUri"))
        // The crop writes into the tab's temporary file, not into the picked photo.
        assertEquals(android.net.Uri.fromFile(tab.tempFile), crop.targetUri)
        crop.findViewById<View>(R.id.crop_button).performClick()
        settle { crop.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(crop).resultCode)
        shadowOf(main).receiveResult(cropping, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        assertEquals(View.VISIBLE, tab.coverView.visibility)
        // The saved cover decodes to the picked photo's full width of 40, so the crop kept it
        // whole.
        assertEquals(40, android.graphics.BitmapFactory.decodeFile(tab.coverFile!!.path).width)
    }

    /** The on-demand monitoring tab, picked from the drawer of the main screen on "Home". */
    private fun onDemandTab(main: MainActivity): View {
        settle { main.currentTab is com.ralrevio.virtualkeypad.tabs.ArmingTab }
        val drawer = views(main.window.decorView).filterIsInstance<android.widget.ListView>()
            .first { list -> (0 until list.count).any { list.getItemAtPosition(it) is com.ralrevio.virtualkeypad.tabs.Tab } }
        // The drawer row is found by identity with the tab object the main screen holds under the
        // on-demand key.
        val position = (0 until drawer.count).first { drawer.getItemAtPosition(it) === main.tabs.getValue(com.ralrevio.virtualkeypad.tabs.OnDemandTab.key()) }
        drawer.performItemClick(null, position, position.toLong())
        settle(1)
        // Returns the root view of the tab the drawer tap made current.
        return main.currentTab!!.view!!
    }

    @Test
    fun onDemandPeriodEndsEarlyAndACardIsRemoved() {
        // Home's panel, monitored since yesterday for three more days.
        val panel = "https://tasks.service.example/api/v1/pod/PanelOD/panel/1"
        val held = "https://payments.example/api/v1/cards"
        Screens.signedIn()
        val seeded = Screens.cloud(panel)
        val seededCards = Screens.cloud(held)
        val now = org.joda.time.DateTime()
        // Balance 3 and one active period from yesterday to three days from now, which is the
        // period ended early below.
        Screens.put(panel, """{"Id": 1, "Balance": 3, "CanPOD": true, "DealerCharges": {"Rate": 4.99}, "Events": [{"Id": 7,
            "Active": true, "StartPOD": "${now.minusDays(1)}", "EndPOD": "${now.plusDays(3)}", "PanelODId": 1}]}""")
        Screens.put(held, """{"cards": [
            {"id": "card_1", "brand": "Visa", "default": true, "exp_month": 3, "exp_year": 2030, "last4": "4242", "logo": "https://images.service.example/dealers/1/logo.png"},
            {"id": "card_2", "brand": "MasterCard", "default": false, "exp_month": 5, "exp_year": 2029, "last4": "0071", "logo": "https://images.service.example/dealers/1/logo.png"}]}""")
        try {
            val main = Screens.main()
            val root = onDemandTab(main)
            // Shows the list of periods, whose first row carries the delete button.
            root.findViewById<View>(R.id.list_switch).performClick()
            val events = root.findViewById<android.widget.ListView>(R.id.events_list)
            events.adapter.getView(0, null, events).findViewById<View>(R.id.delete_button).performClick()
            settle { Screens.dialog() != null }
            // Ended early with days left: the confirmation names the whole days left.
            val ask = Screens.dialog()!!.findViewById<TextView>(android.R.id.message).text.toString()
            // The confirmation text must name two days left. Matching "2 day" accepts both the
            // singular and the plural.
            assertTrue(ask, ask.contains("2 day"))
            // The body holding Id 7 is the period update that the confirm sends.
            val sent = sentDuring { sent ->
                Screens.dialog()!!.findViewById<View>(android.R.id.button1).performClick()
                settle { sent.any { it.contains("\"Id\":7") } }
            }.first { it.contains("\"Id\":7") }
            val end = org.joda.time.DateTime(org.json.JSONObject(sent).getString("EndPOD"))
            // The new end lies between the test's start and now: the period ends at the time of
            // the request, not at its original end.
            assertTrue(sent, end.isBefore(org.joda.time.DateTime()) && !end.isBefore(now))
            // The panel's periods read back no longer list it.
            settle { events.adapter.count == 0 }
            assertEquals(0, events.adapter.count)
            // A new period, the form's day from now, paid from the balance: it is listed, and the same days overlap it.
            root.findViewById<View>(R.id.add_switch).performClick()
            // The form's end date text is split on spaces, and its second word is taken as the day
            // that the new row must show after the dash.
            val day = root.findViewById<TextView>(R.id.end_point).text.split(" ")[1]
            root.findViewById<View>(R.id.schedule_button).performClick()
            settle { events.adapter.count == 1 }
            val row = events.adapter.getView(0, null, events).findViewById<TextView>(R.id.date_range).text.toString()
            assertTrue(row, row.contains("– $day "))
            // The form still holds the same range, which now overlaps the period just added, so
            // the overlap error is shown.
            assertTrue(root.findViewById<TextView>(R.id.error_field).text.contains(main.getString(R.string.date_overlap)))

            // Of the two saved cards, the default one is removed on the payment screen: the other stays listed, as held.
            root.findViewById<View>(R.id.payment_options_layout).performClick()
            val payment = Screens.open(settle()!!) as PaymentManagementActivity
            val cards = payment.findViewById<android.widget.ListView>(R.id.cards_list)
            // Two cards plus the add-card footer row make three rows.
            settle { cards.adapter.count == 3 }
            val calls = java.util.concurrent.CopyOnWriteArrayList<String>()
            // Each response is recorded as method and address, so the removal's DELETE can be
            // found.
            val listener = { r: com.ralrevio.virtualkeypad.api.APIResponse -> calls.add("${r.method} ${r.url}"); Unit }
            NetworkManager.listen(listener)
            try {
                // The row is found by its last four digits. chosen keeps the rows' order, so a
                // key's index is its row position.
                cards.adapter.getView(chosen(cards).keys.indexOf("4242"), null, cards).findViewById<View>(R.id.delete_button).performClick()
                settle { cards.adapter.count == 2 }
            } finally {
                NetworkManager.unlisten(listener)
            }
            // The DELETE names the removed card's id, followed by a query string.
            assertTrue(calls.toString(), calls.any { it.startsWith("DELETE https://payments.example/api/v1/cards/card_1?") })
            // The other card stays listed and is not made the default.
            assertEquals(mapOf("0071" to false), chosen(cards))
            // The last one removed, only the add-card footer is left.
            cards.adapter.getView(0, null, cards).findViewById<View>(R.id.delete_button).performClick()
            settle { cards.adapter.count == 1 }
            // One row left: the add-card footer alone.
            assertEquals(1, cards.adapter.count)
        } finally {
            Screens.put(panel, seeded)
            Screens.put(held, seededCards)
        }
    }

    @Test
    fun onDemandRangeAroundAPeriodOverlapsIt() {
        // Home's panel, monitored from the day after tomorrow for one day.
        val panel = "https://tasks.service.example/api/v1/pod/PanelOD/panel/1"
        Screens.signedIn()
        val seeded = Screens.cloud(panel)
        val now = org.joda.time.DateTime()
        // A period from two days on to three days on, which lies inside a range that runs from now
        // to five days on.
        Screens.put(panel, """{"Id": 1, "Balance": 10, "CanPOD": true, "DealerCharges": {"Rate": 4.99}, "Events": [{"Id": 8,
            "Active": true, "StartPOD": "${now.plusDays(2)}", "EndPOD": "${now.plusDays(3)}", "PanelODId": 1}]}""")
        try {
            val root = onDemandTab(Screens.main())
            root.findViewById<View>(R.id.add_switch).performClick()
            val button = root.findViewById<View>(R.id.schedule_button)
            // Before the end is changed, the form's range does not overlap, so scheduling is
            // allowed.
            assertTrue(button.isEnabled)
            // An end five days on: the range holds the whole period, though neither of its ends lies in it.
            root.findViewById<View>(R.id.end_point).performClick()
            settle { Screens.dialog() != null }
            val end = now.plusDays(5)
            Screens.all(Screens.dialog()!!.window!!.decorView, android.widget.DatePicker::class.java).single()
                .updateDate(end.year, end.monthOfYear - 1, end.dayOfMonth)
            Screens.dialog()!!.findViewById<View>(android.R.id.button1).performClick()
            settle(1)
            assertTrue(root.findViewById<TextView>(R.id.error_field).text.contains(root.context.getString(R.string.date_overlap)))
            // With the overlap error shown, the schedule button is disabled.
            assertFalse(button.isEnabled)
        } finally {
            Screens.put(panel, seeded)
        }
    }

    @Test
    fun emergencyContactIsEdited() = keepingGraph {
        val main = Screens.main()
        val dealer = contactSupport(main)
        settle { dealer.findViewById<TextView>(R.id.dealer_name).text.isNotEmpty() }
        dealer.findViewById<View>(R.id.emergency_contacts_layout).performClick()
        val contacts = Screens.open(settle()!!)
        val list = contacts.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.contact_list)
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>
        // The position of the row naming the seeded contact, found by binding each position. It is
        // null until the contacts have loaded.
        fun pat() = (0 until adapter.itemCount).firstOrNull { i ->
            val holder = adapter.createViewHolder(list, adapter.getItemViewType(i))
            adapter.bindViewHolder(holder, i)
            views(holder.itemView).any { it is TextView && it.text.toString() == "Pat Neighbor" }
        }
        settle { pat() != null }
        // Its row, laid out as on screen.
        list.scrollToPosition(pat()!!)
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        list.findViewHolderForAdapterPosition(pat()!!)!!.itemView.performClick()
        val editing = settle()!!
        val edit = Screens.open(editing) as EmergencyContactEditActivity
        // The phone field is found by its hint text and given the new number.
        field(edit.window.decorView, edit.getString(R.string.phone_number)).setText("555-555-0199")
        edit.findViewById<View>(R.id.save_button).performClick()
        assertTrue(edit.isFinishing)
        // Hands the edit screen's result to the contacts screen, which puts the changed contact
        // into its list before the save.
        shadowOf(contacts).receiveResult(editing, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
        val sent = sentDuring {
            contacts.findViewById<View>(R.id.save_button).performClick()
            settle { contacts.isFinishing }
        }
        val mutation = sent.first { it.contains("updateEmergencyContacts") }
        // The mutation must carry the new number and no longer carry the old one.
        assertTrue(mutation, mutation.contains("Pat") && mutation.contains("555-555-0199") && !mutation.contains("555-0111"))
        // The contacts read back hold the new number.
        settle { CentralStationIntegrationManager.emergencyContacts?.contactsList?.any { it.phoneNumber == "555-555-0199" } == true }
        assertTrue(CentralStationIntegrationManager.emergencyContacts!!.contactsList.any { it.phoneNumber == "555-555-0199" })
    }

    /** The field whose hint is [hint] under [root]: a field a user types into. */
    private fun field(root: View, hint: String): android.widget.EditText =
        Screens.all(root, TextView::class.java).first { it.hint?.toString() == hint }.also { assertTrue(hint, it is android.widget.EditText) } as android.widget.EditText

    /** Taps the row labelled [label] and picks [choice] from the list it shows. */
    private fun choose(screen: Activity, label: String, choice: String) {
        Screens.rowOf(screen.window.decorView, label).performClick()
        // Waits for the row's choice dialog, an AlertDialog whose list holds the choices.
        settle { Screens.dialog() is android.app.AlertDialog }
        val dialog = Screens.dialog() as android.app.AlertDialog
        val items = dialog.listView.adapter
        // Clicks the item whose text equals choice. first throws if no item matches.
        shadowOf(dialog).clickOnItem((0 until items.count).first { items.getItem(it).toString() == choice })
        settle(1)
    }

    @Test
    fun emergencyContactIsAddedThenEdited() = keepingGraph {
        val main = Screens.main()
        val dealer = contactSupport(main)
        settle { dealer.findViewById<TextView>(R.id.dealer_name).text.isNotEmpty() }
        Screens.rowOf(dealer.window.decorView, dealer.getString(R.string.emergency_contacts)).performClick()
        val contacts = Screens.open(settle()!!)
        val list = contacts.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.contact_list)
        // A 4000 pixel height lays out many rows at once, so a scrolled-to position gets a holder.
        fun laidOut() {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 480, 4000)
        }
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>
        fun positions(text: String) = (0 until adapter.itemCount).filter { i ->
            val holder = adapter.createViewHolder(list, adapter.getItemViewType(i))
            adapter.bindViewHolder(holder, i)
            // Only visible texts count, so a row whose matching text is hidden is not found.
            views(holder.itemView).any { it is TextView && it.visibility == View.VISIBLE && it.text.toString() == text }
        }
        // The first row that reads [text], laid out as on screen.
        fun row(text: String): View? = positions(text).firstOrNull()?.let { i ->
            list.scrollToPosition(i)
            laidOut()
            list.findViewHolderForAdapterPosition(i)!!.itemView
        }
        settle { row("Pat Neighbor") != null }

        // A blank slot reads "Add new contact"; its form is typed into and its choices picked by their labels.
        row(contacts.getString(R.string.add_new_contact))!!.performClick()
        val opened = settle()!!
        val edit = Screens.open(opened) as EmergencyContactEditActivity
        val form = edit.window.decorView
        field(form, edit.getString(R.string.first_name)).setText("Rosa")
        field(form, edit.getString(R.string.last_name)).setText("Marquez")
        field(form, edit.getString(R.string.phone_number)).setText("4175550123")
        field(form, edit.getString(R.string.label_email)).setText("rosa.m@example.net")
        field(form, edit.getString(R.string.verbal_passcode)).setText("lantern")
        // Before any choice is made, the choice rows read the select text.
        assertTrue(Screens.texts(form).contains(edit.getString(R.string.select)))
        choose(edit, edit.getString(R.string.relationship), "Friend")
        choose(edit, edit.getString(R.string.phone_type), "Work")
        choose(edit, edit.getString(R.string.label_authority), "Notify only")
        // After each pick, its row shows the chosen value.
        assertTrue(Screens.texts(form).containsAll(listOf("Friend", "Work", "Notify only")))
        Screens.clickText(form, edit.getString(R.string.label_save))
        assertTrue(edit.isFinishing)
        // Its result reaches the list as the screen closes: one row reads her name.
        settle { positions("Rosa Marquez").isNotEmpty() }
        assertEquals(1, positions("Rosa Marquez").size)

        // Opened again, the new contact is changed.
        row("Rosa Marquez")!!.performClick()
        val reopened = settle()!!
        val again = Screens.open(reopened) as EmergencyContactEditActivity
        assertEquals("Rosa", field(again.window.decorView, again.getString(R.string.first_name)).text.toString())
        field(again.window.decorView, again.getString(R.string.phone_number)).setText("4175550188")
        Screens.clickText(again.window.decorView, again.getString(R.string.label_save))
        assertTrue(again.isFinishing)
        settle(1)
        // The captured bodies are not kept: the block is used to wait until the save's mutation
        // has gone out.
        sentDuring { sent ->
            Screens.clickText(contacts.window.decorView, contacts.getString(R.string.label_save))
            settle { contacts.isFinishing && sent.any { it.contains("updateEmergencyContacts") } }
        }
        // The contacts read back hold her, with the changed number and her choices.
        fun rosa() = CentralStationIntegrationManager.emergencyContacts?.contactsList?.firstOrNull { it.firstName == "Rosa" }
        settle { rosa()?.phoneNumber == "4175550188" }
        val saved = rosa()!!
        // Editing the new contact again changed it in place, so the read-back list holds it once.
        assertEquals(1, CentralStationIntegrationManager.emergencyContacts!!.contactsList.count { it.firstName == "Rosa" })
        // Every typed field and every picked choice is read back from the service, the authority
        // by its name.
        assertEquals(listOf("Marquez", "4175550188", "rosa.m@example.net", "lantern", "Friend", "Work", "Notify only"),
            listOf(saved.lastName, saved.phoneNumber, saved.email, saved.verbalPasscode, saved.relationship, saved.phoneType, saved.authority?.name))
    }

    /**
     * Home's panel may buy monitoring days, and [cards] are its saved cards: [block] opens the payment screen from
     * the Monitoring tab of a new main screen, through the payment row showing the text it is given.
     */
    private fun payments(cards: String, block: ((row: String) -> Pair<PaymentManagementActivity, android.widget.ListView>) -> Unit) {
        val panel = "https://tasks.service.example/api/v1/pod/PanelOD/panel/1"
        val held = "https://payments.example/api/v1/cards"
        Screens.signedIn()
        val seededPanel = Screens.cloud(panel)
        val seededCards = Screens.cloud(held)
        // Balance 0, no periods and a rate of 2.5, so the tab shows the payment row and the
        // schedule form.
        Screens.put(panel, """{"Id": 1, "Balance": 0, "CanPOD": true, "DealerCharges": {"Rate": 2.5}, "Events": []}""")
        Screens.put(held, cards)
        try {
            // The block gets an opener: each call builds a new main screen, goes to the Monitoring
            // tab and taps the row showing the given text.
            block { row ->
                val main = Screens.main()
                val root = onDemandTab(main)
                // Waits for the payment row's text and layout to be shown, since the cards load
                // after the tab opens.
                settle { Screens.texts(root).contains(row) && root.findViewById<View>(R.id.payment_options_layout).isShown }
                // The form's button says what it does.
                assertTrue(Screens.texts(root).toString(), Screens.texts(root).contains(main.getString(R.string.label_schedule)))
                Screens.rowOf(root, row).performClick()
                val payment = Screens.open(settle()!!) as PaymentManagementActivity
                payment to payment.findViewById(R.id.cards_list)
            }
        } finally {
            Screens.put(panel, seededPanel)
            Screens.put(held, seededCards)
        }
    }

    /** Each listed card's last four digits, and whether its row's radio button is checked. */
    private fun chosen(cards: android.widget.ListView) = (0 until cards.adapter.count - 1).map { cards.adapter.getView(it, null, cards) }
        .associate { it.findViewById<TextView>(R.id.last4).text.toString() to it.findViewById<android.widget.RadioButton>(R.id.radio).isChecked }

    @Test
    fun aCardIsAddedFromTheMonitoringTab() = payments("""{"cards": [{"id": "card_1", "brand": "Visa", "default": false, "exp_month": 3,
        "exp_year": 2030, "last4": "4242", "logo": "https://images.service.example/dealers/1/logo.png"}]}""") { open ->
        // With no default card, the payment row says what to choose.
        val (payment, cards) = open(Screens.app.getString(R.string.choose_default_card))
        // One saved card plus the footer.
        settle { cards.adapter.count == 2 }
        val footer = cards.adapter.getView(cards.adapter.count - 1, null, cards)
        // The footer's add card text opens a dialog form for the card's number, expiry and CVC.
        Screens.clickText(footer, payment.getString(R.string.add_card))
        settle { Screens.dialog() != null }
        val form = Screens.dialog()!!.window!!.decorView
        field(form, payment.getString(R.string.card_number_hint)).setText("5555555555554444")
        field(form, payment.getString(R.string.card_month_hint)).setText("7")
        field(form, payment.getString(R.string.card_year_hint)).setText("2031")
        field(form, payment.getString(R.string.card_cvc_hint)).setText("321")
        Screens.clickText(form, payment.getString(R.string.label_save))
        // The card, tokenized and added, is listed with the saved one.
        fun shown() = (0 until cards.adapter.count - 1).map { Screens.texts(cards.adapter.getView(it, null, cards)) }
        // Up to ten seconds for the card to be tokenized, added and listed again.
        settle(10) { cards.adapter.count == 3 }
        assertEquals(3, cards.adapter.count)
        // The new card's row shows its last four digits and its expiry as month and year.
        assertTrue(shown().toString(), shown().any { it.contains("4444") && it.contains("Exp. 7/2031") })
        assertTrue(shown().toString(), shown().any { it.contains("4242") })
        val held = Screens.cloud("https://payments.example/api/v1/cards")
        // The billing service now holds the added card.
        assertTrue(held, held.contains("\"last4\":\"4444\""))
    }

    @Test
    fun aCardChosenAsTheDefaultReadsBackAsTheDefault() = payments("""{"cards": [
        {"id": "card_1", "brand": "Visa", "default": true, "exp_month": 3, "exp_year": 2030, "last4": "4242", "logo": "https://images.service.example/dealers/1/logo.png"},
        {"id": "card_2", "brand": "MasterCard", "default": false, "exp_month": 9, "exp_year": 2032, "last4": "8210", "logo": "https://images.service.example/dealers/1/logo.png"}]}""") { open ->
        // The payment row shows the default card.
        val (payment, cards) = open("4242")
        settle { cards.adapter.count == 3 }
        // The row of the second card, found by its last four digits.
        val row = chosen(cards).keys.indexOf("8210")
        cards.adapter.getView(row, null, cards).findViewById<View>(R.id.radio).performClick()
        // The list comes back from under the spinner with the card chosen as the default, as the billing service holds it.
        settle(10) { (cards.parent as View).id != R.id.spinner_layout }
        assertTrue((cards.parent as View).id != R.id.spinner_layout)
        assertEquals(mapOf("4242" to false, "8210" to true), chosen(cards))
        val held = org.json.JSONObject(Screens.cloud("https://payments.example/api/v1/cards")).getJSONArray("cards")
        // Exactly one card is the default in the service's data, and it is the second card.
        assertEquals(listOf("card_2"), (0 until held.length()).map { held.getJSONObject(it) }.filter { it.getBoolean("default") }.map { it.getString("id") })
        // Opened again after a new start, through the payment row now showing that card.
        payment.finish()
        val (_, again) = open("8210")
        settle { again.adapter.count == 3 }
        assertEquals(mapOf("4242" to false, "8210" to true), chosen(again))
    }
}

/**
 * Robolectric 4.18's ImageDecoder (legacy graphics) lacks SDK 35's nCreate(FileDescriptor, long, ...),
 * which ImageView.setImageURI uses for a file: it hands the file's bytes to the decoder it has.
 */
@org.robolectric.annotation.Implements(android.graphics.ImageDecoder::class, isInAndroidSdk = false, minSdk = 28)
class FileImageDecoder : org.robolectric.shadows.ShadowImageDecoder() {
    companion object {
        @JvmStatic
        @org.robolectric.annotation.Implementation
        fun nCreate(fd: java.io.FileDescriptor, length: Long, animated: Boolean, source: android.graphics.ImageDecoder.Source): android.graphics.ImageDecoder {
            // Reads the whole stream from the descriptor. The length argument is not used.
            val bytes = java.io.FileInputStream(fd).readBytes()
            // Pairs a parameter type with its value for the reflective call below.
            fun <T> arg(type: Class<T>, value: T) = org.robolectric.util.ReflectionHelpers.ClassParameter.from(type, value)
            // Calls ImageDecoder's byte array nCreate with offset 0 and length bytes.size, passing
            // animated and source through unchanged.
            return org.robolectric.util.ReflectionHelpers.callStaticMethod(android.graphics.ImageDecoder::class.java, "nCreate",
                arg(ByteArray::class.java, bytes), arg(Int::class.javaPrimitiveType!!, 0), arg(Int::class.javaPrimitiveType!!, bytes.size),
                arg(Boolean::class.javaPrimitiveType!!, animated), arg(android.graphics.ImageDecoder.Source::class.java, source))
        }
    }
}
