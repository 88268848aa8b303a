/*
 * Shows the user-programmable actions as a list of switches that choose which actions send a push
 * notification when activated. Loading fills a mutable set of action numbers from the existing
 * "custom_action_activated" notification settings. The adapter's switches and the save handler
 * share that set. Saving first marks checked actions that are not yet flagged with doMessage and
 * updates each one. It then writes the whole set through NotificationSettingManager.put and closes
 * the screen. available() reports whether this screen applies to the current site or system.
 */
package com.ralrevio.virtualkeypad

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView

import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.NotificationSettingManager
import com.ralrevio.virtualkeypad.managers.SiteManager
import com.ralrevio.virtualkeypad.managers.SpinnerManager
import com.ralrevio.virtualkeypad.managers.UserProgrammableActionsManager
import com.ralrevio.virtualkeypad.models.UserProgrammableAction

class CustomActionNotificationActivity: ApplicationActivity() {
    override var contentViewId = R.layout.dialog_action_notification
    /**
     * Stays null until loading finishes; saving before then awaits no updates and passes a null
     * array to put.
     */
    var adapter: ActionAdapter? = null;

    override fun init() {
        Logger.log(Logger.Level.ANALYTICS, "Push Notifications", "Visited" )

        val lv = findViewById<ListView>(R.id.notifications_list)

        lv.visibility = View.VISIBLE

        findViewById<View>(R.id.back_button).setOnClickListener {
            finish()
        }

        findViewById<View>(R.id.save_button).setOnClickListener {
            uiTryTo {
                val spinner = SpinnerManager.spinDialog(this@CustomActionNotificationActivity)
                try {
                    awaitAll(
                        *(adapter?.actions?.filter {
                            // Elvis binds tighter than &&, so a checked action 3 with doMessage
                            // null is updated, while a checked action 4 with doMessage already
                            // true is skipped.
                            adapter?.settings?.contains(it.number) ?: false && it.doMessage != true
                        }?.map {
                            suspend {
                                it.doMessage = true
                                UserProgrammableActionsManager.update(it)
                            }
                        }?.toTypedArray() ?: arrayOf()
                        )
                    )
                     // Reached only after every update returns; any exception skips this and the
                     // finish, dismissing the spinner and leaving the screen open.
                     NotificationSettingManager.put(null, null, adapter?.settings?.toTypedArray())
                    spinner.dismiss()
                    finish()
                }catch (e: Exception) {
                    spinner.dismiss()
                    errorLevel.onError(e)
                }
            }
        }

        // The second block given to uiTryTo dismisses this spinner once the load step is done.
        val spinner = SpinnerManager.spinDialog(this)

        uiTryTo({
            val notifications = NotificationSettingManager.get()
            val set = notifications.filter {
                it.notificationType == "custom_action_activated"
            }.map { it.actionNumber }.toMutableSet()
            val actions = UserProgrammableActionsManager.get()
            adapter = ActionAdapter(actions, set)
            lv.adapter = adapter
            lv.emptyView = findViewById( R.id.empty_view)
        }, {
            spinner.dismiss()
        })
    }

    inner class ActionAdapter(val actions: List<UserProgrammableAction>, val settings: MutableSet<Int?>): BaseAdapter() {
        override fun getCount(): Int {
            return actions.size
        }

        override fun getItem(position: Int): UserProgrammableAction {
            return actions[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val action = getItem(position)
            val v = convertView ?: LayoutInflater.from(this@CustomActionNotificationActivity).inflate(R.layout.list_item_switch, parent, false)
            v.findViewById<TextView>(R.id.name).text = action.name
            val c = v.findViewById<Switch>(R.id.toggle)
            // Replace any listener from a recycled row so setting the state below doesn't touch settings
            c.setOnCheckedChangeListener { _, _ ->

            }
            // A switch shows on only when the action has doMessage true and its number is also in
            // the set.
            c.isChecked = action.doMessage == true && settings.contains(action.number)
            // Toggling edits the same set the save handler reads, so no separate state has to be
            // copied back.
            c.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    settings.add(action.number)
                } else {
                    settings.remove(action.number)
                }
            }
            return v
        }

    }

    companion object {
        fun available(): Boolean {
            // When a site is selected, its billing system is checked instead of the current
            // control system.
            val controlSystem = if (SiteManager.currentSite != null) {
                SiteManager.currentSite?.billingSystem
            } else {
                ControlSystemsManager.currentSystem
            }
            // Both capability flags must be exactly true; null capabilities count as unavailable.
            return ControlSystemsManager.connected && controlSystem != null && controlSystem.capabilities?.userActions == true && controlSystem.capabilities?.customActionMessaging == true
        }
    }
}
