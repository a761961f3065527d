/*
 * Settings screen that shows the user account layout and adds no behavior beyond inflating that
 * view.
 */
package org.pridara.duchinese.ui.views.settings

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import org.pridara.duchinese.R

class UserAccountActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_account_activity)
    }
}
