/*
 * Shows the saved profiles as rows in a menu section, where tapping a row opens it for editing
 * and, in delete mode, a trash button removes it. collect rebuilds the shared collection from
 * ProfileManager, sorted by name, and tells the adapter to redraw. makeView then finds each row's
 * profile again by matching the cell id against the profile number. Deletion does not remove the
 * row itself. It asks ProfileManager to delete the profile and then runs collect again, so the
 * list is always rebuilt from the manager's current data.
 */
package com.ralrevio.virtualkeypad.sections

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.ralrevio.virtualkeypad.MenuActivity
import com.ralrevio.virtualkeypad.ProfileEditActivity
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.helpers.Colors
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.Fonts
import com.ralrevio.virtualkeypad.helpers.StringHelper
import com.ralrevio.virtualkeypad.managers.ProfileManager
import com.ralrevio.virtualkeypad.managers.SpinnerManager
import com.ralrevio.virtualkeypad.tabs.ProfilesTab
import com.ralrevio.virtualkeypad.views.CellID
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.button
import org.jetbrains.anko.dip
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.view

/**
 * showAll defaults to true and is passed straight to Section unchanged.
 */
class ProfileSection(activity: MenuActivity, showAll: Boolean = true) : Section(activity, showAll) {

    override val supportsChange: Boolean = true

    override val name: String = context.getString(R.string.profiles)

    override val tabKey: String = ProfilesTab.key()

    override suspend fun collect() {
        // sortedBy is stable, so two profiles with the same name keep their relative order from
        // ProfileManager.
        val sortedProfiles = ProfileManager.get().sortedBy { it.name }
        // Clearing first means calling collect again, for example after a delete, replaces the
        // rows instead of adding them twice.
        collection.clear()
        collection.addAll(sortedProfiles.map { CellID(it) })
        // Each refresh creates fresh CellID objects, so the include flag is worked out again for
        // each one from included.
        collection.forEach { it.include = included.contains(it) }
        notifyDataSetChanged()
    }

    override fun makeView(item: CellID, parent: ViewGroup, convertView: View?): View {
        // Without a matching profile the recycled view is reused as is
        val profile = ProfileManager.profiles.firstOrNull { it.number == item.id } ?: return convertView ?: View(parent.context)

        val context = parent.context

        val layout = context.linearLayout {
            // The whole row is the click target, and it opens the editor for this row's profile.
            setOnClickListener { uiTryTo { ProfileEditActivity.edit(parent.context, profile) } }
            backgroundColor = Colors[R.color.section_background]
            val profileIcon = textView {
                val dimension = dip(10)
                setPadding(dimension, dimension, dimension, dimension)
                typeface = Fonts.dmpIcons
                textSize = 30f
                textColor = Colors[R.color.high_contrast_text]
                setText(R.string.dmpicon_profiles)
                layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = Gravity.CENTER_VERTICAL
                }
            }
            val nameView = textView {
                textSize = 15f
                textColor = Colors[R.color.high_contrast_text]
                text = profile.name
                layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = Gravity.CENTER_VERTICAL
                }
            }
            if (action == Action.DELETE) {
                // This empty view has weight 1 and no content, so it takes up the leftover width
                // and pushes the trash button to the far right.
                view {
                    layoutParams = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            1f
                    )
                }
                button {
                    typeface = Fonts.dmpIcons
                    setText(R.string.dmpicon_trashcan)
                    setPadding(0, 0, 0, 0)
                    textSize = 25f
                    backgroundColor = Colors[R.color.red]
                    textColor = Colors[R.color.white]
                    this.gravity = Gravity.CENTER
                    setOnClickListener {
                        uiTryTo {
                            // A profile with a linkedId only gets a warning and is never deleted
                            // here. Any other profile still needs the user to confirm.
                            if (profile.linkedId != null) {
                                DialogHelper.alert(this@button.context, R.string.linked_profile_warning)
                                return@uiTryTo
                            } else if (!DialogHelper.confirm(
                                            parent.context,
                                            StringHelper.confirmDelete(parent.context, profile.name)
                                    )
                            ) {
                                return@uiTryTo
                            }
                            // The profile icon is used as the progress indicator, and it is hidden
                            // while the delete runs.
                            SpinnerManager.spin(profileIcon)
                            profileIcon.visibility = View.INVISIBLE
                            // The first block deletes the profile and reloads the list. The second
                            // block stops the spinner and shows the icon again.
                            hostActivity.uiTryTo({
                                ProfileManager.delete(profile)
                                collect()
                            }, {
                                SpinnerManager.unspin(profileIcon)
                                profileIcon.visibility = View.VISIBLE
                            })
                        }
                    }
                }
            }
        }

        return layout
    }
}
