/*
 * Shows the about screen: onCreateView inflates its binding and hides the activity's bottom
 * navigation bar, and onDestroyView releases the binding.
 */
package ch.lantemex.focal.ui.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import ch.lantemex.focal.R
import ch.lantemex.focal.databinding.FragmentAboutBinding
import com.google.android.material.bottomnavigation.BottomNavigationView

class AboutFragment : Fragment() {

    private var _binding: FragmentAboutBinding? = null

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentAboutBinding.inflate(inflater, container, false)
        val root: View = binding.root
        requireActivity().findViewById<BottomNavigationView>(R.id.nav_view).visibility = View.GONE

        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding frees the destroyed view while the fragment object may live on; any
        // later binding access throws a NullPointerException.
        _binding = null
    }
}
