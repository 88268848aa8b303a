/*
 * Click handler for a schedule row's Thursday button: it flips thursdayEnabled on the row, then
 * adds or removes DateTimeConstants.THURSDAY in the rule's activeDays to match.
 */
package com.ralrevio.virtualkeypad

import android.view.View
import org.joda.time.DateTimeConstants

internal class ThursdayToggleListener(private val adapter: SiteRuleEditActivity.SchedulesAdapter, private val uiSchedule: SiteRuleEditActivity.UiSchedule) : View.OnClickListener
{

	override fun onClick(view: View)
	{
		// Flipping first means the branch sees the new value; after each click the day's presence
		// in activeDays equals the flag, whatever it was before.
		uiSchedule.thursdayEnabled = !uiSchedule.thursdayEnabled
		// Active days are numbered from Monday = 1
		if (uiSchedule.thursdayEnabled)
		{
			if (!adapter.activity.rule.activeDays.contains(DateTimeConstants.THURSDAY))
			{
				adapter.activity.rule.activeDays.add(DateTimeConstants.THURSDAY)
			}
		} else
		{
			if (adapter.activity.rule.activeDays.contains(DateTimeConstants.THURSDAY))
			{
				adapter.activity.rule.activeDays.remove(DateTimeConstants.THURSDAY)
			}
		}
	}
}
