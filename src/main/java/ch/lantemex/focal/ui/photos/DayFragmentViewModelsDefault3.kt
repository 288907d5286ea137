/*
 * Returns the lazily resolved owner's view model store, resolving the delegate on first call.
 */
package ch.lantemex.focal.ui.photos

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

class DayFragmentViewModelsDefault3(val ownerDelegate: Lazy<ViewModelStoreOwner>) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = ownerDelegate.value.viewModelStore
}
