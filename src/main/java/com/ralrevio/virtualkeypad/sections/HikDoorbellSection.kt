/*
 * Shows the current control system's doorbells as a list section inside a MenuActivity. Each cell
 * has a cached snapshot image, a name, and live, edit and delete buttons. collect() fetches two
 * tokens and the device list from HikvisionDoorbellManager, rebuilds the cell collection and marks
 * which cells are included. renderCell then finds each cell's doorbell in that list by id, so
 * collect must run before cells render, since first throws when no doorbell matches. Results from
 * the stream and edit screens come back through onActivityResult.
 */
package com.ralrevio.virtualkeypad.sections

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import com.ralrevio.virtualkeypad.ApplicationActivity
import com.ralrevio.virtualkeypad.HikDoorbellLandingActivity
import com.ralrevio.virtualkeypad.HikDoorbellSettingsActivity
import com.ralrevio.virtualkeypad.HikDoorbellViewActivity
import com.ralrevio.virtualkeypad.MenuActivity
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.HikvisionDoorbellManager
import com.ralrevio.virtualkeypad.managers.spin
import com.ralrevio.virtualkeypad.managers.unspin
import com.ralrevio.virtualkeypad.models.ControlSystem
import com.ralrevio.virtualkeypad.models.HikvisionDoorbell.HikDoorbell
import com.ralrevio.virtualkeypad.tabs.HikvisionDoorbellTab
import com.ralrevio.virtualkeypad.views.CellID

import java.io.File
import java.io.Serializable

import org.jetbrains.anko.startActivity

open class HikDoorbellSection(hostActivity: MenuActivity, showAll: Boolean) : Section(hostActivity, showAll) {
    /**
     * Read once when the section is built; the later system!! uses throw if no current system was
     * set at that time.
     */
    open val system: ControlSystem? = ControlSystemsManager.getCurrentSystem();
    /**
     * Filled only by collect; renderCell resolves every cell against this list.
     */
    var doorbells : List<HikDoorbell> = listOf()

    override val priority: Int = HIK_DOORBELL_KEY
    override val supportsChange: Boolean = true
    override val name: String = context.getString(R.string.doorbell)

    override val tabKey: String = HikvisionDoorbellTab.key()

    override val iconId: Int = R.string.dmpicon_doorbell

    /**
     * Only these two request codes are routed to this section's onActivityResult.
     */
    override fun supportsActivityRequest(requestCode: Int): Boolean {
        return (
                (requestCode == ApplicationActivity.REQUEST_VIEW_STREAM) ||
                (requestCode == ApplicationActivity.REQUEST_CAMERA_EDIT)
                )
    }

    /**
     * Both branches only redraw the existing cells; doorbells is not reloaded here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == ApplicationActivity.REQUEST_VIEW_STREAM) {
            cellAdapter.notifyDataSetChanged()
        }
        else if (requestCode == ApplicationActivity.REQUEST_CAMERA_EDIT) {
            cellAdapter.notifyDataSetChanged()
        }
    }

    override fun renderGroup(context: Context?, parent: ViewGroup): View {


        return with(LayoutInflater.from(context)) {

            val view = inflate(R.layout.layout_hik_doorbell_section, parent, false)
            val viewAll = view.findViewById<View>(R.id.view_all)
            viewAll.setOnClickListener {
                // getValue throws if the host's tabs map has no entry for tabKey.
                hostActivity.setFragment(hostActivity.tabs.getValue(tabKey))
            }

            val listView = view.findViewById<ListView>(R.id.list)
            listView.adapter = cellAdapter
            // The empty view appears while the adapter holds no cells.
            listView.emptyView = view.findViewById(R.id.empty_view)


            return@with view
        }
    }

    override fun renderCell(view: View, cell: CellID) {

        // find the corresponding doorbell.
        val doorbell = doorbells.first { it.id == cell.id }

        // get the cached filename.
        val file = File(HikvisionDoorbellTab.getFilePath(context, doorbell.serialNumber))


        // update the background.
        val background = view.findViewById<ImageView>(R.id.background);
        // length() returns 0 for a missing file, so a doorbell with no cached snapshot also gets
        // the placeholder image.
        if (file.length() > 0) {
            val bMap = BitmapFactory.decodeFile(file.absolutePath);
            background.setImageBitmap(bMap)
            background.invalidate()
        } else {
            background.setImageResource(R.drawable.unable_to_load_image)
        }

        // update the name.
        val nameView = view.findViewById<TextView>(R.id.name_view)
        nameView.text = doorbell.name

        // wire up the live button.
        val liveButton = view.findViewById<View>(R.id.live_button)
        liveButton.setOnClickListener {

            val intent = Intent(context, HikDoorbellViewActivity::class.java)
            intent.putExtra("serial_number", doorbell.serialNumber)
            // Evaluated on tap, so a null system fails only when the live button is pressed.
            intent.putExtra("SYSTEM_ID", system!!.id)
            intent.putExtra("verification_code", doorbell.verificationCode)
            intent.putExtra("model", doorbell.model)
            hostActivity.startActivityForResult(intent, ApplicationActivity.REQUEST_VIEW_STREAM)
        }

        // show/hide the edit button.
        val editButton = view.findViewById<View>(R.id.edit_button)
        // Edit and delete buttons are shown one at a time, depending on which action the section
        // is in.
        editButton.visibility = if (action == Action.EDIT) View.VISIBLE else View.GONE

        // wire up the edit button.
        editButton.setOnClickListener {
            // launch the settings screen for this doorbell.

            val intent = Intent(context, HikDoorbellSettingsActivity::class.java)
            // The casts select the Serializable overload of putExtra; a null system id is passed
            // through as null.
            intent.putExtra("doorbell", doorbell as Serializable)
            intent.putExtra("systemId", system?.id as Serializable?)
            hostActivity.startActivityForResult(intent, ApplicationActivity.REQUEST_CAMERA_EDIT)
        }

        // show/hide the delete button.
        val deleteButton = view.findViewById<View>(R.id.delete_button)
        deleteButton.visibility = if (action == Action.DELETE) View.VISIBLE else View.GONE

        // wire up the delete button.
        deleteButton.setOnClickListener {
            uiTryTo({
                if (DialogHelper.confirm(hostActivity, R.string.confirm_delete_device)) {
                    // The spinner starts only after the user confirms, so cancelling leaves the
                    // button untouched.
                    deleteButton.spin(true)
                    HikvisionDoorbellManager.deleteDevice(doorbell.id,system!!.id )
                    // Reloading the device list drops the deleted doorbell's cell from the
                    // section.
                    collect()
                }
            },{
                deleteButton.unspin(true)
            })
        }
        // wire up the overlay.
        if (showAll) {
            view.setOnClickListener {
                hostActivity.startActivity<HikDoorbellLandingActivity>( "doorbell" to doorbell, "SYSTEM_ID" to system!!.id)
            }
        }
    }

    override suspend fun collect()  {
        val systemId = system!!.id
        // Both tokens are requested, in this order, before the device list is fetched for the same
        // system.
        HikvisionDoorbellManager.getBigToken(systemId)
        HikvisionDoorbellManager.getSubToken(systemId)
        doorbells = HikvisionDoorbellManager.getDevices(systemId)

        // The collection is rebuilt from scratch, so devices missing from the new list disappear,
        // and include is recomputed for every cell from included.
        collection.clear()
        for (feed in doorbells) {
            collection.add(CellID(feed))
        }

        // update inclusion status
        collection.forEach { pair -> pair.include = included.contains(pair) }
        notifyDataSetChanged()
    }

    override fun getViewId(cell: CellID): Int {
        // Every doorbell cell uses the same layout.
        return R.layout.doorbell_item
    }
}
