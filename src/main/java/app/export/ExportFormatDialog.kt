/*
 * Lists the export formats by title in an alert dialog and passes the tapped Format to a listener;
 * Cancel closes it without a choice.
 */
package app.export

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import org.pridara.duchinese.R

/**
 * Asks which format the vocabulary export is made in and hands the choice to the listener.
 */
class ExportFormatDialog : DialogFragment() {
    enum class Format(val title: String) {
        ANKI("Anki"), PLECO("Pleco"), CSV("CSV")
    }

    fun interface OnFormatSelected {
        fun onFormatSelected(format: Format)
    }

    /**
     * Not saved in the fragment's state, so after the fragment is recreated this is null and the
     * click falls back to the parent fragment, then the activity.
     */
    private var listener: OnFormatSelected? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val formats = Format.entries
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.export_format_title)
            .setItems(formats.map { it.title }.toTypedArray()) { _, which ->
                (listener ?: parentFragment as? OnFormatSelected ?: activity as? OnFormatSelected)
                    ?.onFormatSelected(formats[which])
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    companion object {
        @JvmStatic
        fun newInstance(listener: OnFormatSelected): ExportFormatDialog =
            ExportFormatDialog().also { it.listener = listener }
    }
}
