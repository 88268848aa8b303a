/*
 * Click handler for a schedule row's Saturday button: it flips saturdayEnabled on the row, then
 * adds or removes DateTimeConstants.SATURDAY in the rule's activeDays to match.
 */
package com.ralrevio.virtualkeypad

import android.view.View
import org.joda.time.DateTimeConstants

internal class SaturdayToggleListener(private val adapter: SiteRuleEditActivity.SchedulesAdapter, private val uiSchedule: SiteRuleEditActivity.UiSchedule) : View.OnClickListener
{

	override fun onClick(view: View)
	{
		// Flipping first means the branch sees the new value; after each click the day's presence
		// in activeDays equals the flag, whatever it was before.
		uiSchedule.saturdayEnabled = !uiSchedule.saturdayEnabled
		// Active days are numbered from Monday = 1
		if (uiSchedule.saturdayEnabled)
		{
			if (!adapter.activity.rule.activeDays.contains(DateTimeConstants.SATURDAY))
			{
				adapter.activity.rule.activeDays.add(DateTimeConstants.SATURDAY)
			}
		} else
		{
			if (adapter.activity.rule.activeDays.contains(DateTimeConstants.SATURDAY))
			{
				adapter.activity.rule.activeDays.remove(DateTimeConstants.SATURDAY)
			}
		}
	}
}
