/*
 * Keeps the instance's auth providers, replaced as a whole by each load from a JSON array, and
 * answers lookups by id, the authorization check and the primary provider.
 */
package com.lanmetra.thechurchapp.auth;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanmetra.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The auth providers of one app instance, parsed from the setup's "auth_providers".
 */
public class AuthManager {
    /**
     * Empty until load runs, so lookups find nothing and getPrimaryProvider returns null.
     */
    private List<AuthProvider> providers = new ArrayList<AuthProvider>();

    public void load(String providersJsonArray) {
        // Gson fills each AuthProvider through its SerializedName fields, and the previous list is
        // dropped.
        providers = new Gson().fromJson(providersJsonArray, new TypeToken<ArrayList<AuthProvider>>() {}.getType());
    }

    /**
     * Null when the id is null or no provider has it.
     */
    public AuthProvider getProvider(String id) {
        if (id != null) {
            for (AuthProvider provider : providers) {
                // Ids are compared exactly and with case; with duplicate ids the first one wins.
                if (id.equals(provider.id)) {
                    return provider;
                }
            }
        }
        return null;
    }

    /**
     * A handler without a provider id needs no authorization; one with an id needs that provider
     * to hold a token.
     */
    public boolean isAuthorized(String id) {
        // Null and empty ids both count as needing no authorization.
        if (!StringUtils.isNotEmpty(id)) {
            return true;
        }
        AuthProvider provider = getProvider(id);
        // An unknown id, or a provider whose token is null or empty, is not authorized.
        return provider != null && StringUtils.isNotEmpty(provider.getToken());
    }

    /**
     * The provider to use: the first one configured, or null when there is none.
     */
    public AuthProvider getPrimaryProvider() {
        return providers.isEmpty() ? null : providers.get(0);
    }
}
