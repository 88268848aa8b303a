/*
 * Runs a four-step screen that adds a Z-Wave device by name, where the name is typed or arrives in
 * the "device_name" extra. Each stage is a suspend method that calls ZWaveDeviceManager, then
 * passes its APIResponse to the next stage only on success, so control runs executeAddDevice,
 * preparePanel, findDevice and addDevice in that order. Any APIError ends the chain in stepFailed.
 * The active step is coloured with accent_text and finished ones with subtext, and the shared
 * inProgress flag decides whether cancelling asks the manager to abort.
 */
package com.ralrevio.virtualkeypad

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import com.ralrevio.virtualkeypad.api.APIError
import com.ralrevio.virtualkeypad.api.APIResponse
import com.ralrevio.virtualkeypad.api.TimeoutError
import com.ralrevio.virtualkeypad.managers.ZWaveDeviceManager

import kotlinx.coroutines.delay

class AddDeviceActivity : ExtendedActivity() {
    internal lateinit var nameField: EditText
    internal lateinit var nameDisplay: TextView
    internal lateinit var step1: TextView
    internal lateinit var step2: TextView
    internal lateinit var step3: TextView
    internal lateinit var step4: TextView
    internal lateinit var preparingAdd: TextView
    internal lateinit var pressButton: TextView
    internal lateinit var adding: TextView
    internal lateinit var retry: TextView
    internal lateinit var cancelAction: TextView
    /**
     * Set true by executeAddDevice and cleared once the watch returns or stepFailed runs; the
     * cancel button calls ZWaveDeviceManager.cancel only while it is true.
     */
    internal var inProgress = false

    override var contentViewId: Int = R.layout.activity_add_device

    override fun init() {
        step1 = findViewById(R.id.step_1)
        nameField = findViewById(R.id.name_field)
        nameDisplay = findViewById(R.id.name_display)
        step2 = findViewById(R.id.step_2)
        pressButton = findViewById(R.id.press_button)
        step3 = findViewById(R.id.step_3)
        preparingAdd = findViewById(R.id.preparing_add)
        step4 = findViewById(R.id.step_4)
        adding = findViewById(R.id.adding)
        cancelAction = findViewById(R.id.cancel_action)

        step1.setTextColor(resources.getColor(R.color.accent_text))
        // A non-empty name in the extra, as retry supplies, starts the flow at once without
        // waiting for Enter. The view passed is the first child of the content root, used only for
        // its window token when hiding the keyboard.
        if (intent.hasExtra("device_name")) {
            val extras: Bundle? = intent.extras
            val deviceName: String? = extras?.getString("device_name")
            nameField.setText(deviceName)
            if (deviceName != null && deviceName.isNotEmpty()) {
                uiTryTo {
                    val activityView: View = (findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)!!
                    executeAddDevice(deviceName, activityView)
                }
            }
        }
        nameField.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
                if (event != null && event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    val deviceName = nameField.text.toString()
                    if (deviceName.isNotEmpty()) {
                        uiTryTo { executeAddDevice(deviceName, v!!) }
                    }
                }
                // Enter is consumed on both down and up so it never reaches the field, but only
                // the down event with a non-empty name starts the flow.
                return keyCode == KeyEvent.KEYCODE_ENTER
            }
        })
        nameField.setOnFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (hasFocus) {
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
                }
            }
        })
        retry = findViewById(R.id.retry_button)
        retry.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val current: Intent = intent
                // Calling super.finish skips this class's finish override, so the screen closes
                // without the slide-out animation and reopens from the same intent carrying the
                // typed name, which restarts the flow.
                super@AddDeviceActivity.finish()
                current.putExtra("device_name", nameField.text.toString())
                startActivity(current)
                overridePendingTransition(0, 0)
                current.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            }
        })
        cancelAction.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                uiTryTo {
                    try {
                        // The screen finishes whether or not a cancel was sent or failed.
                        if (inProgress) ZWaveDeviceManager.cancel()
                    } catch (_err: APIError) {
                        // a failed cancel still closes the screen
                    } finally {
                        finish()
                    }
                }
            }
        })
    }

    /**
     * Switches the screen from name entry to step 2 and hides the keyboard before running the
     * chain. It returns only after addDevice has closed the screen or stepFailed has shown an
     * error.
     */
    suspend fun executeAddDevice(name: String, v: View) {
        inProgress = true
        cancelAction.setText(R.string.cancel)
        nameField.visibility = View.GONE
        nameDisplay.visibility = View.VISIBLE
        step1.setTextColor(resources.getColor(R.color.subtext))
        step2.setTextColor(resources.getColor(R.color.accent_text))
        preparingAdd.setTextColor(resources.getColor(R.color.accent_text))
        nameDisplay.text = name
        val imm: InputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(v.windowToken, 0)
        preparePanel(name)
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(0, R.anim.abc_slide_out_top)
    }

    /**
     * Like findDevice and addDevice, this moves the highlight on from its own step when its call
     * succeeds, and on APIError marks its own status label as failed.
     */
    suspend fun preparePanel(name: String) {
        try {
            val addingJob: APIResponse = ZWaveDeviceManager.uiStartAdding(name)
            step2.setTextColor(resources.getColor(R.color.subtext))
            preparingAdd.setTextColor(resources.getColor(R.color.subtext))
            step3.setTextColor(resources.getColor(R.color.accent_text))
            pressButton.setTextColor(resources.getColor(R.color.accent_text))
            findDevice(addingJob)
        } catch (err: APIError) {
            stepFailed(err, preparingAdd)
        }
    }

    suspend fun findDevice(addingJob: APIResponse) {
        try {
            val deviceFoundJob: APIResponse = ZWaveDeviceManager.findDevice(addingJob)
            step3.setTextColor(resources.getColor(R.color.subtext))
            pressButton.setTextColor(resources.getColor(R.color.subtext))
            step4.setTextColor(resources.getColor(R.color.accent_text))
            adding.setTextColor(resources.getColor(R.color.accent_text))
            addDevice(deviceFoundJob)
        } catch (err: APIError) {
            stepFailed(err, pressButton)
        }
    }

    /**
     * The addingJob parameter here is the response from findDevice, not the one from
     * uiStartAdding.
     */
    suspend fun addDevice(addingJob: APIResponse) {
        try {
            ZWaveDeviceManager.watchDeviceFoundJob(addingJob)
            // After the watch returns, the success text is shown for 5000 ms before the screen
            // closes.
            inProgress = false
            cancelAction.setText(R.string.close)
            adding.setText(R.string.added_device)
            delay(5000)
            finish()
        } catch (err: APIError) {
            stepFailed(err, adding)
        }
    }

    suspend fun stepFailed(rejection: APIError, v: TextView) {
        // Only a timeout sends a cancel request to the manager; other errors go straight to the
        // failure display.
        if (rejection is TimeoutError) {
            try {
                ZWaveDeviceManager.cancel()
            } catch (e: APIError) {
                // A failed cancel is ignored; the failure is still shown
            }
        }
        inProgress = false
        cancelAction.setText(R.string.close)
        // The label passed in belongs to the step that failed, so the warning appears on that step
        // while the others keep their colours.
        v.setText(R.string.unable_to_add_device)
        v.setTextColor(resources.getColor(R.color.warning))
        retry.visibility = View.VISIBLE
    }
}
