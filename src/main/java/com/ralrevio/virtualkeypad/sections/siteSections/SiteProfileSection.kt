/*
 * Shows the profiles linked to a site as a list section. Each row has an icon and the profile's
 * name, and tapping the row opens the edit screen. In delete mode, each row also gets a trash
 * button. collect() reloads the linked profiles and rebuilds the rows sorted by name, and makeView
 * finds each row's profile by matching its id against siteLinkedProfiles. A delete asks for
 * confirmation, swaps the icon for a spinner, runs the delete job and then calls collect() to
 * refresh.
 */
package com.ralrevio.virtualkeypad.sections.siteSections

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import com.ralrevio.virtualkeypad.MenuActivity
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.SiteProfileEditActivity
import com.ralrevio.virtualkeypad.helpers.Colors
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.Fonts
import com.ralrevio.virtualkeypad.helpers.StringHelper
import com.ralrevio.virtualkeypad.managers.ProfileManager
import com.ralrevio.virtualkeypad.managers.SpinnerManager
import com.ralrevio.virtualkeypad.managers.siteManagers.LinkedProfilesManager
import com.ralrevio.virtualkeypad.models.ScheduledJobGroup
import com.ralrevio.virtualkeypad.models.siteModels.LinkedProfile
import com.ralrevio.virtualkeypad.sections.Section
import com.ralrevio.virtualkeypad.tabs.ProfilesTab
import com.ralrevio.virtualkeypad.views.CellID
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.button
import org.jetbrains.anko.dip
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.padding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent

class SiteProfileSection(
	activity: MenuActivity,
	showAll: Boolean = true
) : Section(activity, showAll) {
	override val name = context.getString(R.string.groups)
	override val tabKey = ProfilesTab.key()
	override val supportsChange = true
	/**
	 * Filled by collect(); makeView finds rows here by id, so this list and the collection must be
	 * rebuilt together.
	 */
	var siteLinkedProfiles = listOf<LinkedProfile>()

	override fun makeView(item: CellID, parent: ViewGroup, convertView: View?): View {
		// If no linked profile has this row's id, the recycled convertView is returned unchanged,
		// so one must exist in that case.
		val linkedProfile = siteLinkedProfiles.firstOrNull { it.id == item.id }
		return if (linkedProfile != null) with(parent.context) {
			linearLayout {
				setOnClickListener {
					uiTryTo { SiteProfileEditActivity.edit(parent.context, linkedProfile) }
				}
				backgroundColor = Colors.get(R.color.section_background)

				val icon = textView {
					padding = dip(10)
					typeface = Fonts.dmpIcons
					textSize = 30f
					textColor = Colors.get(R.color.high_contrast_text)
					setText(R.string.dmpicon_profiles)
				}.lparams { gravity = Gravity.CENTER_VERTICAL }

				textView {
					textSize = 15f
					textColor = Colors.get(R.color.high_contrast_text)
					text = linkedProfile.name
				}.lparams { gravity = Gravity.CENTER_VERTICAL }

				// The empty view with weight 1 takes up the free width, which pushes the trash
				// button to the row's right edge.
				if (action == Action.DELETE) {
					view().lparams {
						width = wrapContent
						weight = 1.0f
					}
					button {
						typeface = Fonts.dmpIcons
						setText(R.string.dmpicon_trashcan)
						setPadding(0, 0, 0, 0)
						textSize = 25f
						backgroundColor = Colors.get(R.color.red)
						textColor = Colors.get(R.color.white)
						gravity = Gravity.CENTER

						setOnClickListener {
							hostActivity.uiTryTo({
								// Declining returns before the spinner starts, so the icon never
								// needs restoring on that path.
								if (!DialogHelper.confirm(parent.context, StringHelper.confirmDelete(parent.context, linkedProfile.name!!)))
									return@uiTryTo
								SpinnerManager.spin(icon)
								icon.visibility = View.INVISIBLE

								val job = LinkedProfilesManager.superLinkedProfileDelete(linkedProfile)
								ScheduledJobGroup.hackyJobGroupStatus(job)
								collect()
							}, {
								// Undoes the spinner and the hidden icon that were set before the
								// delete job ran.
								SpinnerManager.unspin(icon)
								icon.visibility = View.VISIBLE
							})
						}
					}
				}
			}
		} else convertView!!
	}

	override suspend fun collect() {
		// The background load runs before ProfileManager is read, so the rows are built from data
		// fetched first.
		bkgTryTo { SiteProfileEditActivity.load() }
		siteLinkedProfiles = ProfileManager.getSiteLinkedProfiles()

		collection.clear()
		siteLinkedProfiles
			.sortedBy { it.name }
			.forEach { collection.add(CellID(it)) }
		// Rows that were included before the refresh stay included after it, matched through
		// included.contains on the new CellIDs.
		collection.forEach { it.include = included.contains(it) }
		notifyDataSetChanged()
	}
}
