/*
 * Click handler for a schedule row's Monday button: it flips the row's mondayEnabled flag, then
 * makes the rule's activeDays hold DateTimeConstants.MONDAY exactly when that flag is now true.
 */
package com.ralrevio.virtualkeypad

import android.view.View
import org.joda.time.DateTimeConstants

internal class MondayToggleListener(private val adapter: SiteRuleEditActivity.SchedulesAdapter, private val uiSchedule: SiteRuleEditActivity.UiSchedule) : View.OnClickListener
{

	override fun onClick(view: View)
	{
		// The flag is flipped before the branch reads it, so whatever activeDays held before,
		// after the click the two agree.
		uiSchedule.mondayEnabled = !uiSchedule.mondayEnabled
		// Active days are numbered from Monday = 1
		if (uiSchedule.mondayEnabled)
		{
			if (!adapter.activity.rule.activeDays.contains(DateTimeConstants.MONDAY))
			{
				adapter.activity.rule.activeDays.add(DateTimeConstants.MONDAY)
			}
		} else
		{
			if (adapter.activity.rule.activeDays.contains(DateTimeConstants.MONDAY))
			{
				adapter.activity.rule.activeDays.remove(DateTimeConstants.MONDAY)
			}
		}
	}
}
