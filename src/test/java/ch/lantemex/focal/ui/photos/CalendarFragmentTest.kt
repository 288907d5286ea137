/*
 * Drives the calendar screen as a user would. It checks state through the fragment's public date
 * fields and, by reflection, through its private decoratedMonths map. Each test starts a fresh app
 * through TestApp and clicks day cells found by their CalendarDay tag, the month arrows, the
 * picker overlay or the action bar menu. It then drains the main looper before checking. A month
 * change finishes only after waitForTimer advances the clock by 500 ms, so window checks come
 * after that call.
 */
package ch.lantemex.focal.ui.photos

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import ch.lantemex.focal.MainActivity
import ch.lantemex.focal.R
import ch.lantemex.focal.TestApp
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CalendarFragmentTest {
    private val today = LocalDate.now()
    /**
     * The first of the current month, which is the form the decorated-month keys take.
     */
    private val thisMonth = today.withDayOfMonth(1)

    private fun calendar(activity: MainActivity) = activity.findViewById<MaterialCalendarView>(R.id.material_calendar_view)

    /**
     * Returns null when no cell in the calendar carries that tag, which the tests use to tell
     * whether a day is on screen.
     */
    private fun cell(activity: MainActivity, date: LocalDate) =
        calendar(activity).findViewWithTag<TextView>(CalendarDay.from(date.year, date.monthValue, date.dayOfMonth))

    private fun decoratedMonths(fragment: CalendarFragment): Set<LocalDate> {
        val field = CalendarFragment::class.java.getDeclaredField("decoratedMonths")
        field.isAccessible = true
        // The map is private, so it is read by reflection, and only its keys are kept: the first
        // day of each decorated month.
        return (field.get(fragment) as Map<*, *>).keys.map { it as LocalDate }.toSet()
    }

    /** A month change finishes its window 500 ms later on the main thread. */
    private fun waitForTimer() {
        // idleFor advances Robolectric's clock and runs the main-looper tasks that fall due within
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }

    /**
     * Matches the month arrows by their text "<" and ">"; first throws if no button matches.
     */
    private fun monthButton(activity: MainActivity, text: String) =
        TestApp.descendants(calendar(activity)).filterIsInstance<Button>().first { it.text == text }

    @Test
    fun dayShowsItsPhotoAndTappingItAgainOpensTheDay() {
        TestApp.storeEntry(today, "Title", "Text", "photo.jpg", Color.RED)
        val activity = TestApp.start()
        val image = (activity.findViewById<ImageView>(R.id.imageView).drawable as BitmapDrawable).bitmap
        // The large image is the full 1500 px file written by storeEntry, not the 300 px
        // thumbnail.
        assertEquals(1500, image.width)
        val thumb = (cell(activity, today).background as BitmapDrawable).bitmap
        // Samples the centre of the thumbnail used as the cell background. The stored colour is
        // red, so red stays above 200 and green below 60 even after JPEG compression.
        val pixel = thumb.getPixel(thumb.width / 2, thumb.height / 2)
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 60)
        // The selected day is drawn faded.
        assertTrue(Color.alpha(pixel) < 200)

        cell(activity, today).performClick()
        TestApp.idle()
        val navController = TestApp.navController(activity)
        assertEquals(R.id.navigation_day, navController.currentDestination?.id)
        val arguments = navController.currentBackStackEntry!!.arguments!!
        assertEquals(listOf(today.year, today.monthValue, today.dayOfMonth), listOf("year", "month", "day").map { arguments.getInt(it) })
    }

    @Test
    fun tappingAnotherDaySelectsItAndTheImageOpensIt() {
        // Always picks a neighbour in the same month: on the 1st it takes the 2nd, otherwise the
        // previous day, so the cell is on screen.
        val other = if (today.dayOfMonth == 1) today.plusDays(1) else today.minusDays(1)
        val activity = TestApp.start()
        val fragment = TestApp.fragment<CalendarFragment>(activity)

        cell(activity, other).performClick()
        TestApp.idle()
        assertEquals(other, LocalDate.of(fragment.year, fragment.month, fragment.day))
        // Tapping an unselected day only selects it, and the screen stays on the calendar.
        assertEquals(R.id.navigation_calendar, TestApp.navController(activity).currentDestination?.id)

        activity.findViewById<ImageView>(R.id.imageView).performClick()
        TestApp.idle()
        // The image then opens the newly selected day rather than today.
        assertEquals(other.dayOfMonth, TestApp.navController(activity).currentBackStackEntry!!.arguments!!.getInt("day"))
    }

    @Test
    fun monthChangesKeepTheThreeMonthWindow() {
        val activity = TestApp.start()
        val fragment = TestApp.fragment<CalendarFragment>(activity)
        // On start the window is months m-1, m and m+1 around the current month m.
        assertEquals(setOf(thisMonth.minusMonths(1), thisMonth, thisMonth.plusMonths(1)), decoratedMonths(fragment))

        monthButton(activity, ">").performClick()
        waitForTimer()
        // One step forward shifts the window by one month to m, m+1 and m+2, and hides the time
        // spacer.
        assertEquals(setOf(thisMonth, thisMonth.plusMonths(1), thisMonth.plusMonths(2)), decoratedMonths(fragment))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.time_spacer).visibility)

        monthButton(activity, "<").performClick()
        waitForTimer()
        monthButton(activity, "<").performClick()
        waitForTimer()
        // Two steps back from m+1 land on m-1, whose window is m-2, m-1 and m.
        assertEquals(setOf(thisMonth.minusMonths(2), thisMonth.minusMonths(1), thisMonth), decoratedMonths(fragment))
    }

    @Test
    fun leavingRightAfterAMonthChangeDoesNotCrash() {
        val errors = mutableListOf<Throwable>()
        // Errors from any thread are collected here instead of crashing, so the final assertion
        // also sees failures from background work.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> errors += e }
        try {
            val activity = TestApp.start()
            // The click starts a month change whose 500 ms timer is still pending when the
            // activity is recreated.
            monthButton(activity, ">").performClick()
            // The activity is made anew, as on a rotation, and the fragment leaves the old one.
            activity.recreate()
            TestApp.idle()
            // Long enough for a task on another thread to run as well.
            Thread.sleep(800)
            // This lets the pending timer fire after the fragment has moved to the new activity;
            // nothing may be thrown.
            waitForTimer()
            assertEquals(listOf<Throwable>(), errors)
        } finally {
            // Restores the default handler so later tests are not affected.
            Thread.setDefaultUncaughtExceptionHandler(null)
        }
    }

    @Test
    fun pickerOkJumpsAndRebuildsTheWindow() {
        val activity = TestApp.start()
        val fragment = TestApp.fragment<CalendarFragment>(activity)
        // A fixed date far from today, so the jump cannot overlap the starting window.
        val target = LocalDate.of(2020, 2, 14)

        TestApp.tapMenu(activity, R.id.calendar_pick)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.date_picker_view_constraint).visibility)
        // DatePicker months are zero-based, so the target's February is set as month 1.
        activity.findViewById<DatePicker>(R.id.date_picker_view).updateDate(target.year, target.monthValue - 1, target.dayOfMonth)
        activity.findViewById<View>(R.id.button_ok).performClick()
        TestApp.idle()

        assertEquals(target, LocalDate.of(fragment.year, fragment.month, fragment.day))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.date_picker_view_constraint).visibility)
        // Straight after the jump only the target's month is decorated; its neighbours are added
        // once the timer has run.
        assertEquals(setOf(target.withDayOfMonth(1)), decoratedMonths(fragment))
        assertNotNull(cell(activity, target))
        waitForTimer()
        assertEquals(setOf(LocalDate.of(2020, 1, 1), LocalDate.of(2020, 2, 1), LocalDate.of(2020, 3, 1)), decoratedMonths(fragment))

        TestApp.tapMenu(activity, R.id.calendar_today)
        assertEquals(today, LocalDate.of(fragment.year, fragment.month, fragment.day))
        // currentDate is the first of the shown month, so after returning to today it equals
        // thisMonth.
        assertEquals(thisMonth, fragment.currentDate)
        assertNotNull(cell(activity, today))
    }

    @Test
    fun pickerCancelAndBackgroundTouchChangeNothing() {
        val activity = TestApp.start()
        val fragment = TestApp.fragment<CalendarFragment>(activity)
        val overlay = activity.findViewById<View>(R.id.date_picker_view_constraint)
        val background = activity.findViewById<View>(R.id.date_picker_background)
        val picker = activity.findViewById<DatePicker>(R.id.date_picker_view)

        TestApp.tapMenu(activity, R.id.calendar_pick)
        picker.updateDate(2020, 0, 1)
        activity.findViewById<View>(R.id.button_cancel).performClick()
        // Cancel hides both the overlay and its background.
        assertEquals(listOf(View.GONE, View.GONE), listOf(overlay.visibility, background.visibility))

        TestApp.tapMenu(activity, R.id.calendar_pick)
        assertEquals(View.VISIBLE, background.visibility)
        picker.updateDate(2020, 0, 1)
        // A down event on the background dismisses the picker just as cancel does.
        background.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        assertEquals(listOf(View.GONE, View.GONE), listOf(overlay.visibility, background.visibility))

        assertEquals(today, LocalDate.of(fragment.year, fragment.month, fragment.day))
        // Neither dismissal moved the calendar, so the picked month is not on screen.
        assertNull(cell(activity, LocalDate.of(2020, 1, 1)))
    }

    @Test
    fun firstDayOfWeekFollowsTheSetting() {
        // The weekday header row is the calendar's second child, and its first cell names the
        // first day of the week.
        fun firstWeekday(activity: MainActivity) = ((calendar(activity).getChildAt(1) as LinearLayout).getChildAt(0) as TextView).text
        assertEquals("Sun", firstWeekday(TestApp.start()))
        // Setting the Monday preference and starting again turns the header from Sunday-first to
        // Monday-first.
        TestApp.setPreference(R.string.key_first_day, TestApp.context.getString(R.string.monday))
        assertEquals("Mon", firstWeekday(TestApp.start()))
    }
}
