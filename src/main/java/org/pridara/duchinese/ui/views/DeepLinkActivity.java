/*
 * Receives deep-link intents, forwards each one to MainActivity with only its target class
 * changed, and then closes itself.
 */
package org.pridara.duchinese.ui.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;

import org.pridara.duchinese.R;

public class DeepLinkActivity extends Activity {

    private void handleIntent(Intent intent) {
        // A VIEW intent that brought an existing task to the front, for either configured server
        // host, whose path is only "lessons", just closes this activity instead of reopening
        // MainActivity.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0
                && Intent.ACTION_VIEW.equals(intent.getAction())
                && intent.getData() != null
                && (getString(R.string.server_host).equals(intent.getData().getHost())
                || getString(R.string.server_host_www).equals(intent.getData().getHost()))) {

            // Check for special behavior
            List<String> pathSegments = intent.getData().getPathSegments();

            if (pathSegments.size() == 1 && pathSegments.get(0).equals("lessons")) {
                // Finish
                finish();
                return;
            }
        }

        intent.setClass(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }
}
