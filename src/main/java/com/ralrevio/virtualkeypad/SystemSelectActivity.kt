/*
 * Lists the sites and control systems reachable from the signed-in accounts, lets the user filter
 * them by name and opens the chosen one. init sets up the search bar, an optional admin header and
 * a BaseAdapter that draws from filteredChoices. It then loads dealers, systems and sites together
 * into panelChoices and adds footers for mobile credentials and cancel. updateChoices rebuilds
 * filteredChoices from panelChoices on each keystroke. Navigation goes through switchTo, which
 * sends switchToTarget along, so that field must be set before the call.
 */
package com.ralrevio.virtualkeypad

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.ralrevio.virtualkeypad.helpers.Colors
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.DealerInfoManager
import com.ralrevio.virtualkeypad.managers.LoginManager
import com.ralrevio.virtualkeypad.managers.SiteManager
import com.ralrevio.virtualkeypad.managers.SpinnerManager
import com.ralrevio.virtualkeypad.managers.UserManager
import com.ralrevio.virtualkeypad.models.AppUser
import com.ralrevio.virtualkeypad.models.ControlSystem
import com.ralrevio.virtualkeypad.models.SecurityUnit
import com.ralrevio.virtualkeypad.models.siteModels.Site
import java.io.Serializable
import kotlinx.coroutines.delay

class SystemSelectActivity : ApplicationActivity() {
    companion object {
        /**
         * True when there is something to choose: more than one site and system combined, or more
         * than one logged-in user. For example, one site, no systems and one user gives 1 > 1, so
         * false.
         */
        fun available(): Boolean {
            return SiteManager.sites.size + (ControlSystemsManager.systems?.values?.size ?: 0) > 1 || LoginManager.users.size > 1
        }
    }

    // Stand-in unit that only carries a customer id; handed to Splash as the
    // pre-selected unit when a mobile credential entry is chosen.
    class MobileMock(
        override var id: Int,
        override var name: String,
        override var customerId: Int
    ) : SecurityUnit()

    /**
     * Unit passed as "preSelectedUnit" by switchTo. It is set only for another customer's unit or
     * a mobile credential entry, and otherwise stays null.
     */
    var switchToTarget: SecurityUnit? = null
    /**
     * Raw search text, replaced on every keystroke and read by updateChoices.
     */
    var filter: CharSequence = ""
    /**
     * Set after loading and read by getView to pick the detail line. diffDealers is checked first.
     */
    var diffCustomers = false
    var diffDealers = false
    var adapter: BaseAdapter? = null
    override fun init() {
        val view = findViewById<ListView>(android.R.id.list)
        val searchBar = findViewById<EditText>(R.id.search_bar)
        searchBar.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                filter = s
                updateChoices()
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
        })
        // The admin header is themed by hand
        if (LoginManager.users.any { it.user?.role == "admin" }) {
            val header = LayoutInflater.from(this).inflate(R.layout.admin_option, null, false)!!
            header.setOnClickListener {
                uiTryTo{
                    val admins = LoginManager.users.filter { it.user?.role == "admin" }
                    val adminChoice: AppUser?
                    if (admins.size > 1) {
                        val names = admins.map { it.customer?.name }.toTypedArray()
                        val index = DialogHelper.selectDialog(this@SystemSelectActivity, "", names)
                        adminChoice = if (index !== null) {
                            admins[index]
                        } else {
                            return@uiTryTo
                        }
                    } else {
                        adminChoice = admins.first()
                    }
                    try {
                        val url = "https://www.panel-portal.example/admin/user?auth_token=${adminChoice.authToken}"
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(intent)
                        // finish runs only after startActivity succeeds, so with no browser the
                        // screen stays open behind the alert.
                        finish()
                    } catch (e: ActivityNotFoundException) {
                        DialogHelper.alert(this, R.string.no_browser_found)
                        Logger.log(Logger.Level.ERROR, "SystemSelectActivity", e.message)
                    }
                }
            }
            val headerText = header.findViewById<TextView>(R.id.admin_text)
            header.setBackgroundResource(R.color.section_background)
            headerText.setTextColor(Colors.get(R.color.tile_text))
            view.addHeaderView(header)
        }
        view.isTextFilterEnabled = true
        // Positions refer to filteredChoices, which updateChoices replaces on every keystroke.
        adapter = object : BaseAdapter() {
            override fun getCount(): Int {
                return filteredChoices.size
            }

            override fun getItem(position: Int): SecurityUnit {
                return filteredChoices[position]
            }

            // The id is just the position, so it changes when the filter changes.
            override fun getItemId(position: Int): Long {
                return position.toLong()
            }

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val unit = getItem(position)
                val view = convertView ?: LayoutInflater.from(this@SystemSelectActivity).inflate(R.layout.list_item_system, parent, false)
                view!!
                // Row 0 of the filtered list is highlighted. Before filtering, that row is the
                // current system or site, moved to the front by the sort in init.
                view.setBackgroundResource(if (position == 0) R.color.navbar else R.color.section_background)
                val color = if (position == 0) Colors.get(R.color.white) else Colors.get(R.color.tile_text)
                val textview = view.findViewById<TextView>(R.id.system_name)
                textview.setTextColor(color)
                textview.text = unit.name
                val detailView = view.findViewById<TextView>(R.id.detail)
                // The dealer name takes precedence over the customer name. With neither flag set,
                // the detail line is hidden.
                if (diffDealers) {
                    val info = DealerInfoManager.infoMap[unit.customerId]
                    detailView.text = info?.name
                } else if (diffCustomers) {
                    val customer = UserManager.customerMap[unit.customerId]
                    detailView.text = customer?.name
                } else {
                    detailView.visibility = View.GONE
                }
                // The listener is set on every bind, so a recycled row acts on the unit it now
                // shows.
                view.setOnClickListener {
                    uiTryTo {
                        val spinner = SpinnerManager.spinDialog(this@SystemSelectActivity)
                        delay(400)
                        val intent = Intent()
                        // A unit from another customer goes through Splash with itself as the
                        // pre-selected unit. A unit of the current customer opens its screen
                        // directly.
                        if (unit.customerId != UserManager.user.accessibleId) {
                            switchToTarget = unit
                            switchTo(Splash::class.java)
                        } else {
                            when (unit) {
                                is Site -> {
                                    SiteManager.setSite(unit)
                                    switchTo(SiteActivity::class.java)
                                }
                                is ControlSystem -> {
                                    // When the tutorial applies, DIYSetup opens without setting
                                    // the system. Otherwise the system is made current and
                                    // MainActivity opens.
                                    val doBio = !ControlSystemsManager.showTutorial(unit)
                                    if (doBio) {
                                        ControlSystemsManager.setSystem(unit)
                                        switchTo(MainActivity::class.java)
                                    } else {
                                        switchTo(DIYSetup::class.java)
                                    }
                                }
                            }
                        }

                        spinner.cancel()
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    }
                }
                return view
            }
        }
        view.adapter = adapter!!

        uiTryTo {
            val spinner = SpinnerManager.spinDialog(this)
            // The three loaders run together, and the system and site loaders each append their
            // units to panelChoices.
            awaitAll(
                { DealerInfoManager.getAll() },
                {
                    ControlSystemsManager.getAll().forEach {
                        panelChoices.addAll(it.value)
                    }
                },
                {
                    SiteManager.getAll().forEach {
                        panelChoices.addAll(it.value)
                    }
                }
            )
            if (panelChoices.size > 1) {
                // The key is false for the current system or site, and false sorts before true.
                // sortBy is stable, so the other units keep their load order. For example, keys
                // [true,false,true] for [A,B,C] give [B,A,C].
                panelChoices.sortBy {
                    !(it.id == ControlSystemsManager.currentSystem?.id
                            || it.id == SiteManager.currentSite?.id)
                }
            }

            // Copying and then filtering applies any text typed while loading.
            filteredChoices = panelChoices.toMutableList()
            updateChoices()
            // diffDealers becomes true if any loaded dealer's id differs from the current dealer's
            // id.
            diffDealers = DealerInfoManager.infoMap.values.any { it.id != DealerInfoManager.getInfo().id }
            // diffCustomers becomes true if any known customer differs from the current user's
            // customer.
            diffCustomers = UserManager.customerMap.values.any { it?.id != LoginManager.getCurrentUser()?.customer?.id  }
            // The search bar is shown only when there are at least 10 choices.
            if (panelChoices.size >= 10) {
                searchBar.visibility = View.VISIBLE
            } else {
                searchBar.visibility = View.GONE
            }

            // A footer is added for each account whose permission list is empty and whose customer
            // has unikey enabled. Null permissions fail the == true check.
            val users = LoginManager.users.filter { it.user?.userPermissions?.isEmpty() == true && it.customer?.unikeySettings?.enabled == true }
            for (user in users) {
                val footer = LayoutInflater.from(this).inflate(R.layout.list_item_system, null, false)!!
                val siteName = footer.findViewById<TextView>(R.id.system_name)
                val customer = UserManager.customerMap[user.accessibleId]
                siteName.text = customer?.name
                val siteDetail = footer.findViewById<TextView>(R.id.detail)
                siteDetail.text = getString(R.string.mobile_credential)
                footer.setOnClickListener {
                    // The entry carries only the customer id to Splash. The id is -1 and the name
                    // is empty.
                    switchToTarget = MobileMock(-1, "", user.accessibleId)
                    switchTo(Splash::class.java)
                }
                view.addFooterView(footer)
            }
            val cancelView = LayoutInflater.from(this).inflate(R.layout.cancel_footer, null, false)!!
            cancelView.setOnClickListener { finish() }
            view.addFooterView(cancelView)

            // Refreshes the list so the loaded rows appear under the header and above the new
            // footers.
            adapter?.notifyDataSetChanged()
            spinner.dismiss()
        }
    }

    internal var panelChoices: MutableList<SecurityUnit> = mutableListOf()
    internal var filteredChoices: MutableList<SecurityUnit> = mutableListOf()

    fun updateChoices() {
        // The text is split on whitespace, and every word must occur in the name, ignoring case
        // and in any order. For example, "main hall" matches "Hall Main Office". An empty filter
        // yields [""], which every name contains, so all units pass.
        val filterWords = filter.split("\\s+".toRegex())
        filteredChoices = panelChoices.filter { it -> filterWords.all { filterWord -> it.name.contains(filterWord, true) } }.toMutableList()
        adapter?.notifyDataSetChanged()
    }

    /**
     * Every route out of the screen uses this, including units of the current customer, where
     * switchToTarget is usually null.
     */
    override fun switchTo(activity: Class<out Activity>, inheritBundle: Boolean) {
        val intent = Intent(this, activity)
        if (inheritBundle) {
            // Copies the extras this activity was started with, or none if there were no extras.
            intent.putExtras(getIntent()?.extras ?: Bundle())
        }
        // doBio is always sent as false from here.
        intent.putExtra("doBio", false)
        // A null target is sent as a null extra.
        intent.putExtra("preSelectedUnit", switchToTarget as Serializable?)
        // Start the target in a fresh task, clearing the current one
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TASK
        // This screen finishes before the target starts. The flags above also clear the task.
        finish()
        startActivity(intent)
    }

    /**
     * Layout resource for this screen.
     */
    override var contentViewId = R.layout.activity_system_select

}
