/*
 * Lists the current user's contacts and lets the user tick a subset. The ticked ids are returned
 * to the caller as a comma-separated "contacts" result extra. ContactAdapter draws
 * ContactManager.contacts and reads and writes the activity's activeContacts set, which init seeds
 * from the incoming intent. ContactFormDialog creates or edits one contact, then runs its
 * updaterFunction so the list redraws. start calls load before launching the activity, so the list
 * is fetched before the screen appears.
 */
package com.ralrevio.virtualkeypad

import android.app.Activity
import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.Validator
import com.ralrevio.virtualkeypad.managers.ContactManager
import com.ralrevio.virtualkeypad.managers.LoginManager
import com.ralrevio.virtualkeypad.managers.PersonsManager
import com.ralrevio.virtualkeypad.managers.SpinnerManager
import com.ralrevio.virtualkeypad.models.Contact
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.apache.commons.lang3.text.StrSubstitutor
import org.jetbrains.anko.find
import org.jetbrains.anko.internals.AnkoInternals

class ContactsActivity : ApplicationActivity() {
    class ContactFormDialog : DialogFragment() {
        /**
         * The save work runs only inside this handler's uiTryTo, so whoever creates the dialog
         * sets it before showing it.
         */
        var handler: ErrorHandler? = null
        /**
         * Runs inside the save block after create or update returns; callers use it to redraw the
         * contact list.
         */
        var updaterFunction: () -> Unit = { }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                                  savedInstanceState: Bundle?): View? {

            val view = inflater.inflate(R.layout.dialog_contact_form, container, false)
            // A "contact" argument means an existing contact is being edited; without one, a blank
            // Contact is filled in and created.
            val contact = arguments?.getSerializable("contact") as Contact? ?: Contact()

            // Stops a stray tap outside the dialog from throwing away typed input.
            dialog?.setCanceledOnTouchOutside(false)

            view.find<TextView>(R.id.first_name).text = contact.firstName
            view.find<TextView>(R.id.last_name).text = contact.lastName
            view.find<TextView>(R.id.email).text = contact.email
            view.find<TextView>(R.id.phone_number).text = contact.phoneNumber

            // An id above 0 marks a stored contact, so the picker that prefills from an app user
            // is offered only when creating a contact.
            view.find<View>(R.id.app_user_button).visibility =
                    if (contact.id > 0) View.GONE else View.VISIBLE

            view.find<View>(R.id.save_button).setOnClickListener button@{
                contact.firstName = view.find<TextView>(R.id.first_name).text.toString()
                contact.lastName = view.find<TextView>(R.id.last_name).text.toString()
                contact.email = view.find<TextView>(R.id.email).text.toString()
                contact.phoneNumber = view.find<TextView>(R.id.phone_number).text.toString()
                // With no logged-in user the elvis return ends the click here, before validation
                // or any spinner.
                contact.customerId = LoginManager.currentUser?.accessibleId ?: return@button

                // First name is the only field checked; failing it returns before the spinner is
                // created.
                if (!Validator().validate(
                        view.find(R.id.first_name), Validator.present).valid())
                    return@button

                val spinnerDialog = SpinnerManager.spinDialog(view.context)

                handler?.uiTryTo({
                    // Links the contact to an app user. It takes the first known person whose
                    // email equals the entered one, then that person's user with the current
                    // accessible id. If either lookup fails, userId becomes null.
                    contact.userId = PersonsManager.persons.values.firstOrNull {
                        it.email == contact.email
                    }?.users?.firstOrNull {
                        it.accessibleId == LoginManager.currentUser?.accessibleId
                    }?.id

                    // The same id-above-0 rule chooses between updating and creating.
                    if (contact.id > 0)
                        ContactManager.update(contact.customerId, contact)
                    else
                        ContactManager.create(contact.customerId, contact)

                    updaterFunction()
                }, {
                    // Passed as uiTryTo's second block; it hides the spinner and closes the form.
                    spinnerDialog.dismiss()
                    dismiss()
                })
            }

            view.find<View>(R.id.back_button).setOnClickListener {
                dismiss()
            }

            view.find<View>(R.id.app_user_button).setOnClickListener {
                // Runs in a main-thread coroutine so the suspending selectDialog can be awaited
                // and its result can touch the views.
                MainScope().launch {
                    val users = PersonsManager.persons.values.filter {
                        it.users.isNotEmpty()
                    }
                    val names = users.map { it.name.toString() }

                    DialogHelper.selectDialog(view.context,
                            R.string.select_user, names.toTypedArray())?.let {
                        // The returned index is valid for users because names was mapped from that
                        // same filtered list in the same order. A null result leaves the fields as
                        // typed.
                        val person = users[it]

                        view.find<TextView>(R.id.first_name).text = person.firstName
                        view.find<TextView>(R.id.last_name).text = person.lastName
                        view.find<TextView>(R.id.email).text = person.email
                        view.find<TextView>(R.id.phone_number).text = person.phoneNumber ?: ""
                    }
                }
            }

            return view
        }

        override fun onResume() {
            super.onResume()
            val size = Point()

            val window = dialog?.window
            window?.windowManager?.defaultDisplay?.getSize(size)
            // Takes 90% of the display width, e.g. 1080 px gives 972. If the size stays 0, it
            // falls back to full width.
            val width = if (size.x > 0) (size.x * 0.9).toInt() else ViewGroup.LayoutParams.MATCH_PARENT

            window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    inner class ContactAdapter : BaseAdapter() {
        override fun getView(position: Int, v: View?, parent: ViewGroup?): View {
            // Recycled rows are reused, so every listener below is attached again to capture this
            // position's item.
            val rowView = v ?: LayoutInflater.from(this@ContactsActivity).inflate(
                    R.layout.contact_item, parent, false)
            val item = getItem(position)

            rowView.setOnClickListener {
                val dialog = ContactFormDialog()

                dialog.handler = this@ContactsActivity
                dialog.updaterFunction = { adapter.notifyDataSetChanged() }

                dialog.arguments = Bundle()
                dialog.arguments?.putSerializable("contact", item)

                dialog.show(supportFragmentManager, "contact_dialog")
            }

            rowView.find<View>(R.id.remove_button).setOnClickListener {
                val message = getString(R.string.confirm_delete)
                // Fills the ${name} placeholder in the confirmation text with the contact's name.
                val text = StrSubstitutor(mapOf("name" to item.name)).replace(message)
                // Spinner is created hidden and only shown once the deletion is confirmed
                val spinnerDialog = SpinnerManager.spinDialog(this@ContactsActivity, doShow = false)

                uiTryTo({
                    // Declining returns before the spinner shows and before anything is deleted.
                    if (!DialogHelper.confirm(this@ContactsActivity, text))
                        return@uiTryTo

                    spinnerDialog.show()

                    ContactManager.destroy(LoginManager.currentUser?.accessibleId, item.id)

                    // Also drops the id from the selection, so a deleted contact is not handed
                    // back on save.
                    activeContacts.remove(item.id)
                }, {
                    spinnerDialog.dismiss()
                    notifyDataSetChanged()
                })
            }

            // The listener is removed first because a recycled row still holds the previous item's
            // listener. Setting isChecked would otherwise add or remove that other item's id.
            rowView.find<CheckBox>(R.id.selected_box).setOnCheckedChangeListener(null)

            rowView.find<CheckBox>(R.id.selected_box).isChecked =
                    activeContacts.contains(item.id)

            rowView.find<CheckBox>(R.id.selected_box)
                    .setOnCheckedChangeListener { _, isChecked ->
                        if (isChecked)
                            activeContacts.add(item.id)
                        else
                            activeContacts.remove(item.id)
                    }

            rowView.find<TextView>(R.id.name_view).text = item.name

            return rowView
        }

        override fun getItem(position: Int): Contact = ContactManager.contacts[position]
        /**
         * Row ids are list positions, not contact ids.
         */
        override fun getItemId(position: Int): Long = position.toLong()
        override fun getCount(): Int = ContactManager.contacts.size
    }

    // Static declarations

    companion object {
        /**
         * The default customer id is read at each call, so it follows whoever is logged in then.
         */
        suspend fun load(customerId: Int? = LoginManager.currentUser?.accessibleId) {
            ContactManager.get(customerId)
        }

        suspend fun start(activity: ApplicationActivity) {
            activity.uiTryTo {
                load()
                AnkoInternals.internalStartActivity(activity, ContactsActivity::class.java, arrayOf())
            }
        }
    }

    /**
     * The ids of ticked contacts. Checkboxes and deletions change it, and the save button
     * serialises it.
     */
    var activeContacts: MutableSet<Int> = mutableSetOf()

    val adapter: ContactAdapter = ContactAdapter()

    override var contentViewId: Int = R.layout.activity_contact

    override fun init() {
        find<View>(R.id.back_button).setOnClickListener {
            finish()
        }

        // Parses an extra such as "4, 7" into {4, 7}, trimming each entry. A missing or empty
        // extra leaves the set empty.
        intent.extras?.getString("contacts").orEmpty().takeIf { it.isNotEmpty() }?.let {
            activeContacts = intent.extras?.getString("contacts")?.split(",")
                    ?.map { idString -> idString.trim().toInt() }?.toMutableSet()
                    ?: mutableSetOf()
        }

        find<View>(R.id.save_button).setOnClickListener {
            val intent = Intent()

            // joinToString's default ", " separator gives "4, 7", which the trimming parser in
            // init reads back unchanged.
            intent.putExtra("contacts", activeContacts.joinToString { "$it" })

            setResult(Activity.RESULT_OK, intent)
            finish()
        }

        find<View>(R.id.add_button).setOnClickListener {
            // No arguments are set, so the dialog starts from a blank contact and creates it.
            val dialog = ContactFormDialog()

            dialog.handler = this
            dialog.updaterFunction = { adapter.notifyDataSetChanged() }
            dialog.show(supportFragmentManager, "contact_dialog")
        }

        find<ListView>(R.id.contact_list).adapter = adapter
    }
}
