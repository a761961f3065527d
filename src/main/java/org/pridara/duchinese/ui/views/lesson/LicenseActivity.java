/*
 * Shows a license text. It reads a raw resource chosen by BooleanFlags.isReleaseOn, renders it as
 * HTML into a TextView through HtmlRenderer and logs the opening to analytics.
 */
package org.pridara.duchinese.ui.views.lesson;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;

import app.content2.Analytics;
import app.resources.BooleanFlags;
import markup.HtmlRenderer;

import org.pridara.duchinese.R;

public class LicenseActivity extends AppCompatActivity {

  /**
   * Chosen when the activity object is constructed, before onCreate reads it.
   */
  int licenseResId = BooleanFlags.isReleaseOn() ? R.raw.license_release : R.raw.license_debug;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_license);

    TextView licenseView = findViewById(R.id.license_text);
    HtmlRenderer.create(this).render(
        licenseView, readLicenseText());

    Analytics.logLicenseOpened();
  }

  private String readLicenseText() {
    InputStream inputStream = getResources().openRawResource(licenseResId);
    String licenseText = null;
    try {
      // Sizes the buffer from available() and does a single read. The bytes are decoded with the
      // platform default charset.
      byte[] buffer = new byte[inputStream.available()];
      int bytesRead = inputStream.read(buffer);
      // A read of zero bytes, as from an empty resource, leaves the text null.
      if (bytesRead > 0) {
        licenseText = new String(buffer);
      }
    } catch (IOException e) {
    } finally {
      // Closes the stream whether or not reading failed, and ignores a failed close.
      try {
        inputStream.close();
      } catch (IOException ignored) {
      }
    }
    // Any failure or empty read shows the license_load_error string instead.
    return licenseText != null ? licenseText : getString(R.string.license_load_error);
  }

}
