/*
 * Click listener that, on any click, calls UserOverviewActivity.edit with the parent view group's
 * context and the stored cell id. The call runs inside the section's uiTryTo block rather than
 * directly.
 */
package com.ralrevio.virtualkeypad.sections

import android.content.Context
import android.view.View
import android.view.ViewGroup

import com.ralrevio.virtualkeypad.UserOverviewActivity
import com.ralrevio.virtualkeypad.views.CellID

import kotlin.jvm.internal.Ref

internal class EditUserClickListener(
  private val section: UserSection,
  private val parent: ViewGroup,
  private val item: CellID,
  private val name: Ref.ObjectRef<*>,
  private val icons: Ref.ObjectRef<*>,
  private val person: Ref.ObjectRef<*>,
  private val usercode: Ref.ObjectRef<*>
) : View.OnClickListener {
  override fun onClick(view: View) {
    section.uiTryTo { 
      // The context is taken from the parent view group passed in at construction, not from the
      // clicked view.
      val parentContext: Context = parent.context
      UserOverviewActivity.edit(parentContext, item) 
    }
  }
}
