// Stand-in for MaterialCalendarView of material-calendarview 2.x, which no registry here serves:
// a view that shows one month with the members this app calls.
package com.prolificinteractive.materialcalendarview

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.util.AttributeSet
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import org.threeten.bp.DayOfWeek
import org.threeten.bp.LocalDate
import org.threeten.bp.format.TextStyle
import java.util.Locale

/**
 * A header with the month, its year and buttons to the previous and next month, the names of the
 * weekdays from the first day of the week on, and the days of the month in a grid. Each day cell
 * is drawn with what the matching decorators set.
 */
class MaterialCalendarView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    fun interface OnMonthChangedListener {
        fun onMonthChanged(widget: MaterialCalendarView, date: CalendarDay)
    }

    fun interface OnDateSelectedListener {
        fun onDateSelected(widget: MaterialCalendarView, date: CalendarDay, selected: Boolean)
    }

    class State internal constructor(private val view: MaterialCalendarView, val firstDayOfWeek: DayOfWeek) {
        fun edit() = StateBuilder(view, firstDayOfWeek)
    }

    class StateBuilder internal constructor(private val view: MaterialCalendarView, private var firstDayOfWeek: DayOfWeek) {
        fun setFirstDayOfWeek(day: DayOfWeek): StateBuilder {
            firstDayOfWeek = day
            return this
        }

        fun commit() {
            view.state = State(view, firstDayOfWeek)
            view.showMonth()
        }
    }

    private var state = State(this, DayOfWeek.SUNDAY)
    private var shownMonth: LocalDate = LocalDate.now().withDayOfMonth(1)
    private var selectedDate: CalendarDay? = null
    private val decorators = mutableListOf<DayViewDecorator>()
    private var onMonthChangedListener: OnMonthChangedListener? = null
    private var onDateSelectedListener: OnDateSelectedListener? = null

    private val title = TextView(context)
    private val weekdayNames = List(7) { TextView(context) }
    private val weeks = List(6) { LinearLayout(context) }
    private val cells = List(42) { TextView(context) }

    init {
        orientation = VERTICAL
        val header = LinearLayout(context)
        header.gravity = Gravity.CENTER_VERTICAL
        header.addView(Button(context).apply { text = "<"; setOnClickListener { moveMonth(-1) } })
        title.gravity = Gravity.CENTER
        title.setTypeface(null, Typeface.BOLD)
        header.addView(title, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        header.addView(Button(context).apply { text = ">"; setOnClickListener { moveMonth(1) } })
        addView(header)
        val weekdays = LinearLayout(context)
        for (name in weekdayNames) {
            name.gravity = Gravity.CENTER
            weekdays.addView(name, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
        addView(weekdays)
        val cellHeight = (44 * resources.displayMetrics.density).toInt()
        for ((index, cell) in cells.withIndex()) {
            cell.gravity = Gravity.CENTER
            cell.setOnClickListener { (cell.tag as? CalendarDay)?.let { onCellClicked(it) } }
            weeks[index / 7].addView(cell, LayoutParams(0, cellHeight, 1f))
        }
        weeks.forEach { addView(it) }
        showMonth()
    }

    fun state() = state

    fun setOnMonthChangedListener(listener: OnMonthChangedListener?) {
        onMonthChangedListener = listener
    }

    fun setOnDateChangedListener(listener: OnDateSelectedListener?) {
        onDateSelectedListener = listener
    }

    fun setDateSelected(day: CalendarDay?, selected: Boolean) {
        if (selected) selectedDate = day else if (day == selectedDate) selectedDate = null
        showMonth()
    }

    fun setSelectedDate(day: CalendarDay?) {
        setDateSelected(day, true)
    }

    /** Shows the month of [day]; the listener hears of it when that month is another one. */
    fun setCurrentDate(day: CalendarDay, animate: Boolean) {
        // The animate argument is ignored in this stub; the library scrolls smoothly to the month
        // when it is true.
        val month = day.date.withDayOfMonth(1)
        if (month == shownMonth) return
        shownMonth = month
        showMonth()
        onMonthChangedListener?.onMonthChanged(this, CalendarDay.from(month.year, month.monthValue, 1))
    }

    fun addDecorator(decorator: DayViewDecorator) {
        decorators.add(decorator)
        showMonth()
    }

    fun removeDecorator(decorator: DayViewDecorator) {
        decorators.remove(decorator)
        showMonth()
    }

    fun removeDecorators() {
        decorators.clear()
        showMonth()
    }

    private fun moveMonth(months: Long) {
        val month = shownMonth.plusMonths(months)
        setCurrentDate(CalendarDay.from(month.year, month.monthValue, 1), true)
    }

    private fun onCellClicked(day: CalendarDay) {
        selectedDate = day
        showMonth()
        onDateSelectedListener?.onDateSelected(this, day, true)
    }

    /** Draws the header, the weekday names and every day cell of the shown month. */
    private fun showMonth() {
        val locale = Locale.getDefault()
        title.text = "${shownMonth.month.getDisplayName(TextStyle.FULL, locale)} ${shownMonth.year}"
        for ((index, name) in weekdayNames.withIndex()) {
            name.text = state.firstDayOfWeek.plus(index.toLong()).getDisplayName(TextStyle.SHORT, locale)
        }
        val offset = (shownMonth.dayOfWeek.value - state.firstDayOfWeek.value + 7) % 7
        for ((index, cell) in cells.withIndex()) {
            val dayOfMonth = index - offset + 1
            if (dayOfMonth < 1 || dayOfMonth > shownMonth.lengthOfMonth()) {
                cell.tag = null
                cell.text = ""
                cell.background = null
                continue
            }
            val day = CalendarDay.from(shownMonth.year, shownMonth.monthValue, dayOfMonth)
            val facade = DayViewFacade()
            decorators.filter { it.shouldDecorate(day) }.forEach { it.decorate(facade) }
            val number = SpannableString(dayOfMonth.toString())
            facade.spans.forEach { number.setSpan(it, 0, number.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
            cell.tag = day
            cell.text = number
            cell.background = if (day == selectedDate) facade.selectionDrawable ?: facade.backgroundDrawable else facade.backgroundDrawable
        }
    }
}
