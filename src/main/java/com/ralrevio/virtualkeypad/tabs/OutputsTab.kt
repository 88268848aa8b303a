/*
 * A tab that shows tracked panel outputs through an OutputSection. It is offered only while a
 * control system is connected. The section is built when the fragment attaches, and the controller
 * is hidden once the base view exists.
 */
package com.ralrevio.virtualkeypad.tabs

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.sections.OutputSection

class OutputsTab : SectionTab() {

  override val doRefresh: Boolean = true

  override fun name(): String = VirtualKeypadApplication.instance.getString(R.string.outputs)
  override fun icon(): String = VirtualKeypadApplication.instance.getString(R.string.dmpicon_output)
  override fun available(): Boolean {
    // The safe-call chain gives false for a missing system, panel or output list, so any of these
    // hides the tab, as does an empty list.
    val outputs = ControlSystemsManager.connected && ControlSystemsManager.currentSystem?.panel?.trackedOutputs?.isNotEmpty() == true

    return outputs
  }

  override fun onAttach(context: Context) {
    super.onAttach(context)
    // Built here because the fragment's activity is only available once it is attached.
    section = OutputSection(activity, true)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val view = super.onCreateView(inflater, container, savedInstanceState)
    controller.hide()
    return view
  }

  companion object {
    fun key(): String {
      return "Outputs"
    }
  }
}
