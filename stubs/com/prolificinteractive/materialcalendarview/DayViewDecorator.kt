// Stand-in for DayViewDecorator of material-calendarview 2.x, which no registry here serves.
package com.prolificinteractive.materialcalendarview

/** Decorates every day for which [shouldDecorate] is true, through the facade of its cell. */
interface DayViewDecorator {
    fun shouldDecorate(day: CalendarDay): Boolean

    fun decorate(view: DayViewFacade)
}
