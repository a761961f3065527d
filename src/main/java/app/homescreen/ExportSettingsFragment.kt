/*
 * Runs a settings screen with a list preference and an export action. Tapping export checks that
 * the user has an email, asks for a format, shows a progress dialog, syncs pending changes first
 * when needed, then queues a POST to the export endpoint. Success or failure closes the progress
 * dialog and shows an alert. The fields activeRequest and progressDialog are shared across these
 * steps: a new export, a cancelled progress dialog or onDestroy cancels the queued request. The
 * preference listener is attached only between onResume and onPause.
 */
package app.homescreen

import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.fasterxml.jackson.databind.JsonNode
import app.net.ApiClient
import app.net.JsonNodeRequest
import app.content2.Analytics
import app.reader.study.LocaleHelper
import app.resources.ReleaseFlags
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import app.export.ExportFormatDialog
import org.pridara.duchinese.R
import org.pridara.duchinese.models.AppPreferences
import org.pridara.duchinese.models.CoreWord
import org.pridara.duchinese.models.SyncManager
import org.pridara.duchinese.models.UserManager

class ExportSettingsFragment : PreferenceFragmentCompat(), ExportFormatDialog.OnFormatSelected {
    companion object {
        /**
         * Evaluated on every read, so stable builds use the character-set key and other builds the
         * reading-mode key; the summary, the listener check and the saved mode all go through it
         * and so agree.
         */
        val preferenceKey: String
            get() = if (ReleaseFlags.isStable())
                "pref_key_character_set"
            else
                "pref_key_reading_mode"
    }

    /**
     * Set by showProgress; hideProgress dismisses it but keeps the reference, and only onDestroy
     * clears it.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * Holds the most recently queued export so that a later export, a progress cancel or onDestroy
     * can cancel it.
     */
    private var activeRequest: JsonNodeRequest? = null

    /**
     * Kept in a field so the very same object is passed to register in onResume and unregister in
     * onPause.
     */
    private val preferenceListener =
        SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
            onPreferenceChanged(sharedPreferences, key)
        }

    /**
     * Sends a POST and reports HIGH priority to the request queue.
     */
    private class ExportRequest(
        url: String?,
        listener: Response.Listener<JsonNode?>,
        errorListener: Response.ErrorListener
    ) : JsonNodeRequest(Request.Method.POST, url, listener, errorListener) {
        /**
         * HIGH lets Volley take this request ahead of NORMAL-priority requests waiting in the same
         * queue.
         */
        override fun getPriority(): Request.Priority {
            return Request.Priority.HIGH
        }
    }

    /**
     * The response body is ignored; only the type string is passed on, for the success analytics
     * event.
     */
    private fun onExportSucceeded(typeString: String, unused: JsonNode?) {
        hideProgress()
        showExportSuccess(typeString)
    }

    /**
     * The progress dialog is dismissed before the error alert, so the two are not stacked.
     */
    private fun onExportFailed(error: VolleyError?) {
        hideProgress()
        showExportError(error!!)
    }

    /**
     * The dialog gets its own lambda that captures this user, rather than calling back into the
     * fragment's onFormatSelected.
     */
    private fun showExportFormatDialog(user: UserManager) {
        val dialog = ExportFormatDialog.newInstance(
            ExportFormatDialog.OnFormatSelected { format ->
                this.onFormatChosen(
                    user,
                    format
                )
            })
        dialog.show(parentFragmentManager, null)
    }

    override fun onFormatSelected(format: ExportFormatDialog.Format) {
        // Looks the user up again from the activity; requireActivity throws if the fragment is
        // detached.
        onFormatChosen(UserManager.getInstance(requireActivity()), format)
    }

    /**
     * Maps each format to the lowercase value sent as the type query parameter, e.g. PLECO becomes
     * "pleco".
     */
    private fun onFormatChosen(user: UserManager, format: ExportFormatDialog.Format) {
        when (format) {
            ExportFormatDialog.Format.ANKI -> exportWhenReady(user, "anki")
            ExportFormatDialog.Format.PLECO -> exportWhenReady(user, "pleco")
            ExportFormatDialog.Format.CSV -> exportWhenReady(user, "csv")
        }
    }

    private fun showSignInRequiredDialog() {
        AlertDialog.Builder(requireActivity())
            .setTitle(R.string.export_sign_up_required_title)
            .setMessage(R.string.export_sign_up_required_message)
            .setPositiveButton("OK", null)
            .show()
    }

    private fun showProgress(message: Int) {
        // The dialog uses the string resource as its title with no message, is indeterminate and
        // cancelable, and routes a cancel to onProgressCancelled.
        progressDialog = ProgressDialog.show(
            activity,
            getString(message),
            null,
            true,
            true
        ) { dialogInterface: DialogInterface? ->
            this.onProgressCancelled(
                dialogInterface
            )
        }
    }

    /**
     * A cancelled Volley request delivers neither listener, so the dialog, already closed by the
     * cancel, is not touched again.
     */
    private fun onProgressCancelled(dialogInterface: DialogInterface?) {
        if (activeRequest != null) {
            activeRequest!!.cancel()
        }
    }

    /**
     * When the stored value matches no entry, findIndexOfValue returns -1 and the summary is set
     * to null. sendAnalytics is false from onResume, so a plain refresh logs nothing.
     */
    private fun updateListPreference(sharedPreferences: SharedPreferences?, sendAnalytics: Boolean) {
        val listPreference = findPreference<ListPreference>(preferenceKey)!!
        val index = listPreference.findIndexOfValue(sharedPreferences!!.getString(preferenceKey, ""))

        if (sendAnalytics) {
            if (ReleaseFlags.isStable()) {
                Analytics.logCharacterSetChanged()

                val levelOfDetailString =
                    sharedPreferences.getString(preferenceKey, "0")
                // A missing or non-numeric value falls back to level 0; a stored "2" gives level
                // 2.
                val levelOfDetail = levelOfDetailString?.toIntOrNull() ?: 0

                val level = CoreWord.Level.fromNumber(levelOfDetail)
                Analytics.logChooseLevel(level.label)
            } else {
                // Only the value "1" counts as KANJI; any other value, including an unset one,
                // logs KANA.
                Analytics.logChooseReadingMode(
                    if (listPreference.value == "1")
                        Analytics.ReadingMode.KANJI
                    else
                        Analytics.ReadingMode.KANA
                )
            }
        }

        listPreference.summary = if (index >= 0) listPreference.entries[index] else null
    }

    /**
     * Returns early when the fragment has no activity, because UserManager needs one.
     */
    private fun exportData() {
        val activity = this.activity
        if (activity == null) {
            return
        }

        val user = UserManager.getInstance(activity)

        if (!user.hasEmail()) {
            showSignInRequiredDialog()
        } else {
            showExportFormatDialog(user)
        }

        // Logged on every tap that gets past the activity check, whether or not the user is signed
        // in.
        Analytics.logExportTapped()
    }

    private fun exportWhenReady(user: UserManager, typeString: String) {
        // Progress is shown before any sync, so the dialog also covers the sync time.
        showProgress(R.string.export_progress)

        val activity = this.activity
        val syncManager = SyncManager.getInstance(activity)

        // With a pending sync, the export is queued from the sync callback, so the server receives
        // the latest local changes before it builds the export.
        if (syncManager.isPending) {
            syncManager.sync { this.enqueueExport(user, typeString) }
        } else {
            enqueueExport(user, typeString)
        }
    }

    private fun showExportError(error: VolleyError) {
        if (activity == null) {
            return
        }

        // Only a real HTTP 403 response selects the pro-only alert; a missing response, such as a
        // timeout, gets the generic failure alert.
        if (error.networkResponse != null && error.networkResponse.statusCode == 403) {
            AlertDialog.Builder(requireActivity())
                .setTitle(R.string.export_failed_pro_only_title)
                .setMessage(R.string.export_failed_pro_only_message)
                .setPositiveButton("OK", null)
                .show()
        } else {
            AlertDialog.Builder(requireActivity())
                .setTitle(R.string.export_failed_title)
                .setMessage(R.string.export_failed_message)
                .setPositiveButton("OK", null)
                .show()
        }
    }

    private fun showExportSuccess(typeString: String) {
        if (activity == null) {
            return
        }

        AlertDialog.Builder(requireActivity())
            .setTitle(R.string.export_succeeded_title)
            .setMessage(R.string.export_succeeded_message)
            .setPositiveButton("OK", null)
            .show()

        Analytics.logExportSucceeded(typeString)
    }

    private fun hideProgress() {
        if (progressDialog != null) {
            progressDialog!!.dismiss()
        }
    }

    /**
     * Reacts only to the active key: it refreshes the summary and logs analytics, resets the sync
     * state, stores the mode with "0" as the fallback and, on stable builds, reapplies the locale.
     */
    private fun onPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        if (key == preferenceKey) {
            updateListPreference(sharedPreferences, true)

            val activity = this.activity
            if (activity != null) {
                UserManager.getInstance(activity).resetSync()
            }

            val appPreferences = AppPreferences.requireInstance()
            appPreferences.setCharacterSetMode(
                sharedPreferences.getString(
                    preferenceKey,
                    "0"
                ) ?: "0"
            )

            if (ReleaseFlags.isStable()) {
                val context = requireContext()
                LocaleHelper.applyLocale(context)
            }
        }
    }

    private fun onExportPreferenceClick(preference: Preference): Boolean {
        exportData()
        // Returning true marks the click as handled.
        return true
    }

    private fun enqueueExport(user: UserManager, typeString: String) {
        val apiClient = ApiClient.getInstance(activity)
        // Builds a URL of the form base/export?type=csv; registered users also get user[uuid] and
        // user[token] parameters.
        val uriBuilder = apiClient.buildApiUri()
        uriBuilder.appendEncodedPath("export")
        uriBuilder.appendQueryParameter("type", typeString)

        if (user.isRegistered) {
            uriBuilder.appendQueryParameter("user[uuid]", user.uuid)
            uriBuilder.appendQueryParameter("user[token]", user.token)
        }

        // Any earlier request is cancelled before it is replaced, so only the newest export can
        // call back.
        if (activeRequest != null) {
            activeRequest!!.cancel()
        }

        activeRequest = ExportRequest(
            uriBuilder.toString(),
            Response.Listener { responseData: JsonNode? ->
                this.onExportSucceeded(
                    typeString,
                    responseData
                )
            },
            Response.ErrorListener { error: VolleyError? -> this.onExportFailed(error) })
        apiClient.addToRequestQueue(activeRequest)
    }

    override fun onPause() {
        super.onPause()
        // Undoes the registration made in onResume, so the listener is not left attached.
        preferenceScreen.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(preferenceListener)
    }

    override fun onDestroy() {
        // Cancelling before the references are dropped keeps late Volley callbacks from showing
        // alerts on a destroyed fragment.
        activeRequest?.cancel()
        activeRequest = null
        hideProgress()
        progressDialog = null
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // The listener is registered first, then the summary is synced with the stored value
        // without sending analytics.
        preferenceScreen.sharedPreferences?.registerOnSharedPreferenceChangeListener(preferenceListener)
        updateListPreference(preferenceScreen.sharedPreferences, false)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.pref_general, rootKey)
        setPreferencesFromResource(R.xml.pref_general, rootKey)

        // Adds the export and screen sections to the root screen by their resource keys; the !!
        // makes a missing key crash here.
        preferenceScreen.addPreference(findPreference<Preference>(getString(R.string.pref_key_export_section))!!)
        preferenceScreen.addPreference(findPreference<Preference>(getString(R.string.pref_key_screen_section))!!)

        findPreference<Preference>(getString(R.string.pref_key_settings_export))!!.setOnPreferenceClickListener(
            Preference.OnPreferenceClickListener { preference ->
                this.onExportPreferenceClick(
                    preference
                )
            })

        // Logged once each time the preference hierarchy is created.
        Analytics.logSettingsOpened()
    }
}
