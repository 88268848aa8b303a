/*
 * Edits an existing favorite schedule or builds a new one. The companion's edit and create methods
 * load favorites first, then start this activity with the schedule and a create flag as extras.
 * init reads those extras, wires the back and save buttons, fills in the title and the favorite
 * selector, and hands the schedule to WeekController. Saving and job submission both pass through
 * prepareSchedule first, and save then calls ScheduleManager while a progress dialog is showing.
 */
package com.ralrevio.virtualkeypad

import android.app.ProgressDialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.ralrevio.virtualkeypad.api.APIError
import com.ralrevio.virtualkeypad.controllers.WeekController
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.managers.FavoriteManager
import com.ralrevio.virtualkeypad.managers.LoginManager
import com.ralrevio.virtualkeypad.managers.ScheduleManager
import com.ralrevio.virtualkeypad.models.Schedule
import com.ralrevio.virtualkeypad.models.XTFavoriteSchedule

import org.apache.commons.lang3.text.StrSubstitutor
import org.jetbrains.anko.startActivity

class FavoriteScheduleEditActivity : ScheduleActivity() {
    /**
     * A number of 0 means no favorite has been chosen yet, and renderSelector, init and
     * prepareSchedule all branch on that.
     */
    internal lateinit var schedule: XTFavoriteSchedule
    override var contentViewId = R.layout.dialog_favorite_schedule
    internal lateinit var favoriteName: TextView
    internal lateinit var favoriteSelect: ViewGroup
    lateinit var titleView: TextView

    override fun init() {

        // If the extra is missing the activity opens in edit mode, so save later calls update
        // rather than uiCreate.
        create = intent.extras?.getBoolean("create") ?: false
        // Without a schedule extra the activity finishes and init returns before any view is
        // looked up, so the lateinit view fields stay unset.
        schedule = intent.extras?.getParcelable("schedule") ?: run {
            finish()
            return
        }

        findViewById<View>(R.id.back_button)?.setOnClickListener {
            finish()
        }

        findViewById<View>(R.id.save_button)?.setOnClickListener {
            uiTryTo {
                save()
            }
        }

        val daysLayout = findViewById<View>(R.id.days_layout) as ViewGroup
        favoriteSelect = findViewById<View>(R.id.favorite_select) as ViewGroup
        titleView = findViewById<View>(R.id.favorite_title) as TextView
        favoriteName = findViewById<View>(R.id.favorite_name) as TextView

        // Once a favorite is set, the title shows its name and the selector is hidden. For
        // example, number 3 with no matching favorite shows default_favorite with its ${number}
        // placeholder replaced by "3".
        if(schedule.number != 0) {
            val favorite = FavoriteManager.findByNumber(schedule.number)
            if(favorite == null) {
                val defaultName = getString(R.string.default_favorite)
                titleView.text = StrSubstitutor(hashMapOf("number" to schedule.number.toString())).replace(defaultName)
            }
            else {
                titleView.text = favorite.name
            }
            favoriteSelect.visibility = View.GONE
        }

        renderSelector()


        WeekController(this, daysLayout, schedule, R.string.activate)
        // The apply controls are rendered only in administration mode.
        if (LoginManager.inAdministration) renderApply()
    }

    override suspend fun submitJob(verb: String) {
        // When a check fails, the alert from prepareSchedule is the only feedback and no job group
        // is submitted.
        if (prepareSchedule()) submitXTFavoriteJobGroup(schedule, appliedSystems, verb)
    }

    protected fun prepareSchedule(): Boolean {
        if (schedule.number == 0) {
            DialogHelper.alert(this, R.string.error_no_favorite)
            return false
        }

        // This passes if at least one day key in dayPrefixes has a begin time other than UNSET,
        // and fails when every day is UNSET.
        if (ScheduleManager.dayPrefixes.keys.none { schedule.getBegin(it).type != Schedule.TimeType.UNSET }) {
            DialogHelper.alert(this, R.string.error_no_schedule)
            return false
        }
        return true
    }

    /**
     * Any exception other than APIError is not caught here and goes to the caller, which is
     * uiTryTo from the save button.
     */
    private suspend fun save() {
        if (!prepareSchedule()) return

        val dialog = ProgressDialog(this)
        dialog.setTitle(R.string.saving)
        dialog.show()

        try {
            if (create) {
                ScheduleManager.uiCreate(schedule)
            }
            else {
                ScheduleManager.update(schedule)
            }
            dialog.dismiss()
            finish()
        }
        catch (e: APIError) {
            dialog.dismiss()
            DialogHelper.alert(this, getString(R.string.error), e.message)
        }
    }

    /**
     * After a pick this method calls itself again, so the label switches from the prompt to the
     * chosen favorite's name.
     */
    internal fun renderSelector() {
        if (schedule.number == 0) {
            favoriteName.setText(R.string.select_a_favorite)
            favoriteSelect.setOnClickListener {
                DialogHelper.showFavoriteDialog(this, R.string.favorite, ScheduleManager.availableFavorites()).done {
                    // The index returned by the dialog is used as a key into
                    // FavoriteManager.favorites, and the !! throws if that key is absent.
                    val favorite = FavoriteManager.favorites[it]!!
                    schedule.number = favorite.number
                    renderSelector()
                }
            }
        }
        else {
            val favorite = FavoriteManager.findByNumber(schedule.number)
            if (favorite == null) {
                val defaultName = getString(R.string.default_favorite)
                favoriteName.text = StrSubstitutor(hashMapOf("number" to schedule.number.toString())).replace(defaultName)
            }
            else {
                favoriteName.text = favorite.name
            }
        }
    }

    /**
     * Both launchers load favorites before starting the activity, so the name lookups in init and
     * renderSelector can find them.
     */
    companion object {
        suspend fun edit(context: Context, schedule: XTFavoriteSchedule) {

            val dialog = ProgressDialog(context)
            dialog.show()

            try {
                load()
                context.startActivity<FavoriteScheduleEditActivity>("schedule" to schedule, "create" to false)
            } finally {
                dialog.cancel()
            }

        }

        suspend fun create(context: Context) {

            val dialog = ProgressDialog(context)
            dialog.show()

            try {
                load()

                val schedule = XTFavoriteSchedule()
                context.startActivity<FavoriteScheduleEditActivity>("create" to true, "schedule" to schedule)
            } finally {
                dialog.cancel()
            }
        }

        suspend fun load() {
            // Waits for the favorites fetch to finish before returning.
            awaitAll({ FavoriteManager.get() })
        }
    }
}
