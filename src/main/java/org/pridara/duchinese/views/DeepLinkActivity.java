package org.pridara.duchinese.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;

import org.pridara.duchinese.R;

/**
 * Forwards incoming deep links to the MainActivity.
 */
public class DeepLinkActivity extends Activity {
    /**
     * Called from both onCreate and onNewIntent, so a link arriving while this activity already
     * exists takes the same path. Every branch ends in finish(), so this activity never stays on
     * screen.
     */
    private void handleIntent(Intent intent) {
        // When the lessons deep link only brings the app to the front, just close this activity
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0 && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null && (getString(R.string.server_host).equals(intent.getData().getHost()) || getString(R.string.server_host_www).equals(intent.getData().getHost()))) {
            List<String> segments = intent.getData().getPathSegments();
            // Only a path of exactly one segment "lessons" is dropped. Any other path on these
            // hosts, such as /lessons/abc, is forwarded.
            if (segments.size() == 1 && segments.get(0).equals("lessons")) {
                finish();
                return;
            }
        }

        // Launch MainActivity with the current intent so that it can handle the deep link
        intent.setClass(this, MainActivity.class);
        // The incoming intent is reused with only its target class changed, so its action, data
        // and extras reach MainActivity as they arrived.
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
