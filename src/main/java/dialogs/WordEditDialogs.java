package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * The choice the reader offers when a word held in the text is already among the saved words:
 * delete it, or save this occurrence as a new word; a word that was deleted earlier can instead be
 * brought back with this sentence (UPDATE).
 */
public final class WordEditDialogs {

    public enum WordEditAction {
        NEW, DELETE, UPDATE
    }

    public interface WordEditCallback {
        void onAction(WordEditAction action);
    }

    private static final String ARG_IS_SAVED = "isSaved";

    private WordEditDialogs() {
    }

    private static WordEditAction[] actionsFor(boolean isSaved) {
        return isSaved
                ? new WordEditAction[]{WordEditAction.DELETE, WordEditAction.NEW}
                : new WordEditAction[]{WordEditAction.UPDATE, WordEditAction.NEW};
    }

    /**
     * isSaved picks the choices: DELETE for a saved word, UPDATE for one that was deleted; both
     * offer NEW.
     */
    public static DialogFragment newInstance(boolean isSaved, WordEditCallback callback) {
        WordEditDialog dialog = new WordEditDialog();
        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_SAVED, isSaved);
        dialog.setArguments(args);
        dialog.actions = actionsFor(isSaved);
        dialog.callback = callback;
        return dialog;
    }

    public static class WordEditDialog extends DialogFragment {
        private WordEditAction[] actions = new WordEditAction[0];
        private WordEditCallback callback;

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            if (args != null && args.containsKey(ARG_IS_SAVED)) {
                actions = actionsFor(args.getBoolean(ARG_IS_SAVED));
            }
            if (callback == null) {
                if (getParentFragment() instanceof WordEditCallback) {
                    callback = (WordEditCallback) getParentFragment();
                } else if (getActivity() instanceof WordEditCallback) {
                    callback = (WordEditCallback) getActivity();
                }
            }
            String[] labels = new String[actions.length];
            for (int i = 0; i < actions.length; i++) {
                labels[i] = getString(labelOf(actions[i]));
            }
            return new AlertDialog.Builder(requireContext())
                    .setItems(labels, (dialog, which) -> {
                        if (callback != null) {
                            callback.onAction(actions[which]);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }

        private static int labelOf(WordEditAction action) {
            switch (action) {
                case DELETE:
                    return org.pridara.duchinese.R.string.word_edit_delete;
                case UPDATE:
                    return org.pridara.duchinese.R.string.word_edit_update;
                default:
                    return org.pridara.duchinese.R.string.word_edit_new;
            }
        }
    }
}
