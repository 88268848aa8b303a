/*
 * When the day chooser reports done, builds the answer from the dialog's checked switches instead
 * of the delivered result, then groups those days through TimeHelper.
 */
package com.ralrevio.virtualkeypad.helpers

import com.ralrevio.virtualkeypad.dialogs.DependentMultiSelectDialog
import org.jdeferred.DoneCallback
import org.jdeferred.impl.DeferredObject

internal class ChooseDaysDoneCallback(private val dialog: DependentMultiSelectDialog<Set<Int>>,
                             private val deferred: DeferredObject<List<TimeHelper.DayType>, *, *>) : DoneCallback<Collection<Set<Int>>>
{
    /**
     * Each switch key is a set of day numbers, so checked keys {1,2} and {2,3} union to {1,2,3},
     * because plus on a Set merges elements.
     */
    override fun onDone(result: Collection<Set<Int>>)
    {
        // Turn checked items into a set I can actually use
        val checked = dialog.switches
                .filterValues { v -> v.isChecked }
                .keys
                .fold(setOf<Int>()) { set, item -> set.plus(item) }

        deferred.resolve(TimeHelper.groupDays(checked.toMutableSet()))
    }
}
