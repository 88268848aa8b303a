/*
 * Shows the dealer's contact details and, for admin and installer users whose central-station
 * integration allows it, an emergency contacts row and a system test toggle. init shows a spinner
 * on the root view, then loads the dealer info, the integration features and the test status
 * inside uiTryTo. It binds every view and ends by calling updateView. updateView works out the
 * test label and the remaining-time text from systemTestStatus. The system test row's click
 * handler asks the user to confirm, starts or ends the test through
 * CentralStationIntegrationManager, stores the returned status and calls updateView again.
 */
package com.ralrevio.virtualkeypad

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.TimeHelper
import org.jetbrains.anko.find
import com.ralrevio.virtualkeypad.api.APIError
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.managers.CentralStationIntegrationManager
import com.ralrevio.virtualkeypad.managers.DealerInfoManager
import com.ralrevio.virtualkeypad.managers.GeocodingManager
import com.ralrevio.virtualkeypad.managers.SpinnerManager
import com.ralrevio.virtualkeypad.managers.UserManager
import com.ralrevio.virtualkeypad.managers.spin
import com.ralrevio.virtualkeypad.managers.unspin
import com.ralrevio.virtualkeypad.models.CentralStationIntegrationFeatures
import com.ralrevio.virtualkeypad.models.CentralStationIntegrationTestStatus
import com.ralrevio.virtualkeypad.models.DealerInfo
import com.loopj.android.image.SmartImageView

import org.apache.commons.lang3.text.StrSubstitutor
import org.jetbrains.anko.imageBitmap
import org.joda.time.Minutes

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DealerInfoActivity : ApplicationActivity() {
    override var contentViewId: Int = R.layout.activity_dealer_info

    internal lateinit var info: DealerInfo
    private lateinit var systemTestView: ViewGroup
    private lateinit var systemTestLabelView: TextView
    private lateinit var testDurationView: TextView
    /**
     * Null when the system test feature is off or its status was never fetched; null counts as
     * zero minutes remaining, so the toggle offers to start a test. The start and end calls
     * replace this value with the status they return.
     */
    var systemTestStatus: CentralStationIntegrationTestStatus? = null
    /**
     * Null for any role other than exactly "admin" or "installer"; null compares unequal to true
     * at each check, so both rows are hidden.
     */
    var integrationFeatures: CentralStationIntegrationFeatures? = null

    override fun init() {
        Logger.log(Logger.Level.ANALYTICS, "Contact Support", "Visited")
        val rootView = findViewById<View>(R.id.content)
        // The matching unspin is in the finally block, so the spinner is removed even when a fetch
        // throws.
        rootView?.spin()

        uiTryTo {
            try {
                val info = DealerInfoManager.get()

                val isAdminUser = UserManager.user.role == "admin"
                val isInstallerUser = UserManager.user.role == "installer"

                if (isAdminUser || isInstallerUser) {
                    // Only fetched for the "admin" and "installer" roles. Otherwise integrationFeatures stays null,
                    // which hides both the emergency contacts and the system test rows.
                    integrationFeatures = CentralStationIntegrationManager.getFeatures()
                }

                // The status is requested only when the features explicitly enable the system
                // test; otherwise it is set back to null.
                systemTestStatus =
                    if (integrationFeatures?.systemTestEnabled == true) {
                        CentralStationIntegrationManager.testPromise.clear()
                        CentralStationIntegrationManager.getTestStatus()
                    } else {
                        null
                    }

                val logoView: ImageView = find(R.id.dealer_image)

                // The logo is fetched in its own uiTryTo block, separate from the block that
                // builds the rest of the screen.
                uiTryTo {
                    val logo = DealerInfoManager.getLogo()

                    logoView.imageBitmap = logo
                }

                val nameView: TextView = find(R.id.dealer_name)

                nameView.text = info.name
                val callButtonTemplate = getString(R.string.call_template)
                // One map serves both phone buttons: the "number" key is overwritten before each
                // substitution, so each button's label fills the ${number} placeholder of the
                // template with its own phone number.
                val map = HashMap<String, String?>()

                val call1View = findViewById<TextView>(R.id.dealer_phone_1)
                map["number"] = info.phone1
                // INVISIBLE keeps the row's space in the layout, unlike the GONE used for the link
                // buttons and the integration rows.
                call1View.visibility = if (present(info.phone1)) View.VISIBLE else View.INVISIBLE
                call1View.text = StrSubstitutor(map).replace(callButtonTemplate)
                call1View.setOnClickListener {
                    val intent = Intent(Intent.ACTION_DIAL)
                    intent.data = Uri.parse("tel:" + info.phone1)
                    startActivity(intent)

                    hosting = true
                }

                val call2View = findViewById<TextView>(R.id.dealer_phone_2)
                map["number"] = info.phone2
                call2View.visibility = if (present(info.phone2)) View.VISIBLE else View.INVISIBLE
                call2View.text = StrSubstitutor(map).replace(callButtonTemplate)
                call2View.setOnClickListener {
                    val intent = Intent(Intent.ACTION_DIAL)
                    intent.data = Uri.parse("tel:" + info.phone2)
                    startActivity(intent)

                    hosting = true
                }

                val addressView = findViewById<TextView>(R.id.dealer_address)
                addressView.visibility = if (present(info.address)) View.VISIBLE else View.INVISIBLE
                addressView.text = info.address
                addressView.setOnClickListener {
                    val intent = Intent(Intent.ACTION_VIEW)
                    // The raw address text is appended to a geo URI with a 0,0 centre, which asks
                    // a map app to search for that query.
                    intent.data = Uri.parse("geo:0,0?q=" + info.address)
                    startActivity(intent)

                    hosting = true
                }

                val mapView = find<SmartImageView>(R.id.map)
                // The map image and its click both use addressUrl, while the text row above shows
                // and searches address.
                mapView.setImageUrl(GeocodingManager.mapUrl(info.addressUrl, 800, 400, 15))
                mapView.setOnClickListener {
                    val intent = Intent(Intent.ACTION_VIEW,
                        Uri.parse("geo:0,0?q=" + info.addressUrl))
                    startActivity(intent)
                }

                val backButton = find<View>(R.id.back_button)

                backButton.setOnClickListener { finish() }

                //region Handle the Emergency View
                val emergencyContactsView = findViewById<ViewGroup>(R.id.emergency_contacts_layout)

                //region Handle Emergency Contacts View

                emergencyContactsView.visibility =
                    if (integrationFeatures?.emergencyContactsEnabled == true) {
                        View.VISIBLE
                    }
                    else {
                        View.GONE
                    }

                emergencyContactsView.setOnClickListener {
                    val intent = Intent(this, EmergencyContactsOverviewActivity::class.java)
                    startActivity(intent)
                }

                systemTestView = findViewById(R.id.system_test_layout)
                systemTestLabelView = findViewById(R.id.system_test_label)
                testDurationView = findViewById(R.id.test_duration)

                //endregion


                systemTestView.setOnClickListener {
                    // The direction of the toggle comes from the current status: for example, 12
                    // minutes remaining ends the test, while 0 or a null status begins one.
                    val remainingTime = systemTestStatus?.getTimeRemaining()?:0

                    //See if we need to End Test or Begin test
                    val endingTest = remainingTime > 0

                    if (endingTest) {
                        localScope?.launch(Dispatchers.Main) {
                            val yesEndTest = DialogHelper.confirm(
                                this@DealerInfoActivity,
                                R.string.system_test_end_confirmation,
                                R.string.system_test_end,
                                R.string.yes,
                                R.string.no)

                            // If the user declines, nothing is sent to the server; the view is
                            // only redrawn.
                            if (!yesEndTest) {
                                //Refresh the UI
                                updateView()

                                return@launch
                            }

                            val spinner = SpinnerManager.spinDialog(this@DealerInfoActivity,
                                R.string.taking_system_off_test)
                            // The inner catch handles only APIError by showing an alert and
                            // leaving systemTestStatus unchanged. The finally block closes the
                            // spinner dialog on success, on an API error, or when any other
                            // exception escapes.
                            try {
                                try {
                                    systemTestStatus = CentralStationIntegrationManager.endSystemTest()
                                }
                                catch (apiError: APIError) {
                                    DialogHelper.alert(this@DealerInfoActivity,
                                        R.string.unable_to_take_system_off_test)
                                }
                            }
                            finally {
                                spinner.cancel()
                            }

                            // This redraw runs after both success and APIError, so the label
                            // reflects whichever status is now stored.
                            updateView()
                        }
                    } else {
                        localScope?.launch(Dispatchers.Main) {
                            val yesBeginTest = DialogHelper.confirm(
                                this@DealerInfoActivity,
                                R.string.system_test_start_blurb,
                                R.string.system_test_start,
                                R.string.yes,
                                R.string.no)

                            if (!yesBeginTest) {
                                //Refresh the UI
                                updateView()

                                return@launch
                            }

                            val spinner = SpinnerManager.spinDialog(this@DealerInfoActivity,
                                R.string.placing_system_on_test)
                            try {
                                try {
                                    // Requests a test of DEFAULT_TEST_TIME (60); the status
                                    // returned replaces the stored one.
                                    systemTestStatus = CentralStationIntegrationManager.startSystemTest(
                                        DEFAULT_TEST_TIME)
                                }
                                catch (apiError: APIError) {
                                    DialogHelper.alert(this@DealerInfoActivity,
                                        R.string.unable_to_place_system_on_test)
                                }
                            }
                            finally {
                                spinner.cancel()
                            }

                            updateView()
                        }
                    }
                }

                // This must come after systemTestView, systemTestLabelView and testDurationView
                // are assigned above; calling it earlier would throw on the uninitialised lateinit
                // fields.
                updateView()
                //endregion

                linkButton(R.id.mail_button, info.email) { this.sendMail(it) }
                linkButton(R.id.website_button, info.website) { this.openLink(it) }
                linkButton(R.id.fb_button, info.facebook) { this.openLink(it) }
                linkButton(R.id.twitter_button, info.twitter) { this.openLink(it) }
            } finally {
                rootView?.unspin()
            }
        }
    }

    /**
     * Redraws the system test row from integrationFeatures and systemTestStatus alone. It can be
     * called repeatedly, and the click handlers call it after each dialog. It requires init to
     * have bound the three lateinit views first.
     */
    fun updateView() {
        //Update the System Test View
        systemTestView.visibility =
            if (integrationFeatures?.systemTestEnabled == true) {
                View.VISIBLE
            }
            else {
                View.GONE
            }

        // A null status gives 0, which selects the "start" label and hides the duration text.
        val remainingTime = systemTestStatus?.getTimeRemaining()?:0
        val endingTest = remainingTime > 0

        systemTestLabelView.text = if (endingTest)
            getString(R.string.system_test_end)
        else
            getString(R.string.system_test_start)

        if (endingTest) {

            testDurationView.visibility = View.VISIBLE
            // The remaining value is treated as minutes: 45 becomes Minutes.minutes(45), is
            // formatted by TimeHelper.formatStandardPeriod and fills the ${time} placeholder of
            // the time_remaining template.
            val time = Minutes.minutes(remainingTime)
            val testRemainingTemplate = getString(R.string.time_remaining)
            val testRemainingMessage: String

            val testRemainingVariables = HashMap<String, String>()
            testRemainingVariables["time"] = TimeHelper.formatStandardPeriod(time)

            testRemainingMessage = StrSubstitutor(testRemainingVariables)
                .replace(testRemainingTemplate)

            testDurationView.text = testRemainingMessage
        }
        else {
            testDurationView.visibility = View.GONE
        }

    }

    fun sendMail(recipient: String) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "plain/text"
        // EXTRA_EMAIL expects an array of addresses, so the single recipient is wrapped in a
        // one-element array.
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(recipient))
        startActivity(intent)
    }

    fun openLink(uri: String) {
        var uri = uri

        if (!uri.contains("://")) {
            uri = "https://$uri"
        }

        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.data = Uri.parse(uri)
        startActivity(intent)
    }

    /**
     * Returns false for null, for the empty string and for the literal text "null"; a
     * whitespace-only value such as " " still counts as present.
     */
    fun present(string: String?): Boolean {
        return string!=null && string.isNotEmpty() && string != "null"
    }

    /**
     * Either wires the button to call action with the value, or removes it from the layout with
     * GONE when the value is missing. Every link button on the screen goes through here.
     */
    fun linkButton(id: Int, uri: String?, action: (String) -> Unit) {
        val button = find<View>(id)

        // present already rejects null, but the explicit check lets Kotlin smart-cast uri to a
        // non-null String for the click lambda.
        if (uri!=null && present(uri)) {
            button.setOnClickListener { action(uri) }
        } else {
            button.visibility = View.GONE
        }
    }

    companion object {
        /**
         * Passed to startSystemTest whenever the user begins a test; the user cannot choose any
         * other length on this screen.
         */
        private const val DEFAULT_TEST_TIME = 60
    }
}
