/*
 * Lists the users LoginManager holds and lets the person sign in to another account from a footer
 * form and merge it into the current session. The footer's add button shows or hides the form. The
 * combine button logs in with the typed email and password, then combines using the first returned
 * user's token. After that it calls authPromise.get, reloads dealer info, refreshes the list and
 * broadcasts that the number of systems changed. The adapter reads LoginManager.users directly, so
 * notifyDataSetChanged shows the merged users.
 */
package com.ralrevio.virtualkeypad

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView

import com.ralrevio.virtualkeypad.api.AuthenticationError
import com.ralrevio.virtualkeypad.fragments.TfaFragment
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.managers.DealerInfoManager
import com.ralrevio.virtualkeypad.managers.LoginManager
import com.ralrevio.virtualkeypad.models.AppUser

import org.apache.commons.lang3.text.StrSubstitutor

class CombineLoginActivity : ApplicationActivity() {
	override var contentViewId = R.layout.activity_combine_login
	var adapter: UserAdapter? = null
	var listView: ListView? = null

	override fun init() {
		uiTryTo {
			// Dealer info is fetched before the list is built because getView reads dealer names
			// from DealerInfoManager.infoMap.
			DealerInfoManager.getAll()
			listView = findViewById(R.id.list_view) as ListView?
			adapter = UserAdapter()
			listView?.adapter = adapter
			findViewById<View>(R.id.back_button).setOnClickListener { finish() }

			val footerView = LayoutInflater.from(this@CombineLoginActivity).inflate(R.layout.user_footer, listView, false)
			val instructions = getString(R.string.combine_login_instruction)

			val values = HashMap<String, String>()
			values.put("current", LoginManager.visibleEmail.orEmpty())
			// Any "${current}" placeholder in the instruction text becomes the visible email, or
			// empty text when that email is null.
			val text = StrSubstitutor(values).replace(instructions)
			(footerView.findViewById(R.id.combine_instructions) as TextView).text = text

			val addButton = footerView.findViewById(R.id.add_button) as TextView
			addButton.setOnClickListener {
				val form = footerView.findViewById<View>(R.id.combine_form)
				// The add button's icon tracks the form's state: cancel while the form is open,
				// add while it is hidden.
				if (form.visibility == View.VISIBLE) {
					addButton.setText(R.string.dmpicon_add)
					form.visibility = View.GONE
				} else {
					addButton.setText(R.string.dmpicon_cancel)
					form.visibility = View.VISIBLE
				}
			}

			footerView.findViewById<View>(R.id.combine_button).setOnClickListener { _ ->
				val email = (footerView.findViewById(R.id.email) as TextView).text.toString()
				val password = (footerView.findViewById(R.id.password) as TextView).text.toString()
				uiTryTo {
					try {
						val newUsers = LoginManager.login(email, password, this, TfaFragment.CALLER.combine)
						// If the login returns no users, an alert is shown and nothing is
						// combined.
						if (newUsers.isEmpty()) {
							DialogHelper.alert(this, R.string.error_no_systems)
							return@uiTryTo
						}

						val newUser = newUsers.firstOrNull()
						val token = newUser?.authToken
						LoginManager.combineUsers(token)
						// This runs before the dealer reload and list refresh, so those happen
						// after the combined login.
						LoginManager.authPromise.get(true)
						DealerInfoManager.getAll()
						adapter?.notifyDataSetChanged()

						val intent = Intent(MenuActivity.AUTHORITY_SYSTEMS_AMOUNT_CHANGED)
						VirtualKeypadApplication.instance.sendBroadcast(intent)
						// Clicking the add button through its own toggle hides the form again and
						// restores the add icon.
						addButton.performClick()
					} catch (tfe: TfaFragment.TFAValidationError) {
						// ignored
					} catch (e: AuthenticationError) {
						DialogHelper.alert(this, R.string.error_invalid_password_or_email)
					}
				}
				(footerView.findViewById(R.id.email) as TextView).text = ""
				(footerView.findViewById(R.id.password) as TextView).text = ""
			}

			listView?.addFooterView(footerView)
		}
	}

	inner class UserAdapter : BaseAdapter() {
		/**
		 * The count and items come straight from LoginManager.users, so positions follow that
		 * list's current order.
		 */
		override fun getCount(): Int = LoginManager.users.size

		override fun getItem(position: Int): AppUser = LoginManager.users[position]

		override fun getItemId(position: Int): Long = position.toLong()

		override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
			// A recycled row is reused when one is given, and a partial_user row is inflated only
			// when none is.
			val newView = convertView ?: LayoutInflater.from(this@CombineLoginActivity).inflate(R.layout.partial_user, parent, false)
			val user = getItem(position)
			val customerName = newView.findViewById(R.id.customer_name) as TextView
			customerName.text = user.customer?.name
			val dealerName = newView.findViewById(R.id.dealer_name) as TextView
			// The dealer name is null when infoMap has no entry for the user's accessibleId.
			dealerName.text = DealerInfoManager.infoMap[user.accessibleId]?.name
			return newView
		}
	}
}
