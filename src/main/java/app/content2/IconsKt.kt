package app.content2

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper

/**
 * Watches the network for the introduction's registration step: the listener hears, on the main
 * thread, whether the device is online (DeviceUtils.isNetworkAvailable) each time the default
 * network comes or goes, between start and stop.
 */
class IconsKt(context: Context) {
    private val appContext = context.applicationContext
    private val connectivity = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
    private val handler = Handler(Looper.getMainLooper())
    private var callback: ConnectivityManager.NetworkCallback? = null

    fun start(listener: (Boolean) -> Unit) {
        stop()
        val networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = report()
            override fun onLost(network: Network) = report()

            private fun report() {
                handler.post { listener(DeviceUtils.isNetworkAvailable(appContext)) }
            }
        }
        callback = networkCallback
        connectivity?.registerDefaultNetworkCallback(networkCallback)
    }

    fun stop() {
        callback?.let { connectivity?.unregisterNetworkCallback(it) }
        callback = null
    }
}
