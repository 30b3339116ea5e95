/*
 * Returns the host activity's ViewModelStore, giving view models activity scope rather than
 * fragment scope.
 */
package de.cyverix.app.map.fragments

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

internal class ViewModelStoreProducer(private val fragment: Fragment) : Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore = fragment.requireActivity().viewModelStore
}
