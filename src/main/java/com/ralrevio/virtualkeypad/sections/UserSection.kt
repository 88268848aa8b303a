package com.ralrevio.virtualkeypad.sections

import android.app.AlertDialog
import android.graphics.Bitmap
import android.text.InputFilter
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.core.content.res.ResourcesCompat

import com.ralrevio.virtualkeypad.MenuActivity
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.awaitAll
import com.ralrevio.virtualkeypad.helpers.Colors
import com.ralrevio.virtualkeypad.helpers.Fonts
import com.ralrevio.virtualkeypad.helpers.ViewHelper
import com.ralrevio.virtualkeypad.managers.PersonsManager
import com.ralrevio.virtualkeypad.managers.UserCodesManager
import com.ralrevio.virtualkeypad.models.Credential
import com.ralrevio.virtualkeypad.models.Person
import com.ralrevio.virtualkeypad.models.UserCode
import com.ralrevio.virtualkeypad.models.XRUserCode
import com.ralrevio.virtualkeypad.tabs.UsersTab
import com.ralrevio.virtualkeypad.views.CellID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.button
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageBitmap
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.padding
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent

@Suppress("MemberVisibilityCanBePrivate")
open class UserSection(activity: MenuActivity, showAll: Boolean = true ): Section(activity, showAll) {

    override val tabKey = UsersTab.key()
    override val name = context.getString(R.string.users)
    override val supportsChange = true

    val pinNumbers = mutableMapOf<String, Pair<Credential.Type, String>>()

    /**
     * The user icon glyph is drawn at size 320 / 10 = 32 in the icon font, and it is used until a
     * person's photo arrives.
     */
    var defaultPhoto: Bitmap = ViewHelper.drawText(context, context.getString(R.string.dmpicon_user), 320 / 10, Colors[R.color.high_contrast_text], false, false, ResourcesCompat.getFont(activity, R.font.dmpicons))

    //region asynchronous methods

    open suspend fun loadAll() {
        // `collect` reads persons and standalone codes straight after this, so every source it
        // depends on is awaited first.
        awaitAll(
            { UserCodesManager.codesPromise[0] },
            { PersonsManager.getAll() },
            { UserCodesManager.standaloneUserCodes },
            { KeypadUIManager.ui.value },
            { KeypadDeviceHandler.handler.features.value },
            { PinCodesStatus.value }
        )
    }

    override suspend fun collect() {
        loadAll()
        // Only persons holding at least one credential and one user code are listed. Persons
        // always come before standalone codes, and each group is sorted by name.
        val models = PersonsManager.getAll().filter { it.credentials.isNotEmpty() && it.userCodes.isNotEmpty() }.sortedBy { it.name } + UserCodesManager.standaloneUserCodes.sortedBy { it.name }

        // The collection is rebuilt with new cells. The include flags are then recomputed by
        // equality against `included`.
        collection.clear()
        models.forEach {
            collection.add(CellID(it))
        }
        collection.forEach { cell ->
            cell.include = included.any { it == cell }
        }
        notifyDataSetChanged()

    }
    //endregion

    //region cell generation methods

    override fun makeView(item: CellID, parent: ViewGroup, convertView: View?): View {

        val type = item.type
        val id = item.id
        var person: Person? = null
        var code: UserCode? = null
        var name: String? = ""
        var icons = listOf<Int>()

        if (type == CellID.Type.PERSON) {
            // An id missing from `persons` returns the recycled view unchanged, so `convertView`
            // must be non-null in that case.
            person = PersonsManager.persons[id] ?: return convertView!!
            // A blank person name falls back to the first non-blank user code name. The result is
            // null when there is none.
            name = if (person.name.isNullOrBlank()) person.userCodes.mapNotNull { if (it.name.isNotBlank()) it.name else null }.firstOrNull() else person.name
            icons = person.credentials.filter { it.type.doShow }.map { it.type.icon }
        } else {
            code = UserCodesManager.findByNumber(id) ?: return convertView!!
            name = code.name
            icons = if (code.credential?.type?.doShow == true) listOf(code.credential?.type?.icon ?: Credential.Type.unknown.icon) else listOf()
        }

        return parent.context.linearLayout {
            backgroundColor = Colors[R.color.section_background]
            setPadding(dip(20), 0, dip(20), 0)
            setOnClickListener {
                when(action) {
                    Section.Action.SET_INCLUDED -> {
                        when (type) {
                            CellID.Type.PERSON -> deselectAll<UserCode>(included, id)
                            CellID.Type.USER_CODE -> {
                                // The `return@also` leaves only the `also` block, so the `let`
                                // below runs whether or not an included person owns this code.
                                included.any { ((it.type == CellID.Type.PERSON) && PersonsManager.persons[it.id]!!.userCodes.any { it.number?.toInt() == id }) }.also { found ->
                                    if (found) {
                                        deselectAll<UserCode>(included, id)
                                    } else return@also
                                }.let {

                                    // An XR code with a linked code also passes the linked number
                                    // to `deselectAll`, so both numbers are handled together.
                                    val linkedCode = if (code is XRUserCode) {
                                        code.getLinkedCode()
                                    } else {
                                        null
                                    }

                                    if (linkedCode == null) {
                                        deselectAll<UserCode>(included, id)
                                    } else {
                                        deselectAll<UserCode>(
                                            included, id,
                                            linkedCode.number!!.toInt()
                                        )
                                    }
                                }
                            }
                        }

                        // Tapping toggles the cell's membership in `included`.
                        if (!included.any { it == item })
                            included.add(item)
                        else
                            included.remove(item)

                        notifyDataSetChanged()
                    }
                    Section.Action.DETAILS -> {
                        localScope?.launch {
                            if (type == CellID.Type.PERSON) {
                                MainFragment.createUserDialog(
                                    person ?: return@launch)
                            } else {
                                MainFragment.createPinDialog(
                                    (code ?: return@launch).serverPosition!! + 1)
                            }
                        }

                    }
                    Section.Action.DELETE -> {}
                    else -> {}
                }
            }

            imageView {
                padding = context.dip(10)
                imageBitmap = defaultPhoto
                scaleType = ImageView.ScaleType.CENTER_CROP
            }.lparams(width = wrapContent, height = wrapContent) {
                gravity = Gravity.CENTER_VERTICAL
                height = context.dip(60)
                width = context.dip(60)
            }.also {
                // The id tag is compared after the asynchronous photo fetch completes.
                it.setTag(R.id.view_key, id)
                if (type == CellID.Type.PERSON) {
                    localScope?.launch(Dispatchers.Main) {
                        val userCodePhoto = CellPhotoUtil.photoFetch(defaultPhoto, person)
                        // the cell may have been recycled for another entry meanwhile
                        if (it.getTag(R.id.view_key) == id) it.setImageBitmap(userCodePhoto)
                    }
                }
            }

            textView(name) {
                textSize = 15f
                textColor = Colors[R.color.high_contrast_text]
                singleLine = true
                // `setText` applies this filter, so names longer than 16 characters are cut before
                // any ellipsis is drawn.
                setFilters(listOf<InputFilter>(InputFilter.LengthFilter(16)).toTypedArray())
                ellipsize = TextUtils.TruncateAt.END
            }.lparams(width = wrapContent, height = wrapContent) {
                gravity = Gravity.CENTER_VERTICAL
            }

            linearLayout {
                this.id = R.id.dmpicon_credential_icon
                // `toSet` shows each credential icon once, even when a person holds several
                // credentials of one type.
                for (icon in icons.toSet())
                    textView {
                        padding = context.dip(10)
                        typeface = Fonts.dmpIcons
                        textSize = 20f
                        textColor = Colors[R.color.high_contrast_text]
                        setText(icon)
                    }
            }.lparams(width = wrapContent, height = wrapContent) {
                gravity = Gravity.CENTER_VERTICAL
            }
            // This weighted spacer pushes the following views to the row's right end.
            view() .lparams(width = wrapContent, height = wrapContent) { weight = 1f }

            if (action == Section.Action.DELETE) {

                // For a person cell, this is true when any of its XR codes is linked. The elvis
                // branch is reached only for a standalone cell, where `person` is null.
                val userCodeLinked = person?.userCodes?.any { it is XRUserCode && it.isLinked }
                    ?: ((code as? XRUserCode)?.isLinked == true)

                view().lparams(
                    width = wrapContent,
                    height = wrapContent,
                    weight = 1f
                )

                button {
                    typeface = Fonts.dmpIcons
                    setText(R.string.dmpicon_trashcan)
                    setPadding(0, 0, 0, 0)
                    textSize = 25f
                    backgroundColor = Colors[R.color.red]
                    textColor = Colors[R.color.white]
                    gravity = Gravity.CENTER
                    setOnClickListener {
                        // There are three choices. Positive deletes the entry. Negative means
                        // unlink-and-delete when linked, otherwise cancel. Neutral always cancels.
                        AlertDialog.Builder(context)
                            .setMessage(
                                if (userCodeLinked)
                                    context.getString(
                                        R.string.delete_linked_from_section_confirm_message,
                                        name
                                    )
                                else
                                    context.getString(
                                        R.string.delete_from_section_confirm_message,
                                        name
                                    )
                            )
                            .setPositiveButton(
                                context.getString(
                                    if (userCodeLinked)
                                        R.string.delete_linked
                                    else
                                        R.string.delete
                                )
                            ) { _, _ ->
                                localScope?.launch {
                                    delete(item)
                                }
                            }
                            .setNegativeButton(
                                context.getString(
                                    if (userCodeLinked)
                                        R.string.unlink_and_delete
                                    else
                                        R.string.cancel
                                )
                            ) { _, _ ->
                                if (userCodeLinked) {
                                    // Unlinking clears the code's authority to NONE at its 1-based
                                    // slot and unlocks it before the manager update. The cache is
                                    // cleared after that.
                                    localScope?.launch {
                                        err {

                                            (code as XRUserCode).apply {
                                                unlink()
                                                setCodeAuthority(
                                                    serverPosition!! + 1,
                                                    CodeAuthority.Authority.NONE.hex
                                                ) untilResult { true }
                                                unlock(LockAction.Unlock) untilResult { true }
                                            }

                                            UserCodesManager.update(code!!) untilResult { true }
                                            UserCodesManager.clear()

                                        }.await(context)
                                        delay(500)
                                        // The list is reloaded after the 500 ms pause so the cells
                                        // reflect the unlinked state.
                                        collect()
                                    }
                                }
                            }
                            .setNeutralButton(R.string.cancel, null)
                            .show()
                    }
                }.lparams(width = wrapContent, height = wrapContent) {
                    gravity = Gravity.CENTER
                }
            }

            if (action == Section.Action.DETAILS) {
                uiTryTo {
                    person?.userCodes?.map {
                        if (it is XRUserCode) {
                            UserCodesManager.update(it)
                        } else it
                    }?.also { updateList ->
                        UserCodesManager.userCodes.apply {
                            // Entries with the same number as an updated code but a different
                            // class are dropped before the updated list is appended.
                            removeAll { updateList.any { update -> update.number == it.number && update::class.java != it::class.java } }
                            addAll(updateList)
                        }
                    }
                    collect()
                }
            }
        }
    }

    //endregion

    //region pinning methods

    open suspend fun getPinNumbers(userCode: UserCode?): Pair<Credential.Type, String>? =
        userCode?.let { code ->

            val credentialType = code.credential!!.type
            // `codesPromise` is indexed by the code's number, so the number must be non-null. The
            // first element of the entry is the raw PIN.
            val pinRaw = UserCodesManager.codesPromise[code.number?.toInt()!!].first

            Pair(credentialType, pinRaw)

        }

    //endregion

    //region delete methods

    open suspend fun delete(cell: CellID) {

        if (cell.type == CellID.Type.PERSON) {
            val person = PersonsManager.persons[cell.id]
            // Every user code and credential of the person becomes one task. A missing or empty
            // person yields no tasks, and the list is still refreshed.
            val tasks = ArrayList<suspend () -> Any?>()
            person?.userCodes?.forEach { code -> tasks.add { UserCodesManager.delete(code) } }
            person?.credentials?.forEach { credential -> tasks.add { PersonsManager.deleteCredential(credential) } }
            // The cache is cleared before the deletions are awaited.
            UserCodesManager.clear()
            awaitAll(*tasks.toTypedArray())
        } else {
            // A standalone cell is matched by code number. If none is found, nothing is deleted
            // and the list is still refreshed.
            UserCodesManager.userCodes.find { it.number?.toInt() == cell.id }?.also {
                UserCodesManager.delete(it)
                UserCodesManager.clear()
            }
        }

        // The list is rebuilt after every delete attempt.
        collect()
    }

    //endregion
}
