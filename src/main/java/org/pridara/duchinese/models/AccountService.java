/*
 * Talks to the account endpoints of the API: deleting an account, signing in, signing out and
 * signing up each build a URL from ApiClient, queue a Volley request on the shared RequestQueue
 * and report through a callback. After a successful call, the shared UserManager is passed to
 * SyncManager.prepareLocalData, and sign-up then also starts a sync. Error bodies are parsed as
 * JSON to find a server message, with a string resource used when none can be read. Each method
 * returns the queued request so the caller can cancel it.
 */
package org.pridara.duchinese.models;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import app.net.ApiClient;
import app.net.JsonNodeRequest;
import app.resources.BooleanFlags;

import org.pridara.duchinese.R;

import java.io.IOException;

public class AccountService {
    /**
     * Shared by deleteAccount and signOut. Starting either one cancels whichever of the two is
     * still pending, so this service has at most one of them in flight.
     */
    @Nullable private JsonNodeRequest accountRequest;
    /**
     * Held so that a repeated signIn cancels the earlier attempt before queueing a new one.
     * signUpRequest below works the same way for signUp.
     */
    @Nullable private JsonNodeRequest signInRequest;
    @Nullable private JsonNodeRequest signUpRequest;
    private UserManager user;
    private Context context;
    private RequestQueue requestQueue;

    /**
     * Result of delete, sign-in and sign-out. onError receives either the server's "error" text or
     * a text from a string resource.
     */
    public interface AuthCallback {
        void onSuccess();
        void onError(@Nullable String error);
    }

    /**
     * Sign-up result. On field errors the general error is null and emailError, passwordError or
     * both hold field-prefixed messages; otherwise only the general error is set.
     */
    public interface SignUpCallback {
        void onSuccess();
        void onError(
            @Nullable String error,
            @Nullable String emailError,
            @Nullable String passwordError
        );
    }

    /**
     * Package-private, so instances are created from within this package. The same UserManager
     * supplies the uuid and token for queries and the base JSON body for sign-in and sign-up.
     */
    AccountService(UserManager user, Context context, RequestQueue requestQueue) {
        this.user = user;
        this.context = context;
        this.requestQueue = requestQueue;
    }

    @NonNull
    public Request deleteAccount(final AuthCallback callback) {
        // This DELETE is built without a body, so the user is identified only by the uuid and
        // token query parameters.
        Uri.Builder uri = ApiClient.getInstance(context)
            .buildApiUri()
            .appendEncodedPath("users/delete");
        uri.appendQueryParameter("user[uuid]", user.getUuid());
        uri.appendQueryParameter("user[token]", user.getToken());

        // Cancels the pending account request so that a stale delete or sign-out does not report
        // to its callback after this one starts; Volley does not deliver responses for cancelled
        // requests.
        if (accountRequest != null) {
            accountRequest.cancel();
        }

        accountRequest = new JsonNodeRequest(
            Request.Method.DELETE,
            uri.toString(),
            new Response.Listener<JsonNode>() {
                @Override
                public void onResponse(JsonNode data) {
                    onDeleteSuccess(callback, data);
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    onDeleteError(callback, error);
                }
            }
        );

        requestQueue.add(accountRequest);
        return accountRequest;
    }

    @NonNull
    public Request signIn(final String email, String password, final AuthCallback callback) {
        Uri.Builder uri = ApiClient.getInstance(context)
            .buildApiUri()
            .appendEncodedPath("users/sign_in");
        // The body is {"user": {...}}. It starts from the node UserManager builds and adds email
        // and password on top, so these two keys replace any same-named keys it contained.
        ObjectNode node = JsonNodeFactory.instance.objectNode();
        ObjectNode userBody = user.buildUserNode();
        userBody.put("email", email);
        userBody.put("password", password);
        node.set("user", userBody);

        if (signInRequest != null) {
            signInRequest.cancel();
        }

        signInRequest = new JsonNodeRequest(
            Request.Method.POST,
            uri.toString(),
            node.toString(),
            new Response.Listener<JsonNode>() {
                @Override
                public void onResponse(JsonNode data) {
                    // Sign-in counts as successful only when the reply has a non-null email. A
                    // successful reply without one, or with a JSON null, is reported as the
                    // generic API error.
                    if (data.path("email").asText(null) != null) {
                        // prepareLocalData runs before onSuccess. Its result only decides whether
                        // traditional_hanzi is read, and onSuccess is called either way.
                        boolean success = SyncManager.getInstance(context)
                            .prepareLocalData(user, email, true);

                        // The hanzi preference is taken from the server only when local data was
                        // prepared, the release flag is on and the field is a real JSON boolean. A
                        // missing field or a string value leaves the current setting.
                        if (success && BooleanFlags.isReleaseOn()) {
                            JsonNode node = data.path("traditional_hanzi");
                            if (node.isBoolean()) {
                                user.setTraditionalHanzi(node.asBoolean());
                            }
                        }

                        callback.onSuccess();
                    } else {
                        callback.onError(context.getString(R.string.api_generic_error));
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Handle known errors
                    try {
                        // A parsable error body decides the message: its "error" text if present,
                        // otherwise the generic API error. The early return skips the network
                        // fallback below. If parsing yields null or throws IOException, the
                        // failure is reported as a network error.
                        JsonNode node = JsonNodeRequest.parseJson(error.networkResponse);
                        if (node != null) {
                            String errorMessage = node.path("error").asText(null);
                            if (errorMessage != null) {
                                callback.onError(errorMessage);
                            } else {
                                callback.onError(context.getString(R.string.api_generic_error));
                            }
                            return;
                        }
                    } catch (IOException e) {
                        // Do nothing
                    }
                    // Handle unknown error
                    callback.onError(context.getString(R.string.network_error));
                }
            }
        );

        requestQueue.add(signInRequest);
        return signInRequest;
    }

    @NonNull
    public Request signOut(final AuthCallback callback) {
        // Shares accountRequest with deleteAccount, so signing out cancels a pending delete and a
        // delete cancels a pending sign-out.
        Uri.Builder uri = ApiClient.getInstance(context)
            .buildApiUri()
            .appendEncodedPath("users/sign_out");
        uri.appendQueryParameter("user[uuid]", user.getUuid());
        uri.appendQueryParameter("user[token]", user.getToken());

        if (accountRequest != null) {
            accountRequest.cancel();
        }

        accountRequest = new JsonNodeRequest(
            Request.Method.DELETE,
            uri.toString(),
            new Response.Listener<JsonNode>() {
                @Override
                public void onResponse(JsonNode data) {
                    // Once the server accepts the sign-out, local data is prepared with a null
                    // email. The result is not checked before onSuccess.
                    SyncManager.getInstance(context).prepareLocalData(user, null, true);
                    callback.onSuccess();
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Handle known errors
                    try {
                        // Same parsing as in signIn. Only the fallback string differs: it names a
                        // sign-out connection error.
                        JsonNode node = JsonNodeRequest.parseJson(error.networkResponse);
                        if (node != null) {
                            String errorMessage = node.path("error").asText(null);
                            if (errorMessage != null) {
                                callback.onError(errorMessage);
                            } else {
                                callback.onError(context.getString(R.string.api_generic_error));
                            }
                            return;
                        }
                    } catch (IOException e) {
                        // Do nothing
                    }
                    // Handle unknown error
                    callback.onError(context.getString(R.string.sign_out_error_connection));
                }
            }
        );

        requestQueue.add(accountRequest);
        return accountRequest;
    }

    @NonNull
    public Request signUp(
        final String email,
        String password,
        boolean emailSubscribed,
        final SignUpCallback callback
    ) {
        // A POST to the users collection. The body mirrors signIn plus newsletter_enabled.
        Uri.Builder uri = ApiClient.getInstance(context).buildApiUri().appendEncodedPath("users");
        ObjectNode node = JsonNodeFactory.instance.objectNode();
        ObjectNode userBody = user.buildUserNode();
        userBody.put("email", email);
        userBody.put("password", password);
        userBody.put("newsletter_enabled", emailSubscribed);
        node.set("user", userBody);

        if (signUpRequest != null) {
            signUpRequest.cancel();
        }

        signUpRequest = new JsonNodeRequest(
            Request.Method.POST,
            uri.toString(),
            node.toString(),
            new Response.Listener<JsonNode>() {
                @Override
                public void onResponse(JsonNode data) {
                    // As in signIn, a non-null email marks success. The first sync starts only
                    // when prepareLocalData returns true, and onSuccess follows regardless.
                    if (data.path("email").asText(null) != null) {
                        SyncManager sync = SyncManager.getInstance(context);

                        if (sync.prepareLocalData(user, email, false)) {
                            sync.sync(null);
                        }

                        callback.onSuccess();
                    } else {
                        callback.onError(context.getString(R.string.api_generic_error), null, null);
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Handle known errors
                    try {
                        // Field errors come from an "errors" object of arrays, and only the first
                        // message of each array is used, prefixed with the field name. For
                        // example, {"errors":{"email":["is invalid","is too long"]}} gives
                        // emailError "Email is invalid" and passwordError null. A missing "errors"
                        // key gives a missing node, whose get returns null for both fields, so the
                        // generic error is reported.
                        JsonNode node = JsonNodeRequest.parseJson(error.networkResponse);
                        if (node != null) {
                            node = node.path("errors");
                            String emailError = null;
                            String passwordError = null;
                            JsonNode n;
                            String errorMessage;
                            n = node.get("email");
                            if (n != null) {
                                // path(0) on a non-array or an empty array yields a missing node,
                                // so asText(null) gives null and that field gets no message.
                                errorMessage = n.path(0).asText(null);
                                if (errorMessage != null) {
                                    emailError = "Email " + errorMessage;
                                }
                            }
                            n = node.get("password");
                            if (n != null) {
                                errorMessage = n.path(0).asText(null);
                                if (errorMessage != null) {
                                    passwordError = "Password " + errorMessage;
                                }
                            }
                            if (emailError != null || passwordError != null) {
                                callback.onError(null, emailError, passwordError);
                            } else {
                                callback.onError(
                                    context.getString(R.string.api_generic_error),
                                    null,
                                    null
                                );
                            }
                            return;
                        }
                    } catch (IOException e) {
                        // Do nothing
                    }
                    // Handle unknown error
                    callback.onError(context.getString(R.string.sign_up_error_connection), null, null);
                }
            }
        );

        // Sets a 20000 ms timeout with zero retries and a backoff multiplier of 1.0, so a sign-up
        // POST that times out is not sent again automatically. The other methods leave the policy
        // unchanged.
        signUpRequest.setRetryPolicy(
            new DefaultRetryPolicy(
                20000,
                0,
                1.0f
            )
        );
        requestQueue.add(signUpRequest);
        return signUpRequest;
    }

    /**
     * Ignores the response body. Any successful reply prepares local data with a null email and
     * then reports success.
     */
    private void onDeleteSuccess(AuthCallback callback, JsonNode data) {
        SyncManager.getInstance(context).prepareLocalData(user, null, true);
        callback.onSuccess();
    }

    /**
     * Same message choice as the inline handlers: the server "error" text, else the generic API
     * error. A body that is null or cannot be parsed reports the sync-status connection string
     * instead.
     */
    private void onDeleteError(AuthCallback callback, VolleyError error) {
        JsonNode node = null;

        try {
            node = JsonNodeRequest.parseJson(error.networkResponse);
        } catch (IOException e) {
            // Do nothing
        }

        if (node != null) {
            String errorMessage = node.path("error").asText(null);
            if (errorMessage != null) {
                callback.onError(errorMessage);
            } else {
                callback.onError(context.getString(R.string.api_generic_error));
            }
        } else {
            callback.onError(context.getString(R.string.sync_status_error_connection));
        }
    }
}
