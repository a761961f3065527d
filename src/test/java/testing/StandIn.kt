package testing

import android.os.Looper
import app.net.ApiClient
import org.pridara.duchinese.stub.StubServer
import org.robolectric.Shadows.shadowOf

/** The stand-in server, started once for the test run; the app's server setting points at it. */
object StandIn {
    val server: StubServer by lazy { StubServer.start(0) }

    fun use() {
        // Set on every Android device; the app's User-Agent is built from it.
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15)")
        ApiClient.baseUrl = server.baseUrl() + "/"
    }

    /** Runs the main looper until [done] holds (network replies arrive from Volley's threads). */
    fun awaitMain(timeoutMs: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
