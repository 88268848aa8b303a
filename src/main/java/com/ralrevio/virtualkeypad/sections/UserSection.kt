/*
 * Builds the users list of the menu, where each row is either a person or a user code that belongs
 * to no person. `collect` first awaits every load action, then rebuilds `collection` as cells and
 * refreshes the adapter. `makeView` looks each cell's id up in `PersonsManager` or
 * `UserCodesManager` and draws a row with photo, name and credential icons, plus the codes or a
 * delete button depending on `action`. The row's listeners and loaders all receive the same refs
 * to name, icons, person and code. `delete` removes the data behind a cell and then calls
 * `collect` again, so the list is rebuilt from freshly loaded data.
 */
package com.ralrevio.virtualkeypad.sections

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

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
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

    /**
     * Keyed by string, each value has the same credential type and pin pair shape that
     * `getPinNumbers` returns.
     */
    val pinNumbers = mutableMapOf<String, Pair<Credential.Type, String>>()

    /**
     * Placeholder photo drawn from a glyph of the icon font at size 320 / 10 = 32; every row
     * starts with it, and person rows may later have it replaced by `UserPhotoLoader`.
     */
    var defaultPhoto: Bitmap = ViewHelper.drawText(context, context.getString(R.string.dmpicon_user), 320 / 10, Colors[R.color.high_contrast_text], false, false, ResourcesCompat.getFont(activity, R.font.dmpicons))

    //region asynchronous methods

    open suspend fun loadAll() {
        // `collect` reads persons and user codes straight after this, so every source it depends
        // on is awaited first.
        awaitAll(
            LoadUserCodesAction(),
            LoadPersonsAction(),
            LoadCredentialsAction(),
            LoadUsersAction(),
            LoadProfileForXr550Action(),
            LoadAreasForXt30Action()
        )
    }

    override suspend fun collect() {
        loadAll()
        // Only persons holding at least one credential and one user code are listed. Persons
        // always come before standalone codes, and each group is sorted by name.
        // Standalone codes are those whose credential belongs to no person.
        val models = PersonsManager.getAll().filter { it.credentials.isNotEmpty() && it.userCodes.isNotEmpty() }.sortedWith(PersonFirstNameComparator()) +
                UserCodesManager.userCodes.filter { it.credential?.personId == null }.sortedWith(UserCodeNameComparator())

        // The collection is emptied first, so cells for deleted persons or codes do not survive a
        // reload.
        collection.clear()
        models.forEach {
            collection.add(CellID(it))
        }
        // A cell is marked included when some entry of `included` equals it, so the flag is
        // recomputed for the new cells on every collect.
        collection.forEach { cell ->
            cell.include = included.any { it == cell }
        }
        // Called only once the collection and its include flags are complete.
        notifyDataSetChanged()

    }
    //endregion

    //region cell generation methods

    override fun makeView(item: CellID, parent: ViewGroup, convertView: View?): View {
        // The row's values are held in refs that the listeners read when they run.
        val name = Ref.ObjectRef<String>()
        val icons = Ref.ObjectRef<Array<Int>>()
        val person = Ref.ObjectRef<Person?>()
        val usercode = Ref.ObjectRef<UserCode?>()

        // Person cells look their id up in `PersonsManager.persons`, and code cells look it up by
        // code number, so `item.id` means a different thing in each branch.
        if (item.type == CellID.Type.PERSON) {
            // An id missing from `persons` returns the recycled view unchanged, or an empty view.
            val p = PersonsManager.persons[item.id] ?: return convertView ?: View(parent.context)
            person.element = p
            // A blank person name falls back to the first non-blank user code name.
            name.element = if (p.name.isNullOrBlank()) p.userCodes.mapNotNull { if (it.name.isNotBlank()) it.name else null }.firstOrNull() ?: "" else p.name
            // Only credential types with `doShow` give an icon; duplicates stay here and are
            // removed when the icons are drawn.
            icons.element = p.credentials.filter { it.type.doShow }.map { it.type.icon }.toTypedArray()
        } else {
            val code = UserCodesManager.findByNumber(item.id) ?: return convertView ?: View(parent.context)
            usercode.element = code
            name.element = code.name
            // A standalone code shows at most one icon, and none when it has no credential or its
            // type is hidden.
            icons.element = if (code.credential?.type?.doShow == true) arrayOf(code.credential?.type?.icon ?: Credential.Type.unknown.icon) else arrayOf()
        }

        return parent.context.linearLayout {
            backgroundColor = Colors[R.color.section_background]
            setPadding(dip(20), 0, dip(20), 0)
            // The listener receives the refs instead of copies of the values filled in above.
            setOnClickListener(EditUserClickListener(this@UserSection, parent, item, name, icons, person, usercode))

            val logo = imageView {
                padding = context.dip(10)
                imageBitmap = defaultPhoto
                scaleType = ImageView.ScaleType.CENTER_CROP
            }.lparams(width = wrapContent, height = wrapContent) {
                gravity = Gravity.CENTER_VERTICAL
                height = context.dip(60)
                width = context.dip(60)
            }
            // The logo is tagged with the id of the cell it was built for.
            logo.setTag(R.id.view_key, item.id)
            if (item.type == CellID.Type.PERSON) {
                // Only person rows load a photo; when `localScope` is null nothing is launched and
                // the default photo stays.
                localScope?.launch(Dispatchers.Main) {
                    UserPhotoLoader(logo, this@UserSection, parent, item, name, icons, person, usercode).load()
                }
            }

            textView(name.element) {
                textSize = 15f
                textColor = Colors[R.color.high_contrast_text]
                singleLine = true
                // The length filter cuts names to 16 characters, so a 20-character name is shown
                // as its first 16.
                setFilters(listOf<InputFilter>(InputFilter.LengthFilter(16)).toTypedArray())
                ellipsize = TextUtils.TruncateAt.END
            }.lparams(width = wrapContent, height = wrapContent) {
                gravity = Gravity.CENTER_VERTICAL
            }

            linearLayout {
                this.id = R.id.dmpicon_credential_icon
                // `toSet` drops repeated icons, so a person with two credentials of the same shown
                // type gets a single icon.
                for (icon in icons.element.toSet())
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
            // Empty spacer with weight 1 takes the free width and pushes any details or delete
            // views to the row's right edge.
            view() .lparams(width = wrapContent, height = wrapContent) { weight = 1f }

            // In details mode the codes (or a button listing them) are shown at the row's end.
            if (action == Section.Action.DETAILS) {
                linearLayout {
                    val codes = this
                    // Filling the codes layout runs inside `uiTryTo`.
                    uiTryTo {
                        UserCodesLayoutFiller(codes, this@UserSection, parent, item, name, icons, person, usercode)()
                    }
                }
            }

            if (action == Section.Action.DELETE) {
                // True when any XR code of the row is linked to other systems.
                val isLinked = Ref.BooleanRef()
                // For a person row the answer comes only from the person's codes. The fallback to
                // the standalone code is used only when there is no person or no code list. For
                // example, a person with one linked XR code gives true, and a standalone code that
                // is not an XR code gives false.
                isLinked.element = person.element?.userCodes?.any { it is XRUserCode && it.isLinked }
                    ?: ((usercode.element as? XRUserCode)?.isLinked == true)

                button {
                    typeface = Fonts.dmpIcons
                    setText(R.string.dmpicon_trashcan)
                    setPadding(0, 0, 0, 0)
                    textSize = 25f
                    backgroundColor = Colors[R.color.red]
                    textColor = Colors[R.color.white]
                    gravity = Gravity.CENTER
                    // The delete listener gets the button, the linked flag and the logo together
                    // with the row refs.
                    setOnClickListener(UserDeleteClickListener(this, isLinked, logo, this@UserSection, parent, item, name, icons, person, usercode))
                }.lparams(width = wrapContent, height = wrapContent) {
                    gravity = Gravity.CENTER
                }
            }
        }
    }

    //endregion

    //region pinning methods

    open suspend fun getPinNumbers(userCode: UserCode?): Pair<Credential.Type, String>? =
        userCode?.let { code ->

            val credentialType = code.credential!!.type
            // A null code gives null. A code with no credential or no number throws at the `!!`.
            // Otherwise the pin is the first element that `codesPromise` returns for the code
            // number converted to Int.
            val pinRaw = UserCodesManager.codesPromise.get(code.number?.toInt()!!).first

            Pair(credentialType, pinRaw)

        }

    //endregion

    //region delete methods

    open suspend fun delete(cell: CellID) {

        // For a person, one delete action is queued for each user code and each credential, and
        // they are awaited together. When the id is unknown the task list is empty but the codes
        // cache is still cleared.
        if (cell.type == CellID.Type.PERSON) {
            val person = PersonsManager.persons[cell.id]
            val tasks = ArrayList<suspend () -> Any?>()
            person?.userCodes?.forEach { code -> tasks.add(DeleteUserCodeAction(code)) }
            person?.credentials?.forEach { credential -> tasks.add(DeleteCredentialAction(credential)) }
            // The code manager is cleared before the deletes are awaited, so the `collect` below
            // rebuilds from a fresh load.
            UserCodesManager.clear()
            awaitAll(*tasks.toTypedArray())
        } else {
            // A standalone code is matched by its number; when no code matches, nothing is deleted
            // and the manager is not cleared.
            UserCodesManager.userCodes.find { it.number?.toInt() == cell.id }?.also {
                UserCodesManager.delete(it)
                UserCodesManager.clear()
            }
        }

        // Rebuilds the list so the removed cell disappears and include flags are recomputed.
        collect()
    }

    //endregion
}
