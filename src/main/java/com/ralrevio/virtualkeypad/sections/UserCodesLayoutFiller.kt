/*
 * Renders a PIN pill, or a pill that opens the person's code list, into the given Anko layout.
 * invoke first copies every PIN it can fetch into section.pinNumbers, then draws only from that
 * cache. When person.element is non-null the person branch always wins. The standalone usercode
 * branch runs only when person.element is null.
 */
package com.ralrevio.virtualkeypad.sections

import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.helpers.Colors
import com.ralrevio.virtualkeypad.models.Person
import com.ralrevio.virtualkeypad.models.UserCode
import com.ralrevio.virtualkeypad.views.CellID
import kotlin.jvm.internal.Ref
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.dip
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

/**
 * Fills linearLayout with either the user's code as a pill or a button that opens the list of codes.
 * The Ref holders are read when invoked and again on click, so later writes to their elements are
 * seen.
 */
class UserCodesLayoutFiller(private val linearLayout: _LinearLayout,
                                    val section: UserSection,
                                    private val parent: ViewGroup,
                                    private val item: CellID,
                                    private val name: Ref.ObjectRef<String>,
                                    private val icons: Ref.ObjectRef<Array<Int>>,
                                    val person: Ref.ObjectRef<Person?>,
                                    private val usercode: Ref.ObjectRef<UserCode?>) {
    /**
     * Each call only appends TextViews and removes none, so invoking it twice on the same layout
     * shows the pill twice.
     */
    suspend operator fun invoke(): Unit = with(linearLayout) {
        // Cache pin numbers for every code the person holds before drawing, because the pills and
        // code list read section.pinNumbers rather than calling getPinNumbers.
        person.element?.credentials?.forEach { credential ->
            credential.userCodes.forEach { userCode ->
                section.getPinNumbers(userCode)?.let { pinNumbers ->
                    section.pinNumbers[userCode.number!!] = pinNumbers
                }
            }
        }

        // This covers the holder's own code, which the person loop does not reach when
        // person.element is null.
        usercode.element?.let { userCode ->
            section.getPinNumbers(userCode)?.let { pinNumbers ->
                section.pinNumbers[userCode.number!!] = pinNumbers
            }
        }

        person.element?.apply {
            // The PIN is shown inline only when there is at most one credential and no credential
            // holds two or more codes. One credential with one code shows its PIN; two
            // credentials, or one credential with two codes, get the view pill. With no
            // credentials this branch draws nothing.
            when {
                // A single user code is shown inline; otherwise a button opens the details
                credentials.size <= 1 && !credentials.any { credential -> credential.userCodes.size > 1 } -> {
                    credentials.firstOrNull()?.userCodes?.firstOrNull()?.also { userCode ->
                        val code = section.pinNumbers[userCode.number!!]?.second?.toLongOrNull()?.let {
                            section.pinNumbers[userCode.number!!]?.second
                        } ?: context.getString(R.string.not_applicable_short)
                        // The styling and layout params are repeated in all three branches, so a
                        // change to one should be copied to the others.
                        linearLayout.textView {
                            setTextColor(Colors.get(R.color.accent_text))
                            setBackgroundResource(R.drawable.accent_text_pill)
                            setPadding(dip(15), dip(5), dip(15), dip(5))
                            text = code
                        }.lparams(width = wrapContent, height = wrapContent) {
                            gravity = Gravity.CENTER
                            marginEnd = dip(5)
                            marginStart = dip(5)
                        }
                    }
                }
                else -> {
                    // The pill opens the full list of the person's codes.
                    linearLayout.textView {
                        setTextColor(Colors.get(R.color.accent_text))
                        setBackgroundResource(R.drawable.accent_text_pill)
                        setPadding(dip(15), dip(5), dip(15), dip(5))
                        // The listener receives this TextView and the filler itself, so on tap it
                        // can reach the section and the Ref holders.
                        setOnClickListener(CredentialListClickListener(this, this@UserCodesLayoutFiller))
                        setText(R.string.view)
                    }.lparams(width = wrapContent, height = wrapContent) {
                        gravity = Gravity.CENTER
                        marginEnd = dip(5)
                        marginStart = dip(5)
                    }
                }
            }
        } ?: usercode.element?.also { userCode ->
            val code = section.pinNumbers[userCode.number!!]?.second?.toLongOrNull()?.let {
                section.pinNumbers[userCode.number!!]?.second
            } ?: context.getString(R.string.not_applicable_short)
            linearLayout.textView {
                setTextColor(Colors.get(R.color.accent_text))
                setBackgroundResource(R.drawable.accent_text_pill)
                setPadding(dip(15), dip(5), dip(15), dip(5))
                text = code
            }.lparams(width = wrapContent, height = wrapContent) {
                gravity = Gravity.CENTER
                marginEnd = dip(5)
                marginStart = dip(5)
            }
        }
    }
}
