/*
 * Base activity that opens a list document in MarqueeActivity, or shows a LessonLockedDialog when
 * the document reports itself locked. openDocument wraps the document in a reading list and turns
 * an optional Range into open settings. openIfUnlocked checks the lock, and startMarqueeActivity
 * packs the document fields into Intent extras, stores the reading list, logs the view and records
 * a new reading session before launching. The dialog is held in a static field shared by every
 * instance, and a saved-state flag lets a recreated activity show it again.
 */
package lesson;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.pridara.duchinese.models.DocumentOpenSettings;
import org.pridara.duchinese.models.UserReadingSession;
import org.pridara.duchinese.models.json.ListDocument;
import org.pridara.duchinese.models.json.ReadingList;
import org.pridara.duchinese.services.storage.SessionStore;
import org.pridara.duchinese.ui.views.marquee.MarqueeActivity;
import org.pridara.duchinese.util.Range;

import app.content2.Analytics;
import app.content2.Source;

import app.cache.ReadingSessionSync;

public abstract class LessonPresentingActivity extends AppCompatActivity {

    /**
     * Static, so the reference outlives any single activity instance; it is set in
     * showLockedDialog and cleared by the dialog's dismiss listener and by onDestroy, and
     * onSaveInstanceState reads it to decide whether the dialog must be shown again.
     */
    private static AlertDialog lockedDialog = null;

    /**
     * Returns true only when the document was handed to MarqueeActivity; a locked document shows
     * the dialog and returns false, so the caller knows nothing was opened.
     */
    private boolean openIfUnlocked(ReadingList readingList, ListDocument document, Source source, DocumentOpenSettings openSettings, boolean animate) {
        if (!document.isLocked()) {
            startMarqueeForDocument(document, source, readingList, openSettings, animate);
            return true;
        }

        showLockedDialog();
        return false;
    }

    private void startMarqueeActivity(String documentId, String documentTitle, String documentLevel,
                                      String crdUrl, String crdFingerprint, String audioUrl,
                                      String audioFingerprint, Source source, ReadingList readingList,
                                      DocumentOpenSettings openSettings, boolean animate) {
        final Intent intent = new Intent(this, MarqueeActivity.class);
        intent.putExtra("org.pridara.duchinese.DOCUMENT_ID", documentId);
        intent.putExtra("org.pridara.duchinese.DOCUMENT_TITLE", documentTitle);
        intent.putExtra("org.pridara.duchinese.DOCUMENT_LEVEL", documentLevel);
        intent.putExtra("org.pridara.duchinese.CRD_URL", crdUrl);
        intent.putExtra("org.pridara.duchinese.CRD_FINGERPRINT", crdFingerprint);
        intent.putExtra("org.pridara.duchinese.AUDIO_URL", audioUrl);
        intent.putExtra("org.pridara.duchinese.AUDIO_FINGERPRINT", audioFingerprint);
        intent.putExtra("org.pridara.duchinese.EXTRA_SKIP_REPLACE_PARENT", false);
        // Skipped when null, so the receiving activity finds no OPEN_SETTINGS extra at all rather
        // than a null value.
        if (openSettings != null) {
            intent.putExtra("org.pridara.duchinese.OPEN_SETTINGS", openSettings);
        }

        // These side effects run before the launch and on every open: the reading list goes to
        // SessionStore, and a fresh session is saved with a random UUID, today's date formatted
        // yyyy-MM-dd in Locale.US, and the current time.
        SessionStore.getInstance(this).save(SessionStore.Entry.ReadingList, readingList);
        Analytics.logViewDocument(documentId, documentLevel, source);
        ReadingSessionSync.getInstance().save(this, new UserReadingSession(
                UUID.randomUUID().toString(),
                false,
                new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()),
                new Date(),
                true));

        // Without animation, the Intent flag suppresses the new activity's enter transition and
        // overridePendingTransition(0, 0) cancels the rest of the transition for this switch.
        if (animate) {
            startActivity(intent);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            overridePendingTransition(0, 0);
        }
    }

    private void startMarqueeForDocument(ListDocument document, Source source,
                                         ReadingList readingList, DocumentOpenSettings openSettings,
                                         boolean animate) {
        startMarqueeActivity(document.getIdentifier(),
                document.getTitle(),
                document.getLevel(),
                document.getCrdUrl(),
                document.getCrdFingerprint(),
                document.getAudioUrl(),
                document.getAudioFingerprint(),
                source,
                readingList,
                openSettings,
                animate);
    }

    private void showLockedDialog() {
        lockedDialog = new LessonLockedDialog(
                this,
                2131952493,
                2131952129);
        lockedDialog.show();
        // The listener is attached after show() and clears the static field however the dialog is
        // dismissed: by its own button, by onDestroy, or otherwise.
        lockedDialog.setOnDismissListener(dialog -> lockedDialog = null);
        Analytics.logPremiumInfoShown(Analytics.PremiumInfoCategory.PREMIUM_LESSON);
    }

    public boolean openDocument(ListDocument document, Source source, Range range, boolean animate) {
        // Each call wraps the single document in a new reading list; a null range yields null
        // settings, so no OPEN_SETTINGS extra is sent.
        return openIfUnlocked(ReadingList.readingList(document, true),
                document,
                source,
                range != null ? new DocumentOpenSettings(range) : null,
                animate);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation, onSaveInstanceState has stored true while the dialog was up and onDestroy
        // has then dismissed it; this shows a fresh dialog attached to the new instance.
        if (savedInstanceState != null && savedInstanceState.getBoolean("LessonPresentingActivity$IsShowingLessonLockedDialog")) {
            showLockedDialog();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AlertDialog dialog = lockedDialog;
        if (dialog != null) {
            dialog.dismiss();
            lockedDialog = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written before onDestroy clears the field, so the flag reflects whether the dialog was
        // visible when state was saved.
        outState.putBoolean("LessonPresentingActivity$IsShowingLessonLockedDialog", lockedDialog != null);
        // Parcels the whole Bundle only to log its size; integer division truncates, so 3000 bytes
        // logs as 2 KB, and recycle in finally releases the Parcel even if writing throws.
        Parcel p = Parcel.obtain();
        try {
            outState.writeToParcel(p, 0);
            Log.d("BundleSize", "LessonPresentingActivity outState: " + (p.dataSize() / 1024) + " KB");
        } finally {
            p.recycle();
        }
    }

    /**
     * Mirrors the signature of openDocument; this class does not implement the interface itself.
     */
    public interface DocumentOpener {
        boolean openDocument(ListDocument document, Source source, Range range, boolean animate);
    }
}
