/*
 * Runs a three-step screen for removing a Z-Wave device. init binds the step labels, highlights
 * step 1 and starts a suspend chain: preparePanel, then findDevice, then removeDevice. Each of the
 * first two steps passes the manager's response to the next and moves the highlight forward. An
 * APIError in any step goes to stepFailed, which marks that step's label as failed and shows the
 * retry button. inProgress decides whether the cancel button sends a cancel request or only closes
 * the screen.
 */
package com.ralrevio.virtualkeypad

import android.content.Intent
import android.view.View
import android.widget.TextView

import com.ralrevio.virtualkeypad.api.APIError
import com.ralrevio.virtualkeypad.api.APIResponse
import com.ralrevio.virtualkeypad.api.TimeoutError
import com.ralrevio.virtualkeypad.managers.ZWaveDeviceManager

import kotlinx.coroutines.delay

class RemoveDeviceActivity : ExtendedActivity() {

    /**
     * True from init until a step succeeds or fails; while it is true, the cancel button calls
     * ZWaveDeviceManager.cancel before closing.
     */
    internal var inProgress = false
    lateinit internal var step1: TextView
    lateinit internal var preparingRemove: TextView
    lateinit internal var step2: TextView
    lateinit internal var pressButton: TextView
    lateinit internal var step3: TextView
    lateinit internal var removing: TextView
    lateinit internal var cancelAction: TextView
    lateinit internal var retry: TextView

    override var contentViewId = R.layout.activity_remove_device

    override fun init() {
        // Step 1
        step1 = findViewById(R.id.step_1) as TextView
        preparingRemove = findViewById(R.id.preparing_remove) as TextView
        // Step 2
        pressButton = findViewById(R.id.press_button) as TextView
        step2 = findViewById(R.id.step_2) as TextView
        // Step 3
        step3 = findViewById(R.id.step_3) as TextView
        removing = findViewById(R.id.removing) as TextView
        cancelAction = findViewById(R.id.cancel_action) as TextView
        retry = findViewById(R.id.retry_button) as TextView

        // Set before the chain starts so that pressing cancel during step 1 already sends a cancel
        // request.
        inProgress = true
        cancelAction.setText(R.string.cancel)
        step1.setTextColor(resources.getColor(R.color.accent_text))
        preparingRemove.setTextColor(resources.getColor(R.color.accent_text))

        // Start removing device
        uiTryTo {
            preparePanel()
        }

        retry.setOnClickListener {
            // Calls super.finish so the overridden finish and its slide-out animation are skipped,
            // then relaunches the same intent with no transition.
            super.finish()
            startActivity(intent)
            overridePendingTransition(0, 0)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        }

        cancelAction.setOnClickListener {
            uiTryTo {
                try {
                    if (inProgress) {
                        ZWaveDeviceManager.cancel()
                    }
                } catch (e: APIError) {
                    // A failed cancel is ignored; the screen closes either way
                } finally {
                    finish()
                }
            }
        }
    }

    /**
     * Every close except retry goes through here, so they all use the slide-out-top animation.
     */
    override fun finish() {
        // Start close transition
        super.finish()
        overridePendingTransition(0, R.anim.abc_slide_out_top)
    }

    private suspend fun preparePanel() {
        try {
            // The job returned here is passed to findDevice as removingJob, and that step's
            // response is passed on to removeDevice.
            var response = ZWaveDeviceManager.startDeleting()
            step1.setTextColor(resources.getColor(R.color.subtext))
            preparingRemove.setTextColor(resources.getColor(R.color.subtext))
            step2.setTextColor(resources.getColor(R.color.accent_text))
            pressButton.setTextColor(resources.getColor(R.color.accent_text))
            findDevice(response)
        } catch (e: APIError) {
            stepFailed(e, preparingRemove)
        }
    }

    private suspend fun findDevice(removingJob: APIResponse) {
        try {
            var response = ZWaveDeviceManager.findDevice(removingJob)
            step2.setTextColor(resources.getColor(R.color.subtext))
            pressButton.setTextColor(resources.getColor(R.color.subtext))
            step3.setTextColor(resources.getColor(R.color.accent_text))
            removing.setTextColor(resources.getColor(R.color.accent_text))
            removeDevice(response)
        } catch (e: APIError) {
            stepFailed(e, pressButton)
        }
    }

    private suspend fun removeDevice(removingJob: APIResponse) {
        try {
            // The device counts as removed once this call returns without throwing an APIError.
            ZWaveDeviceManager.watchDeviceFoundJob(removingJob)
            inProgress = false
            cancelAction.setText(R.string.close)
            removing.setText(R.string.removed_device)
            // Keeps the removed message visible for five seconds before the screen closes by
            // itself.
            delay(5000)
            finish()
        } catch (e: APIError) {
            stepFailed(e, removing)
        }
    }

    private suspend fun stepFailed(rejection: APIError, v: TextView) {
        // A cancel request is sent only when the step timed out; other errors just mark the step
        // as failed.
        if (rejection is TimeoutError) {
            try {
                ZWaveDeviceManager.cancel()
            } catch (e: APIError) {
                // A failed cancel is ignored; the failure is still shown
            }
        }
        inProgress = false
        cancelAction.setText(R.string.close)
        // v is the label of the step that failed, so the failure message replaces that step's
        // text.
        v.setText(R.string.unable_to_remove_device)
        v.setTextColor(resources.getColor(R.color.warning))
        retry.visibility = View.VISIBLE
    }

}
