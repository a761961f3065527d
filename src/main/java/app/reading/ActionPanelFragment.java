package app.reading;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import org.pridara.duchinese.R;

public class ActionPanelFragment extends Fragment {
    private CardActionListener listener;

    private void onPrimaryClicked(View view) {
        if (listener != null) {
            listener.onPrimaryAction();
        }
    }

    private void onSecondaryClicked(View view) {
        if (listener != null) {
            listener.onSecondaryAction();
        }
    }

    /**
     * The click lambdas read this field at tap time, so a listener set after onCreateView still takes
     * effect. Null makes taps do nothing.
     */
    public void setListener(CardActionListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.action_panel_fragment, container, false);

        // This panel reports only the primary and secondary actions.
        view.findViewById(R.id.actionCheck).setOnClickListener(v -> onPrimaryClicked(v));
        view.findViewById(R.id.actionDismiss).setOnClickListener(v -> onSecondaryClicked(v));

        return view;
    }
}
