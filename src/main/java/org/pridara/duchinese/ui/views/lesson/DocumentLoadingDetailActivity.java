/*
 * Shows the document-loading detail screen: it only inflates its layout and acts as the detail
 * fragment's interaction listener without defining any callback methods itself.
 */
package org.pridara.duchinese.ui.views.lesson;

import android.os.Bundle;

import base.BaseActivity;

import org.pridara.duchinese.R;
import org.pridara.duchinese.ui.fragments.lesson.DocumentLoadingDetailFragment;

public final class DocumentLoadingDetailActivity extends BaseActivity
    implements DocumentLoadingDetailFragment.OnFragmentInteractionListener {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_document_loading_detail);
  }
}
