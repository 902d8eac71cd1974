/*
 * Reads only the sap_token field of a JSON object with Gson; any other fields in the JSON are
 * ignored.
 */
package com.lanmetra.thechurchapp.handlers.user;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * The app user from the setup's "app_user", holding the user's SAP token.
 */
public class AppUserHandler {
    @SerializedName("sap_token")
    private String sapToken;

    /**
     * A new Gson is made on each call; JSON without sap_token gives an instance whose token is
     * null.
     */
    public static AppUserHandler createWithJson(String json) {
        return new Gson().fromJson(json, AppUserHandler.class);
    }

    /**
     * Null when the user has no SAP token.
     */
    public String getSapToken() {
        return sapToken;
    }
}
