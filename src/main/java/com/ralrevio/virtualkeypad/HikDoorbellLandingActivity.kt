/*
 * Shows a doorbell display fragment: on init it registers an alert for BaseException error codes,
 * makes the back button close the screen, and passes the launching intent's "doorbell" and
 * "SYSTEM_ID" extras into the fragment's arguments before placing it in the holder view.
 */
package com.ralrevio.virtualkeypad

import android.view.View
import com.ralrevio.virtualkeypad.fragments.HikDoorbellDisplayFragment
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.models.HikvisionDoorbell.HikDoorbell
import com.videogo.exception.BaseException
import org.apache.commons.lang3.text.StrSubstitutor
import org.jetbrains.anko.bundleOf

class HikDoorbellLandingActivity : ApplicationActivity() {

    override var contentViewId: Int = R.layout.activity_hik_doorbell

    override fun init() {

        handle(BaseException::class.java) {
            // The numeric error code fills the error_code placeholder in the localized message.
            val message = StrSubstitutor(hashMapOf("error_code" to it.errorCode.toString()))
                    .replace(getString(R.string.an_error_occurred_code))

            DialogHelper.alert(this, message)
            true
        }

        findViewById<View>(R.id.back_button).setOnClickListener {
            finish()
        }

        var fragment = HikDoorbellDisplayFragment()

        // Both extras are required: a missing value fails the cast or the !! and throws.
        val doorbell = intent?.extras?.getSerializable("doorbell") as HikDoorbell
        val SYSTEM_ID = intent?.extras?.getInt("SYSTEM_ID")!!

        fragment.arguments = bundleOf(
                "doorbell" to doorbell,
                "SYSTEM_ID" to SYSTEM_ID
        )

        // Unlike commit(), this commit is allowed after the state is saved, at the cost of losing
        // it if the activity is restored.
        supportFragmentManager.beginTransaction().replace(R.id.fragment_holder, fragment).commitAllowingStateLoss()

    }

}
