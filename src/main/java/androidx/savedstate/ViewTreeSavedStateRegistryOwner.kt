/*
 * Attaches a SavedStateRegistryOwner to a View through its tag storage.
 */
package androidx.savedstate

import android.view.View

fun View.setViewTreeSavedStateRegistryOwner(registryOwner: SavedStateRegistryOwner?) {
    setTag(R.id.view_tree_saved_state_registry_owner, registryOwner)
}
