/*
 * Shows a menu with an info button and a dismiss button, and forwards their taps to a
 * CardActionListener as the tertiary and secondary actions. The listener is read when the tap
 * happens, so it may be set before or after the view is created, and while it is null, taps do
 * nothing.
 */
package app.reading;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import org.pridara.duchinese.R;

public class MenuFragment extends Fragment {

    private CardActionListener listener;

    public MenuFragment() {
    }

    public static MenuFragment newInstance() {
        return new MenuFragment();
    }

    public void setListener(CardActionListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.menu_fragment, container, false);

        view.findViewById(R.id.actionInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The info button maps to the tertiary action, which no other button here
                    // uses.
                    listener.onTertiaryAction();
                }
            }
        });

        view.findViewById(R.id.actionDismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSecondaryAction();
                }
            }
        });

        return view;
    }
}
