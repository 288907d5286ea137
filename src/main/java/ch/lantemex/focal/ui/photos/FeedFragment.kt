/*
 * Shows the photo feed as a grid and turns taps into navigation to a day's screen. onCreateView
 * sets everything up. It shows the bottom navigation bar, fills the grid from the view model's
 * feed through FeedAdapter, and shows the empty placeholder when the feed has no entries. It also
 * registers a menu whose item opens a date picker. Both a grid tap and a picked date end in
 * openDay, which hands the date to the day screen as separate year, month and day integers.
 */
package ch.lantemex.focal.ui.photos

import android.app.DatePickerDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.GridView
import androidx.core.os.bundleOf
import androidx.core.view.MenuHost
import androidx.core.view.MenuProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.navigation.fragment.findNavController
import ch.lantemex.focal.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.time.LocalDate

class FeedFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // viewModels() scopes the model to this fragment and creates it lazily on first use, in
        // the getFeed call below.
        val photosViewModel: PhotosViewModel by viewModels()

        val root: View = inflater.inflate(R.layout.fragment_feed, container, false)

        // Show navigation bar
        val navView: BottomNavigationView = requireActivity().findViewById(R.id.nav_view)
        navView.visibility = View.VISIBLE

        // Get grid view: every entry with an image, newest first
        val grid: GridView = root.findViewById(R.id.grid_feed_entries)
        val feed = photosViewModel.getFeed()
        // The feed is read once for each view creation, and the empty check below uses the same
        // list. Each cell the adapter returns is a FeedEntryView, so the click listener's cast
        // holds and the cell's date picks the day to open.
        grid.adapter = FeedAdapter(requireContext(), feed)

        // Handle entry click
        grid.setOnItemClickListener { _, view, _, _ ->
            openDay((view as FeedEntryView).date)
        }

        // Show placeholder if empty
        if (feed.isEmpty()) {
            // The placeholder is only ever switched on here and never switched off in this code.
            root.findViewById<View>(R.id.grid_feed_empty).visibility = View.VISIBLE
        }

        // Scroll to top on navbar reselected
        navView.setOnItemReselectedListener {
            // The grid is looked up through the fragment's current view when the tab is
            // reselected. If that view is gone, the null-checked calls skip the scroll.
            view?.findViewById<GridView>(R.id.grid_feed_entries)?.smoothScrollToPosition(0)
        }

        // A new entry starts from a picked date
        val menuHost: MenuHost = requireActivity()
        // The provider is bound to viewLifecycleOwner at RESUMED, so the item shows only while
        // this view is resumed and is removed together with the view.
        menuHost.addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(R.menu.top_new_entry_menu, menu)
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                // Returning false for any other id leaves that item to other menu handlers.
                if (menuItem.itemId != R.id.new_entry_pick) return false
                // The picker opens on today with a zero-based month, so October (10) is passed as
                // 9. The callback adds 1 back, so a picked 9 becomes LocalDate month 10.
                val today = LocalDate.now()
                // DatePicker months are zero-based.
                val dialog = DatePickerDialog(requireContext(), { _, year, month, day ->
                    openDay(LocalDate.of(year, month + 1, day))
                }, today.year, today.monthValue - 1, today.dayOfMonth)
                dialog.setTitle(R.string.title_pick)
                dialog.show()
                return true
            }
        }, viewLifecycleOwner, Lifecycle.State.RESUMED)

        return root
    }

    private fun openDay(date: LocalDate) {
        // The day screen receives month as 1 to 12 from monthValue, never the picker's zero-based
        // value.
        val action = bundleOf(
            "year" to date.year,
            "month" to date.monthValue,
            "day" to date.dayOfMonth
        )
        findNavController().navigate(R.id.action_navigation_feed_to_navigation_day, action)
    }

    /**
     * Resource id 0 is passed because getView builds every cell itself and never inflates from the
     * adapter's layout.
     */
    class FeedAdapter(private val localContext: Context, private val entries: List<Pair<Pair<LocalDate, String>, Pair<String, String>>>) :
        ArrayAdapter<Any>(localContext, 0, entries) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // getFeed packs date and title in the first pair, description and image in the second.
            val (dateTitle, descriptionImage) = entries[position]
            // convertView is ignored, so a new FeedEntryView is built each time a cell is
            // requested.
            return FeedEntryView(localContext, dateTitle.first, dateTitle.second, descriptionImage.first, descriptionImage.second)
        }
    }
}
