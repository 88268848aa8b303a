/*
 * Runs a step-by-step DIY setup flow. On start it picks a DIY control system, loads the order
 * summary and the hub's wifi status, and builds an ordered list of tutorial step fragments from
 * the results. Navigation goes through one shared Deferred: each step's own promise notifies it
 * with true to move forward or false to move back, and a rejection with true sends the user to the
 * splash screen. currentProgress indexes stepsToShow and only toNext and toPrevious change it,
 * swapping the shown fragment. After the last step succeeds, onboarding is marked complete, the
 * panel is reconnected, and the app switches to MainActivity.
 */
package com.ralrevio.virtualkeypad

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentManager

import com.ralrevio.virtualkeypad.api.APIError
import com.ralrevio.virtualkeypad.fragments.diy_fragments.DevicePluginFragment
import com.ralrevio.virtualkeypad.fragments.diy_fragments.KeypadPluginFragment
import com.ralrevio.virtualkeypad.fragments.diy_fragments.ProgrammingFragment
import com.ralrevio.virtualkeypad.fragments.diy_fragments.SensorSetupFragment
import com.ralrevio.virtualkeypad.fragments.diy_fragments.ShippingFragment
import com.ralrevio.virtualkeypad.fragments.diy_fragments.TutorialFragment
import com.ralrevio.virtualkeypad.fragments.diy_fragments.UsercodeSetFragment
import com.ralrevio.virtualkeypad.fragments.diy_fragments.WAPPluginFragment
import com.ralrevio.virtualkeypad.fragments.diy_fragments.WifiConnectFragment
import com.ralrevio.virtualkeypad.fragments.diy_fragments.WifiProgrammingFragment
import com.ralrevio.virtualkeypad.fragments.diy_fragments.WifiSelectFragment
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.StringHelper
import com.ralrevio.virtualkeypad.managers.ArmedStatusManager
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.DealerInfoManager
import com.ralrevio.virtualkeypad.managers.LoginManager
import com.ralrevio.virtualkeypad.managers.OrderManager
import com.ralrevio.virtualkeypad.managers.PanelManager
import com.ralrevio.virtualkeypad.managers.ProgrammingManager
import com.ralrevio.virtualkeypad.managers.SpinnerManager
import com.ralrevio.virtualkeypad.managers.UserManager
import com.ralrevio.virtualkeypad.models.ControlSystem
import com.ralrevio.virtualkeypad.models.OnboardingAttributes
import com.loopj.android.image.SmartImageView

import org.jdeferred.Deferred
import org.jdeferred.impl.DeferredObject
import org.jetbrains.anko.startActivity

class DIYSetup : ExtendedActivity() {
    lateinit var fragmentManager: FragmentManager
    protected lateinit var drawerList: ViewGroup
    protected lateinit var root: DrawerLayout
    protected lateinit var backButton: View
    /**
     * The code here only calls notify or reject on this promise, so its progress handler in run
     * drives every step change, and its fail handler ends the flow.
     */
    internal var tutorialPromise: Deferred<Void, Boolean, Boolean> = DeferredObject()
    internal var stepsToShow: MutableList<TutorialFragment> = ArrayList()
    /**
     * Starts at -1 so the first toNext pre-increments it to 0, the first step.
     */
    protected var currentProgress = -1
    override var contentViewId = R.layout.activity_diy_setup

    companion object {
        /**
         * Set in init to the instance being initialised, so code elsewhere can reach it without an
         * instance reference.
         */
        lateinit var diyReference: Activity
    }

    override fun init() {
        fragmentManager = supportFragmentManager
        ControlSystemsManager.setCurrentUsercode("99")
        diyReference = this
        drawerList = findViewById<ViewGroup>(R.id.nav_drawer)
        root = findViewById<DrawerLayout>(R.id.root_view)
        backButton = findViewById(R.id.back_button)
        backButton.setOnClickListener { toPrevious() }

        SpinnerManager.spin(root)

        uiTryTo {
            //select a diy system on open
            val systems = ControlSystemsManager.systems?.values
            // Takes the first DIY system, if there is one. If there is none, the current system
            // stays as it was.
            val response = systems?.firstOrNull { it.isDIY }
            if(response != null) ControlSystemsManager.setSystem(response)
            // Both loads must finish before getStepsToShow runs, because it reads the most recent
            // order and ProgrammingManager.hasConnectedMap.
            awaitAll({
                //load the order summary for the user
                OrderManager.getSummary(UserManager.user.id)
            }, {
                //check if hub connected to wifi
                if(ControlSystemsManager.currentSystem != null){
                    val customer = UserManager.loadCustomer(UserManager.user.accessibleId)
                    if (customer != null) {
                        // The status is looked up per panel serial number. getStepsToShow later
                        // reads hasConnectedMap with the same serial.
                        ProgrammingManager.getConnectStatus(customer.dealerId, ControlSystemsManager.currentSystem!!.panel.serialNumber)
                    }
                }
            })
            // Steps are built only after the loads, then the spinner is removed, and run shows the
            // first step.
            getStepsToShow()
            SpinnerManager.unspin(root)
            run()
        }

        val dealerImage = findViewById<SmartImageView>(R.id.dealer_image)
        dealerImage.setImageUrl(DealerInfoManager.getInfo().logo)
        dealerImage.setOnClickListener {
            startActivity(Intent(this, DealerInfoActivity::class.java))
        }

        findViewById<View>(R.id.toggle_button).setOnClickListener { view ->
            toggleDrawer(view)
        }
        readyDrawer()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Handles the result of the system picker opened from the drawer. This activity closes,
        // then reopens DIYSetup or MainActivity depending on whether the chosen system still needs
        // the tutorial.
        if(resultCode == RESULT_OK && requestCode == ApplicationActivity.REQUEST_SELECT_SYSTEM){
            val result = data?.getSerializableExtra("CTRL_SYS") as ControlSystem
            finish()
            when {
                ControlSystemsManager.showTutorial(result) -> {
                    startActivity<DIYSetup>()
                }
                else -> {
                    startActivity<MainActivity>()
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }



    override fun onBackPressed() {
        // An open drawer takes the back press first. Otherwise the user must confirm before the
        // activity closes.
        if(root.isDrawerOpen(drawerList)){
            root.closeDrawer(drawerList)
        } else {
            uiTryTo {
                val question = StringHelper.appReplace(this, R.string.back_button_question)
                if(DialogHelper.confirm(this, question)) finish()
            }
        }
    }

    /**
     * Appends to stepsToShow without clearing it, and init calls it once. For example, a WAP order
     * gives Shipping, WAPPlugin, DevicePlugin, Programming, Keypad, Sensor and Usercode: 7 steps,
     * last index 6. With no WAP order and no hub connection it gives 1 + 4 + 4 = 9 steps.
     */
    fun getStepsToShow() {
        val order = OrderManager.getMostRecentOrder()
        val hasConnectedMap = ProgrammingManager.hasConnectedMap
        val controlSystem = ControlSystemsManager.currentSystem
        val serialNumber = controlSystem?.panel?.serialNumber ?: ""
        // Only an explicit true counts as connected. A missing entry counts as not connected.
        val hubConnected = hasConnectedMap[serialNumber] == true
        stepsToShow.add(ShippingFragment())
        // A WAP order takes precedence over the hub connection check.
        if(order != null && order.orderTypes.contains(OrderManager.WAP)){
            stepsToShow.add(WAPPluginFragment())
            stepsToShow.add(DevicePluginFragment())
        }else if (hubConnected) {
            stepsToShow.add(DevicePluginFragment())
        } else {
            // Network checking is turned off on this step because the wifi connect, select and
            // programming steps follow it.
            stepsToShow.add(DevicePluginFragment().setCheckNetwork(false))
            stepsToShow.add(WifiConnectFragment())
            stepsToShow.add(WifiSelectFragment())
            stepsToShow.add(WifiProgrammingFragment())
        }
        stepsToShow.add(ProgrammingFragment())
        stepsToShow.add(KeypadPluginFragment())
        stepsToShow.add(SensorSetupFragment())
        stepsToShow.add(UsercodeSetFragment())
    }

    fun readyDrawer() {
        val count = ControlSystemsManager.systems?.size?: 0
        // The system switch entry is added only when the user has more than one system to choose
        // from.
        if(count > 1){
            val systemItem = LayoutInflater.from(this).inflate(R.layout.list_item_nav, null, false)
            val systemIcon = systemItem.findViewById<TextView>(R.id.icon)
            val systemText = systemItem.findViewById<TextView>(R.id.text)
            systemText.setText(R.string.systems)
            systemIcon.setText(R.string.ionicon_arrow_swap)
            val icons = ResourcesCompat.getFont(this, R.font.ionicons)
            systemIcon.setTypeface(icons)
            systemIcon.setPadding(5,0,20,5)
            systemItem.setOnClickListener {
                // The chosen system comes back through onActivityResult under
                // REQUEST_SELECT_SYSTEM.
                startActivityForResult(
                        Intent(this, SystemSelectActivity::class.java),
                        ApplicationActivity.REQUEST_SELECT_SYSTEM)
                root.closeDrawer(drawerList)
            }
            drawerList.addView(systemItem)
        }
        val logoutItem = LayoutInflater.from(this).inflate(R.layout.list_item_nav, null, false)
        val logoutIcon = logoutItem.findViewById<TextView>(R.id.icon)
        val logoutText = logoutItem.findViewById<TextView>(R.id.text)
        logoutText.setText(R.string.log_out)
        logoutIcon.setText(R.string.dmpicon_settings)
        logoutIcon.setPadding(5,0,20,5)
        logoutItem.setOnClickListener {
            // Logs out and restarts at the splash screen, finishing this activity so back does not
            // return to it.
            LoginManager.logout()
            startActivity(Intent(this, Splash::class.java))
            finish()
        }
        drawerList.addView(logoutItem)
    }

    fun toggleDrawer(v: View) {
        if (root.isDrawerVisible(drawerList)) root.closeDrawer(drawerList)
        else root.openDrawer(drawerList)
    }

    protected fun run() {
        // Shows the first step before subscribing. Notifications sent while the subscription isn't
        // attached yet depend on how DeferredObject handles late listeners.
        toNext()
        tutorialPromise.progress { responseWasSuccess ->
            when {
                // Success on the final index (size - 1) completes onboarding instead of advancing.
                // This keeps toNext from reading past the end of the list.
                responseWasSuccess && currentProgress == stepsToShow.size - 1 -> uiTryTo {
                    updateSystem()
                }
                responseWasSuccess -> {
                    toNext()
                }
                else -> {
                    toPrevious()
                }
            }
        }.fail {
            // Reached only when a step rejects the shared promise, which happens when its own
            // promise fails with true.
            startActivity(Intent(this, Splash::class.java))
            finish()
        }
    }

    /**
     * The finally block makes the disconnect and reconnect run even if the onboarding update
     * throws. Disconnect errors are swallowed so they cannot stop the reconnect.
     */
    protected suspend fun updateSystem() {
        val controlSystem = ControlSystemsManager.currentSystem!!
        // The safe call skips the state change when the system has no attributes. The update is
        // still sent.
        controlSystem.attributes?.state = OnboardingAttributes.State.COMPLETE
        try{
            ControlSystemsManager.updateOnboarding(controlSystem)
        } finally {
            try { PanelManager.disconnect2() } catch(ignored: Throwable) {}
            reconnectToPanel()
        }
    }

    protected suspend fun reconnectToPanel(){
        // On an APIError the method shows an alert and retries itself once the alert settles,
        // repeating until the armed status loads. Other exceptions propagate to the caller.
        try{
            val diy = ControlSystemsManager.currentSystem!!
            ArmedStatusManager.getArmedStatus(diy.panel.legacyId, diy.id)
            // Reached only after the armed status call returns, so MainActivity opens with a
            // working panel connection.
            switchTo(MainActivity::class.java)
        }catch (e: APIError){
            DialogHelper.alert(this, R.string.unable_to_connect_message)
                .always{ state, resolved, rejected ->
                    uiTryTo {
                        reconnectToPanel()
                    }
                }

        }
    }

    protected fun toNext() {
        // Pre-increment moves currentProgress before indexing, so the field and the shown step
        // stay in step.
        val nextStep = stepsToShow[++currentProgress]
        changeFragment(nextStep, R.anim.slide_in_right, R.anim.slide_out_left)
        // Each step reports through its own promise. Done advances, failure with false goes back
        // one step, and failure with true aborts the whole flow.
        nextStep.run().done { responseWasSuccess ->
            tutorialPromise.notify(true)
        }.fail { responseWasFailure ->
            if (responseWasFailure!! == true) {
                tutorialPromise.reject(true)
            } else {
                tutorialPromise.notify(false)
            }
        }
    }

    protected fun toPrevious() {
        // Pre-decrement moves currentProgress before indexing, mirroring toNext.
        val previous = stepsToShow[--currentProgress]
        changeFragment(previous, R.anim.slide_in_left, R.anim.slide_out_right)
        previous.run().done { responseWasSuccess ->
            tutorialPromise.notify(true)
        }.fail { responseWasFailure ->
            if (responseWasFailure!! == true) {
                tutorialPromise.reject(true)
            } else {
                tutorialPromise.notify(false)
            }
        }
    }

    /**
     * A null animation pair skips custom animations.
     */
    protected fun changeFragment(fragment: TutorialFragment, inAnim: Int?, outAnim: Int?) {
        val transaction = fragmentManager!!.beginTransaction()
        if (inAnim != null && outAnim != null) {
            transaction!!.setCustomAnimations(inAnim, outAnim)
        }
        // Each shown step gets a fresh empty argument Bundle.
        fragment.setArguments(Bundle())
        // Replacing under the single tag "step" keeps exactly one step fragment in the holder.
        transaction!!.replace(R.id.fragment_holder, fragment, "step")
        // Allowing state loss lets the switch commit even when it runs after the activity has
        // saved its state.
        transaction.commitAllowingStateLoss()

        // The back button's visibility follows each step's own showBack answer.
        if (fragment.showBack()) backButton!!.visibility = View.VISIBLE
        else backButton!!.visibility = View.GONE
    }

}
