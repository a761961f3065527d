/*
 * Collects components and filter predicates and resolves them into a ComponentResult. Filters are
 * applied only in resolveComponents, so filters added after components still take effect, and none
 * entries are tidied there too.
 */
package app.filter

import app.component.Component
import app.component.ComponentNone
import app.component.ComponentResult
import belnodex.V_2

internal class ComponentSelection {
    private val components = V_2<Component>()
    private val filters = V_2<(Component) -> Boolean>()

    fun addComponent(component: Component) {
        components.n(component)
    }

    fun addFilter(filter: (Component) -> Boolean) {
        filters.n(filter)
    }

    fun addNone() {
        components.n(ComponentNone)
    }

    fun resolveComponents(): ComponentResult {
        val filtered = V_2<Component>()

        var previous: Component? = null
        // isFirst turns false at the first non-none component, even if the filters then reject it.
        var isFirst = true
        components.forEach { component ->
            // None entries before the first real entry are dropped
            if (!isFirst || component != ComponentNone) {
                // previous changes only when a component is kept, so for A, none, a rejected B,
                // none, the second none also collapses.
                when {
                    // Consecutive none entries collapse into one
                    component.isNone() && previous.isNone() -> Unit
                    else -> {
                        // None entries bypass the filters; a real component is kept only if every
                        // filter returns true, and with no filters every component is kept.
                        if (component.isNone() || filters.all { filter -> filter(component) }) {
                            filtered.n(component)
                            previous = component
                        }
                    }
                }
                isFirst = false
            }
        }

        when {
            !filtered.g() && filtered[filtered.size - 1].isNone() -> filtered.B(filtered.size - 1)
        }

        return ComponentResult(filtered.s())
    }
}
