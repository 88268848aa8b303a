/*
 * Schedule cell built empty and filled through construct; search defers to the schedule.
 */
package com.ralrevio.virtualkeypad.views

import com.ralrevio.virtualkeypad.models.Schedule

class ScheduleGridCell: GridCell<Schedule>(){
    override fun match(term: String): Boolean {
        return item.match(term)
    }
}
