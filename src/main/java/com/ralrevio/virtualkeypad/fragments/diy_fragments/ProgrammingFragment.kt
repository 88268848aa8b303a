/*
 * Shows a panel-programming step that polls the programming status for the current control system
 * until it reaches COMPLETE or FAIL. Polling starts on the main dispatcher through localScope when
 * the view is created. It runs again, wrapped in uiTryTo, whenever the retry button is tapped.
 * Success resolves the inherited deferred. Failure, or any exception while fetching the status,
 * including a null customer or current system, shows the retry button instead.
 */
package com.ralrevio.virtualkeypad.fragments.diy_fragments

import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.helpers.ViewHelper
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.ProgrammingManager
import com.ralrevio.virtualkeypad.managers.UserManager
import com.ralrevio.virtualkeypad.models.ProgrammingStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ProgrammingFragment : TutorialFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.zone_fetch_layout, container, false)
        val retry = ViewHelper.find<View>(view, R.id.zone_retry_button)
        retry.setOnClickListener { uiTryTo { runThroughProgramming(retry) } }
        (view.findViewById<ImageView>(R.id.panel_programming_graphic).drawable as AnimationDrawable).start()

        // localScope is nullable, and when it is null no automatic poll is launched here.
        localScope?.launch(Dispatchers.Main) {
            runThroughProgramming(retry)
        }
        return view
    }

    /**
     * Resolves the deferred only on success; failure reveals the retry button, which runs this
     * again.
     */
    suspend fun runThroughProgramming(retry: View) {
        val successful = waitForProgramming(retry)
        if (!successful) {
            retry.visibility = View.VISIBLE
        }
        // The control-system list is refreshed after both outcomes, and before the deferred is
        // resolved on success.
        ControlSystemsManager.get(true) //refresh the control systems
        if (successful) deferred.resolve(null)

    }

    suspend fun waitForProgramming(retry: View): Boolean {
        // Each pass hides the retry button and then fetches the status. States other than COMPLETE
        // and FAIL wait delayTime milliseconds and poll again, with no cap on the number of
        // passes.
        while (true) {
            retry.visibility = View.GONE
            var progStatus: ProgrammingStatus
            try {
                progStatus = ProgrammingManager.getStatus(
                        UserManager.loadCustomer(UserManager.getUser().accessibleId)!!.dealerId,
                        ControlSystemsManager.getCurrentSystem()!!.id)
            } catch (e: Exception) {
                return false
            }
            if (progStatus.status == ProgrammingStatus.Status.COMPLETE) {
                return true
            } else if (progStatus.status == ProgrammingStatus.Status.FAIL) {
                return false
            } else {
                delay(delayTime.toLong())
            }
        }
    }
}
