/*
 * Fetches a GET endpoint through a Volley queue and exposes each decoded response as a Flow. fetch
 * opens a callbackFlow, cancels the previous request, records itself as the current producer and
 * calls performRequest. performRequest builds the URL with client, user and format parameters and
 * enqueues a JSON request. A success goes to deliverResponse, which decodes into the
 * responseFormat's class and sends the value. A failure goes to handleError, which either closes
 * the flow or posts a delayed retry on the main-thread handler. The request, producer and handler
 * fields are shared by every fetch on one instance, so a newer fetch or a cancel supersedes the
 * earlier one.
 */
package app.net

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.android.volley.NetworkError
import com.android.volley.NoConnectionError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.fasterxml.jackson.databind.JsonNode
import app.serialization.AppSerializers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.serializer
import org.pridara.duchinese.models.UserManager
import logging.ClientLogger

open class VolleyFetchService<T : ResponseFormat>(
    private val context: Context,
    private val responseFormat: T
) : FetchService<T> {
    /**
     * Most recent enqueued request; fetch and cancel cancel it, and a posted retry sends only
     * while it is null.
     */
    private var request: JsonNodeRequest? = null
    /**
     * Scope of the flow that last called fetch; awaitClose clears it only when no later fetch has
     * replaced it.
     */
    private var producer: ProducerScope<T>? = null
    private val queue = ApiClient.getInstance(context)
    /**
     * Main-looper handler that holds delayed retries; cancel removes everything posted on it.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val json = AppSerializers.json
    override fun fetch(
        parameters: Map<String, String>,
        path: String,
        disableRetry: Boolean
    ): Flow<T> = callbackFlow {
        // Only one request is tracked per instance, so a new fetch cancels the previous fetch's
        // request, while that earlier flow stays open until its collector stops.
        request?.cancel()
        request = null
        producer = this
        performRequest(path, parameters, this, disableRetry, 0)

        // When the collector stops while its fetch is still the current one, the in-flight
        // request and any pending retry are dropped.
        awaitClose {
            if (producer === this) {
                producer = null
                this@VolleyFetchService.cancel()
            }
        }
    }

    override fun cancel() {
        request?.cancel()
        request = null
        handler.removeCallbacksAndMessages(null)
    }

    private fun appendQueryParams(params: Map<String, String>, uriBuilder: Uri.Builder) {
        val user = UserManager.getInstance(context)
        val clientId = ClientLogger.getClientId(context)
        // The client id is sent only when one exists, and only registered users add their uuid and
        // token.
        clientId?.let {
            uriBuilder.appendQueryParameter("t", clientId)
        }
        if (user.isRegistered) {
            uriBuilder.appendQueryParameter("user[uuid]", user.uuid)
            uriBuilder.appendQueryParameter("user[token]", user.token)
        }
        uriBuilder.appendQueryParameter("format_version", responseFormat.formatVersion)
        // Caller parameters go last, and Uri.Builder appends rather than replaces, so a key that
        // repeats a fixed one appears twice in the URL.
        params.forEach {
            uriBuilder.appendQueryParameter(it.key, it.value)
        }
    }

    private fun performRequest(
        path: String,
        parameters: Map<String, String>,
        producerScope: ProducerScope<T>,
        disableRetry: Boolean,
        attempt: Int
    ) {
        // Any query already in path is kept, and the parameters are added after it.
        val uriBuilder = Uri.parse(path).buildUpon()
        val combinedParameters = parameters.toMutableMap()
        appendQueryParams(combinedParameters, uriBuilder)

        val uri = uriBuilder.toString()
        val requestListener =
            Response.Listener<JsonNode> { deliverResponse(producerScope, it) }
        val requestErrorListener =
            Response.ErrorListener {
                handleError(
                    disableRetry,
                    producerScope,
                    attempt,
                    path,
                    parameters,
                    it
                )
            }
        // Each attempt is a high-priority GET of the full URL, and the error listener carries
        // attempt so that the next retry delay is computed from it.
        val newRequest = object : JsonNodeRequest(
            Request.Method.GET, uri,
            requestListener, requestErrorListener
        ) {
            override fun getPriority(): Request.Priority {
                return Request.Priority.HIGH
            }
        }
        queue.addToRequestQueue(newRequest)
        request = newRequest
    }

    @OptIn(InternalSerializationApi::class)
    private fun deliverResponse(producerScope: ProducerScope<T>, result: JsonNode) {
        try {
            // The serializer is looked up from the runtime class of responseFormat, so its
            // concrete subclass must be serializable; a failed lookup or decode closes the flow
            // with that exception.
            val deserializer = responseFormat::class.serializer()
            val jsonString = result.toString()
            val response = json.decodeFromString(deserializer, jsonString)
            // trySend does not suspend, and a success leaves the flow open until its collector
            // stops.
            producerScope.trySend(response)
        } catch (e: Exception) {
            producerScope.close(e)
        }
    }

    private fun handleError(
        disableRetry: Boolean,
        producerScope: ProducerScope<T>,
        attempt: Int,
        path: String,
        parameters: Map<String, String>,
        error: VolleyError
    ) {
        // The failed request is over, so a posted retry may send a new one.
        request = null
        if (disableRetry) {
            // With retries off, no-connection, timeout and network errors close the flow with the
            // message Internet, while other errors carry Volley's message.
            val description = when (error) {
                is NoConnectionError, is TimeoutError, is NetworkError -> "Internet"
                else -> "Network request failed: " + error.message
            }
            producerScope.close(Exception(description))
        } else {
            // Attempts count from 0, so the first retry asks ApiClient.retryTimeout for attempt 1;
            // nothing here caps the number of retries.
            val retryAttempt = attempt + 1
            handler.postDelayed(
                { retry(retryAttempt, path, parameters, producerScope, disableRetry) },
                ApiClient.retryTimeout(retryAttempt).toLong()
            )
        }
    }

    private fun retry(
        attempt: Int,
        path: String,
        parameters: Map<String, String>,
        producerScope: ProducerScope<T>,
        disableRetry: Boolean
    ) {
        // A request set since the error, for example by a newer fetch, makes this retry stale, so
        // it sends nothing.
        if (request == null) {
            performRequest(path, parameters, producerScope, disableRetry, attempt)
        }
    }

    companion object {
        @Volatile
        private var instances = mutableMapOf<Class<*>, VolleyFetchService<*>>()
    }
}
