package com.ralrevio.virtualkeypad

import android.view.View

/**
 * Flips the Tuesday flag, then mirrors it into the rule's active days as 2. The contains check
 * avoids adding 2 twice.
 */
internal class TuesdayToggleListener(private val adapter: SiteRuleEditActivity.SchedulesAdapter, private val uiSchedule: SiteRuleEditActivity.UiSchedule) : View.OnClickListener
{

	override fun onClick(view: View)
	{
		uiSchedule.tuesdayEnabled = !uiSchedule.tuesdayEnabled
		// Active days are numbered from Monday = 1
		if (uiSchedule.tuesdayEnabled)
		{
			if (!adapter.activity.rule.activeDays.contains(2))
			{
				adapter.activity.rule.activeDays.add(2)
			}
		} else
		{
			if (adapter.activity.rule.activeDays.contains(2))
			{
				adapter.activity.rule.activeDays.remove(2)
			}
		}
	}
}
