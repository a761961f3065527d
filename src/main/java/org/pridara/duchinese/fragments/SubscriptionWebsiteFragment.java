/*
 * Shows a single button that opens the subscription_website_url string resource through an
 * ACTION_VIEW intent. The fragment is built on the platform android.app.Fragment, not the androidx
 * one.
 */
package org.pridara.duchinese.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.pridara.duchinese.R;

public class SubscriptionWebsiteFragment extends Fragment {
    public SubscriptionWebsiteFragment() {
    }

    /**
     * Passes the host activity to ActivityUtils.onSubscriptionWebsiteCreated as soon as the
     * fragment is created.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        org.pridara.duchinese.util.ActivityUtils.onSubscriptionWebsiteCreated(getActivity());
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_subscription_website, container, false);
        View button = view.findViewById(R.id.button_go_to_website);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWebsite();
            }
        });
        return view;
    }

    private void openWebsite() {
        String websiteUrl = getString(R.string.subscription_website_url);
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(websiteUrl));
        this.startActivity(intent);
    }
}
