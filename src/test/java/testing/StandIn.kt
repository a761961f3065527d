package testing

import android.os.Looper
import app.content.Resource
import app.net.ApiClient
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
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

    /**
     * Runs the main looper until [done] holds (network replies arrive from Volley's threads). The
     * looper's clock moves on with the wait, so delayed posts (Volley's batched image replies) run.
     */
    fun awaitMain(timeoutMs: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    /** The flow's first success, collected as the screens collect it (the flow stays open for later answers). */
    fun <T> firstSuccess(flow: Flow<Resource<T>>): T {
        var data: T? = null
        val job = CoroutineScope(Dispatchers.IO).launch { flow.collect { if (it is Resource.Success && data == null) data = it.data } }
        awaitMain { data != null }
        job.cancel()
        return data!!
    }
}
