/*
 * Reads the raw acknowledgements resource as Markdown, renders it with Bypass into styled text,
 * and shows it in a text view whose links can be tapped. If the resource cannot be read, a
 * loading-failed message is shown instead.
 */
package org.pridara.duchinese.views;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import in.uncod.android.bypass.Bypass;

import java.io.IOException;
import java.io.InputStream;

import org.pridara.duchinese.R;
import org.pridara.duchinese.util.ActivityUtils;

public class LicenseActivity extends AppCompatActivity {
    private String loadAcknowledgements() {
        InputStream is = getResources().openRawResource(R.raw.acknowledgements);
        String licenseText = null;
        try {
            // The buffer is sized from available() and filled with a single read, and the bytes
            // are decoded with the platform default charset.
            byte[] buffer = new byte[is.available()];
            int bytesRead = is.read(buffer);
            // Zero bytes read, or end of stream, leaves the text null, which selects the fallback
            // message below.
            if (bytesRead > 0) {
                licenseText = new String(buffer);
            }
        } catch (IOException e) {
            // falls back to the loading-failed text below
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                // nothing more to do if closing fails
            }
        }
        if (licenseText == null) {
            return getString(R.string.text_loading_failed);
        } else {
            return licenseText;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);
        TextView license = findViewById(R.id.license_text);
        Bypass bypass = new Bypass(this);
        license.setText(bypass.markdownToSpannable(loadAcknowledgements()));
        // Without LinkMovementMethod, links in the rendered Markdown would be displayed but could
        // not be tapped.
        license.setMovementMethod(LinkMovementMethod.getInstance());
        ActivityUtils.applyTheme(this);
    }
}
