package com.ralrevio.virtualkeypad.helpers

import com.ralrevio.virtualkeypad.dialogs.DependentMultiSelectDialog
import kotlin.Pair
import org.jdeferred.ProgressCallback

/**
 * Keeps the day switches consistent as one is toggled; progress pairs that switch's days with its
 * new state.
 */
internal class ChooseDaysProgressCallback(private val dialog: DependentMultiSelectDialog<Set<Int>>) : ProgressCallback<Pair<Set<Int>, Boolean>>
{
    override fun onProgress(progress: Pair<Set<Int>, Boolean>)
    {
        val day = progress.first
        val state = progress.second

        if (state)
        {
            // If we are checking a day, we need to check all days in it's range
            val checked = dialog.switches
                    .filterValues { v -> v.isChecked }
                    .map { item -> item.key }
                    .flatten()
                    .toMutableSet()
                    // now we have a flat Set of all checked days

            val newChecked = TimeHelper.groupDays(checked)
                    // Set<Int> turn back into a set of days ranges

            for ((k) in dialog.switches)
            {
                // A switch is checked only if all its days fall inside one grouped range, e.g. key
                // {6,7} against a range holding 1..7 leaves nothing.
                dialog.setChecked(k, newChecked.any { item -> (k - item.range).isEmpty() })
            }
        } else
        {
            // Otherwise just uncheck items with any intersections
            for ((k) in dialog.switches.filterKeys { item -> item.intersect(day).isNotEmpty() })
            {
                // Unchecking clears every switch sharing any day, e.g. unticking {6,7} also clears
                // {1..7}.
                dialog.setChecked(k, state)
            }
        }
    }
}
