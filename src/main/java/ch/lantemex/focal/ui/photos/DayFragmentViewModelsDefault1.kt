/*
 * Wraps a fragment in a no-argument function that always returns it.
 */
package ch.lantemex.focal.ui.photos

import androidx.fragment.app.Fragment

class DayFragmentViewModelsDefault1(val fragment: Fragment) : () -> Fragment {
    override fun invoke(): Fragment = fragment
}
