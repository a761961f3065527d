/*
 * Base class for onboarding pages. The adapter gives each page its position and a next-listener,
 * while the host activity must implement OnFinishListener and is captured at attach time.
 * Subclasses call goNext() to advance and notifyFinished() to end onboarding. A local broadcast
 * receiver, registered while the fragment is attached, calls onPageChanged() only on the page
 * whose position matches the broadcast's EXTRA_PAGE_POSITION.
 */
package app.onboarding;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.pridara.duchinese.models.UserManager;

public abstract class OnboardingStepFragment extends Fragment {
    private int pagePosition;
    private OnNextListener nextListener;
    private OnFinishListener finishListener;
    private UserManager userModel;
    private final BroadcastReceiver pageChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra yields -1, which never equals a position set by the
            // adapter, since those are 0 or more.
            if (intent.getIntExtra("EXTRA_PAGE_POSITION", -1) == pagePosition) {
                onPageChanged();
            }
        }
    };

    @Override
    public void onDetach() {
        super.onDetach();
        if (getContext() == null) return;
        // Undoes the receiver registration made in onAttach.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(this.pageChangeReceiver);
    }

    /**
     * Both notifyFinished() and goNext() do nothing while their listener is unset.
     */
    protected void notifyFinished() {
        if (this.finishListener == null) return;
        finishListener.onFinish();
    }

    /**
     * Looked up once and cached, using whatever getContext() returns at that moment.
     */
    public UserManager getUserModel() {
        if (this.userModel == null) {
            this.userModel = UserManager.getInstance(getContext());
        }
        return this.userModel;
    }

    protected void goNext() {
        if (nextListener == null) return;
        nextListener.onNext();
    }

    protected abstract void onPageChanged();

    public void setPagePosition(int position) {
        this.pagePosition = position;
    }

    public void setNextListener(OnNextListener listener) {
        this.nextListener = listener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        LocalBroadcastManager.getInstance(context).registerReceiver(pageChangeReceiver, new IntentFilter("INTRODUCTION_PAGE_DID_CHANGE"));
        // A host activity that does not implement OnFinishListener makes attach fail with a
        // RuntimeException naming the context.
        if (context instanceof OnFinishListener) {
            finishListener = (OnFinishListener) context;
            return;
        }
        throw new RuntimeException(context.toString() + " must implement OnFinishListener");
    }

    public interface OnFinishListener {
        void onFinish();
    }

    public interface OnNextListener {
        void onNext();
    }
}
