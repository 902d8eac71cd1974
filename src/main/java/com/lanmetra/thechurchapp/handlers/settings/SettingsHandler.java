/*
 * Loads and uploads the settings screen's data. Parsing fills tableRows, and onParseCompleted then
 * reads the master switch into itemsEnabled. The edits the user makes flag individual Setting
 * objects, and uploadSettings collects the flagged ones into a single JSON object and clears their
 * flags. getAssociatedAppHandler and itemsEnabled both search the same rows for the MASTER
 * feature. When the handler is restored from a parcel it has no rows, so readFromParcel sets it
 * back to NOT_LOADED and the feed is loaded again.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.StringUtils;

import java.util.List;

/**
 * The settings screen (handler "settings"). Its feed is JSON: {"rows": [row, ...]} with rows as
 * SettingsRow reads them. Changed values are posted back to the same URL as one JSON object,
 * {"key": value, ...}.
 */
public class SettingsHandler extends NavigationHandler {

    /**
     * Creates settings handlers through NavigationHandler's shared ParcelCreator.
     */
    public static final Parcelable.Creator<NavigationHandler> CREATOR = new NavigationHandler.ParcelCreator();

    /**
     * Not written to parcels: a handler rebuilt from a parcel loads its rows again.
     */
    @Expose(serialize = false) @SerializedName("rows") public List<SettingsRow> tableRows;

    /**
     * The master switch's state; true when there is no master switch.
     */
    public boolean itemsEnabled = true;

    @Override
    public GsonBuilder createGsonBuilder() {
        // Keeps the base builder's setup and adds SettingsRowTypeAdapter.FACTORY for this
        // handler's parsing.
        return super.createGsonBuilder().registerTypeAdapterFactory(SettingsRowTypeAdapter.FACTORY);
    }

    @Override
    public Class<?> getTargetActivityClass() {
        return SettingsActivity.class;
    }

    /**
     * The same screen inside another activity (e.g. as a tab), with the header in the list.
     */
    @Override
    public HandlerFragment getFragment() {
        return new SettingsFragment(this);
    }

    @Override
    protected void onParseCompleted() {
        // Reset first so that reparsing a feed that no longer has a master switch does not keep an
        // old false.
        itemsEnabled = true;
        if (tableRows != null) {
            for (SettingsRow row : tableRows) {
                // If several rows are master switches, the last one wins: rows [master on, master
                // off] leave itemsEnabled false.
                if (row != null && row.setting instanceof BooleanSetting && row.setting.featureType == Setting.FeatureType.MASTER) {
                    itemsEnabled = ((BooleanSetting) row.setting).getBooleanValue();
                }
            }
        }
        // The superclass runs only after itemsEnabled is settled, so anything it sets off sees the
        // new state.
        super.onParseCompleted();
    }

    /**
     * The app these settings belong to: the one the master switch names, else the current app.
     */
    public AppHandler getAssociatedAppHandler() {
        String appKey = null;
        if (tableRows != null) {
            for (SettingsRow row : tableRows) {
                if (row != null && row.setting != null && row.setting.featureType == Setting.FeatureType.MASTER) {
                    // As in onParseCompleted, the last master row wins, and its appKey may be
                    // null.
                    appKey = row.setting.appKey;
                }
            }
        }

        // An appKey with no registered instance falls back to the current app instead of returning
        // null.
        if (appKey != null && ApplicationInstance.hasInstanceForKey(appKey)) {
            return ApplicationInstance.getInstance(appKey);
        }
        return ApplicationInstance.getCurrentInstance();
    }

    /**
     * Posts the values changed since the last upload, through the upload queue (kept while
     * offline). Nothing is sent when nothing changed.
     */
    public void uploadSettings() {
        // Without parsed rows there is nothing that could have changed.
        if (tableRows == null) return;

        JsonObject values = new JsonObject();
        for (SettingsRow row : tableRows) {
            // Walks row.settings rather than row.setting; SettingsRow.commonSetup copies a lone
            // setting into that list so it is included.
            if (row == null || row.settings == null) continue;
            for (Setting setting : row.settings) {
                if (setting != null && setting.changed && setting.key != null) {
                    values.add(setting.key, setting.getJsonValue());
                    // The flag is cleared as soon as the value is collected, so calling again
                    // without new edits builds an empty object and sends nothing.
                    setting.changed = false;
                }
            }
        }

        String url = getFeedSource();
        if (values.size() == 0 || StringUtils.isEmpty(url)) return;

        // The third argument is built from the feed URL, so every settings upload for the same
        // feed carries the same "settings:" key.
        AsyncDataUploader.upload(url, values.toString(), "settings:" + url, 3);
    }

    @Override
    public void readFromParcel(Parcel in) {
        // tableRows is not written to the parcel, so after restoring it is null and the NOT_LOADED
        // state makes the screen load its rows again.
        super.readFromParcel(in);
        if (tableRows == null) {
            dataState = DataState.NOT_LOADED;
        }
    }
}
