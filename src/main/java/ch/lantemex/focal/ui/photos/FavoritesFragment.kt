/*
 * Shows the favorite photos as a grid of thumbnails and opens the day view for the one tapped.
 * onCreateView fetches the (date, image name) pairs from PhotosViewModel once and hands them to
 * GridViewAdapter. The adapter loads each thumbnail file from app storage into a reused
 * SquareImageView and stores the entry's date on it. The click listener reads that date back to
 * build the navigation arguments. The binding exists only between onCreateView and onDestroyView.
 */
package ch.lantemex.focal.ui.photos

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.ImageView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import ch.lantemex.focal.R
import ch.lantemex.focal.databinding.FragmentFavoritesBinding
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.File
import java.time.LocalDate

class FavoritesFragment : Fragment() {

    private var _binding: FragmentFavoritesBinding? = null
    /**
     * Throws a NullPointerException if read outside that window, so callbacks that may fire later
     * use _binding instead.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The delegate is scoped to this fragment and creates the view model lazily, on its first
        // use when favorites are read below.
        val photosViewModel: PhotosViewModel by viewModels()

        _binding = FragmentFavoritesBinding.inflate(inflater, container, false)
        val root: View = binding.root

        // Show navigation bar
        val navView: BottomNavigationView = requireActivity().findViewById(R.id.nav_view)
        navView.visibility = View.VISIBLE

        // Get grid view
        val grid: GridView = binding.gridFavorites
        val favorites = photosViewModel.getFavorites()
        grid.adapter = GridViewAdapter(requireContext(), favorites)

        // Handle grid element click
        grid.setOnItemClickListener { _, view, _, _ ->
            val item: SquareImageView = view as SquareImageView
            // This is the date getView stored on the view, so the click needs no lookup in the
            // list.
            val date = item.date
            val action = bundleOf(
                "year" to date.year,
                "month" to date.monthValue,
                "day" to date.dayOfMonth
            )
            // Grey selected image
            item.alpha = 0.5f
            // Open viewer
            findNavController().navigate(R.id.action_navigation_favorites_to_navigation_day, action)
        }

        // Show placeholder if empty
        if (favorites.isEmpty()) {
            // The placeholder is only ever shown here, never hidden, because a new view hierarchy
            // is inflated on each onCreateView.
            val gridEmpty = binding.gridFeedEmpty
            gridEmpty.visibility = View.VISIBLE
        }

        // Scroll to top on navbar reselected; the listener reaches the grid through the binding,
        // so it holds no destroyed view
        navView.setOnItemReselectedListener {
            _binding?.gridFavorites?.smoothScrollToPosition(0)
        }

        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // After this the reselect listener finds a null binding and does nothing.
        _binding = null
    }

    /**
     * Counts and item lookups are overridden to read datesImages directly.
     */
    class GridViewAdapter(private val localContext: Context, private val datesImages: List<Pair<LocalDate, String>>) :
        ArrayAdapter<Any>(localContext, 0, datesImages) {
        override fun getCount() = datesImages.size
        override fun getItem(position: Int) = datesImages[position]
        /**
         * The id is the date's epoch day, so two entries with the same date share an id.
         */
        override fun getItemId(position: Int) = datesImages[position].first.toEpochDay()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Create
            val imageView: SquareImageView
            // A null convertView means the grid has no view to reuse, so a new one is set up once
            // with crop scaling and no padding.
            if (convertView == null) {
                imageView = SquareImageView(localContext)
                imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                imageView.setPadding(0, 0, 0, 0)
            }
            else {
                imageView = convertView as SquareImageView
            }
            // Update
            val (date, imageName) = datesImages[position]
            // The path is filesDir/<date in ISO yyyy-MM-dd form>_<imageName>_thumb, the same
            // scheme FeedEntryView reads.
            val imageFile = File(context.filesDir.toString() + "/" + date + "_" + imageName + "_thumb")
            if (imageFile.exists()) {
                imageView.setImageBitmap(BitmapFactory.decodeFile(imageFile.absolutePath))
            }
            // Ungrey if previously clicked
            imageView.alpha = 1f
            // Store date
            imageView.date = date
            return imageView
        }
    }
}
