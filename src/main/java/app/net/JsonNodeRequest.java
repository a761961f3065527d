/*
 * Volley request that parses the response body into a Jackson JsonNode with the shared mapper and
 * sends the app's User-Agent header. Every parse failure becomes a ParseError delivered to the
 * error listener.
 */
package app.net;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import app.content2.JsonMapper;

public class JsonNodeRequest extends JsonRequest<JsonNode> {
    public JsonNodeRequest(
            int method,
            String url,
            String requestBody,
            Response.Listener<JsonNode> listener,
            Response.ErrorListener errorListener) {
        super(method, url, requestBody, listener, errorListener);
    }

    /**
     * For requests without a body, such as GETs.
     */
    public JsonNodeRequest(int method, String url, Response.Listener<JsonNode> listener, Response.ErrorListener errorListener) {
        super(method, url, null, listener, errorListener);
    }

    /**
     * The charset comes from the Content-Type header and defaults to utf-8. A null response or an
     * empty body gives null rather than an error, and parseNetworkResponse delivers that null as a
     * success.
     */
    public static JsonNode parseJson(NetworkResponse networkResponse)
        throws UnsupportedEncodingException, JsonProcessingException {
        if (networkResponse != null &&
            networkResponse.data.length != 0) {
            String json = new String(networkResponse.data,
                    HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
            return JsonMapper.getMapper().readTree(json);
        } else {
            return null;
        }
    }

    @Override
    protected Response<JsonNode> parseNetworkResponse(NetworkResponse response) {
        try {
            JsonNode jsonNode = parseJson(response);
            return Response.success(jsonNode,
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JsonProcessingException je) {
            return Response.error(new ParseError(je));
        } catch (IOException je) {
            return Response.error(new ParseError(je));
        }
    }

    /**
     * Builds a new map on each call holding only User-Agent, so no other headers are sent from
     * here.
     */
    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("User-Agent", ApiClient.buildUserAgent());

        return headers;
    }
}
