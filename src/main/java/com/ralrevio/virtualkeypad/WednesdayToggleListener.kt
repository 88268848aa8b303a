/*
 * Click handler for a schedule row's Wednesday button: it flips wednesdayEnabled on the row, then
 * adds or removes DateTimeConstants.WEDNESDAY in the rule's activeDays to match.
 */
package com.ralrevio.virtualkeypad

import android.view.View
import org.joda.time.DateTimeConstants

internal class WednesdayToggleListener(private val adapter: SiteRuleEditActivity.SchedulesAdapter, private val uiSchedule: SiteRuleEditActivity.UiSchedule) : View.OnClickListener
{

	override fun onClick(view: View)
	{
		// Flipping first means the branch sees the new value; after each click the day's presence
		// in activeDays equals the flag, whatever it was before.
		uiSchedule.wednesdayEnabled = !uiSchedule.wednesdayEnabled
		// Active days are numbered from Monday = 1
		if (uiSchedule.wednesdayEnabled)
		{
			if (!adapter.activity.rule.activeDays.contains(DateTimeConstants.WEDNESDAY))
			{
				adapter.activity.rule.activeDays.add(DateTimeConstants.WEDNESDAY)
			}
		} else
		{
			if (adapter.activity.rule.activeDays.contains(DateTimeConstants.WEDNESDAY))
			{
				adapter.activity.rule.activeDays.remove(DateTimeConstants.WEDNESDAY)
			}
		}
	}
}
