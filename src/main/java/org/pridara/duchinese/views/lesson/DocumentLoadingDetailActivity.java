package org.pridara.duchinese.views.lesson;

import android.os.Bundle;

import base.InteractionHost;

import org.pridara.duchinese.R;
import org.pridara.duchinese.fragments.lesson.DocumentLoadingDetailFragment;

/**
 * Only inflates the layout. Fragment callbacks come in through the implemented listener interface.
 */
public final class DocumentLoadingDetailActivity extends InteractionHost
    implements DocumentLoadingDetailFragment.OnFragmentInteractionListener {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_document_loading_detail);
  }
}
