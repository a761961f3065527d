/*
 * Shows a dialog whose title and message come from string resource ids given to the constructor.
 * On creation it inflates its layout, fills two text views and wires two clickable views: one logs
 * the "pressed no" analytics event and dismisses the dialog, the other logs "pressed yes" and
 * launches SubscriptionActivity.
 */
package lesson;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.content2.Analytics;

import org.pridara.duchinese.ui.views.subscription.SubscriptionActivity;

public class LessonLockedDialog extends AlertDialog {

    private int titleResId;
    private int messageResId;

    public LessonLockedDialog(Context context, int titleResId, int messageResId) {
        super(context);
        this.titleResId = titleResId;
        this.messageResId = messageResId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131558487);
        // Replaces the default dialog window background with a transparent one, so only the
        // inflated layout is drawn.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        ((TextView) findViewById(2131362671)).setText(this.titleResId);
        ((TextView) findViewById(2131362335)).setText(this.messageResId);
        findViewById(2131361931).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Analytics.logPremiumInfoPressedNo();
                LessonLockedDialog.this.dismiss();
            }
        });
        findViewById(2131361941).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Analytics.logPremiumInfoPressedYes();
                LessonLockedDialog.this.openSubscription();
            }
        });
    }

    /**
     * Builds an explicit Intent for SubscriptionActivity and starts it from the context given to
     * the constructor; the dialog itself is not dismissed here.
     */
    private void openSubscription() {
        Intent intent = new Intent(getContext(), SubscriptionActivity.class);
        getContext().startActivity(intent);
    }
}
