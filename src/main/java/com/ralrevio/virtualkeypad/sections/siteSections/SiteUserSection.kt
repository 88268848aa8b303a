/*
 * Shows the site's persons as cells in a user section, opens a person's overview for editing when
 * tapped, deletes persons, and looks up the PIN for a site user code. loadAll fetches credentials,
 * persons and users through awaitAll. collect rebuilds the cells from the site persons and then
 * refreshes the list. delete calls collect afterwards so the removed person disappears.
 */
package com.ralrevio.virtualkeypad.sections.siteSections

import android.view.View
import android.view.ViewGroup

import com.ralrevio.virtualkeypad.MenuActivity
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.SiteUserOverviewActivity
import com.ralrevio.virtualkeypad.awaitAll
import com.ralrevio.virtualkeypad.managers.CredentialsManager
import com.ralrevio.virtualkeypad.managers.LoginManager
import com.ralrevio.virtualkeypad.managers.PersonsManager
import com.ralrevio.virtualkeypad.managers.UnikeyManager
import com.ralrevio.virtualkeypad.managers.UserCodesManager
import com.ralrevio.virtualkeypad.managers.UserManager
import com.ralrevio.virtualkeypad.models.Credential
import com.ralrevio.virtualkeypad.models.UserCode
import com.ralrevio.virtualkeypad.models.siteModels.SitePerson
import com.ralrevio.virtualkeypad.models.siteModels.SiteUserCode
import com.ralrevio.virtualkeypad.sections.UserSection
import com.ralrevio.virtualkeypad.views.CellID

class SiteUserSection(activity: MenuActivity, showAll: Boolean) : UserSection(activity, showAll) {

    override suspend fun loadAll() {
        awaitAll(
            { CredentialsManager.getAll() },
            { PersonsManager.getAll() },
            { UserManager.getUsers() }
        )
    }

    override suspend fun collect() {
        val list = PersonsManager.getSitePersons()
        // The list is rebuilt from scratch. Each cell's include flag is then restored by
        // membership in included, which depends on how CellID compares equal.
        collection.clear()
        for (p in list) {
            collection.add(CellID(p))
        }
        for (c in collection) {
            c.include = included.contains(c)
        }
        notifyDataSetChanged()
    }

    override fun makeView(item: CellID, parent: ViewGroup, convertView: View?): View {
        val view = super.makeView(item, parent, convertView)
        view.setOnClickListener {
            // The person is looked up at click time. The cast throws if the entry at item.id is
            // not a SitePerson.
            val su = PersonsManager.persons[item.id] as SitePerson
            uiTryTo { SiteUserOverviewActivity.edit(parent.context, su) }
        }
        // Both branches set the visibility because a reused convertView may still carry the state
        // from an earlier cell.
        if (UnikeyManager.available(LoginManager.currentCustomer)) {
            view.findViewById<View>(R.id.dmpicon_credential_icon)?.visibility = View.VISIBLE
        } else {
            view.findViewById<View>(R.id.dmpicon_credential_icon)?.visibility = View.GONE
        }
        return view
    }

    override suspend fun delete(cell: CellID) {
        val su = PersonsManager.persons[cell.id] as SitePerson
        // When there is no current user this is null, and it is passed on unchanged.
        val id = LoginManager.currentUser?.accessibleId
        PersonsManager.deleteSitePerson(id, su)
        PersonsManager.promise.clear()
        collect()
    }

    override suspend fun getPinNumbers(usercode: UserCode?): Pair<Credential.Type, String>? {
        // A null user code gives null instead of a pair.
        usercode ?: return null
        val suc = usercode as SiteUserCode
        val type = suc.credential.type
        val panelid = suc.panelId
        // A code without a number throws NullPointerException.
        val usercode1 = usercode.number?.toInt() ?: throw NullPointerException()
        val ress = UserCodesManager.getSiteCodes(panelid, usercode1)
        // Only the first element of the site-code result is returned, paired with the credential
        // type.
        return Pair(type, ress.first)
    }
}
