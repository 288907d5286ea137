/*
 * Chooses the view model factory. When the lazily resolved owner provides a default factory, that
 * factory is used. Otherwise the wrapped fragment's own default factory is the fallback, so the
 * fragment matters only in that case.
 */
package ch.lantemex.focal.ui.photos

import androidx.fragment.app.Fragment
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

class DayFragmentViewModelsDefault5(val fragment: Fragment, val ownerDelegate: Lazy<ViewModelStoreOwner>) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        return ownerDelegate.value.let { owner ->
            if (owner is HasDefaultViewModelProviderFactory) owner.defaultViewModelProviderFactory else fragment.defaultViewModelProviderFactory
        }
    }
}
