/*
 * Flips the row's Friday flag on each click, then adds day 5 to the edited rule's activeDays or
 * removes it, so membership always matches the new flag.
 */
package com.ralrevio.virtualkeypad

import android.view.View

internal class FridayToggleListener(private val adapter: SiteRuleEditActivity.SchedulesAdapter, private val uiSchedule: SiteRuleEditActivity.UiSchedule) : View.OnClickListener
{

	override fun onClick(view: View)
	{
		uiSchedule.fridayEnabled = !uiSchedule.fridayEnabled
		// Active days are numbered from Monday = 1
		if (uiSchedule.fridayEnabled)
		{
			// Under the Monday = 1 numbering, 5 is Friday; the guard stops add from inserting a
			// second copy.
			if (!adapter.activity.rule.activeDays.contains(5))
			{
				adapter.activity.rule.activeDays.add(5)
			}
		} else
		{
			if (adapter.activity.rule.activeDays.contains(5))
			{
				adapter.activity.rule.activeDays.remove(5)
			}
		}
	}
}
