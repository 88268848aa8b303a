/*
 * Lets the user choose between a mechanical chime and no chime for one doorbell and saves that
 * choice. init reads the control system and doorbell ids from the extras, then wires the buttons.
 * The two choice buttons act as a radio pair: each highlights itself, clears the other and sets
 * chimeEnabled. save sends the setting only once a choice exists and otherwise shows an alert.
 */
package com.ralrevio.virtualkeypad

import android.content.Context
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat

import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.managers.HikvisionDoorbellManager

class HikDoorbellChimeSetupActivity : ApplicationActivity() {

    override var contentViewId = R.layout.hik_doorbell_chime_setting
    private var controlSystemId: Int = 0
    private var doorbellId: Int = 0
    /**
     * null means nothing is selected yet; save will not send until it is true or false.
     */
    private var chimeEnabled: Boolean? = null

    lateinit var mechanicalChimeButton: ViewGroup
    lateinit var noChimeButton: ViewGroup
    lateinit var backButton: View
    lateinit var saveButton: View

    override fun init() {
        saveButton = findViewById(R.id.save_button)
        backButton = findViewById(R.id.back_button)
        mechanicalChimeButton = findViewById(R.id.mech_chime_button)
        noChimeButton = findViewById(R.id.no_chime_button)

        // Both ids fall back to 0 when the intent or its extras are missing.
        controlSystemId = intent?.extras?.getInt("control_system_id") ?: 0
        doorbellId = intent?.extras?.getInt("doorbellId") ?: 0

        saveButton.setOnClickListener {
            save()
        }

        backButton.setOnClickListener {
            finish()
        }

        mechanicalChimeButton.setOnClickListener {
            // The accent border marks the selection, and the other button is reset so only one
            // appears selected.
            mechanicalChimeButton.background = ContextCompat.getDrawable(this, R.drawable.section_background_rounded_accent_border)
            noChimeButton.background = ContextCompat.getDrawable(this, R.drawable.section_background_rounded)
            chimeEnabled = true
        }

        noChimeButton.setOnClickListener {
            noChimeButton.background = ContextCompat.getDrawable(this, R.drawable.section_background_rounded_accent_border)
            mechanicalChimeButton.background = ContextCompat.getDrawable(this, R.drawable.section_background_rounded)
            chimeEnabled = false
        }
    }

    private fun save() {
        if (chimeEnabled != null){
            uiTryTo({
                HikvisionDoorbellManager.updateChimeSetting(doorbellId, controlSystemId, chimeEnabled)
                // finish follows the update in the same block, so the screen closes only after
                // updateChimeSetting returns without throwing.
                finish()
            })
        }else{
            DialogHelper.alert(this, getString(R.string.please_select_chime_setting))
        }
    }
}
