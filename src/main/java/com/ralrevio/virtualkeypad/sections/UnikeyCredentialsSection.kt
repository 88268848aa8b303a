/*
 * Shows the signed-in users' mobile credentials as list cells and lets an unlinked one be linked
 * to this device. collect() loads server credentials with their person and customer data, then
 * keeps listening for device credentials from UnikeyManager, merging both sources into the items
 * map and the cell collection. makeView finds the item behind a cell by the hash of its id and
 * fills in its linked or unlinked state, organization, person and device text. The link button
 * registers the credential's token through the UniKey SDK, then redeems it and reruns collect().
 * The shared UnikeyManager.credChannel is closed and cleared both after a successful link and in
 * onDestroy.
 */
package com.ralrevio.virtualkeypad.sections

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.ralrevio.virtualkeypad.MenuActivity
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.managers.CredentialsManager
import com.ralrevio.virtualkeypad.managers.LoginManager
import com.ralrevio.virtualkeypad.managers.PersonsManager
import com.ralrevio.virtualkeypad.managers.SpinnerManager
import com.ralrevio.virtualkeypad.managers.UnikeyManager
import com.ralrevio.virtualkeypad.managers.UserManager
import com.ralrevio.virtualkeypad.models.Credential
import com.ralrevio.virtualkeypad.models.Customer
import com.ralrevio.virtualkeypad.models.Model
import com.ralrevio.virtualkeypad.tabs.UnikeyCredentialsTab
import com.ralrevio.virtualkeypad.views.CellID
import com.nortafen.sdk.commercial.UniKey
import com.nortafen.sdk.commercial.network.wallet.values.DeviceCredential

import io.reactivex.android.schedulers.AndroidSchedulers

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.consumeEach

import org.apache.commons.lang3.text.StrSubstitutor
import org.jetbrains.anko.textResource

class UnikeyCredentialsSection(hostActivity: MenuActivity) : Section(hostActivity, true) {

    /**
     * Every known credential item, keyed by the server credential's id as a string or by the
     * device credential's label; makeView reads only this map, not the cell collection.
     */
    val items = mutableMapOf<String, CredentialItem>()
    /**
     * Customers keyed by customer id, replaced as a whole on each collect and read by makeView to
     * name a credential's organization.
     */
    var customers: Map<Int, Customer> = mutableMapOf()

    override val supportsChange: Boolean = true
    override val name: String = hostActivity.getString(R.string.mobile_credentials)
    override val tabKey: String = UnikeyCredentialsTab.key()

    /**
     * Holds a server credential, a device credential or both; makeView treats a present uniCred as
     * proof of linking.
     */
    class CredentialItem : Model {
        val id: String
        var cred: Credential? = null
        var uniCred: DeviceCredential? = null

        constructor(cred: Credential) {
            // A credential without unikey data gets the empty id, so all such items share one cell
            // id and makeView matches whichever comes first in the map.
            id = cred.unikeyCredential?.unikeyId ?: ""
            this.cred = cred
        }

        constructor(uniCred: DeviceCredential) {
            id = uniCred.id
            this.uniCred = uniCred
        }
    }

    override suspend fun collect() {

        UserManager.get()
        val users = LoginManager.users
        CredentialsManager.getPersonsCredentials(users).let {
            // Only mobile credentials appear in this section.
            val uni = it.filter { c -> c.type == Credential.Type.mobile }
            // Cells are rebuilt from new CredentialItem objects on each run, while the items map
            // below keeps older objects so a uniCred attached earlier is not lost.
            collection = uni.map { cred -> CellID(CredentialItem(cred)) }.toMutableList()
            uni.forEach { cred ->
                val c = cred.id.toString()
                items.containsKey(c).let { found ->
                    if (found) {
                        // An existing entry keeps its object and any uniCred, and only gets the
                        // fresh server credential.
                        items[c]?.cred = cred
                    } else {
                        items[c] = CredentialItem(cred)
                    }
                }
            }
            // A cell is marked included when an equal cell is in the section's included list.
            collection.forEach { item ->
                item.include = included.find { inc -> item == inc } != null
            }

            val personIds= uni.map { cred -> cred.personId }
            PersonsManager.getAll(personIds)

            // Only credentials whose parent entity has type "customers" get a customer lookup;
            // null ids are dropped before the fetch.
            val customerCreds = uni.filter { cred -> cred.parentEntity?.type=="customers"}
            val customerIds= customerCreds.map { cred -> cred.parentEntity?.id }.filterNotNull().toIntArray()
            customers= UserManager.fetchCustomerInformation(customerIds).filterNotNull().associateBy { it.id }

            notifyDataSetChanged()
        }

        // Runs on the main thread inside localScope, so nothing listens when localScope is null.
        // consumeEach handles each emitted list until the channel is closed.
        localScope?.launch(Dispatchers.Main) {
            UnikeyManager.getCredentials(localScope).consumeEach { uni ->
                for (credential in uni) {
                    // Device credentials are matched by label; an unknown label adds a new item
                    // and a new cell, and the list is refreshed after each batch.
                    if (items.containsKey(credential.label)) {
                        items[credential.label]?.uniCred = credential
                    } else {
                        CredentialItem(credential).let {
                            items[credential.label] = it
                            collection.add(CellID(it))
                        }
                    }
                }
                notifyDataSetChanged()
            }
        }
    }

    override fun makeView(item: CellID, parent: ViewGroup, convertView: View?): View {
        // A recycled view is reused as is; each field below is overwritten so no stale values
        // remain.
        val view=convertView?: LayoutInflater.from(parent.context).inflate(R.layout.mobile_credential_item, parent,false)
        // A cell's id is the hash code of its credential item's id
        val ci = items.values.first { cred -> cred.id.hashCode() == item.id }
        view.findViewById<TextView>(R.id.device_view).also {device ->
            view.findViewById<TextView>(R.id.org_view).let {  org ->
                view.findViewById<TextView>(R.id.link_status_view).let { status ->
                    view.findViewById<TextView>(R.id.name_view).let { name ->
                        view.findViewById<View>(R.id.action_button).let { button ->
                            val unid = ci.uniCred
                            val cred = ci.cred
                            // A credential counts as linked if the device reports it or the server
                            // shows a token redeemer; linked rows show device and organization,
                            // unlinked rows show only the link button.
                            when {
                                (unid!=null || cred?.unikeyCredential?.tokenRedeemerId!=null) -> {
                                    status.textResource = R.string.linked_credential
                                    device.visibility= View.VISIBLE
                                    org.visibility = View.VISIBLE
                                    button.visibility= View.GONE
                                }
                                else -> {
                                    status.textResource = R.string.unlinked_credential
                                    device.visibility= View.GONE
                                    org.visibility = View.GONE
                                    button.visibility= View.VISIBLE
                                }
                            }

                            val tpl=context.getString(R.string.organization_ane_name)
                            val map= hashMapOf<String,String>()
                            val customer= customers[cred?.parentEntity?.id];
                            // The customer name wins; otherwise the device organization name is
                            // cut to the text after its last colon, so "a:b:Acme" becomes "Acme",
                            // and with neither the field is empty.
                            map["organization"]=customer?.name?: unid?.organization?.name?.split(":")?.last()?:""
                            org.text= StrSubstitutor(map).replace(tpl)

                            when {
                                // The person line is hidden when no name is known rather than
                                // shown with an empty name.
                                cred?.person?.name==null -> name.visibility= View.GONE
                                else -> {
                                    name.visibility= View.VISIBLE
                                    val userTpl=context.getString(R.string.user_and_name)
                                    val userMap=hashMapOf<String,String>()
                                    userMap["name"]=cred?.person?.name?:""
                                    val userStr=StrSubstitutor(userMap).replace(userTpl)
                                    name.text=userStr
                                }
                            }

                            val tpl2=context.getString(R.string.device_name_template)
                            val map2= hashMapOf<String,String>()
                            // The device name comes only from the server credential's token
                            // redeemer app, so a device-only item shows the template with an empty
                            // name.
                            map2["device_name"]=cred?.unikeyCredential?.tokenRedeemerApp?:""
                            val str2=StrSubstitutor(map2).replace(tpl2)

                            device.text=str2

                            button.setOnClickListener {
                                // The catch handles only errors thrown while the call is built and
                                // subscribed; failures of the registration itself arrive in the
                                // error callback below.
                                try {
                                    val dialog=SpinnerManager.spinDialog(hostActivity,R.string.linking)
                                    UniKey.deviceCredentialService().registerCredential(ci.cred?.unikeyCredential?.token)
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe({
                                            // Callbacks run on the main thread because of
                                            // observeOn, so views and dialogs can be touched
                                            // directly.
                                            Logger.log(Logger.Level.VERBOSE, "Unikey", "successfully registered your credential")
                                            dialog.cancel()
                                            this.notifyDataSetChanged()
                                            // The shared channel is closed and cleared before
                                            // redeem and collect run, so the refresh does not
                                            // continue on the old channel.
                                            UnikeyManager.credChannel?.close()
                                            UnikeyManager.credChannel=null
                                            uiTryTo{
                                                // Redeem must finish before collect() so the
                                                // reloaded server credential already shows the
                                                // redemption.
                                                CredentialsManager.redeem(ci.cred)
                                                collect()
                                            }
                                        }, {
                                            // On failure the spinner is removed and a generic
                                            // error is shown; the item stays unlinked.
                                            Logger.log(Logger.Level.VERBOSE, "Unikey", it.message, it)
                                            dialog.cancel()
                                            DialogHelper.alert(hostActivity, R.string.an_error_occurred)
                                        })
                                } catch (e: Exception) {
                                    Logger.log(Logger.Level.VERBOSE, "Unikey", e.message, e)
                                    DialogHelper.alert(hostActivity, R.string.an_error_occurred)
                                }
                            }
                        }
                    }
                }
            }
        }

        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes the same shared channel as a successful link, so device credential updates stop
        // once the section is gone.
        UnikeyManager.credChannel?.close()
        UnikeyManager.credChannel=null
    }
}
