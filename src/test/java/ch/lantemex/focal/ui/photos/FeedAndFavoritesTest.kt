/*
 * Robolectric tests of the feed and favourites tabs. Each test stores entries and any preferences
 * or favourites first, then starts MainActivity through TestApp and switches tabs. It reads the
 * laid-out children of the tab's GridView and taps one. It checks the opened day by reading the
 * year, month and day arguments of the top navigation back stack entry. The entries go straight
 * into storage before start, so the screens must show them as soon as they are built.
 */
package ch.lantemex.focal.ui.photos

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.database.sqlite.SQLiteDatabase
import android.view.View
import android.widget.GridView
import android.widget.TextView
import ch.lantemex.focal.MainActivity
import ch.lantemex.focal.R
import ch.lantemex.focal.TestApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class FeedAndFavoritesTest {
    private val first = LocalDate.of(2024, 3, 5)
    private val second = LocalDate.of(2024, 11, 20)
    private val third = LocalDate.of(2025, 1, 2)
    private val textOnly = LocalDate.of(2025, 6, 1)

    /**
     * The entries are stored out of date order (second before first), so newest-first order in the
     * grids has to come from sorting, not from insertion. textOnly has no image argument and is
     * expected in neither grid.
     */
    private fun storeEntries() {
        TestApp.storeEntry(second, "Second", "Two", "b.jpg")
        TestApp.storeEntry(first, "First", "One", "a.jpg")
        TestApp.storeEntry(third, "Third", "Three", "c.jpg")
        TestApp.storeEntry(textOnly, "Text only", "No image")
    }

    /**
     * Reads child views rather than the adapter, so only items the grid has actually laid out are
     * counted.
     */
    private fun items(grid: GridView) = (0 until grid.childCount).map { grid.getChildAt(it) }

    private fun tapItem(activity: MainActivity, grid: GridView, index: Int) {
        // Passes the child view, its position and the adapter's id for it, the same values a real
        // tap hands to the item click listener.
        grid.performItemClick(grid.getChildAt(index), index, grid.adapter.getItemId(index))
        // Idling lets the navigation started by the click finish before the destination is
        // checked.
        TestApp.idle()
        assertEquals(R.id.navigation_day, TestApp.navController(activity).currentDestination?.id)
    }

    private fun openedDay(activity: MainActivity): LocalDate {
        // Month is read as 1 to 12 because it goes straight into LocalDate.of; for second the
        // arguments are 2024, 11, 20.
        val arguments = TestApp.navController(activity).currentBackStackEntry!!.arguments!!
        return LocalDate.of(arguments.getInt("year"), arguments.getInt("month"), arguments.getInt("day"))
    }

    @Test
    fun feedListsEntriesWithAnImageNewestFirstAndOpensTheTappedDay() {
        storeEntries()
        // Must be set before start; with this format, third is shown as "2 January 2025".
        TestApp.setPreference(R.string.key_date_format, TestApp.context.getString(R.string.dmmmmyyyy))
        val activity = TestApp.start()
        TestApp.tapTab(activity, R.id.navigation_feed)
        assertEquals(activity.getString(R.string.title_feed), activity.supportActionBar?.title)

        val grid = activity.findViewById<GridView>(R.id.grid_feed_entries)
        val entries = items(grid).map { it as FeedEntryView }
        // Newest first among entries with an image: third (2025-01-02), second, first; textOnly
        // (2025-06-01) is newer but absent.
        assertEquals(listOf(third, second, first), entries.map { it.date })
        fun text(entry: View, id: Int) = entry.findViewById<TextView>(id).text.toString()
        assertEquals(listOf("Third", "Three", "2 January 2025"),
            listOf(text(entries[0], R.id.title_view), text(entries[0], R.id.description_view), text(entries[0], R.id.date_view)))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.grid_feed_empty).visibility)

        // Index 1 after sorting is second.
        tapItem(activity, grid, 1)
        assertEquals(second, openedDay(activity))
    }

    @Test
    fun feedNewEntryOpensThePickedDay() {
        val activity = TestApp.start()
        TestApp.tapTab(activity, R.id.navigation_feed)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.grid_feed_empty).visibility)

        TestApp.tapMenu(activity, R.id.new_entry_pick)
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePickerDialog months run from 0, so 6 here is July, which matches LocalDate.of(2023,
        // 7, 9) below.
        dialog.updateDate(2023, 6, 9)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestApp.idle()
        assertEquals(R.id.navigation_day, TestApp.navController(activity).currentDestination?.id)
        assertEquals(LocalDate.of(2023, 7, 9), openedDay(activity))
    }

    @Test
    fun favoritesShowFavouriteDaysWithAnImageAndOpenTheTappedDay() {
        storeEntries()
        val model = PhotosViewModel(TestApp.context)
        // textOnly is a favourite but has no image, so only third and first are expected, newest
        // first.
        listOf(first, third, textOnly).forEach { model.setFavorite(it) }
        val activity = TestApp.start()
        TestApp.tapTab(activity, R.id.navigation_favorites)

        val grid = activity.findViewById<GridView>(R.id.grid_favorites)
        assertEquals(listOf(third, first), items(grid).map { (it as SquareImageView).date })
        // The favourites screen uses the same placeholder id as the feed.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.grid_feed_empty).visibility)
        tapItem(activity, grid, 1)
        assertEquals(first, openedDay(activity))
    }

    @Test
    fun entriesAndFavoritesOutlastSchemaVersionChanges() {
        storeEntries()
        PhotosViewModel(TestApp.context).setFavorite(first)
        lateinit var activity: MainActivity
        repeat(2) {
            // Each round opens the stored database, sets its user version to 2 and closes it
            // through use, then starts the app again. After both rounds the favourite on first
            // must still be listed.
            SQLiteDatabase.openDatabase(TestApp.context.getDatabasePath("feed.sqlite").path, null, SQLiteDatabase.OPEN_READWRITE).use { it.version = 2 }
            activity = TestApp.start()
        }
        TestApp.tapTab(activity, R.id.navigation_favorites)
        assertEquals(listOf(first), items(activity.findViewById(R.id.grid_favorites)).map { (it as SquareImageView).date })
    }

    @Test
    fun favoritesShowThePlaceholderWhenThereIsNone() {
        storeEntries()
        val activity = TestApp.start()
        TestApp.tapTab(activity, R.id.navigation_favorites)
        // Entries exist but none is a favourite, so the adapter is empty and the placeholder shows
        // the no_favorites text.
        assertEquals(0, activity.findViewById<GridView>(R.id.grid_favorites).adapter.count)
        val placeholder = activity.findViewById<TextView>(R.id.grid_feed_empty)
        assertEquals(View.VISIBLE, placeholder.visibility)
        assertEquals(activity.getString(R.string.no_favorites), placeholder.text)
    }
}
