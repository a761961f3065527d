/*
 * Helpers that wrap their arguments into a ComponentItem or ClassifiedComponent and append it to a
 * ComponentSelection, so callers can build menus without constructing components themselves.
 */
package app.filter

import android.view.textclassifier.TextClassification
import app.component.ClassifiedComponent
import app.component.ComponentAction
import app.component.ComponentItem

internal fun ComponentSelection.addItem(
    key: Any?,
    label: String,
    leadingIcon: Int = 0,
    onClick: (ComponentAction) -> Unit
) {
    addComponent(ComponentItem(key, label, leadingIcon, onClick))
}

internal fun ComponentSelection.addClassifiedItem(key: Any?, textClassification: TextClassification, index: Int) {
    addComponent(ClassifiedComponent(key, textClassification, index))
}
