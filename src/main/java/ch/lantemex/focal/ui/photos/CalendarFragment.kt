/*
 * Shows a month calendar in which each day cell carries a thumbnail of that day's saved photo or a
 * faded placeholder, plus a large image of the selected day's photo. Tapping that image, or
 * tapping the selected day again, opens the day screen. Cell decorators are kept in a map keyed by
 * each month's first day, with one decorator per day. Month changes keep the shown month and the
 * months on either side decorated. setYearMonthDay moves the selection by swapping the old and new
 * day's decorators for copies drawn at the other alpha. A date-picker overlay and the top menu
 * jump to a chosen date or to today.
 */
package ch.lantemex.focal.ui.photos

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.annotation.RequiresApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.core.os.bundleOf
import androidx.core.view.MenuHost
import androidx.core.view.MenuProvider
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.navigation.fragment.FragmentNavigatorExtras
import androidx.navigation.fragment.findNavController
import androidx.preference.PreferenceManager
import ch.lantemex.focal.R
import ch.lantemex.focal.databinding.FragmentCalendarBinding
import ch.lantemex.focal.ui.settings.SettingsFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.DayViewDecorator
import com.prolificinteractive.materialcalendarview.DayViewFacade
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import java.io.File
import java.time.LocalDate

/**
 * java.time.LocalDate, used for all date arithmetic here, is only available from API 26 (O).
 */
@RequiresApi(Build.VERSION_CODES.O)
class CalendarFragment : Fragment() {
    /**
     * This property is only valid between [onCreateView] and
     * [onDestroyView]
     */
    private var _binding: FragmentCalendarBinding? = null
    private val binding get() = _binding!!
    lateinit var materialCalendarView: MaterialCalendarView
    private val photosViewModel: PhotosViewModel by viewModels()

    /**
     * Captured once when the fragment is created, so "today" here is the creation day. The
     * calendar_today menu item reads the clock afresh.
     */
    private val now = LocalDate.now()
    /**
     * year, month and day hold the selected date, with month 1-based (1..12) as
     * LocalDate.monthValue gives it. Every decorator swap looks up the selected cell from these
     * fields.
     */
    var year = now.year
    var month = now.monthValue
    var day = now.dayOfMonth
    /**
     * Set to day 1 of the first shown month. The month listener replaces it with the date that
     * listener reports.
     */
    var currentDate = LocalDate.of(now.year, now.month, 1)
    /**
     * The outer key is the first day of a month; the inner map holds that month's decorator per
     * day. Each decorator in the map is also added to materialCalendarView, so removing one must
     * happen in both places.
     */
    private var decoratedMonths: HashMap<LocalDate, HashMap<LocalDate, DayViewDecorator>> = HashMap()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentCalendarBinding.inflate(inflater, container, false)
        val root: View = binding.root

        materialCalendarView = binding.materialCalendarView
        val calendarImageView = binding.imageView
        val datePickerBackground = binding.datePickerBackground
        val datePickerView = binding.datePickerView
        val datePickerViewConstraint = binding.datePickerViewConstraint
        val buttonCancel = binding.buttonCancel
        val buttonOk = binding.buttonOk
        val timeSpacer = binding.timeSpacer

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // Reads the first day of the week from preferences and falls back to the Sunday string
        // when none is stored.
        SettingsFragment.setFirstDay(requireContext(), materialCalendarView, sharedPref.getString(getString(R.string.key_first_day), getString(R.string.sunday)))

        // add decorator
        var currentMonth = LocalDate.of(year, month, 1)
        // Decorates the current month, then the previous one, then the next. The two plusMonths
        // calls step back to the current month and then one past it. For March this adds March,
        // February and April.
        addDecoratorsForMonth(currentMonth)
        currentMonth = currentMonth.minusMonths(1)
        addDecoratorsForMonth(currentMonth)
        currentMonth = currentMonth.plusMonths(1)
        currentMonth = currentMonth.plusMonths(1)
        addDecoratorsForMonth(currentMonth)

        // Runs after the decorators exist, so the selected day's decorator is found and repainted
        // as selected.
        setYearMonthDay(year, month, day)

        val menuHost: MenuHost = requireActivity()
        // Tied to viewLifecycleOwner at RESUMED, so the menu items are only present while this
        // view is resumed.
        menuHost.addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                // Add menu items here
                menuInflater.inflate(R.menu.top_calendar_menu, menu)
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                // Handle the menu selection
                return when (menuItem.itemId) {
                    R.id.calendar_pick -> {
                        // DatePicker months are 0-based, so March (3) is passed as 2.
                        datePickerView.updateDate(year, month - 1, day)
                        datePickerViewConstraint.visibility = View.VISIBLE
                        datePickerBackground.visibility = View.VISIBLE
                        true
                    }

                    R.id.calendar_today -> {
                        val localDate = LocalDate.now()
                        // Updates the large image and cell decorators first. The next three calls
                        // then move the calendar's own selection and scroll to today's month with
                        // animation.
                        setYearMonthDay(localDate.year, localDate.monthValue, localDate.dayOfMonth)
                        materialCalendarView.setDateSelected(
                            CalendarDay.from(
                                localDate.year,
                                localDate.monthValue,
                                localDate.dayOfMonth
                            ), true
                        )
                        materialCalendarView.setCurrentDate(
                            CalendarDay.from(
                                localDate.year,
                                localDate.monthValue,
                                localDate.dayOfMonth
                            ), true
                        )
                        materialCalendarView.setSelectedDate(
                            CalendarDay.from(
                                localDate.year,
                                localDate.monthValue,
                                localDate.dayOfMonth
                            )
                        )
                        true
                    }

                    else -> false
                }
            }
        }, viewLifecycleOwner, Lifecycle.State.RESUMED)


        materialCalendarView.setOnMonthChangedListener { view, calendarDay ->
            val lastDate = currentDate
            // Day, month and year come from the reported CalendarDay. addDecoratorsForMonth later
            // requires this to be a month's first day.
            currentDate = LocalDate.of(calendarDay.year, calendarDay.month, calendarDay.day)
            val currentMonth = LocalDate.of(currentDate.year, currentDate.monthValue, 1)


            // True for a single-month step. For example, going from March 1 to April 1 gives April
            // minus one month equal to March.
            if (currentDate.plusMonths(1) == lastDate || currentDate.minusMonths(1) == lastDate) {
                // The spacer consumes every touch (see its listener below), so input is blocked
                // until the delayed task has shifted the decorated window.
                timeSpacer.visibility = View.VISIBLE
                // The task runs on the UI thread, and only while the fragment is still added. The
                // 500 ms delay lets the page change finish before more decorators are added.
                timeSpacer.postDelayed({
                    if (isAdded) {
                        // Going back from March to February adds January and removes April. Going
                        // forward from March to April adds May and removes February. Either way,
                        // three months stay decorated around the new one.
                        if (currentDate.isBefore(lastDate)) {
                            val monthToRemove = lastDate.plusMonths(1)
                            val monthToAdd = currentDate.minusMonths(1)
                            addDecoratorsForMonth(monthToAdd)
                            removeDecoratorsForMonth(monthToRemove)
                        } else if (currentDate.isAfter(lastDate)) {
                            val monthToRemove = lastDate.minusMonths(1)
                            val monthToAdd = currentDate.plusMonths(1)
                            addDecoratorsForMonth(monthToAdd)
                            removeDecoratorsForMonth(monthToRemove)
                        }
                        timeSpacer.visibility = View.GONE
                    }
                }, 500)
            } else {
                // Any jump larger than one month rebuilds from scratch: clear the map, remove
                // every decorator, then decorate only the new month right away.
                decoratedMonths = HashMap()
                materialCalendarView.removeDecorators()
                addDecoratorsForMonth(currentDate)
                val monthMap = decoratedMonths[currentMonth]
                if (monthMap != null) {
                    // Marks the cell with the selected day's number in the new month as selected,
                    // even though year and month still name the earlier selection. withDayOfMonth
                    // throws DateTimeException when that number is past the month's end, for
                    // example 31 in April.
                    val decorator = monthMap[currentDate.withDayOfMonth(day)]
                    if (decorator != null) {
                        materialCalendarView.removeDecorator(decorator)
                        val selectedDay = currentDate.withDayOfMonth(day)
                        val newDecorator = EventDecorator(selectedDay, true)
                        monthMap[currentDate.withDayOfMonth(day)] = newDecorator
                        materialCalendarView.addDecorator(newDecorator)
                    }
                }
                timeSpacer.visibility = View.VISIBLE
                timeSpacer.postDelayed({
                    if (isAdded) {
                        var newMonth = currentDate
                        // Minus one month, then plus two, decorates both neighbours. For a jump to
                        // August this adds July and then September.
                        newMonth = newMonth.minusMonths(1)
                        addDecoratorsForMonth(newMonth)
                        newMonth = newMonth.plusMonths(2)
                        addDecoratorsForMonth(newMonth)
                        timeSpacer.visibility = View.GONE
                    }
                }, 500)
            }
        }

        materialCalendarView.setOnDateChangedListener { view, date, _ ->
            if (year == date.year && month == date.month && day == date.day) {
                val bundle = bundleOf(
                    "year" to year,
                    "month" to month,
                    "day" to day
                )

                // The large image is the shared element, mapped to the transition name stored in
                // R.string.calendar_image.
                val extras = FragmentNavigatorExtras(calendarImageView to getString(R.string.calendar_image))

                findNavController().navigate(
                    R.id.action_navigation_calendar_to_navigation_day,
                    bundle,
                    null,
                    extras
                )
            } else {
                setYearMonthDay(date.year, date.month, date.day)
            }
        }

        // Returning true consumes all touches while the spacer is visible during decorator
        // updates.
        timeSpacer.setOnTouchListener { v, event -> true }

        // A touch on the dimmed background closes the picker overlay and is consumed, so it does
        // not reach the calendar below.
        datePickerBackground.setOnTouchListener { v, event ->
            datePickerViewConstraint.visibility = View.GONE
            datePickerBackground.visibility = View.GONE
            true
        }

        buttonCancel.setOnClickListener {
            datePickerViewConstraint.visibility = View.GONE
            datePickerBackground.visibility = View.GONE
        }

        buttonOk.setOnClickListener {
            // The picker's 0-based month is converted back with +1 before the selection fields and
            // decorators are updated.
            setYearMonthDay(
                datePickerView.year,
                datePickerView.month + 1,
                datePickerView.dayOfMonth
            )
            materialCalendarView.setDateSelected(CalendarDay.from(year, month, day), true)
            materialCalendarView.setCurrentDate(CalendarDay.from(year, month, day), true)
            materialCalendarView.setSelectedDate(CalendarDay.from(year, month, day))

            datePickerViewConstraint.visibility = View.GONE
            datePickerBackground.visibility = View.GONE
        }

        // With scaleFactor 1, a press sets alpha to 1 - 0.5 = 0.5. Moving off the view or lifting
        // restores 1 - 0 = 1. Returning false lets the click listener below still fire.
        calendarImageView.setOnTouchListener { view, event ->
            val scaleFactor = 1.0f
            val rect = Rect(
                left = view.left.toFloat(),
                top = view.top.toFloat(),
                right = view.right.toFloat(),
                bottom = view.bottom.toFloat()
            )
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    view.alpha = 1 - scaleFactor / 2
                }

                MotionEvent.ACTION_MOVE -> {
                    // The rect is in parent coordinates while event.x/y are relative to the view,
                    // so the view's left/top are added before the containment test.
                    if (rect.contains(Offset(view.left + event.x, view.top + event.y))) {
                        // still on view
                    } else {
                        view.alpha = 1 - 0 * scaleFactor / 2
                    }
                }

                MotionEvent.ACTION_UP -> {
                    view.alpha = 1 - 0 * scaleFactor / 2
                }
            }
            false
        }
        calendarImageView.setOnClickListener {
            val bundle = bundleOf(
                "year" to year,
                "month" to month,
                "day" to day
            )

            val extras = FragmentNavigatorExtras(calendarImageView to getString(R.string.calendar_image))

            findNavController().navigate(
                R.id.action_navigation_calendar_to_navigation_day,
                bundle,
                null,
                extras
            )
        }


        // A view needs a transition name of its own to act as a shared element for the navigation
        // extras.
        ViewCompat.setTransitionName(calendarImageView, "calendar_image_view")

        return root
    }

    /**
     * This runs after the calendar restores its own saved state, so the fragment's year/month/day
     * fields override it. The jump is made without animation, and the bottom navigation bar is
     * shown again.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        val nav: BottomNavigationView = requireActivity().findViewById(R.id.nav_view)
        nav.visibility = View.VISIBLE

        materialCalendarView.setDateSelected(CalendarDay.from(year, month, day), true)
        materialCalendarView.setCurrentDate(CalendarDay.from(year, month, day), false)
        materialCalendarView.setSelectedDate(CalendarDay.from(year, month, day))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the binding so the view hierarchy is not held after the view is destroyed.
        _binding = null
    }

    /**
     * Moves the selection to a 1-based date. LocalDate.of throws DateTimeException for an
     * impossible date. The old cell is unmarked before the fields change, because the fields are
     * what locate it. A cell is only repainted when its month is currently in decoratedMonths.
     */
    fun setYearMonthDay(year: Int, month: Int, day: Int) {
        // clear old selection and paint in non-selected color
        val (oldMonth, oldDay) = LocalDate.of(this.year, this.month, 1) to LocalDate.of(
            this.year,
            this.month,
            this.day
        )
        val oldMonthMap = decoratedMonths[oldMonth]
        if (oldMonthMap != null) {
            val decorator = oldMonthMap[oldDay]
            if (decorator != null) {
                materialCalendarView.removeDecorator(decorator)
                val newDecorator = EventDecorator(oldDay, false)
                oldMonthMap[oldDay] = newDecorator
                materialCalendarView.addDecorator(newDecorator)
            }
        }

        // update year, month and day
        this.year = year
        this.month = month
        this.day = day

        // apply new image
        val calendarImageView = binding.imageView
        val localDate = LocalDate.of(year, month, day)
        if (photosViewModel.entryExists(localDate)) {
            val imageName = photosViewModel.getImage(localDate)
            // The full image is read from filesDir/<ISO date>_<imageName>. A view-model entry
            // without that file falls back to the placeholder.
            val imageStateFile = File(requireActivity().filesDir.toString() + "/" + "$localDate" + "_" + imageName)
            if (imageStateFile.exists()) {
                val imageStateBitmap = BitmapFactory.decodeFile(imageStateFile.absolutePath)
                calendarImageView.setImageBitmap(imageStateBitmap)
            } else {
                calendarImageView.setImageDrawable(
                    ContextCompat.getDrawable(
                        requireContext(),
                        R.drawable.ic_empty_image
                    )
                )
            }
        } else {
            calendarImageView.setImageDrawable(
                ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.ic_empty_image
                )
            )
        }

        // paint in selected color
        val (newMonth, newDay) = LocalDate.of(year, month, 1) to LocalDate.of(year, month, day)
        val monthMap = decoratedMonths[newMonth]
        if (monthMap != null) {
            val decorator = monthMap[newDay]
            if (decorator != null) {
                materialCalendarView.removeDecorator(decorator)
                val newDecorator = EventDecorator(newDay, true)
                monthMap[newDay] = newDecorator
                materialCalendarView.addDecorator(newDecorator)
            }
        }
    }

    /**
     * The date must be the first of a month, otherwise this throws IllegalArgumentException. It
     * builds one decorator per day, so a 30-day month gets 30. Only the day equal to the
     * year/month/day fields is drawn as selected.
     */
    fun addDecoratorsForMonth(localDate: LocalDate) {
        if (localDate.dayOfMonth != 1) throw IllegalArgumentException()
        val daysInMonth = localDate.lengthOfMonth()
        for (i in 1..daysInMonth) {
            val day = LocalDate.of(localDate.year, localDate.month, i)
            val isSelected = day == LocalDate.of(year, month, this.day)
            val decorator = EventDecorator(day, isSelected)
            if (!decoratedMonths.containsKey(localDate)) {
                decoratedMonths[localDate] = hashMapOf(day to decorator)
            } else {
                decoratedMonths[localDate]!![day] = decorator
            }
            materialCalendarView.addDecorator(decorator)
        }
    }

    /**
     * Same first-of-month precondition. Removes every decorator of that month from the calendar
     * and drops the month from the map, and does nothing if the month is absent.
     */
    fun removeDecoratorsForMonth(localDate: LocalDate) {
        if (localDate.dayOfMonth != 1) throw IllegalArgumentException()
        if (decoratedMonths.containsKey(localDate)) {
            for ((_, decorator) in decoratedMonths[localDate]!!) {
                materialCalendarView.removeDecorator(decorator)
            }
            decoratedMonths.remove(localDate)
        }
    }

    /**
     * Paints a single day's cell. The image file is read and decoded in the constructor, so each
     * new decorator costs a file read. That is why a selection change replaces only the two
     * affected decorators.
     */
    private inner class EventDecorator(
        localDate: LocalDate,
        val selected: Boolean
    ) :
        DayViewDecorator {
        private val calendarDay: CalendarDay = CalendarDay.from(localDate.year,localDate.monthValue,localDate.dayOfMonth)
        private val drawable: Drawable

        init {
            // draw thumb picture or empty picture
            val imageBitmap: Bitmap
            if (photosViewModel.entryExists(localDate)) {
                val imageName = photosViewModel.getImage(localDate)
                // Thumbnails use the full image's name plus the suffix _thumb.
                val imageStateFile =
                    File(
                        requireActivity().filesDir.toString() + "/" + "$localDate" + "_" + imageName + "_thumb"
                    )
                if (imageStateFile.exists()) {
                    val imageStateBitmap = BitmapFactory.decodeFile(imageStateFile.absolutePath)
                    // Scaled to exactly 150×150, so any other aspect ratio is stretched.
                    imageBitmap = Bitmap.createScaledBitmap(imageStateBitmap, 150, 150, true)
                } else {
                    val drawable =
                        ContextCompat.getDrawable(requireContext(), R.drawable.ic_empty_image)!!
                    // The placeholder is drawn at half opacity (127 of 255) before being
                    // rasterised to 150×150.
                    drawable.alpha = 127
                    imageBitmap = drawable.toBitmap(150, 150)
                }
            } else {
                val drawable =
                    ContextCompat.getDrawable(requireContext(), R.drawable.ic_empty_image)!!
                drawable.alpha = 127
                imageBitmap = drawable.toBitmap(150, 150)
            }

            // Calculate the centered position of the source image on the canvas
            val padding = imageBitmap.width / 10
            val newWidth = imageBitmap.width + padding * 2
            val newHeight = imageBitmap.height + padding * 2
            val centeredBitmap = Bitmap.createBitmap(
                newWidth,
                newHeight,
                imageBitmap.config
            )
            val canvas = Canvas(centeredBitmap)
            val left = padding.toFloat()
            val top = padding.toFloat()
            val paint = Paint()
            // The selected day is drawn at half alpha and the others fully opaque. A placeholder
            // is already at 127, so a selected placeholder ends up at about a quarter opacity.
            paint.alpha = if (!selected) 255 else 127
            canvas.drawBitmap(
                imageBitmap,
                left,
                top,
                paint
            )
            drawable = BitmapDrawable(resources, centeredBitmap)
        }

        override fun shouldDecorate(calendarDay: CalendarDay): Boolean {
            // Each decorator matches exactly one day.
            return this.calendarDay == calendarDay
        }

        override fun decorate(view: DayViewFacade) {
            // The same drawable serves as background and selection drawable, so selection shows
            // only through the alpha chosen above. Day numbers are tinted white over the image.
            view.setBackgroundDrawable(drawable)
            view.setSelectionDrawable(drawable)
            view.addSpan(
                ForegroundColorSpan(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.white
                    )
                )
            )
        }
    }
}
