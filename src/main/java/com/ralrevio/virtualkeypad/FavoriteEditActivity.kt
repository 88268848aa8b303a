/*
 * Creates or edits a favorite, which is a named set of actions, one per Z-Wave device. init reads
 * the Favorite and the create flag from the intent extras, binds the name and icon views, then
 * addDevices adds one toggleable fragment per device from ZWaveDeviceManager, pre-filled from the
 * favorite's existing action for that node. On save, each fragment's on state decides whether its
 * action is kept, filled from the fragment's device model, or queued for deletion; the kept
 * actions replace the favorite's array and a create or update call is awaited together with any
 * deletions. The companion's edit and create show a progress dialog while device nodes and
 * favorites load, then start this activity.
 */
package com.ralrevio.virtualkeypad

import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import com.ralrevio.virtualkeypad.fragments.BarrierOperatorFragment
import com.ralrevio.virtualkeypad.fragments.LeveledDeviceFragment
import com.ralrevio.virtualkeypad.fragments.LockFragment
import com.ralrevio.virtualkeypad.fragments.ThermostatFragment
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.Validator
import com.ralrevio.virtualkeypad.helpers.ViewHelper
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.managers.FavoriteManager
import com.ralrevio.virtualkeypad.managers.ZWaveDeviceManager
import com.ralrevio.virtualkeypad.models.Action
import com.ralrevio.virtualkeypad.models.Appliance
import com.ralrevio.virtualkeypad.models.BarrierOperator
import com.ralrevio.virtualkeypad.models.BarrierOperatorAction
import com.ralrevio.virtualkeypad.models.Favorite
import com.ralrevio.virtualkeypad.models.LeveledDeviceAction
import com.ralrevio.virtualkeypad.models.Light
import com.ralrevio.virtualkeypad.models.Lock
import com.ralrevio.virtualkeypad.models.LockAction
import com.ralrevio.virtualkeypad.models.Thermostat
import com.ralrevio.virtualkeypad.models.ThermostatAction

import org.jetbrains.anko.startActivity

class FavoriteEditActivity : ApplicationActivity() {
    internal lateinit var icon: TextView
    internal lateinit var deviceLayout: ViewGroup
    internal lateinit var nameView: EditText
    /**
     * True only when the intent carries "create"; it picks create over update in save and stops
     * deletions from being queued.
     */
    internal var create: Boolean = false
    internal lateinit var favorite: Favorite

    /**
     * Filled by addDevices and read by save to build actions; lights and appliances share a
     * fragment type but are kept in separate lists.
     */
    var thermostatFragments: MutableList<ThermostatFragment> = mutableListOf()
    var lockFragments: MutableList<LockFragment> = mutableListOf()
    var barrierOperatorFragments: MutableList<BarrierOperatorFragment> = mutableListOf()
    var lightFragments: MutableList<LeveledDeviceFragment> = mutableListOf()
    var applianceFragments: MutableList<LeveledDeviceFragment> = mutableListOf()

    override var contentViewId = R.layout.dialog_favorite_edit

    override fun init() {
        Logger.log(Logger.Level.ANALYTICS, "Favorites", "Created Favorite")
        // Missing extras give false, so the activity is treated as an edit.
        create = intent?.extras?.getBoolean("create") ?: false
        val favorite = intent?.extras?.getSerializable("favorite") as Favorite?
        favorite ?: return finish()

        this.favorite = favorite
        this.nameView = findViewById<View>(R.id.name) as EditText
        this.nameView.setText(favorite.name)
        this.icon = findViewById<View>(R.id.icon) as TextView
        ViewHelper.setIcon(this.icon, favorite.appIcon)
        deviceLayout = findViewById<View>(R.id.device_layout) as ViewGroup

        findViewById<View>(R.id.back_button)?.setOnClickListener {
            finish()
        }
        findViewById<View>(R.id.save_button)?.setOnClickListener {
            uiTryTo {
                save()
            }
        }

        findViewById<View>(R.id.icon_layout)?.setOnClickListener {
            pickIcon()
        }

        // Must run after favorite is set, because each fragment is pre-filled from
        // favorite.findAction.
        addDevices()
    }

    /**
     * Example: editing a favorite with actions for nodes 3 and 5, with node 5 switched off, queues
     * a delete for node 5's action and saves actions = [node 3's action, updated from its
     * fragment].
     */
    private suspend fun save() {
        // Suspend lambdas are collected here and not run until awaitAll, so nothing is sent before
        // validation passes.
        val deferreds = mutableListOf<suspend () -> Unit>()
        val validator = Validator()
        validator.validate(nameView, Validator.present)
        if (!validator.valid())
            return

        // The name is set before the action checks, so the in-memory favorite takes the new name
        // even if saving stops for having no actions.
        favorite.name = nameView.text.toString()

        val actions = mutableListOf<Action>()

        thermostatFragments.forEach {
            // Reusing the existing action object keeps its id and other fields for the update; a
            // new action is made only when the node had none.
            var action = favorite.findAction(it.t.number) as ThermostatAction?
            action ?: run { action = ThermostatAction() }

            // A switched-off device adds no action. On an edit, an action that already has an id
            // is deleted on the server; on create nothing has been stored yet, so there is nothing
            // to delete.
            if (!it.on()) {
                if (action?.id != null && !create)
                    deferreds.add { FavoriteManager.deleteAction(favorite, action!!) }

                return@forEach
            }

            // Values come from the fragment's thermostat model, which holds the user's choices.
            action?.nodeNumber = it.t.number
            action?.fanMode = it.t.fanMode
            action?.mode = it.t.mode
            action?.setpointCooling = it.t.setpointCooling
            action?.setpointHeating = it.t.setpointHeating

            actions.add(action!!)
        }

        lightFragments.forEach {
            var action = favorite.findAction(it.l.number) as LeveledDeviceAction?
            action ?: run { action = LeveledDeviceAction() }

            if (!it.on) {
                if (action?.id != null && !create)
                    deferreds.add { FavoriteManager.deleteAction(favorite, action!!) }

                return@forEach
            }

            action?.nodeNumber = it.l.number
            action?.level = it.l.level

            actions.add(action!!)
        }

        // Appliances follow the same rules as lights, using their own fragment list.
        applianceFragments.forEach {
            var action = favorite.findAction(it.l.number) as LeveledDeviceAction?
            action ?: run { action = LeveledDeviceAction() }

            if (!it.on) {
                if (action?.id != null && !create)
                    deferreds.add { FavoriteManager.deleteAction(favorite, action!!) }

                return@forEach
            }

            action?.nodeNumber = it.l.number
            action?.level = it.l.level

            actions.add(action!!)
        }

        lockFragments.forEach {
            var action = favorite.findAction(it.l.number) as LockAction?
            action ?: run { action = LockAction() }

            if (!it.on) {
                if (action?.id != null && !create)
                    deferreds.add { FavoriteManager.deleteAction(favorite, action!!) }

                return@forEach
            }

            action?.nodeNumber = it.l.number
            action?.status = it.l.status

            actions.add(action!!)
        }

        barrierOperatorFragments.forEach {
            var action = favorite.findAction(it.bo.number) as BarrierOperatorAction?
            action ?: run { action = BarrierOperatorAction() }

            if (!it.getOn()) {
                if (action?.id != null && !create)
                    deferreds.add { FavoriteManager.deleteAction(favorite, action!!) }

                return@forEach
            }

            action?.nodeNumber = it.bo.number
            action?.status = it.bo.status

            actions.add(action!!)
        }

        // The whole array is replaced, so actions for nodes that have no fragment are dropped from
        // the favorite.
        favorite.actions = actions.toTypedArray()

        // At least one device must be switched on to save.
        if (favorite.actions.isEmpty()) {
            DialogHelper.alert(this, R.string.error_no_actions)
            return
        }

        val dialog = ProgressDialog(this)
        dialog.setTitle(R.string.saving)
        dialog.show()

        // The create or update goes into the same list, so it is awaited together with the queued
        // deletions.
        if (create)
            deferreds.add { FavoriteManager.create(favorite)  }
        else
            deferreds.add { FavoriteManager.update(favorite) }

        try {
            // refresh and finish run only if every call succeeds; on any failure the error message
            // is shown, the dialog is dismissed and the screen stays open for another try.
            awaitAll(*deferreds.toTypedArray())
            FavoriteManager.refresh()
            finish()
        } catch (ex: Throwable) {
            DialogHelper.alert(this, getString(R.string.error), ex.message)
            dialog.dismiss()
        }
    }

    private fun pickIcon() {
        // The chosen icon is stored on the favorite at once and shown, and it is saved with the
        // next save.
        DialogHelper.iconDialog(this).done {
            favorite.appIcon = it!!
            ViewHelper.setIcon(icon, favorite.appIcon)
        }
    }

    /**
     * Adds all fragments in one transaction, tagged by node number. A node type not matched below
     * gets no fragment, so it never appears on screen.
     */
    private fun addDevices() {
        val transaction = supportFragmentManager.beginTransaction()
        ZWaveDeviceManager.zWaveDevices.forEach {
            val args = Bundle()
            // Every fragment gets modify=false and toggle=true, with on set by whether the
            // favorite already has an action for this node.
            args.putBoolean("modify", false)
            args.putBoolean("toggle", true)
            val action: Action? = favorite.findAction(it.number)
            args.putBoolean("on", action != null)

            when (it.nodeType) {
                "LIGHT", "APPLIANCE" -> {
                    val fragment = LeveledDeviceFragment()
                    // A fresh model is built with level 0 rather than the device's current level,
                    // so the fragment shows the favorite's stored level, or 0 when there is no
                    // action.
                    val device = if (it.nodeType == "LIGHT")
                        Light()
                    else
                        Appliance()
                    device.level = 0
                    device.nodeType = it.nodeType
                    device.name = it.name
                    device.number = it.number
                    device.nodeSubtype = it.nodeSubtype

                    if (action != null)
                        device.level = (action as LeveledDeviceAction).level

                    args.putSerializable("device", device)
                    fragment.arguments = args

                    transaction.add(R.id.device_layout, fragment, device.number.toString())

                    if (it.nodeType == "LIGHT")
                        lightFragments.add(fragment)
                    else
                        applianceFragments.add(fragment)
                }
                "THERMOSTAT" -> {
                    val fragment = ThermostatFragment()
                    val thermostat = Thermostat()
                    // Devices with no action start in auto at 70.0; an existing action overrides
                    // the mode, the fan mode and both setpoints.
                    thermostat.setAuto(70.0)
                    thermostat.name = it.name
                    thermostat.number = it.number
                    thermostat.nodeType = "THERMOSTAT"
                    thermostat.nodeSubtype = it.nodeSubtype
                    if (action != null) {
                        thermostat.mode = (action as ThermostatAction).mode
                        thermostat.fanMode = action.fanMode
                        thermostat.setHeat(action.setpointHeating)
                        thermostat.setCool(action.setpointCooling)
                    }

                    args.putSerializable("thermostat", thermostat)
                    fragment.arguments = args

                    transaction.add(R.id.device_layout, fragment, thermostat.number.toString())

                    thermostatFragments.add(fragment)
                }
                "LOCK" -> {
                    val fragment = LockFragment()
                    val lock = Lock()
                    lock.nodeType = "LOCK"
                    lock.name = it.name
                    lock.number = it.number
                    lock.nodeSubtype = it.nodeSubtype
                    // Defaults to SECURED when the favorite has no action for this lock.
                    lock.status = "SECURED"

                    if (action != null)
                        lock.status = (action as LockAction).status

                    args.putSerializable("lock", lock)
                    fragment.arguments = args

                    transaction.add(R.id.device_layout, fragment, lock.number.toString())

                    lockFragments.add(fragment)
                }
                "BARRIER_OPERATOR" -> {
                    val fragment = BarrierOperatorFragment()
                    val operator = BarrierOperator()
                    operator.nodeType = "BARRIER_OPERATOR"
                    operator.name = it.name
                    operator.number = it.number
                    operator.nodeSubtype = it.nodeSubtype
                    // Defaults to CLOSED when the favorite has no action for this operator.
                    operator.status = "CLOSED"

                    if (action != null)
                        operator.status = (action as BarrierOperatorAction).status

                    args.putSerializable("barrier_operator", operator)
                    fragment.arguments = args

                    transaction.add(R.id.device_layout, fragment, operator.number.toString())

                    barrierOperatorFragments.add(fragment)
                }
            }
        }
        // Commits even if the activity state is already saved, at the risk of losing this
        // transaction if that state is restored.
        transaction.commitAllowingStateLoss()
    }

    override fun finish() {
        // Hides the soft keyboard opened by the name field before closing.
        val im = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // init() may finish before the name view is bound
        if (::nameView.isInitialized)
            im.hideSoftInputFromWindow(nameView.windowToken, 0)
        super.finish()
    }

    companion object {
        /**
         * Awaits both the device node list and the favorites, so addDevices has devices to show.
         */
        suspend fun load() {
            awaitAll({ ZWaveDeviceManager.getNodes() }, { FavoriteManager.get() })
        }

        /**
         * Shows a progress dialog while loading. If load or the start fails, the dialog is
         * cancelled and the exception is rethrown to the caller; otherwise the dialog is cancelled
         * after the activity starts.
         */
        suspend fun edit(context: Context, favorite: Favorite) {
            val dialog = ProgressDialog(context)
            dialog.show()

            try {
                load()
            } catch (ex: Throwable) {
                dialog.cancel()
                throw ex
            }

            try {
                context.startActivity<FavoriteEditActivity>(
                    "favorite" to favorite
                )
            } catch (ex: Throwable) {
                dialog.cancel()
                throw ex
            }

            dialog.cancel()
        }

        /**
         * Context may be null: load still runs, but then no activity is started.
         */
        suspend fun create(context: Context?) {
            val dialog = ProgressDialog(context)
            dialog.show()

            try {
                load()
            } catch (ex: Throwable) {
                dialog.cancel()
                throw ex
            }

            try {
                // The new favorite starts with an empty name and no actions, so save's checks
                // demand a name and at least one switched-on device.
                val favorite = Favorite()
                favorite.actions = arrayOf()
                favorite.name = ""

                context?.startActivity<FavoriteEditActivity>(
                    "favorite" to favorite,
                    "create" to true
                )
            } catch (ex: Throwable) {
                dialog.cancel()
                throw ex
            }

            dialog.cancel()
        }
    }
}
