/*
 * Counts broadcasts for each user and, from the fourth onward, at most once every 60 days shows a
 * dialog asking the user to review the app or send feedback. Both the counter and the last-prompt
 * date are stored through DataManager under the current personId. The dialog runs inside the
 * activity's uiTryTo coroutine and is wrapped in suspendCoroutine, so the button the user picks
 * comes back as a value. That value chooses between opening a store page chooser and composing a
 * feedback email. Any exception anywhere in onReceive is caught and ignored.
 */
package com.ralrevio.virtualkeypad.tabs

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import com.ralrevio.virtualkeypad.ApplicationActivity
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.helpers.Colors
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.DataManager
import com.ralrevio.virtualkeypad.managers.DealerInfoManager
import com.ralrevio.virtualkeypad.managers.UserManager
import kotlinx.coroutines.delay
import org.apache.commons.lang3.text.StrSubstitutor
import org.joda.time.DateTime
import org.joda.time.Days
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Holds the activity so it can read strings, start intents and run coroutines on its UI scope.
 */
class ArmDisarmReceiver(val activity : ApplicationActivity) : BroadcastReceiver() {
    override fun onReceive(ctx: Context?, intent: Intent?) {
        try {
            val personId = UserManager.getUser().personId
            var connections = DataManager.getInt("PromptConnections", personId.toString())
            // Negative stored counts are treated as zero before they are compared.
            if(connections < 0) connections = 0

            // The counter stops at 4. For example, with counts 0 to 3 and a valid personId the
            // count is only incremented, and a later broadcast that reads 4 goes on to the prompt
            // branch. That branch does not check personId.
            if(personId >= 0 && connections < 4) {
                DataManager.putInt("PromptConnections", personId.toString(), connections + 1)
            } else if(connections >= 4) {
                val promptDateKey = "PromptDate"

                val promptDate = DataManager.getString(promptDateKey, personId.toString())
                // With no stored date, the last prompt is taken as exactly 60 days ago, so the
                // first check passes.
                val promptDateTime = if(promptDate != null) { DateTime(promptDate) } else {
                    DateTime().minusDays(60)
                }
                val now = DateTime()

                val difference = Days.daysBetween(promptDateTime, now)

                // The date is stored before the dialog appears, so a dismissed or failed dialog
                // still waits another full 60 days. For example, a broadcast 59 days after the
                // stored date returns without prompting.
                if(difference.getDays() >= 60) {
                    DataManager.putString(promptDateKey, personId.toString(), now.toString())

                } else {
                    return
                }

                val reviewButtonLabel = activity.getString(R.string.review_app)
                val ssb = SpannableStringBuilder(reviewButtonLabel)
                val fcs = ForegroundColorSpan(Colors.get(R.color.highlight_blue))
                // Colours the whole review label, from index 0 to its length.
                ssb.setSpan(fcs, 0, reviewButtonLabel.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

                activity.uiTryTo {
                    // Waits 750 ms before the dialog is built.
                    delay(750L)
                    // 0 = review, 1 = feedback, null = dismissed
                    val choice = suspendCoroutine<Int?> { cont ->
                        val reviewParts = HashMap<String, String>()
                        reviewParts.put("app_name", activity.getString(R.string.app_name))
                        // Replaces ${app_name} placeholders in the title string with the app's
                        // name.
                        val reviewPrompt = StrSubstitutor(reviewParts).replace(activity.getString(R.string.enjoying_app));

                        val builder = AlertDialog.Builder(activity)

                        builder.setTitle(reviewPrompt)
                        builder.setMessage(R.string.review_prompt_message)
                        builder.setPositiveButton(ssb) { dialog, which ->
                            cont.resume(0)
                        }
                        builder.setNegativeButton(R.string.feedback) { dialog, which ->
                            cont.resume(1)
                        }
                        builder.setNeutralButton(R.string.cancel) { dialog, which ->
                            cont.resume(null)
                        }
                        // Dismissing with back resumes the coroutine with null, the same as the
                        // cancel button.
                        builder.setOnCancelListener { cont.resume(null) }

                        val dialog = builder.create()
                        // Touching outside the dialog does not close it, so it only closes through
                        // the buttons or back, and each of those resumes the continuation.
                        dialog.setCanceledOnTouchOutside(false)

                        // If show throws, resuming with null keeps the coroutine from staying
                        // suspended.
                        try {
                            dialog.show()
                        } catch(ex: Exception) {
                            cont.resume(null)
                        }
                    }

                    // A null choice matches no branch, so a dismissal does nothing more.
                    when (choice) {
                        0 -> {
                            val uri: Uri = Uri
                                .parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName())
                            val goToMarket = Intent(Intent.ACTION_VIEW, uri)

                            // Opens the store page as a separate document in its own task, and it
                            // is not kept in the history.
                            goToMarket.addFlags(
                                Intent.FLAG_ACTIVITY_NO_HISTORY or
                                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                            )
                            activity.startActivity(Intent.createChooser(goToMarket, activity.getString(R.string.review_with)))
                        }
                        1 -> {
                            val email = Intent(Intent.ACTION_SEND);

                            email.setType("plain/text");
                            email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            // The installed version name; it is null when ctx is null.
                            val versionString = ctx?.let {
                                it.getPackageManager().getPackageInfo(it.getPackageName(),
                                    0).versionName
                            }

                            val mapParts = HashMap<String, String>()

                            // The linked person's names are used only when both are present;
                            // otherwise the user's own first and last names are used.
                            val customerName = if (UserManager.getUser().person?.firstName == null ||
                                UserManager.getUser().person?.lastName == null) {
                                UserManager.getUser().firstName + " " + UserManager.getUser().lastName
                            } else {
                                UserManager.getUser().person?.firstName + " " + UserManager.getUser().person?.lastName

                            }

                            val panel = ControlSystemsManager.getCurrentSystem()?.panel
                            val serial = panel?.serialNumber

                            // Builds diagnostic lines that go into the body through the
                            // ${message_footer} placeholder.
                            var footer = StringBuilder().apply {
                                append("Customer: " + customerName).appendln()
                                append("Email: " + UserManager.getUser().person?.visibleEmail).appendln()
                                append("System: " + ControlSystemsManager.getCurrentSystem()?.name + " (" + serial + ")").appendln()
                                append("Dealer: " + DealerInfoManager.getInfo().name).appendln()
                                val version = "2022-05-02:6382520ad".split(":")

                                // Only the text after the last colon of the split string is
                                // appended.
                                append("Version: " + versionString + " (" + version.last() + ")").appendln()
                            }.toString()

                            mapParts.put("message_footer", footer)

                            // The substituted feedback_body string becomes the email text, with
                            // the fixed recipient and subject added below.
                            val body = StrSubstitutor(mapParts).replace(activity.getString(R.string.feedback_body))
                            email.putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@vendor.example"))
                            email.putExtra(Intent.EXTRA_SUBJECT, "Customer Feedback Android")
                            email.putExtra(Intent.EXTRA_TEXT, body)

                            activity.hosting = true
                            activity.startActivity(email)
                        }
                    }
                }
            }
        } catch (ex: Exception) {}
    }
}
