/*
 * Holds an item's subtitle, actions and images alongside the inherited title, and copies them onto
 * a ButtonItem. Credential refreshes are attempted only for a user who has a sap token. Once
 * attempted, they are not repeated while the flag stays set.
 */
package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.auth.AuthProvider;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Content handler whose title, subtitle, actions and images can be merged into a ButtonItem.
 */
public class ItemContentHandler extends ContentHandler {

    @Expose
    public ArrayList<ActionHandler> actions;
    @Expose
    public String subtitle;

    @Expose
    public ImageSet images;

    /**
     * A field overwrites the item only if it is a non-empty string or list, or a non-null image
     * set. Blank values here therefore keep what the item already has. The actions list and the
     * image set are assigned by reference, not copied.
     */
    public void mergeInto(ButtonItem item) {
        if(item == null){
            return;
        }
        if(this.title != null && !this.title.isEmpty()) {
            item.title = this.title;
        }
        if(this.subtitle != null && !this.subtitle.isEmpty()) {
            item.subtitle = this.subtitle;
        }
        if(this.actions != null && !this.actions.isEmpty()) {
            item.actions = this.actions;
        }
        if(this.images != null) {
            item.images = this.images;
        }
    }


    /**
     * The flag is set only after a non-empty token is found, so calls made without a token can
     * retry later. Once the flag is set, a missing provider also stops further attempts. The
     * provider is looked up by the inherited authProviderId, while the given id list is passed to
     * refreshCredentials. The auth receiver is registered before the refresh starts.
     */
    @Override
    public void refreshAuthCredentialsWithProviderIds(List<String> authProviderIds, boolean overrideExisting) {
        /*
         * Only refresh the credentials when the user has a sap token.
         */
        if (!hasAttemptedAuthRefresh) {
            String sapToken = ApplicationInstance.getCurrentInstance().getAppUser().getSapToken();
            if (StringUtils.isNotEmpty(sapToken)) {
                hasAttemptedAuthRefresh = true;

                AuthProvider authProvider = ApplicationInstance.getCurrentInstance().getAuthManager().getProvider(authProviderId);
                if (authProvider == null)
                    return;

                isValidatingAuth = true;

                registerAuthReceiver();
                authProvider.refreshCredentials(null, authProviderIds, false);
            }
        }
    }
}
