/*
 * Drives a tutorial step in which tapping a button polls ControlSystemsManager until control
 * systems are loaded, retrying after delayTime up to maxRepetitions times. Once systems exist, it
 * selects the first one needing the tutorial if none was current, then optionally checks network
 * status before loading the panel basis and resolving deferred. The button's text, color and
 * enabled state report each stage: checking, successful or retry. setCheckNetwork must be applied
 * before the tap for its choice to take effect.
 */
package com.ralrevio.virtualkeypad.fragments.diy_fragments

import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.api.APIError
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.PanelBasisManager
import kotlinx.coroutines.delay

class DevicePluginFragment : com.ralrevio.virtualkeypad.fragments.diy_fragments.TutorialFragment() {
    internal lateinit var panelStatusButton: Button
    /**
     * When false, getPanels skips checkNetworkStatus and the success pause and loads the basis
     * straight away.
     */
    var doCheckNetwork: Boolean = true

    override fun showBack(): Boolean {
        return true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.device_plugin_layout, container, false)

        val graphic = v.findViewById<ImageView>(R.id.device_plugin_graphic)
        (graphic.drawable as AnimationDrawable).start()


        panelStatusButton = v.findViewById(R.id.panel_status_button)
        panelStatusButton.isEnabled = true
        panelStatusButton.setBackgroundResource(R.drawable.blue_button)
        // Each tap starts a fresh round of attempts from tryCount zero.
        panelStatusButton.setOnClickListener { uiTryTo { getPanels(0) } }


        return v
    }

    /**
     * Returns the same fragment so the setting can be chained where the fragment is built.
     */
    fun setCheckNetwork(checkNetwork: Boolean): DevicePluginFragment {
        this.doCheckNetwork = checkNetwork
        return this
    }

    suspend fun getPanels(tryCount: Int) {
        // Read on every attempt, so a system chosen on one attempt is kept on later attempts.
        val allowTransition = ControlSystemsManager.getCurrentSystem() == null
        panelStatusButton.isEnabled = false
        panelStatusButton.setText(R.string.checking)
        panelStatusButton.setBackgroundColor(Color.DKGRAY)
        ControlSystemsManager.get(true)

        try {
            // Attempts run for tryCount 0 up to maxRepetitions minus one; for example, with a
            // limit of 3, the call with tryCount 3 only re-enables the button.
            if (tryCount >= maxRepetitions) {
                panelStatusButton.setText(R.string.retry)
                panelStatusButton.isEnabled = true
                return
            }

            // No control systems loaded yet, wait and try again
            if (ControlSystemsManager.getSystems()!!.isEmpty()) {
                delay(delayTime.toLong())
                // Retries by recursion, one call deeper per attempt.
                getPanels(tryCount + 1)
                return
            }

            // If none was selected, select the first control system that needs the tutorial.
            if (allowTransition) {
                for (cs in ControlSystemsManager.getSystems()!!.values) {
                    // Check if the panel needs the tutorial.
                    if (ControlSystemsManager.showTutorial(cs)) {
                        ControlSystemsManager.setSystem(cs)
                        break
                    }
                }
            }

            if (!doCheckNetwork) {
                PanelBasisManager.getBasis(ControlSystemsManager.getCurrentSystem()!!.id)
                deferred.resolve(null)
                return
            }

            panelStatusButton.isEnabled = false
            panelStatusButton.setText(R.string.checking)
            panelStatusButton.setBackgroundColor(Color.DKGRAY)

            // We have a control system, check the current status
            try {
                // Any failure here ends the round without an automatic retry, leaving the tap to
                // start over.
                checkNetworkStatus()
                panelStatusButton.setBackgroundColor(Color.GREEN)
                panelStatusButton.setText(R.string.successful)
                // Holds the success state on screen before moving on.
                delay(delayTime.toLong())
                PanelBasisManager.getBasis(ControlSystemsManager.getCurrentSystem()!!.id)
                deferred.resolve(null)
            } catch (e: Exception) {
                panelStatusButton.setText(R.string.retry)
                panelStatusButton.isEnabled = true
            }

        } catch (e: APIError) {
            // API errors thrown during an attempt are retried under the same limit and delay as an
            // empty system list.
            if (tryCount >= maxRepetitions) {
                panelStatusButton.setText(R.string.retry)
                panelStatusButton.isEnabled = true
                return
            }

            delay(delayTime.toLong())
            getPanels(tryCount + 1)
        }
    }
}
