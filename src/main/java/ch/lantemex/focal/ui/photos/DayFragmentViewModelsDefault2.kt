/*
 * Forwards each call to the given owner producer without caching its result.
 */
package ch.lantemex.focal.ui.photos

import androidx.lifecycle.ViewModelStoreOwner

class DayFragmentViewModelsDefault2(val ownerProducer: () -> ViewModelStoreOwner) : () -> ViewModelStoreOwner {
    override fun invoke(): ViewModelStoreOwner = ownerProducer()
}
