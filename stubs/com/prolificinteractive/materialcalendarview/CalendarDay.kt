// Stand-in for CalendarDay of material-calendarview 2.x, which no registry here serves.
package com.prolificinteractive.materialcalendarview

import org.threeten.bp.LocalDate

/** One day of the calendar; [month] runs from 1 to 12. */
data class CalendarDay private constructor(val date: LocalDate) {
    val year: Int get() = date.year
    val month: Int get() = date.monthValue
    val day: Int get() = date.dayOfMonth

    companion object {
        @JvmStatic
        fun from(year: Int, month: Int, day: Int): CalendarDay = CalendarDay(LocalDate.of(year, month, day))
    }
}
