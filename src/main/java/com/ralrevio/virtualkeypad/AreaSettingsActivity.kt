/*
 * Shows the area settings screen. edit() displays a progress dialog, awaits
 * AreaSettingsController.load(), then starts this activity. On init, Save runs controller.save()
 * inside uiTryTo and closes the screen once it returns; Back closes without saving.
 */
package com.ralrevio.virtualkeypad

import android.app.ProgressDialog
import android.content.Context
import android.view.View
import com.ralrevio.virtualkeypad.controllers.AreaSettingsController
import org.jetbrains.anko.internals.AnkoInternals

class AreaSettingsActivity : ApplicationActivity() {

    override var contentViewId: Int = R.layout.activity_area_settings

    override fun init() {
        val controller = AreaSettingsController(this, findViewById(R.id.area_settings_root_view), this)

        findViewById<View>(R.id.save_button).setOnClickListener {
            uiTryTo {
                controller.save()
                // Reached only if save() returns without throwing.
                finish()
            }
        }

        findViewById<View>(R.id.back_button)!!.setOnClickListener { finish() }
    }

    companion object {
        suspend fun edit(context: Context?) {
            val progress = ProgressDialog(context)
            progress.show()
            try {
                load()
                // With a null context, loading still runs but no screen opens.
                context?.let { AnkoInternals.internalStartActivity(it, AreaSettingsActivity::class.java, emptyArray()) }
            } finally {
                // Runs in finally, so the dialog is dismissed even when load() throws.
                progress.cancel()
            }
        }

        suspend fun load() {
            AreaSettingsController.load()
        }
    }
}
