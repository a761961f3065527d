package core

import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.lang.ref.WeakReference

/**
 * Runtime permissions: the main activity attaches itself when it is created, then any screen can
 * ask for a permission and hear whether it was granted.
 */
object PermissionHelper {
    private var activity: WeakReference<ComponentActivity>? = null
    private var launcher: ActivityResultLauncher<String>? = null
    private var pending: ((Boolean) -> Unit)? = null

    /** Must run before the activity is started (registerForActivityResult's rule). */
    @JvmStatic
    fun attach(activity: ComponentActivity) {
        this.activity = WeakReference(activity)
        launcher = activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            pending?.invoke(granted)
            pending = null
        }
        activity.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                if (this@PermissionHelper.activity?.get() === activity) {
                    this@PermissionHelper.activity = null
                    launcher = null
                }
            }
        })
    }

    /** Answers at once when the permission is already held, or when no activity is attached (denied). */
    @JvmStatic
    fun request(permission: String, callback: ((Boolean) -> Unit)?) {
        if (isGranted(permission)) {
            callback?.invoke(true)
            return
        }
        val launcher = launcher
        if (launcher == null) {
            callback?.invoke(false)
            return
        }
        pending = callback
        launcher.launch(permission)
    }

    @JvmStatic
    fun isGranted(permission: String): Boolean {
        val context = activity?.get() ?: return false
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }
}
