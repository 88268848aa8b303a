/*
 * Builds the shipping step screen from the most recent order. With no order or no tracking code it
 * shows a delivery note instead. Otherwise it shows the code and makes it a link that opens the
 * carrier's tracking page in a browser, with the address made by filling the template's locale and
 * number placeholders through StrSubstitutor. The shipping button resolves the deferred that run()
 * in TutorialFragment created.
 */
package com.ralrevio.virtualkeypad.fragments.diy_fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.managers.OrderManager
import com.ralrevio.virtualkeypad.models.Order

import java.util.HashMap

import org.apache.commons.lang3.text.StrSubstitutor

class ShippingFragment : TutorialFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val layout: View = inflater.inflate(R.layout.shipping_layout, container, false)

        val order: Order? = OrderManager.getMostRecentOrder()
        val tracking: TextView = layout.findViewById(R.id.tracking_number)

        // The safe call sends a missing order and an order with no tracking code down the same
        // branch.
        if (order?.trackingCode == null) {
            tracking.visibility = View.GONE

            val text = layout.findViewById<View>(R.id.delivery_text)
            text.visibility = View.VISIBLE
        } else {
            tracking.visibility = View.VISIBLE

            val text = layout.findViewById<View>(R.id.delivery_text)
            text.visibility = View.GONE


            val trackingCode: String? = order.trackingCode

            tracking.text = trackingCode

            val map: MutableMap<String, String?> = HashMap()

            // The locale's toString form, such as "en_US", becomes the loc query value.
            val locale: String = resources.configuration.locale.toString()
            map["locale"] = locale
            // This branch is only reached when trackingCode is non-null, so the assertion holds
            // here.
            map["number"] = trackingCode!!

            val substitutor = StrSubstitutor(map)
            // For locale "en_US" and code "ABC123" the result ends in
            // "loc=en_US&track.x=Track&trackNums=ABC123". It is built once when the view is
            // created and then captured by the click listener.
            val message: String = substitutor.replace(shippingUrlTemplate)

            tracking.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    val websiteIntent = Intent()
                    websiteIntent.action = Intent.ACTION_VIEW
                    // The BROWSABLE category limits the intent to activities that accept links
                    // opened from a browser.
                    websiteIntent.addCategory(Intent.CATEGORY_BROWSABLE)
                    websiteIntent.data = Uri.parse(message)
                    startActivity(websiteIntent)
                }

            })
        }

        val shippingButton = layout.findViewById<View>(R.id.shipping_button)
        shippingButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // run() must have been called before this click, since that is where deferred is
                // assigned.
                deferred.resolve(null)
            }

        })

        return layout
    }

    /**
     * The backslashes keep Kotlin from interpolating, leaving ${locale} and ${number} for
     * StrSubstitutor. Property initializers run at construction, so the template is set before
     * onCreateView reads it.
     */
    protected val shippingUrlTemplate: String = "https://wwwapps.ups.com/WebTracking/track?loc=\${locale}&track.x=Track&trackNums=\${number}"

}
