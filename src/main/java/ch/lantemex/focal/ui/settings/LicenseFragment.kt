package ch.lantemex.focal.ui.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import ch.lantemex.focal.R
import ch.lantemex.focal.databinding.FragmentLicenseBinding
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.mikepenz.aboutlibraries.LibsBuilder

class LicenseFragment : Fragment() {

    private var _binding: FragmentLicenseBinding? = null

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentLicenseBinding.inflate(inflater, container, false)
        val root: View = binding.root
        // Hides the bottom navigation for this screen, and nothing here restores it.
        requireActivity().findViewById<BottomNavigationView>(R.id.nav_view).visibility = View.GONE

        // Adding the LibsSupportFragment using a fragment transaction
        val librariesFragment = LibsBuilder()
            .withActivityTitle(getString(R.string.setting_licenses))
            .withLicenseShown(true)
            .supportFragment()
        // The child fragment manager ties the library fragment to this fragment's lifecycle and
        // finds R.id.license_fragment_view in this fragment's view.
        childFragmentManager
            .beginTransaction()
            .replace(R.id.license_fragment_view, librariesFragment)
            .commit()

        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the binding so the destroyed view can be garbage collected.
        _binding = null
    }
}
