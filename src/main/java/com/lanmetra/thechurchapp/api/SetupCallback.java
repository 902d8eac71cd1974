package com.lanmetra.thechurchapp.api;

/**
 * Told when an app setup has loaded (with the structure url) or has failed (the error may be null).
 */
public interface SetupCallback {
    void onSuccess(String structureUrl);

    void onError(Exception e);
}
