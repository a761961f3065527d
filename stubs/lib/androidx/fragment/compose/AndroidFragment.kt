// A stand-in for androidx.fragment:fragment-compose (its AndroidFragment composable and
// rememberFragmentState), not the real library, which no registry here serves. Only the form the
// app calls; it hosts the fragment in a FragmentContainerView through AndroidView.
package androidx.fragment.compose

import android.os.Bundle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentCompositeKeyHash
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.viewinterop.AndroidView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import androidx.fragment.app.FragmentManager

/** Holds the fragment's saved state while it is out of the composition. */
class FragmentState(internal val state: MutableState<Fragment.SavedState?> = mutableStateOf(null))

@Composable
fun rememberFragmentState(): FragmentState = rememberSaveable(
    saver = androidx.compose.runtime.saveable.Saver<FragmentState, Fragment.SavedState>(
        save = { it.state.value },
        restore = { FragmentState(mutableStateOf(it)) },
    )
) { FragmentState() }

@Composable
inline fun <reified T : Fragment> AndroidFragment(
    modifier: Modifier = Modifier,
    fragmentState: FragmentState = rememberFragmentState(),
    arguments: Bundle = Bundle.EMPTY,
    noinline onUpdate: (T) -> Unit = { },
) {
    AndroidFragment(T::class.java, modifier, fragmentState, arguments, onUpdate)
}

/**
 * Adds a fragment of [clazz] to the nearest FragmentManager, in a container whose id is this
 * call's composite key; a fragment that the manager restored into that container is reused.
 * Leaving the composition saves the fragment's state into [fragmentState] and removes it.
 */
@Composable
fun <T : Fragment> AndroidFragment(
    clazz: Class<T>,
    modifier: Modifier = Modifier,
    fragmentState: FragmentState = rememberFragmentState(),
    arguments: Bundle = Bundle.EMPTY,
    onUpdate: (T) -> Unit = { },
) {
    val updateCallback = rememberUpdatedState(onUpdate)
    val hashKey = currentCompositeKeyHash
    val view = LocalView.current
    val context = LocalContext.current
    val fragmentManager = remember(view) { FragmentManager.findFragmentManager(view) }
    val container = remember(context) { FragmentContainerView(context).apply { id = hashKey } }
    AndroidView({ container }, modifier)

    DisposableEffect(fragmentManager, clazz, fragmentState) {
        @Suppress("UNCHECKED_CAST")
        var fragment = fragmentManager.findFragmentById(container.id) as T?
        if (fragment == null) {
            @Suppress("UNCHECKED_CAST")
            fragment = fragmentManager.fragmentFactory.instantiate(context.classLoader, clazz.name) as T
            fragment.setInitialSavedState(fragmentState.state.value)
            fragment.arguments = arguments
            fragmentManager.beginTransaction()
                .setReorderingAllowed(true)
                .add(container, fragment, "$hashKey")
                .commitNow()
        } else {
            // Restored by the manager after recreation: give it its container back.
            fragmentManager.onContainerAvailable(container)
        }
        updateCallback.value(fragment)
        onDispose {
            val state = fragmentManager.saveFragmentInstanceState(fragment)
            fragmentState.state.value = state
            if (!fragmentManager.isStateSaved) {
                fragmentManager.beginTransaction().remove(fragment).commitNow()
            }
        }
    }
}
