/*
 * Builds the refer-a-friend page in code, then loads the user's referral template in the
 * background. The message is shown, and Share sends the customer message together with the
 * referral endpoint through the system share chooser.
 */
package com.ralrevio.virtualkeypad.tabs

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import com.ralrevio.virtualkeypad.helpers.Colors
import com.ralrevio.virtualkeypad.managers.ReferManager
import com.ralrevio.virtualkeypad.managers.UserManager
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.button
import org.jetbrains.anko.dip
import org.jetbrains.anko.padding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout

/**
 * Refer a friend: shows the user's referral message and shares it with the referral link.
 */
class ReferTab : Tab() {
    /**
     * Assigned inside the layout builder, so it can be read only after onCreateView has built the
     * layout.
     */
    private lateinit var message: TextView

    override fun name(): String = VirtualKeypadApplication.instance.getString(R.string.refer_a_friend)
    override fun icon(): String = VirtualKeypadApplication.instance.getString(R.string.dmpicon_user)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With no container there is no context, and no view is made.
        val context = container?.context ?: return null
        // A lateinit local, so the button built inside the builder can be enabled later from the
        // loading block.
        lateinit var share: View
        val root = context.verticalLayout {
            textView { id = R.id.panel_label }
            textView { id = R.id.page_name; textSize = 20f; padding = dip(10) }
            message = textView { padding = dip(10); textColor = Colors.get(R.color.high_contrast_text) }
            share = button {
                setText(R.string.share)
                backgroundResource = R.drawable.white_button
                // Stays disabled until the template loads, so nothing can be shared before the
                // text exists.
                isEnabled = false
            }
        }
        setDefaultViews(root, true)
        // Any failure before the enabling step leaves the message empty and Share disabled.
        uiTryTo {
            val user = UserManager.user
            val template = ReferManager.getTemplate(user)
            message.text = template.refererMessage
            share.isEnabled = true
            share.setOnClickListener {
                val send = Intent(Intent.ACTION_SEND)
                send.type = "text/plain"
                // The shared text is the customer message, a single space, then the referral
                // endpoint.
                send.putExtra(Intent.EXTRA_TEXT, "${template.customerMessage} ${ReferManager.getEndpoint(user)}")
                // The chooser lets the user pick the sharing app each time.
                startActivity(Intent.createChooser(send, getString(R.string.share)))
            }
        }
        return root
    }

    companion object {
        fun key(): String = "Refer"
    }
}
