package testing

import android.content.Context
import android.os.Looper
import app.content.Resource
import app.net.ApiClient
import com.sun.net.httpserver.HttpServer
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import org.pridara.duchinese.models.AccountService
import org.pridara.duchinese.models.SyncManager
import org.pridara.duchinese.models.UserManager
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

    /** The device registered with the stand-in, as at first start. */
    fun registeredUser(context: Context): UserManager {
        use()
        return UserManager.getInstance(context).also { it.register(); awaitMain { it.isRegistered } }
    }

    /** Signs [email] up and waits for the answer: "ok" or the error messages. */
    fun signUp(user: UserManager, email: String, password: String = "secret1"): String {
        var result: String? = null
        user.signUp(email, password, false, object : AccountService.SignUpCallback {
            override fun onSuccess() { result = "ok" }
            override fun onError(error: String?, emailError: String?, passwordError: String?) { result = "$error $emailError $passwordError" }
        })
        awaitMain { result != null }
        return result!!
    }

    /** Runs an account call and waits for its answer: "ok" or the error message. */
    fun auth(call: (AccountService.AuthCallback) -> Unit): String? {
        var result: String? = null
        var done = false
        call(object : AccountService.AuthCallback {
            override fun onSuccess() { result = "ok"; done = true }
            override fun onError(error: String?) { result = error; done = true }
        })
        awaitMain { done }
        return result
    }

    fun sync(context: Context) {
        var done = false
        SyncManager.getInstance(context).sync { done = true }
        awaitMain { done }
    }

    /**
     * Test code only (the stand-in never sells): from now on the stand-in answers this device's
     * my_page as a subscriber's, which the Home tab records as paid.
     */
    fun reportPaid() {
        val http = StubServer::class.java.getDeclaredField("server").apply { isAccessible = true }.get(server) as HttpServer
        http.createContext("/api/v2/documents/my_page") { exchange ->
            val body = """{"is_subscribed":true,"promotions":[]}""".toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
    }
}
