/*
 * Shows the central station's emergency contacts as a reorderable list, lets the user open an edit
 * screen for any row, and saves the resulting order. load fills the shared contacts list from the
 * server, trims it to maxContacts, inserts two header rows when contact-before-dispatch is
 * supported, and pads it with blank placeholder entries. ContactsRecyclerAdapter renders that same
 * list, and the ItemTouchHelper callback mutates it during drags, then re-derives each contact's
 * contactBeforeDispatch flag from which side of the last header it sits on. onActivityResult
 * merges results from the edit screen, and save strips every entry whose isRealContact is false
 * before sending the list.
 */
package com.ralrevio.virtualkeypad

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Intent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ralrevio.virtualkeypad.api.APIError
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.managers.CentralStationIntegrationManager
import com.ralrevio.virtualkeypad.managers.SpinnerManager
import com.ralrevio.virtualkeypad.models.CentralStationIntegrationEmergencyContact
import com.ralrevio.virtualkeypad.models.CentralStationIntegrationEmergencyContacts

class EmergencyContactsOverviewActivity : ApplicationActivity() {
    override var contentViewId = R.layout.dialog_emergency_contact_list

    /**
     * Backing list for the adapter and the drag callback; it holds header rows and blank
     * placeholders as well as contacts, so positions here are adapter positions.
     */
    internal var contacts: MutableList<CentralStationIntegrationEmergencyContact> = mutableListOf()
    /**
     * Set by load; later code reads maxContacts and supportsContactBeforeDispatch from it, so
     * those paths assume load has run.
     */
    internal lateinit var CSIContacts: CentralStationIntegrationEmergencyContacts
    /**
     * Cached from the loaded data, but only load reads it; other methods check CSIContacts
     * directly.
     */
    private var supportsContactBeforeDispatch: Boolean = false
    private lateinit var adapter: ContactsRecyclerAdapter

    /**
     * Created inside load, so every dismiss outside load first checks isInitialized.
     */
    private lateinit var loadingSpinner: Dialog

    private lateinit var contactsList: RecyclerView

    /**
     * Built lazily because the callback reads adapter and contacts, which exist only after init
     * has run.
     */
    private val itemTouchHelper by lazy {
        // Dragging is allowed in all four directions; swiping is disabled.
        val simpleItemTouchCallback: ItemTouchHelper.SimpleCallback =
            object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.START or ItemTouchHelper.END, 0) {

                // The list is changed first and the flags recomputed, then the adapter is told of
                // the move; returning true lets the drag continue from the new slot.
                override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                    val from = viewHolder.adapterPosition
                    val to = target.adapterPosition
                    adapter.moveItem(from, to)
                    // Recomputes flags on every step, so crossing the after-dispatch header
                    // switches a contact's contactBeforeDispatch flag while it is still being
                    // dragged.
                    updateContactBeforeDispatch()
                    adapter.notifyItemMoved(from, to)
                    return true
                }

                // Dims the row being dragged; clearView restores full opacity when the drag ends.
                override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
                    super.onSelectedChanged(viewHolder, actionState)
                    if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                        viewHolder?.itemView?.alpha = 0.5f
                    }
                }

                override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                    super.clearView(recyclerView, viewHolder)
                    // A full refresh is needed after a drop because the 1-based numbers and the
                    // header texts depend on every row's position, not just the moved ones.
                    adapter.notifyDataSetChanged()

                    viewHolder.itemView.alpha = 1.0f
                }

                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                    return // not handled
                }

                // A real contact may be dropped onto another real contact or onto the after-dispatch header
                override fun canDropOver(recyclerView: RecyclerView, current: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                    // The first header can never be a target, so no contact can move above the
                    // before-dispatch header; entries that are not real contacts can never be
                    // dragged onto anything.
                    return (contacts[current.adapterPosition].isRealContact && contacts[target.adapterPosition].isHeader && target.adapterPosition != 0) || (contacts[current.adapterPosition].isRealContact && contacts[target.adapterPosition].isRealContact)
                }

                // selectedPosition comes from the ACTION_DOWN recorded in onCreateViewHolder, so
                // long-press drag only works when the touched row is a real contact.
                override fun isLongPressDragEnabled(): Boolean {
                    return contacts[adapter.selectedPosition].isRealContact
                }
            }

        ItemTouchHelper(simpleItemTouchCallback)
    }

    /**
     * Wires the list, adapter and drag helper before load runs, because load calls
     * adapter.moveItem and notifyDataSetChanged.
     */
    override fun init() {
        contactsList = findViewById(R.id.contact_list)
        contactsList.layoutManager = LinearLayoutManager(this)
        adapter = ContactsRecyclerAdapter(this)
        contactsList.adapter = adapter
        itemTouchHelper.attachToRecyclerView(contactsList)

        findViewById<View>(R.id.back_button).setOnClickListener { finish() }
        findViewById<View>(R.id.save_button).setOnClickListener { save() }
        load()
    }

    /**
     * Merges one result from the edit screen into contacts in place, then refreshes the whole
     * list.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_EMERGENCY_CONTACT_EDIT -> {
                if (resultCode == Activity.RESULT_OK) {
                    // A missing extra falls back to an empty contact instead of null, so the
                    // lookups below still run.
                    val contact: CentralStationIntegrationEmergencyContact = data?.extras?.getSerializable("contact") as CentralStationIntegrationEmergencyContact? ?: CentralStationIntegrationEmergencyContact()
                    val newContact: Boolean = data?.extras?.getBoolean("new") ?: false
                    val deleteContact: Boolean = data?.extras?.getBoolean("delete") ?: false

                    if (deleteContact) { // delete
                        // Headers are skipped so that a header with a matching id can never be
                        // removed.
                        val keyToDelete = contacts.indexOfFirst { it.id == contact.id && !it.isHeader } // get real items only
                        val length: Int = contacts.size

                        // Removing an entry leaves one slot fewer than maxContacts, so padContacts
                        // appends a blank placeholder at the end to refill it.
                        if (keyToDelete >= 0 && length > keyToDelete) contacts.removeAt(keyToDelete)

                        padContacts()
                    } else {
                        if (newContact) { // new
                            // A new contact replaces the first blank placeholder, i.e. the slot
                            // the user tapped to create it when it was the first empty one.
                            val tempKey = contacts.indexOfFirst { it.fullName.isBlank() && !it.isHeader } // only get real items
                            contacts[tempKey] = contact
                        } else { // edit
                            // An edit replaces the entry with the same id, keeping its position in
                            // the list.
                            val key = contacts.indexOfFirst { it.id == contact.id }
                            contacts[key] = contact
                        }
                    }

                    // Recomputes before-dispatch flags from positions, since a replaced contact
                    // carries whatever flag the edit screen returned.
                    if (CSIContacts.supportsContactBeforeDispatch == true) {
                        updateContactBeforeDispatch()
                    }

                    adapter.notifyDataSetChanged()
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Called from a row's drag handle on ACTION_DOWN, so dragging starts at once without a long
     * press.
     */
    internal fun startDragging(viewHolder: RecyclerView.ViewHolder) {
        // start dragging
        itemTouchHelper.startDrag(viewHolder)
    }

    override fun onPause() {
        super.onPause()

        // Dismisses the loading dialog only when the activity is finishing, so it is not left
        // attached to a window that is going away.
        if (isFinishing) {
            if (this::loadingSpinner.isInitialized)
                loadingSpinner.dismiss()
        }
    }

    /**
     * Removes headers and placeholders from contacts itself, not a copy, so the on-screen list is
     * changed before the request is sent.
     */
    private fun save() {
        contacts.removeAll { contact ->
            !contact.isRealContact
        }

        val saveTheseContacts = CentralStationIntegrationEmergencyContacts()
        saveTheseContacts.contactsList = contacts

        val dialog = ProgressDialog(this)

        // finish runs only if saveEmergencyContacts returns without throwing; the last block
        // dismisses the progress dialog either way.
        uiTryTo({
            dialog.setTitle(R.string.saving)
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()

            CentralStationIntegrationManager.saveEmergencyContacts(saveTheseContacts)
            finish()
        }, {
            // Returns true only for APIError after alerting and reloading the list; any other
            // error returns false to uiTryTo.
            if (it is APIError) {
                DialogHelper.alert(this, getString(R.string.failed_to_save_settings))
                load()
                true
            } else false
        }, {
            dialog.dismiss()
        })
    }

    /**
     * Fills contacts from the server, then adds headers and placeholders; the order matters
     * because trimming must count contacts before headers exist.
     */
    private fun load() {
        uiTryTo({
            loadingSpinner = SpinnerManager.spinDialog(this)
            // A null response falls back to an empty contacts object, so the rest of the block
            // still runs.
            CSIContacts = CentralStationIntegrationManager.getContacts() ?: CentralStationIntegrationEmergencyContacts()
            supportsContactBeforeDispatch = CSIContacts.supportsContactBeforeDispatch ?: false

            // Server contacts whose id is not already listed are copied in at their server index,
            // so a reload after a failed save keeps what the user already has.
            for (index in CSIContacts.contactsList.indices) {
                if (contacts.none { contact -> contact.id == CSIContacts.contactsList[index].id }) {
                    contacts.add(index, CentralStationIntegrationEmergencyContact(CSIContacts.contactsList[index]))
                }
            }

            // Drops entries from the end until at most maxContacts remain, e.g. 7 contacts with
            // maxContacts 5 keeps the first 5.
            while (contacts.size > CSIContacts.maxContacts) {
                contacts.removeAt(contacts.size - 1)
            }

            if (supportsContactBeforeDispatch) {
                configureAndSortContactBeforeDispatch()
            }

            // Placeholders are appended after the sort, so with headers they land after the
            // after-dispatch header.
            padContacts()
            // The result is not used here; only the call is made while the spinner is showing.
            CentralStationIntegrationManager.getSelectionOptions()
            loadingSpinner.dismiss()
            adapter.notifyDataSetChanged()
        }, { false }, {
            if (this::loadingSpinner.isInitialized)
                loadingSpinner.dismiss()
        })
    }

    /**
     * Counts only non-header entries, so headers never use up slots; with maxContacts 5 and 3
     * contacts, two blank entries are appended.
     */
    private fun padContacts() {
        while(true) {
            val count: Int = contacts.count { !it.isHeader }
            if(count >= CSIContacts.maxContacts) {
                break
            } else {
                contacts.add(CentralStationIntegrationEmergencyContact())
            }
        }
    }

    /**
     * Inserts the before-dispatch header at index 0 and the after-dispatch header in front of the
     * first entry whose flag is false, then moves any flagged contact found after that header to
     * just above it.
     */
    private fun configureAndSortContactBeforeDispatch() {
        if (CSIContacts.supportsContactBeforeDispatch == true) {
            var beforeDispatchHeaderContact: CentralStationIntegrationEmergencyContact = CentralStationIntegrationEmergencyContact()
            beforeDispatchHeaderContact.isHeader = true

            // add header item to the first pos
            contacts.add(0, beforeDispatchHeaderContact)

            // the after dispatch header goes before the first after dispatch contact, or at the end
            val indexOfFirstAfterDispatch: Int = contacts.indexOfFirst { it.contactBeforeDispatch == false }
            // When no entry has the flag false, the after-dispatch header goes at the end.
            val afterDispatchHeaderContactIndex = if(indexOfFirstAfterDispatch<0) contacts.size else indexOfFirstAfterDispatch
            contacts.add(afterDispatchHeaderContactIndex, CentralStationIntegrationEmergencyContact(beforeDispatchHeaderContact)) // add a new one to the array so we do not reference both headers with same object

            // The last header is the after-dispatch header; its index becomes the first target
            // slot for moved contacts.
            val activeDispatchHeaderIndex: Int = contacts.indexOfLast { it.isHeader }
            var contactPositionWeWantToChange: Int = activeDispatchHeaderIndex

            // Example: [H, A(true), B(false), C(true)] becomes [H, A, H2, B, C]; C at 4 moves to
            // 2, giving [H, A, C, H2, B], and the header shifts right each time a contact is moved
            // in front of it.
            for (currentIndex in contacts.indices) {
                if(currentIndex>activeDispatchHeaderIndex && contacts[currentIndex].isRealContact && contacts[currentIndex].contactBeforeDispatch == true) {
                    adapter.moveItem(currentIndex, contactPositionWeWantToChange)
                    contactPositionWeWantToChange++
                }
            }
        }
    }

    /**
     * Sets contactBeforeDispatch to true for every non-header entry above the last header and
     * false for all others; in [H, A, H2, B], A becomes true and B false.
     */
    internal fun updateContactBeforeDispatch() {
        if (CSIContacts.supportsContactBeforeDispatch == true) {
            val activeDispatchHeaderIndex: Int = contacts.indexOfLast { it.isHeader }
            contacts.forEachIndexed { key, _ ->
                contacts[key].contactBeforeDispatch = (!contacts[key].isHeader) && key < activeDispatchHeaderIndex
            }
        }
    }

    /**
     * Reads and mutates the activity's contacts list directly, so every change to that list must
     * be followed by a notify call.
     */
    inner class ContactsRecyclerAdapter(val activity: ApplicationActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        val HEADER_VIEW = 0
        val CONTACT_VIEW = 1
        /**
         * Written by each row's touch listener on ACTION_DOWN and read by isLongPressDragEnabled.
         */
        var selectedPosition: Int = 0

        /**
         * Remove then insert, so to is the index the item ends up at in the changed list.
         */
        fun moveItem(from: Int, to: Int) {
            val contact = contacts[from]
            contacts.removeAt(from)
            contacts.add(to, contact)
        }

        override fun getItemCount(): Int {
            return contacts.size
        }

        override fun getItemViewType(position: Int): Int {
            return if (contacts[position].isHeader) HEADER_VIEW else CONTACT_VIEW
        }

        /**
         * Header text depends only on position, so after a drop the header rows need rebinding,
         * which clearView's full refresh does.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (getItemViewType(position)) {
                HEADER_VIEW -> {
                    val holderView = holder as ContactsHeaderRecyclerViewHolder
                    // The header at position 0 opens the before dispatch section, the other one the after dispatch section
                    holderView.headerView.text = if(position == 0) getString(R.string.contact_before_dispatch) else getString(R.string.contact_after_dispatch)
                }

                CONTACT_VIEW -> {
                    val holderView = holder as ContactsRecyclerViewHolder
                    val nameText: CharSequence = contacts[position].fullName

                    holderView.nameView.text = if (nameText.isNotBlank()) nameText else getString(R.string.add_new_contact)

                    val contactKey = position
                    // Numbers a row by its 1-based rank among real contacts matched by id; an
                    // entry that is not found gets 0, and blank rows hide the number anyway.
                    val contactNumber: Int = contactKey.let {
                        val sublist = contacts.filter { it.isRealContact }
                        sublist.indexOfFirst { it.id == contacts[position].id } + 1
                    }
                    holderView.numberView.text = (contactNumber).toString() // 1-based position among the real contacts

                    // Blank placeholders show no number and no drag handle, so they can only be
                    // tapped to create a contact.
                    holderView.numberView.visibility = if (nameText.isNotBlank()) View.VISIBLE else View.GONE
                    holderView.handleView.visibility = if (nameText.isBlank()) View.GONE else View.VISIBLE

                }
            }
        }

        /**
         * Listeners are attached once per holder and read adapterPosition at event time, so they
         * follow the row after it moves.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val holder: RecyclerView.ViewHolder
            if (viewType == HEADER_VIEW) {
                holder = ContactsHeaderRecyclerViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.emergency_contact_item_header, parent, false)
                )
            } else {
                holder = ContactsRecyclerViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.emergency_contact_item, parent, false)
                ).also { holderView ->
                    holderView.handleView.setOnTouchListener { _, event ->
                        when(event.actionMasked) {
                            // Starts the drag on touch down without waiting for a long press.
                            MotionEvent.ACTION_DOWN -> startDragging(holderView)
                            else -> {}
                        }
                        // Consumes every handle event so the row's click listener does not fire
                        // when the handle is touched.
                        true
                    }

                    // A row with a name opens the edit screen, and a blank one opens the create
                    // screen; both receive the whole list, headers and placeholders included.
                    holderView.itemView.setOnClickListener {
                        val contact = contacts[holderView.adapterPosition]
                        if(contact.fullName.isNotBlank())
                            EmergencyContactEditActivity.edit(this@EmergencyContactsOverviewActivity, contact, contacts.toTypedArray())
                        else
                            EmergencyContactEditActivity.create(this@EmergencyContactsOverviewActivity, contact, contacts.toTypedArray())
                    }
                }
            }

            // Records which row was touched before ItemTouchHelper checks whether long-press drag
            // is allowed.
            holder.itemView.setOnTouchListener { view: View, motionEvent: MotionEvent ->
                when(motionEvent.actionMasked) {
                    MotionEvent.ACTION_DOWN -> selectedPosition = holder.adapterPosition
                    else -> {}
                }
                // Returns false so clicks and long presses still reach the row after the position
                // is recorded.
                false
            }

            return holder
        }

        inner class ContactsHeaderRecyclerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            var headerView: TextView = view.findViewById(R.id.header_text)
        }

        inner class ContactsRecyclerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            var nameView: TextView = view.findViewById(R.id.name)
            var numberView: TextView = view.findViewById(R.id.number)
            var handleView: TextView = view.findViewById(R.id.handle)
        }
    }
}
