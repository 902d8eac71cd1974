/*
 * One auth provider as read by Gson: getAuthHeaders turns its token into a bearer header,
 * appliesToUri tells whether a uri's host is within its domains, and refreshCredentials posts to
 * the refresh url and stores any new token it gets back. Every refresh outcome, including a
 * missing refresh url, ends in one local authProviderEvent broadcast with eventType FINISHED and a
 * success flag, so listeners are always told.
 */
package com.lanmetra.thechurchapp.auth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.HttpUtil;
import com.lanmetra.util.http.HttpCallback;
import com.lanmetra.util.http.HttpClient;
import com.lanmetra.util.http.HttpOptions;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One auth provider from the setup's "auth_providers": its id, its current access token, the url
 * that renews the token and the hosts the token is sent to.
 */
public class AuthProvider {

    /**
     * Sent as the eventType extra; only FINISHED is sent here.
     */
    public enum AuthEvent {
        NONE,
        FINISHED
    }

    @SerializedName("id")
    public String id;

    @SerializedName("token")
    private String token;

    @SerializedName("refresh_url")
    private String refreshUrl;

    @SerializedName("domains")
    private List<String> domains;

    public String getToken() {
        return token;
    }

    /**
     * An "Authorization: Bearer" header with the access token; empty while there is no token.
     */
    public List<Header> getAuthHeaders() {
        List<Header> headers = new ArrayList<Header>();
        // Only a null token leaves the list empty; an empty string still gives a header.
        if (token != null) {
            headers.add(new BasicHeader("Authorization", "Bearer " + token));
        }
        return headers;
    }

    /**
     * Whether the uri's host is one of this provider's domains or below one of them.
     */
    public boolean appliesToUri(Uri uri) {
        String host = (uri != null) ? uri.getHost() : null;
        if (host == null || domains == null) {
            return false;
        }
        for (String domain : domains) {
            // Host a.b.c matches domain b.c through the dotted suffix .b.c, and host b.c matches
            // by equality, both ignoring case; host ab.c does not match, because the dot is
            // required.
            if (host.equalsIgnoreCase(domain) || host.toLowerCase().endsWith("." + domain.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks the refresh url for a new access token with the app user's SAP token. The server may
     * narrow the login to the given provider ids; force asks for a full login rather than a
     * renewal. When done, a local "authProviderEvent" broadcast says FINISHED and whether it
     * succeeded.
     */
    public void refreshCredentials(Context context, List<String> providerIds, boolean force) {
        // Without a context the application instance sends the broadcast, so callers may pass
        // null.
        final Context broadcastContext = (context != null) ? context : TheChurchApp.getInstance();
        if (refreshUrl == null) {
            // Even with no refresh url the failure is broadcast, so listeners hear of it.
            sendFinished(broadcastContext, false);
            return;
        }

        JsonObject body = new JsonObject();
        body.addProperty("provider_id", id);
        body.addProperty("sap_token", ApplicationInstance.getCurrentInstance().getAppUser().getSapToken());
        body.addProperty("force", force);
        // provider_ids is left out when the list is null; an empty list sends an empty array.
        if (providerIds != null) {
            JsonArray ids = new JsonArray();
            for (String providerId : providerIds) {
                ids.add(providerId);
            }
            body.add("provider_ids", ids);
        }

        HttpOptions options = new HttpOptions();
        options.method = "POST";
        options.contentType = "application/json";
        // getBytes uses the platform default charset, which is UTF-8 on Android.
        options.body = body.toString().getBytes();

        new HttpClient(new HttpCallback() {
            @Override
            public void onResponse(byte[] data, int status, Map<String, String> headers) {
                String newToken = null;
                // Only a non-error status with a body is parsed; a body that is not JSON, or that
                // has no token, leaves newToken null.
                if (!HttpUtil.isErrorStatus(status) && data != null) {
                    try {
                        newToken = new JSONObject(new String(data)).optString("token", null);
                    } catch (JSONException e) {
                        newToken = null;
                    }
                }
                // A failed refresh keeps the old token, so getAuthHeaders still sends it.
                if (newToken != null) {
                    token = newToken;
                }
                // success is true only when a new token was stored.
                sendFinished(broadcastContext, newToken != null);
            }

            @Override
            public void onFailure(Exception e) {
                // A request failure broadcasts the same result as a bad response.
                sendFinished(broadcastContext, false);
            }
        }).execute(refreshUrl, null, options);
    }

    private void sendFinished(Context context, boolean success) {
        // Only receivers registered with LocalBroadcastManager for this action get it; it stays
        // inside the app process.
        Intent intent = new Intent("authProviderEvent");
        intent.putExtra("eventType", AuthEvent.FINISHED);
        intent.putExtra("success", success);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
