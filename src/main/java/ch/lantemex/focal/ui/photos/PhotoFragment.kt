package ch.lantemex.focal.ui.photos

import android.graphics.BitmapFactory
import android.os.Bundle
import android.transition.TransitionInflater
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import ch.lantemex.focal.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.File

/**
 * Shows the full image of a day, from the arguments "image" and "date" that DayFragment passes.
 */
class PhotoFragment : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The enter transition for the shared image coming from the day screen.
        sharedElementEnterTransition = TransitionInflater.from(requireContext()).inflateTransition(R.transition.shared_image)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The layout's root is the ImageView itself; any other root makes this cast throw.
        val imageView = inflater.inflate(R.layout.fragment_photo, container, false) as ImageView

        // The bottom navigation is hidden while a single photo is open.
        requireActivity().findViewById<BottomNavigationView>(R.id.nav_view).visibility = View.GONE

        // Full images are stored in filesDir as "<date>_<image>".
        val image = File(requireActivity().filesDir.toString() + "/" + arguments?.getString("date") + "_" + arguments?.getString("image"))
        // Absent arguments turn into the text "null" in the name, so the file is not found and the
        // view stays empty.
        if (image.exists()) {
            // Decodes the whole file at full size on the main thread. The tests store these images
            // 1500 px wide.
            imageView.setImageBitmap(BitmapFactory.decodeFile(image.absolutePath))
        }

        return imageView
    }
}
