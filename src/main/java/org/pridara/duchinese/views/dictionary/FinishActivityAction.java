/*
 * Zero-argument callback that finishes the activity it was built with. DictionaryScreen remembers
 * one per activity and passes it to the dictionary composable.
 */
package org.pridara.duchinese.views.dictionary;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class FinishActivityAction extends Lambda implements Function0 {
    final DictionaryActivity activity;
    
    @Override
    public Object invoke() {
        finishActivity();
        return Unit.INSTANCE;
    }

    public final void finishActivity() {
        activity.finish();
    }

    FinishActivityAction(DictionaryActivity activity) {
        super(0);
        this.activity = activity;
    }
}
