package org.pridara.duchinese.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import org.pridara.duchinese.models.marquee.BaseMarqueeWord

class ConjugationActivity : Activity() {

  companion object {
    /**
     * Build an intent to open the conjugation screen. Not implemented: always throws [NotImplementedError].
     */
    fun buildIntent(context: Context, word: BaseMarqueeWord, hint : String?): Intent? {
      throw NotImplementedError("ConjugationActivity.buildIntent is not implemented.")
    }
  }
}
