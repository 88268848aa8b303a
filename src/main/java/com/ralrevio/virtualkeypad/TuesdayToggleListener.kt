/*
 * Click handler for a schedule row's Tuesday button: it flips tuesdayEnabled on the row, then adds
 * or removes DateTimeConstants.TUESDAY in the rule's activeDays to match.
 */
package com.ralrevio.virtualkeypad

import android.view.View
import org.joda.time.DateTimeConstants

internal class TuesdayToggleListener(private val adapter: SiteRuleEditActivity.SchedulesAdapter, private val uiSchedule: SiteRuleEditActivity.UiSchedule) : View.OnClickListener
{

	override fun onClick(view: View)
	{
		// Flipping first means the branch sees the new value; after each click the day's presence
		// in activeDays equals the flag, whatever it was before.
		uiSchedule.tuesdayEnabled = !uiSchedule.tuesdayEnabled
		// Active days are numbered from Monday = 1
		if (uiSchedule.tuesdayEnabled)
		{
			if (!adapter.activity.rule.activeDays.contains(DateTimeConstants.TUESDAY))
			{
				adapter.activity.rule.activeDays.add(DateTimeConstants.TUESDAY)
			}
		} else
		{
			if (adapter.activity.rule.activeDays.contains(DateTimeConstants.TUESDAY))
			{
				adapter.activity.rule.activeDays.remove(DateTimeConstants.TUESDAY)
			}
		}
	}
}
