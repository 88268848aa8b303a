/*
 * Rebuilds the doorbell view's arming menu, control buttons and favorites bar from a fresh
 * armed-status refresh and favorites fetch. The old menu items and favorite circles are cleared
 * first. If either fetch throws, the function returns early. Otherwise it sets button visibility
 * from the results and chooses the arming icon. It then adds disarm or arm items by armed state,
 * wires listeners around one shared ReadyMenuHandler, and inflates one circle per favorite.
 */
package com.ralrevio.virtualkeypad

import android.graphics.drawable.BitmapDrawable
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.ralrevio.virtualkeypad.helpers.Colors
import com.ralrevio.virtualkeypad.helpers.ViewHelper
import com.ralrevio.virtualkeypad.managers.ArmedStatusManager
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.DataManager
import com.ralrevio.virtualkeypad.managers.DoorManager
import com.ralrevio.virtualkeypad.managers.FavoriteManager
import com.ralrevio.virtualkeypad.models.AreaArmedStatus
import com.ralrevio.virtualkeypad.models.Favorite

import org.jetbrains.anko.setTextResource

suspend fun buildReadyMenu(activity: HikDoorbellViewActivity) {
    // Clearing runs before any fetch, so a failed refresh leaves the menu and bar empty rather
    // than showing stale items.
    activity.armingMenu.showBusy(false)
    activity.armingMenu.clear()
    activity.favoritesBar.removeAllViews()
    var favorites = listOf<Favorite>()
    // The access number is stored per device serial. Only a value above zero, together with an
    // available DoorManager, makes the access button visible.
    activity.accessNumber = DataManager.getInt("HikDoorbellAccessControl", activity.serialNumber.toString())

    try {
        // The !! operators throw when there is no current system or panel. The catch below turns
        // that into an early return, just like a failed request.
        ArmedStatusManager.getArmedStatus( ControlSystemsManager.currentSystem?.panel!!.legacyId, ControlSystemsManager.currentSystem?.id!!) // refresh
    } catch (e: Exception) {
        return
    }

    try {
        // When FavoriteManager is unavailable, favorites stays empty and the favorites button is
        // hidden.
        if (FavoriteManager.available()) {
            favorites = FavoriteManager.get()
        }
    } catch (e: Exception) {
        return
    }

    val inflater: LayoutInflater = LayoutInflater.from(activity)
    // A single handler instance is shared by the access button, the surface view, each arming
    // option and each favorite listener.
    val menu = ReadyMenuHandler(activity)

    // A null status and blank levels are treated the same, so either one hides the arming menu.
    if (ArmedStatusManager.armedStatus?.levels.isNullOrBlank()) {
        activity.armingMenu.hide()
    } else {
        activity.armingMenu.show()
    }

    activity.favoritesButton.visibility = if (favorites.isEmpty()) View.GONE else View.VISIBLE
    activity.accessButton.visibility = if (DoorManager.available() && activity.accessNumber > 0) View.VISIBLE else View.GONE
    activity.controlsButton.visibility = View.VISIBLE


    val dmpIcons = ResourcesCompat.getFont(activity, R.font.dmpicons)
    // Only an explicit true selects the disarmed icon. A null status falls through to the armed
    // icon.
    if (ArmedStatusManager.armedStatus?.allDisarmed() == true) {
        val bitmap = ViewHelper.drawText(
            activity,
            activity.getString(R.string.dmpicon_arming_disarmed),
            50,
            Colors.get(R.color.accent_text),
            false,
            false,
            dmpIcons
        )
        activity.armingMenu.setNormalButton(BitmapDrawable(activity.resources, bitmap))
    } else {
        val bitmap = ViewHelper.drawText(
            activity,
            activity.getString(R.string.dmpicon_arming_armed),
            50,
            Colors.get(R.color.accent_text),
            false,
            false,
            dmpIcons
        )
        activity.armingMenu.setNormalButton(BitmapDrawable(activity.resources, bitmap))
    }

    // arming
    if (ArmedStatusManager.armedStatus?.allDisarmed() == false) {
        val view = inflater.inflate(
            R.layout.partial_horizontal_item,
            activity.findViewById(R.id.menu_button),
            false
        )
        view.findViewById<TextView>(R.id.icon_view).setTextResource(R.string.dmpicon_arming_disarmed)
        view.findViewById<TextView>(R.id.name_view).setTextResource(R.string.disarm)
        activity.armingMenu.add(view, ReadyMenuDisarmAction(activity))
    }
    // AreaArmedStatus gets a single Arm All item. Other status types list their arming options
    // only when everything is disarmed. A partly armed non-area status therefore gets no arm item.
    if (ArmedStatusManager.armedStatus?.allArmed() == false) {
        if (ArmedStatusManager.armedStatus is AreaArmedStatus) {
            val view = inflater.inflate(
                R.layout.partial_horizontal_item,
                activity.findViewById(R.id.menu_button),
                false
            )
            view.findViewById<TextView>(R.id.icon_view).setTextResource(R.string.dmpicon_arming_armed)
            view.findViewById<TextView>(R.id.name_view).setTextResource(R.string.arm_all)
            activity.armingMenu.add(view, ReadyMenuArmAction(activity, view))
        } else if (ArmedStatusManager.armedStatus?.allDisarmed() == true) {
            ArmedStatusManager.armedStatus?.armingOptions?.forEach {
                val view = inflater.inflate(
                    R.layout.partial_horizontal_item,
                    activity.findViewById(R.id.menu_button),
                    false
                )
                // The icon is looked up by name at runtime. An unknown fontIcon name makes
                // getIdentifier return 0, and getString then throws Resources.NotFoundException.
                view.findViewById<TextView>(R.id.icon_view).text = activity.getString(
                    activity.resources.getIdentifier(
                        it.fontIcon,
                        "string",
                        activity.packageName
                    )
                )
                view.findViewById<TextView>(R.id.name_view).setTextResource(it.label)
                activity.armingMenu.add(view, ArmOptionAction(view, it, menu, inflater))
            }
        }
    }

    //listeners
    activity.favoritesButton.setOnClickListener(ControlsToggleClickListener(activity))
    activity.controlsButton.setOnClickListener(ControlsToggleClickListener(activity))
    activity.accessButton.setOnClickListener(ReadyMenuSpinClickListener(menu))
    activity.surfaceView.setOnClickListener(ReadyMenuToggleClickListener(menu))

    // favorites
    val handler = Handler()
    favorites.forEach { favorite: Favorite ->
        val view = inflater.inflate(
            R.layout.partial_favorite_circle,
            activity.favoritesBar,
            false
        )
        // The app icon code is mapped to a string resource whose text is drawn as the favorite's
        // glyph.
        val text = activity.getString(ViewHelper.getFavoriteIcon(favorite.appIcon))
        val iconView = view.findViewById<TextView>(R.id.icon_view)
        iconView.text = text
        view.findViewById<TextView>(R.id.name_view).text = favorite.name
        view.setOnClickListener(
            FavoriteClickListener(
                iconView,
                view,
                favorite,
                menu,
                inflater,
                handler
            )
        )
        // Circles are appended in the order FavoriteManager returned them.
        activity.favoritesBar.addView(view)
    }
}
