/*
 * Lists schedules in a ScheduleSection and adds new ones, choosing the editor by the current
 * panel's hardware family. The tab shows in administration, or when connected to a system whose
 * services allow schedule editing. The menu has only add and delete. add suspends on a choice
 * dialog and therefore runs under uiTryTo, and refresh reloads through ScheduleManager.
 */
package com.ralrevio.virtualkeypad.tabs

import android.content.Context
import com.ralrevio.virtualkeypad.ArmingScheduleEditActivity
import com.ralrevio.virtualkeypad.FavoriteScheduleEditActivity
import com.ralrevio.virtualkeypad.OutputScheduleEditActivity
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import com.ralrevio.virtualkeypad.XRScheduleEditActivity
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.LoginManager
import com.ralrevio.virtualkeypad.managers.ScheduleManager
import com.ralrevio.virtualkeypad.models.ControlSystemPanel
import com.ralrevio.virtualkeypad.sections.ScheduleSection
import com.ralrevio.virtualkeypad.sections.Section

class SchedulesTab : SectionTab() {
    override val doRefresh = true

    override fun name(): String = VirtualKeypadApplication.instance.getString(R.string.schedules)
    override fun icon(): String = VirtualKeypadApplication.instance.getString(R.string.dmpicon_schedule)

    /**
     * && binds tighter than ||, so administration alone is enough. Otherwise the system must be
     * connected and scheduleEditEnabled must be exactly true; a null system or null services count
     * as false.
     */
    override fun available() = LoginManager.inAdministration || ControlSystemsManager.connected &&
            ControlSystemsManager.currentSystem?.servicesManager?.scheduleEditEnabled == true

    override fun onAttach(context: Context) {
        super.onAttach(context)
        section = ScheduleSection(activity, true)
    }

    override fun setMenu() {
        controller.add(getString(R.string.add)) { uiTryTo { add() } }
        controller.add(getString(R.string.delete)) { setAction(Section.Action.DELETE) }
    }

    /** XR panels have one kind of schedule; XT panels have one arming schedule plus output and favorite schedules. */
    private suspend fun add() {
        // Any family other than XT30 opens the XR editor directly, with no dialog. This includes
        // having no current system or no panel, since the null comparison also differs from XT30.
        if (ControlSystemsManager.currentSystem?.panel?.hardwareFamily != ControlSystemPanel.Family.XT30) {
            XRScheduleEditActivity.create(activity)
            return
        }
        val options = arrayOf(getString(R.string.arming_schedule), getString(R.string.output), getString(R.string.favorite))
        // A dismissed dialog matches no branch, so nothing opens.
        when (DialogHelper.selectDialog(activity, getString(R.string.add), options)) {
            // Option 0 edits the panel's existing arming schedule instead of creating a new one;
            // when getArming returns null, nothing opens.
            0 -> ScheduleManager.getArming()?.let { ArmingScheduleEditActivity.edit(activity, it) }
            1 -> OutputScheduleEditActivity.create(activity)
            2 -> FavoriteScheduleEditActivity.create(activity)
        }
    }

    override suspend fun refresh() {
        ScheduleManager.refresh()
    }

    companion object {
        fun key(): String = "Schedules"
    }
}
