/*
 * Builds a screen shell with a header bar, a monitoring banner, a content frame and a right-hand
 * drawer listing the tabs that subclasses supply through findTabs. init builds the views, creates
 * the adapter, loads the tabs, adds a system-select header and a support footer to the drawer
 * list, attaches the adapter, shows the default tab and then registers two broadcast receivers.
 * The adapter reads tabList, which only changes when refreshTabs runs, and it highlights
 * currentTab, which setFragment sets when it swaps the content fragment. The receivers forward
 * burglary alarms to Splash and react to authority and system-count changes, and onDestroy
 * unregisters them and disconnects the current system.
 */
package com.ralrevio.virtualkeypad

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.ralrevio.virtualkeypad.helpers.Colors
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.Fonts
import com.ralrevio.virtualkeypad.helpers.StringHelper
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.DealerInfoManager
import com.ralrevio.virtualkeypad.managers.PanelManager
import com.ralrevio.virtualkeypad.models.ControlSystem
import com.ralrevio.virtualkeypad.tabs.Tab

import org.jetbrains.anko.*
import org.jetbrains.anko.support.v4.drawerLayout

abstract class MenuActivity : ApplicationActivity(), ClientEventHandler {

    lateinit var menu: TextView
    /**
     * Set by setFragment, compared by identity in the adapter to pick the highlight colour, and
     * given first refusal in onActivityResult and onBackPressed.
     */
    internal var currentTab: Tab? = null
    protected lateinit var nameView: TextView
    /**
     * Replaced on every refreshTabs with only the tabs whose available() is true;
     * setFragment(Class) searches its values in map iteration order.
     */
    var tabs: MutableMap<String, Tab> = mutableMapOf()
    /**
     * Snapshot of tabs.values that backs the adapter, so adapter positions index into this list
     * rather than into the map.
     */
    var tabList: List<Tab> = ArrayList()
    /**
     * Nullable and always reached with ?., so drawer calls made before init do nothing.
     */
    protected var drawerLayout: DrawerLayout? = null
    protected lateinit var contentFrame: FrameLayout
    protected lateinit var drawerList: ListView
    protected lateinit var adapter: TabListAdapter
    protected lateinit var drawer: View
    /**
     * True from init until onDestroy.
     */
    var awake = false
    protected lateinit var monitoringStatus: TextView
    private var burgAlarmReceiver: BroadcastReceiver? = null

    /**
     * These views are shown or hidden from SystemSelectActivity.available(), both in init and when
     * AUTHORITY_SYSTEMS_AMOUNT_CHANGED arrives.
     */
    var systemSelectIcon: View? = null
    var systemSelectCell: View? = null
    var systemSelectCellContainer: View? = null

    /**
     * Called again on every refreshTabs, and its result is then filtered by each tab's
     * available().
     */
    protected abstract fun findTabs(): MutableMap<String, Tab>
    /**
     * Shown once at the end of init; it is not looked up in tabs.
     */
    abstract fun getDefaultTab(): Tab
    /**
     * Called while the header is being built, right after nameView is assigned, so implementations
     * can write to nameView.
     */
    abstract fun updateName()

    private var contextBroadCastReceiver: BroadcastReceiver? = null

    /**
     * Both unregister calls share one try block and any exception is discarded, so destruction
     * carries on to the cleanup below.
     */
    override fun onDestroy() {
        super.onDestroy()
        try{
            unregisterReceiver(contextBroadCastReceiver)
            unregisterReceiver(burgAlarmReceiver)
        }
        catch(e: Exception){ }
        awake = false
        // Clears the static reference only if it still points here, so a newer activity that has
        // already replaced it keeps its entry.
        if (instance === this)
            instance = null
        // disconnect checks the connected flag again before it calls PanelManager.
        if(ControlSystemsManager.connected)
            uiTryTo({
                this.disconnect()
            })
    }

    override var contentViewId = 0

    /**
     * Steps run in a fixed order: build the views, create the adapter, refresh the tabs, add the
     * header and footer, attach the adapter, show the default tab, then register the receivers.
     */
    override fun init() {
        //Set Window Background
        window.setBackgroundDrawableResource(R.color.inverted_background)


        awake = true
        // The companion holds the most recently initialised MenuActivity. onDestroy clears it if
        // it still refers to this activity.
        instance = this

        //Menu Items
        drawerLayout = drawerLayout {
            // The first child of the DrawerLayout is the main content column; the second, built
            // below, is the sliding drawer.
            verticalLayout {
                //Set Background
                backgroundResource = R.color.background

                //Create Navbar
                relativeLayout {
                    //Set Background
                    backgroundResource = R.color.header

                    //Menu
                    menu = textView(R.string.dmpicon_circlemenu){
                        typeface = Fonts.dmpIcons
                        textColor = Colors.get(R.color.accent_text)
                        padding = dip(5)
                        maxLines = 1
                        singleLine = true
                        textAlignment = View.TEXT_ALIGNMENT_CENTER
                        gravity = Gravity.CENTER
                        horizontalPadding = dip(20)
                        textColor = Colors.get(R.color.navbar_text)
                        textSize = 25f
                    }.lparams(wrapContent, matchParent){
                        alignParentStart()
                    }

                    //Title Text
                    linearLayout {
                        nameView = textView(){
                            textColor = Colors.get(R.color.navbar_text)
                            textSize = 24f
                            maxLines = 1
                            singleLine = true
                            // With single-line mode and END ellipsizing, a name longer than about
                            // eight ems is cut off with an ellipsis.
                            maxEms = 8
                            ellipsize = TextUtils.TruncateAt.END
                        }.lparams{gravity = Gravity.CENTER}
                        updateName()

                        systemSelectIcon = textView(R.string.ionicon_arrow_down_b){
                            typeface = Fonts.ionicons
                            textColor = Colors.get(R.color.navbar_text)
                            textSize = 15f
                            leftPadding = 10
                            topPadding = 15
                        }.lparams{ gravity = Gravity.CENTER }

                        // The listener sits on the whole title row, so tapping either the name or
                        // the arrow opens the system picker, but only while a choice is available.
                        setOnClickListener {
                            if (SystemSelectActivity.available()) {
                                val intent = Intent(this@MenuActivity, SystemSelectActivity::class.java)
                                startActivityForResult(intent, REQUEST_SELECT_SYSTEM)
                            }
                        }
                        // Sets the arrow's initial visibility; the context receiver updates it
                        // later.
                        systemSelectIcon?.visibility = if (SystemSelectActivity.available()) View.VISIBLE else View.GONE
                    }.lparams(height = matchParent){
                        centerInParent()
                    }

                    textView(R.string.dmpicon_menu) {
                        typeface = Fonts.dmpIcons
                        textColor = Colors.get(R.color.accent_text)
                        padding = dip(5)
                        maxLines = 1
                        singleLine = true
                        textAlignment = View.TEXT_ALIGNMENT_CENTER
                        gravity = Gravity.CENTER
                        setOnClickListener {
                            toggleDrawer()
                        }
                        horizontalPadding = dip(15)
                        textColor = Colors.get(R.color.navbar_text)
                        textSize = 17f
                    }.lparams(wrapContent, matchParent){
                        alignParentEnd()
                    }
                }.lparams(matchParent, dip(50))

                //Monitoring Status
                monitoringStatus = textView(R.string.currently_monitored){
                    visibility = View.GONE
                    gravity = Gravity.CENTER
                    padding = 2
                    backgroundResource = R.color.banner
                    textColor = Colors.get(R.color.navbar_text)
                }.lparams(width = matchParent)

                //Content Layout
                contentFrame = frameLayout {
                    // Given an id because the fragment transaction in setFragment targets
                    // contentFrame.id.
                    id = R.id.content_frame
                }.lparams(matchParent, matchParent)

                //Block Clicks for the Drawer Menu
                setOnClickListener { }

            }.lparams(matchParent, matchParent)

            //Create the Drawer Menu
            drawer = verticalLayout {
                backgroundColor = Colors.get(R.color.drawer)

                //Add Dealer
                verticalLayout {
                    val dealer = imageView{
                        adjustViewBounds = true
                        // adjustViewBounds with a 150dp cap keeps the logo's aspect ratio while
                        // limiting its height.
                        maxHeight = dip(150)
                        scaleType = ImageView.ScaleType.FIT_CENTER

                        setOnClickListener {
                            startActivity<DealerInfoActivity>()
                        }
                        padding = dip(10)
                    }.lparams {
                        width = matchParent
                        height = wrapContent
                    }

                    drawerList = listView {
                        choiceMode = ListView.CHOICE_MODE_SINGLE;
                        dividerHeight = 0
                    }.lparams(matchParent, matchParent)

                    // Any failure while loading the logo is discarded, so the drawer still
                    // appears, just without a logo.
                    uiTryTo({
                        try {
                            val dealerLogo = DealerInfoManager.getLogo()
                            dealer.imageBitmap = dealerLogo;
                        }
                        catch(e: Exception){ }
                    })
                }

                // The empty listener takes clicks on blank parts of the drawer so they do not
                // reach the content beneath it.
                setOnClickListener { }
            }.lparams(width = dip(240), height = matchParent){
                // DrawerLayout treats the child that has a horizontal layout gravity as the
                // drawer, so this one slides in from the right edge.
                gravity = Gravity.RIGHT
            }

        }

        // Must be created before refreshTabs, which calls notifyDataSetChanged on this lateinit
        // property.
        adapter = TabListAdapter()

        refreshTabs()

        //Add system select option to the list options, shown only if available.
        systemSelectCell = LayoutInflater.from(this).inflate(R.layout.list_item_nav, null, false)
        // The casts assume list_item_nav contains TextViews with these ids.
        val icon = systemSelectCell?.findViewById<View>(R.id.icon) as TextView
        val text = systemSelectCell?.findViewById<View>(R.id.text) as TextView
        systemSelectCellContainer = systemSelectCell?.findViewById<View>(R.id.item_container)
        text.setText(R.string.systems)
        icon.setText(R.string.ionicon_arrow_swap)
        icon.typeface = ResourcesCompat.getFont(this, R.font.ionicons)
        icon.setPadding(5, 0, 20,5)
        systemSelectCell?.setOnClickListener{
            val intent = Intent(this@MenuActivity, SystemSelectActivity::class.java)
            startActivityForResult(intent, REQUEST_SELECT_SYSTEM)

            //close drawer
            drawerLayout?.closeDrawer(drawer)
        }
        // Added before populateTabs attaches the adapter. Because of this header, list positions
        // are offset by one from tabList.
        drawerList.addHeaderView(systemSelectCell, null, true)
        // The container is hidden rather than the whole cell, so the header row stays in the list
        // but shows nothing while no system choice exists.
        systemSelectCellContainer?.visibility = if (SystemSelectActivity.available()) View.VISIBLE else View.GONE

        //Add Contact us button at bottom of menu
        val footer = LayoutInflater.from(this).inflate(R.layout.list_item_nav, null, false);
        val footerIcon = footer.findViewById<View>(R.id.icon) as TextView;
        val footerText = footer.findViewById<View>(R.id.text) as TextView;
        footerText.setText(R.string.contact_support);
        footerIcon.setText(R.string.dmpicon_phone);
        footer.setOnClickListener{
            startActivity<DealerInfoActivity>()

            //close drawer
            drawerLayout?.closeDrawer(drawer)
        }
        // Like the header, the footer has its own click listener, which opens DealerInfoActivity
        // and closes the drawer.
        drawerList.addFooterView(footer, null, true)

        //Populate Menu Item Options
        populateTabs()

        //Set Current Tab
        setFragment(getDefaultTab())

        // Passes the alarm on to Splash in a new task and finishes this activity. A missing
        // account becomes 0, a missing name becomes an empty string, and the message may stay
        // null.
        burgAlarmReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                //Start the Alarming Activity
                val burgAccount = intent?.getIntExtra("burgAccount", 0) ?: 0;
                val burgName = intent?.getStringExtra("burgName") ?: "";
                val burgMessage = intent?.getStringExtra("burgMessage");
                val alarmIntent = Intent(this@MenuActivity, Splash::class.java);
                alarmIntent.putExtra("burgAccount", burgAccount);
                alarmIntent.putExtra("burgMessage", burgMessage);
                alarmIntent.putExtra("burgName", burgName);
                alarmIntent.putExtra("receivedAlarmWhileRunning", true);
                alarmIntent.putExtra("do_bequeath", true);
                alarmIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK;
                startActivity(alarmIntent);
                finish();
            }

        };
        var filter = IntentFilter();
        filter.addAction(BURGLARY_ALARM_ACTION);
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        ContextCompat.registerReceiver(this, burgAlarmReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        /**
         * Refresh the menu tabs when the authority changes and the system select
         * options when the amount of systems changes.
         */
        contextBroadCastReceiver = object: BroadcastReceiver(){
            override fun onReceive(context: Context, intent: Intent) {
                // The two action checks are independent; any one intent matches at most one of
                // them.
                if(intent.getAction() == MenuActivity.AUTHORITY_CHANGED_ACTION) {
                    refreshTabs()
                }
                if (intent.getAction() == MenuActivity.AUTHORITY_SYSTEMS_AMOUNT_CHANGED) {
                    if (SystemSelectActivity.available()) {
                        systemSelectCellContainer?.visibility = View.VISIBLE
                        systemSelectIcon?.visibility = View.VISIBLE
                    }
                    else {
                        systemSelectCellContainer?.visibility = View.GONE
                        systemSelectIcon?.visibility = View.GONE
                    }
                }
            }
        }
        filter = IntentFilter();
        filter.addAction(AUTHORITY_CHANGED_ACTION);
        filter.addAction(AUTHORITY_SYSTEMS_AMOUNT_CHANGED);
        ContextCompat.registerReceiver(this, contextBroadCastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

   /**
    * Example: if findTabs returns three tabs and one reports available() false, tabs and tabList
    * both end up with two entries and getCount returns 2.
    */
   fun refreshTabs() {
       tabs = findTabs();
       tabs = tabs.filterValues({ it.available() }).toMutableMap();
       tabList = ArrayList(tabs.values);
       adapter.notifyDataSetChanged();
   }

    /**
     * Selects the first tab in tabs that is an instance of the given class or one of its
     * subclasses; nothing happens if none matches.
     */
    fun <T:Tab>setFragment(type: Class<T>){
        for(tab in tabs.values){
            if(type.isInstance(tab)){
                setFragment(tab)
                break
            }
        }
    }

    /**
     * Open so subclasses can extend tab switching; it sets currentTab before the transaction so
     * the adapter refresh below highlights the new tab.
     */
    open fun setFragment(f: Tab) {
        currentTab = f

        //Inherit Bundle
        if(f.inheritsExtras(intent?.extras?.keySet())){
            var extras = Bundle()
            if(intent?.extras != null && intent.extras.containsKey("burgMessage")){
                extras.putString("burgMessage", intent?.extras?.getString("burgMessage"))
                intent?.removeExtra("burgMessage");
            }
            if(intent?.extras != null && intent.extras.containsKey("burgAccount")){
                // The -1 fallback only applies if the lookup itself returns null, because the key
                // is known to be present at this point.
                extras.putInt("burgAccount", intent?.extras?.getInt("burgAccount")?: -1)
                intent?.removeExtra("burgAccount");
            }
            if(intent?.extras != null && intent.extras.containsKey("receivedAlarmWhileRunning")){
                extras.putBoolean("receivedAlarmWhileRunning", intent?.extras?.getBoolean("receivedAlarmWhileRunning")?: false)
                intent?.removeExtra("receivedAlarmWhileRunning");
            }
            // Arguments are replaced only when the tab inherits extras; otherwise the tab keeps
            // whatever arguments it already had.
            f.setArguments(extras);
        }

        // Insert the fragment for the current tab by replacing any existing fragment
        val fragmentManager = supportFragmentManager;
        // commitAllowingStateLoss lets a tab switch go through even after the activity's state has
        // been saved, without throwing; the switch may be lost if that state is later restored.
        fragmentManager.beginTransaction()
                .replace(contentFrame.id, f)
                .commitAllowingStateLoss()

        // Defaults to true, so the drawer closes unless the launching intent explicitly sets the
        // key to false.
        if(intent.getBooleanExtra(CLOSE_DRAWER_KEY, true)) {
            // Close the drawer
            drawerLayout?.closeDrawer(drawer)
        }

        //remove drawer info.
        if(intent != null && intent.extras != null && intent.extras.containsKey(CLOSE_DRAWER_KEY)){
            // The key is removed after it is first used, so only the first setFragment call after
            // launch honours it.
            getIntent().removeExtra(CLOSE_DRAWER_KEY)
        }

        // Redraws the rows so the highlight moves to the new currentTab.
        adapter.notifyDataSetChanged()

        //Update title
        findViewById<TextView>(R.id.title)?.setText(f.name())
    }

    private fun populateTabs() {
        supportFragmentManager.beginTransaction().commit()

        drawerList.adapter = adapter
        // getItemAtPosition goes through the list's header and footer wrapping, so the clicked
        // position maps past the header onto tabList.
        drawerList.setOnItemClickListener { parent, _, position, _ ->
            setFragment(parent.getItemAtPosition(position) as Tab)
        }
    }

    fun toggleDrawer(){
        // isDrawerVisible is also true while the drawer is only partly open, so a tap mid-slide
        // closes it.
        if(drawerLayout?.isDrawerVisible(drawer) ?: false) {
            drawerLayout?.closeDrawer(drawer)
        }
        else{
            drawerLayout?.openDrawer(drawer)
        }
    }

    fun addDrawerListener(listener: DrawerLayout.DrawerListener){
        drawerLayout?.addDrawerListener(listener)
    }

    /**
     * The catch covers UninitializedPropertyAccessException, which can come from accessing an
     * uninitialised lateinit property.
     */
    fun removeDrawerListener(listener: DrawerLayout.DrawerListener){
        try {
            drawerLayout?.removeDrawerListener(listener)
        }
        catch(e:UninitializedPropertyAccessException){
        }
    }

    /**
     * Request codes the current tab claims go to that tab; all others go to the default activity
     * handling.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, i: Intent?) {
        if(currentTab != null && currentTab!!.supportsActivityRequest(requestCode)) {
            currentTab?.onActivityResult(requestCode, resultCode, i);
        }
        else{
            super.onActivityResult(requestCode, resultCode, i);
        }
    }

    /**
     * Back handling works in order: first close an open drawer, then let the current tab consume
     * the event, and only then ask for confirmation, finishing only if the user confirms.
     */
    override fun onBackPressed() {
        if(drawerLayout?.isDrawerVisible(drawer) ?: false) {
            drawerLayout?.closeDrawer(drawer)
        }
        else if(currentTab != null && currentTab!!.onBack()){
            return;
        }
        else {
            uiTryTo({
                if(DialogHelper.confirm(this@MenuActivity, StringHelper.appReplace(this@MenuActivity, R.string.back_button_question)))
                    finish();
            })
        }
    }

    /**
     * The default argument is read at each call, so it uses whichever system is current at that
     * moment. Disconnect errors are logged, not thrown.
     */
    fun disconnect(system: ControlSystem? = ControlSystemsManager.currentSystem){
        if(ControlSystemsManager.connected) {
            uiTryTo({
                try {
                    PanelManager.disconnect2(system)
                }
                catch(e: Exception){
                    Logger.log(Logger.Level.ERROR, "APIError", e.message, e);
                }
            })
        }
    }


    /**
     * Adapter for the Fragment List
     */
    protected inner class TabListAdapter(): BaseAdapter(){

        override fun getCount(): Int {
            return tabList.size
        }

        /**
         * Positions here are the adapter's own, starting at 0, with the header row not counted.
         */
        override fun getItem(position: Int): Tab {
            return tabList[position]
        }

        /**
         * Item ids are just positions, so they change whenever refreshTabs reorders or filters the
         * tabs.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val item = getItem(position);

            // A recycled row is reused when the list offers one; otherwise the shared nav row
            // layout is inflated.
            val view = convertView ?:  LayoutInflater.from(this@MenuActivity).inflate(R.layout.list_item_nav, parent, false);

            val icon = view.findViewById<View>(R.id.icon) as TextView;
            val text = view.findViewById<View>(R.id.text) as TextView;

            icon.setText(item.icon());
            text.setText(item.name());

            // Identity comparison, so only the exact tab instance last passed to setFragment is
            // highlighted.
            if(item === currentTab){
                text.setTextColor(Colors.get(R.color.accent_text));
                icon.setTextColor(Colors.get(R.color.accent_text));
            }
            else{
                text.setTextColor(Colors.get(R.color.navbar_text));
                icon.setTextColor(Colors.get(R.color.navbar_text));
            }

            return view
        }

    }

    companion object {
        /**
         * Holds the most recently initialised activity, set in init and cleared in onDestroy.
         */
        var instance: MenuActivity? = null;
        var presetTabKey: String? = null;
        val PRESET_TAB_KEY = "PresetTabKey";
        val CLOSE_DRAWER_KEY = "CloseDrawer";
        /**
         * Broadcast actions; the last two are handled by the context receiver registered in init.
         */
        val AUTHORITY_CHANGED_ACTION = "com.ralrevio.virtualkeypad:AUTHORITYCHANGE"
        val BURGLARY_ALARM_ACTION = "com.ralrevio.virtualkeypad.:BURGLARYALARM"
        val AUTHORITY_SYSTEMS_AMOUNT_CHANGED = "com.ralrevio.virtualkeypad.SYSTEMS_AMOUNT_CHANGED"
    }
}
