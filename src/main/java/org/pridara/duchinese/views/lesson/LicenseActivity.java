/*
 * Reads the acknowledgements raw resource as text, renders it as Markdown into a text view with
 * clickable links, and records an analytics event for the view.
 */
package org.pridara.duchinese.views.lesson;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import in.uncod.android.bypass.Bypass;

import java.io.IOException;
import java.io.InputStream;

import org.pridara.duchinese.R;

import util.Analytics;

public class LicenseActivity extends AppCompatActivity {
    /**
     * Sizes the buffer from available() and makes one read; when no bytes come back or reading
     * throws, the loading-failed string is returned instead.
     */
    private String loadAcknowledgements() {
        InputStream acknowledgements = getResources().openRawResource(R.raw.acknowledgements);
        String data = null;

        try {
            byte buffer[] = new byte[acknowledgements.available()];
            int bytesRead = acknowledgements.read(buffer);
            // An empty resource gives a zero-length buffer, the read returns 0, and the fallback
            // text is used.
            if(bytesRead > 0) {
                data = new String(buffer);
            }
        } catch(IOException e) {
            data = null;
        } finally {
            // The stream is closed on every path, and an error while closing is ignored.
            try {
                acknowledgements.close();
            } catch(IOException e) {
            }
        }

        if(data == null) {
            data = getString(R.string.text_loading_failed);
        }

        return data;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);

        TextView licenseText = (TextView) findViewById(R.id.license_text);

        Bypass bypass = new Bypass(this);
        licenseText.setText(bypass.markdownToSpannable(loadAcknowledgements()));
        // LinkMovementMethod lets the user tap links in the rendered Markdown.
        licenseText.setMovementMethod(LinkMovementMethod.getInstance());

        Analytics.trackAcknowledgementsViewed(this);
    }
}
