/*
 * Shows the reading settings in a bottom sheet. When the view is created, each switch and label
 * reads its state from AppPreferences. A change goes the other way: the handler writes the
 * preference, refreshes its control from the stored value, then notifies the parent fragment's
 * SettingsListener. The writing system and transcription are picked in single-choice dialogs,
 * while the font and about rows only ask the listener to act. The refresh calls run before the
 * switch change listeners are attached, so filling in the initial state neither saves preferences
 * nor fires callbacks.
 */
package app.reading;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import app.resources.BooleanFlags;
import app.content2.Analytics;
import app.content2.LinkText;
import app.reader.study.LocaleHelper;
import org.pridara.duchinese.R;
import org.pridara.duchinese.models.AppPreferences;
import org.pridara.duchinese.ui.views.marquee.TransliterationMode;
import org.pridara.duchinese.util.ChineseFont;

public class SettingsBottomSheet extends com.google.android.material.bottomsheet.BottomSheetDialogFragment {
    /**
     * Implemented by the parent fragment. The last two methods are queries: refreshAutoSwitch uses
     * them to disable the auto switch and to fill in its status text.
     */
    public interface SettingsListener {
        void onGrammarHighlightChanged(boolean shown);
        void onHanziSystemChanged(boolean traditional);
        void onHskHintsChanged(boolean shown);
        void onSentenceTranslationChanged(boolean shown);
        void onPinyinChanged(boolean shown);
        void onAutoChanged(boolean enabled);
        void onFontRequested(SettingsBottomSheet dialog);
        void onAboutRequested(SettingsBottomSheet dialog);
        void onTranscriptionChanged(TransliterationMode mode);
        boolean isAutoDisabled();
        String getAutoStatus();
    }

    private TextView writingSystemLabel;
    private TextView fontLabel;
    private SwitchCompat sentenceTranslationSwitch;
    private SwitchCompat levelHintsSwitch;
    private SwitchCompat grammarColoursSwitch;
    private SwitchCompat showPinyinSwitch;
    private SwitchCompat autoSwitch;
    private TextView autoStatusText;
    private TextView transcriptionLabel;
    /**
     * Taken from the parent fragment in onCreate and null when there is no parent; every use
     * checks for null first.
     */
    private SettingsListener listener;

    // Index 1 when the stored preference is "1", otherwise 0
    private int selectedWritingSystemIndex() {
        // The release flag decides which preference is read. A stored null gives 0, because
        // "1".equals(null) is false.
        return "1".equals(BooleanFlags.isReleaseOn()
                ? AppPreferences.requireInstance().getCharacterSetPreference()
                : AppPreferences.requireInstance().getReadingModePreference()) ? 1 : 0;
    }

    private void onCloseClicked(View v) {
        dismiss();
    }

    private void onWritingSystemClicked(View v) {
        showWritingSystemDialog();
    }

    /**
     * Each switch handler follows the same order: save the preference, re-read it into the switch,
     * then notify the listener.
     */
    private void onGrammarColoursSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        AppPreferences.setGrammarHighlightShown(getContext(), isChecked);
        refreshGrammarColoursSwitch();

        if (listener != null) {
            listener.onGrammarHighlightChanged(isChecked);
        }
    }

    private void onShowPinyinSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        AppPreferences.setPinyinShown(getContext(), isChecked);
        refreshShowPinyinSwitch();

        if (listener != null) {
            listener.onPinyinChanged(isChecked);
        }
    }

    private void onAutoSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        AppPreferences.setTransliterationEnabled(getContext(), isChecked);
        refreshAutoSwitch();

        if (listener != null) {
            listener.onAutoChanged(isChecked);
        }

    }

    private void onFontRowClicked(View v) {
        openFontChoice();
    }

    private void onAboutClicked(View v) {
        openAbout();
    }

    private void onGrammarColoursRowClicked(View v) {
        // toggle() fires the switch's change listener, so a tap on the row and a tap on the switch
        // share the same save path.
        grammarColoursSwitch.toggle();
    }

    private void onShowPinyinRowClicked(View v) {
        showPinyinSwitch.toggle();
    }

    private void onAutoRowClicked(View v) {
        // toggle() also works on a disabled switch, so this guard stops a row tap from getting
        // past the disabled state.
        if (autoSwitch.isEnabled()) {
            autoSwitch.toggle();
        }
    }

    private void onTranscriptionClicked(View v) {
        showTranscriptionDialog();
    }

    private void onSentenceTranslationSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        // The preference holds the inverse of the switch: checked means shown, so true is stored
        // as hidden = false.
        AppPreferences.setSentenceTranslationHidden(getContext(), !isChecked);
        refreshSentenceTranslationSwitch();

        if (listener != null) {
            listener.onSentenceTranslationChanged(isChecked);
        }
    }

    private void onLevelHintsSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        AppPreferences.setHskUnderlineShown(getContext(), isChecked);
        refreshLevelHintsSwitch();

        if (listener != null) {
            listener.onHskHintsChanged(isChecked);
        }
    }

    /**
     * Only which == 1 stores "1"; any other position stores "0". In release, the character set is
     * saved and the locale is reapplied, otherwise the reading mode is saved.
     */
    private void onWritingSystemPicked(DialogInterface dialog, int which) {
        if (BooleanFlags.isReleaseOn()) {
            AppPreferences.requireInstance().setCharacterSetPreference(which == 1 ? "1" : "0");
            Analytics.logCharacterSetChanged();
            LocaleHelper.applyLocale(requireContext());
        } else {
            AppPreferences.requireInstance().setReadingModePreference(which == 1 ? "1" : "0");
            Analytics.logChooseReadingMode(which == 1 ? Analytics.ReadingMode.KANJI : Analytics.ReadingMode.KANA);
        }

        // The font label comes from the character set, so it is refreshed together with the
        // system label.
        refreshWritingSystemLabel();
        refreshFontLabel();

        if (listener != null) {
            listener.onHanziSystemChanged(which == 1);
        }

        // The dialog closes only after the preference, labels and listener are all updated.
        dialog.dismiss();
    }

    private void onTranscriptionPicked(int selectedIndex, DialogInterface dialogInterface, int which) {
        // selectedIndex is the position captured when the dialog was built, so picking the current
        // entry just closes the dialog without saving or notifying.
        if (which != selectedIndex) {
            // The list position is used as the mode index, the same ordinal that preselected the
            // entry.
            TransliterationMode mode = TransliterationMode.fromIndex(which);

            AppPreferences.setTextDisplayMode(getContext(), mode);

            refreshTranscriptionLabel();

            if (listener != null) {
                listener.onTranscriptionChanged(mode);
            }
        }

        dialogInterface.dismiss();
    }

    public static SettingsBottomSheet newInstance() {
        return new SettingsBottomSheet();
    }

    private void setupGuideLink(TextView label) {
        if (getContext() == null) {
            return;
        }

        // Makes the guide label's text clickable and points it at the in-app grammar guide
        // address.
        LinkText.setClickableLink(
                label,
                getContext().getString(R.string.label_view_guide),
                getContext().getString(R.string.link_grammar_guide),
                "exampleapp://guideArticles/grammar"
        );
    }

    // Sheet takes 60% of the screen height and opens expanded
    private void sizeSheetToScreen(View view) {
        // For example, a 2000 px tall screen gives a sheet of 2000 * 60 / 100 = 1200 px.
        // Multiplying before dividing keeps the integer math exact to the pixel.
        DisplayMetrics metrics = new DisplayMetrics();
        Activity activity = getActivity();
        // Without an activity, the sheet keeps its inflated height and default behaviour.
        if (activity == null) return;
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenHeight = metrics.heightPixels;
        LinearLayout bottomSheet = view.findViewById(R.id.studyBottomSheet);
        BottomSheetBehavior<LinearLayout> behavior = BottomSheetBehavior.from(bottomSheet);

        ViewGroup.LayoutParams params = bottomSheet.getLayoutParams();
        params.height = screenHeight * 60 / 100;
        bottomSheet.setLayoutParams(params);

        // With peek height equal to the full height, the collapsed sheet looks the same as the
        // expanded one.
        behavior.setPeekHeight(params.height);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    private void openAbout() {
        if (listener != null) {
            listener.onAboutRequested(this);
        }
    }

    private void openFontChoice() {
        if (listener != null) {
            listener.onFontRequested(this);
        }
    }

    private void showWritingSystemDialog() {
        Context ctx = getContext();
        if (ctx == null) return;

        // Preselects the current system, so the dialog opens on the stored choice.
        int selectedIndex = selectedWritingSystemIndex();
        String[] systems = getResources().getStringArray(R.array.writing_systems);

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(ctx, R.style.DialogTheme);
        builder.setTitle(getString(R.string.label_choose_writing_system))
                .setSingleChoiceItems(systems, selectedIndex, (dialog, which) -> onWritingSystemPicked(dialog, which));

        builder.show();

    }

    private void showTranscriptionDialog() {
        Context ctx = getContext();
        if (ctx == null) return;

        String[] modes = getResources().getStringArray(R.array.transliteration_modes);
        // The stored mode's ordinal doubles as the list position, which matches how
        // onTranscriptionPicked maps a position back to a mode.
        int selectedIndex = AppPreferences.getTextDisplayMode(getContext()).ordinal();

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(ctx, R.style.DialogTheme);
        builder.setTitle(getString(R.string.label_transcription))
                .setSingleChoiceItems(modes, selectedIndex, (dialog, which) -> onTranscriptionPicked(selectedIndex, dialog, which));

        builder.show();
    }

    // UI updates

    private void refreshWritingSystemLabel() {
        if (getContext() == null) return;

        // When this flag holds, a writing-system change also refreshes the auto switch, whose
        // enabled state and status come from the listener.
        if (BooleanFlags.isDebugOff()) {
            refreshAutoSwitch();
        }

        int selectedIndex = selectedWritingSystemIndex();
        String[] systems = getResources().getStringArray(R.array.writing_systems);
        // selectedIndex is only ever 0 or 1, so the array needs at least two entries.
        String selectedSystem = systems[selectedIndex];

        writingSystemLabel.setText(selectedSystem);
    }

    private void refreshAutoSwitch() {
        boolean transliterationEnabled = AppPreferences.isTransliterationEnabled(getContext());
        autoSwitch.setChecked(transliterationEnabled);

        // With no listener, the switch stays enabled.
        boolean autoDisabled = listener != null && listener.isAutoDisabled();
        autoSwitch.setEnabled(!autoDisabled);

        if (autoDisabled) {
            // autoDisabled can only be true when the listener is non-null, so this call does not
            // dereference null.
            autoStatusText.setText(listener.getAutoStatus());
        } else {
            autoStatusText.setText(R.string.label_auto_status_gigantic);
        }
    }

    private void refreshFontLabel() {
        Context ctx = getContext();
        if (ctx == null) return;

        boolean hsk = AppPreferences.requireInstance().isHskEnabled();
        // The font shown depends on both the stored character set and whether HSK is enabled.
        ChineseFont font = AppPreferences.getCharacterSet(ctx).getAvailableFont(ctx, hsk);

        String fontName = font.getDisplayName(ctx);
        this.fontLabel.setText(fontName);
    }

    private void refreshGrammarColoursSwitch() {
        boolean isGrammarHighlightShown = AppPreferences.isGrammarHighlightShown(getContext());
        grammarColoursSwitch.setChecked(isGrammarHighlightShown);
    }

    private void refreshShowPinyinSwitch() {
        boolean isPinyinShown = AppPreferences.isPinyinShown(getContext());
        showPinyinSwitch.setChecked(isPinyinShown);
    }

    private void refreshSentenceTranslationSwitch() {
        // The inverse of the hidden flag, matching onSentenceTranslationSwitchChanged.
        boolean isSentenceTranslationShown = !AppPreferences.isSentenceTranslationHidden(getContext());
        sentenceTranslationSwitch.setChecked(isSentenceTranslationShown);
    }

    private void refreshTranscriptionLabel() {
        String labelText = null;

        // A mode outside these three cases leaves labelText null, and that null is what gets set
        // on the label.
        switch (AppPreferences.getTextDisplayMode(getContext())) {
            case TRANSLITERATION_MODE_BOPOMOFO:
                labelText = getString(R.string.label_transliteration_mode_bopomofo);
                break;
            case TRANSLITERATION_MODE_PINYIN:
                labelText = getString(R.string.label_transliteration_mode_pinyin);
                break;
            case TRANSLITERATION_MODE_TONE_MARKS:
                labelText = getString(R.string.label_transliteration_mode_tone_marks);
                break;

        }

        transcriptionLabel.setText(labelText);
    }

    private void refreshLevelHintsSwitch() {
        boolean isHskUnderlineShown = AppPreferences.isHskUnderlineShown(getContext());
        levelHintsSwitch.setChecked(isHskUnderlineShown);
    }

    // Fragment overrides

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Only the parent fragment is used, not the activity. A null parent casts to a null
            // listener, while a parent that is not a SettingsListener makes the rethrow below fail
            // creation.
            listener = (SettingsListener) getParentFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException("Calling fragment must implement OnBottomSheetListener interface");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_bottom_sheet, container, false);

        // Sizing runs on the freshly inflated view, before any of its controls are bound.
        sizeSheetToScreen(view);

        view.findViewById(R.id.closeButton).setOnClickListener(v -> onCloseClicked(v));
        view.findViewById(R.id.systemRow).setOnClickListener(v -> onWritingSystemClicked(v));
        view.findViewById(R.id.dictionaryRow).setOnClickListener(v -> onFontRowClicked(v));
        view.findViewById(R.id.aboutRow).setOnClickListener(v -> onAboutClicked(v));
        view.findViewById(R.id.hanziRow).setOnClickListener(v -> onGrammarColoursRowClicked(v));
        view.findViewById(R.id.traditionalRow).setOnClickListener(v -> onShowPinyinRowClicked(v));
        view.findViewById(R.id.autoRow).setOnClickListener(v -> onAutoRowClicked(v));
        view.findViewById(R.id.transcriptionRow).setOnClickListener(v -> onTranscriptionClicked(v));

        TextView colorDescriptionText = view.findViewById(R.id.colorGuideLabel);
        setupGuideLink(colorDescriptionText);

        writingSystemLabel = view.findViewById(R.id.systemLabel);
        fontLabel = view.findViewById(R.id.dictionaryLabel);
        sentenceTranslationSwitch = view.findViewById(R.id.hanziSwitch);
        levelHintsSwitch = view.findViewById(R.id.pinyinSwitch);
        grammarColoursSwitch = view.findViewById(R.id.colorSwitch);
        showPinyinSwitch = view.findViewById(R.id.translationSwitch);
        autoSwitch = view.findViewById(R.id.autoSwitch);
        autoStatusText = view.findViewById(R.id.autoStatus);
        transcriptionLabel = view.findViewById(R.id.transcriptionLabel);

        // Runs before the change listeners are attached, so these setChecked calls only show the
        // stored state and do not write it back or notify the listener.
        refreshWritingSystemLabel();
        refreshFontLabel();
        refreshSentenceTranslationSwitch();
        refreshLevelHintsSwitch();
        refreshGrammarColoursSwitch();
        refreshShowPinyinSwitch();
        refreshAutoSwitch();
        refreshTranscriptionLabel();

        sentenceTranslationSwitch.setOnCheckedChangeListener((v, isChecked) -> onSentenceTranslationSwitchChanged(v, isChecked));
        levelHintsSwitch.setOnCheckedChangeListener((v, isChecked) -> onLevelHintsSwitchChanged(v, isChecked));
        grammarColoursSwitch.setOnCheckedChangeListener((v, isChecked) -> onGrammarColoursSwitchChanged(v, isChecked));
        showPinyinSwitch.setOnCheckedChangeListener((v, isChecked) -> onShowPinyinSwitchChanged(v, isChecked));
        // Once attached, any later setChecked that changes a switch's value runs its handler,
        // which saves and notifies.
        autoSwitch.setOnCheckedChangeListener((v, isChecked) -> onAutoSwitchChanged(v, isChecked));

        return view;
    }


}
