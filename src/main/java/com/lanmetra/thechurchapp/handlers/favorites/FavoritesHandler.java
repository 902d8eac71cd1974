/*
 * Keeps one kind of favorite (apps, media items or media series) in sync with a remote service
 * through the TableHandler feed loading. add, remove and refresh each record a pending action type
 * and object, set state to ACTION_PENDING and call loadData. updateServiceUrl then picks the URL,
 * and getHttpURLConnectionOptions picks the HTTP method and body. Results come back through
 * FeedLoaded, FeedLoadError, onAuthRefreshSucceeded or onParseCompleted, and each of these ends in
 * onPendingActionRequestFinished. That method shows toasts, updates push registration and the
 * default app for app favorites, broadcasts REFRESHED after a refresh, and follows every add or
 * remove with a refresh so tableRows matches the server.
 */
package com.lanmetra.thechurchapp.handlers.favorites;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.ApiClient;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.awakeningyouth.R;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.HttpUtil;
import com.lanmetra.util.PushUtil;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.TriggerActionManager;
import com.lanmetra.util.http.HttpOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class FavoritesHandler extends TableHandler {
    private static final String TAG = "FavoritesHandler";
    /**
     * EVENT_TAG is the local broadcast action. EVENT_TYPE is the extra key that holds a
     * FavoriteEventType.
     */
    public static final String EVENT_TAG = "favoritesEvent";
    public static final String EVENT_TYPE = "eventType";
    private static final String KEY_TYPE = "type";
    private static final String KEY_RESOURCE_ID = "resource_id";
    private static final String KEY_IS_HOME = "is_home";
    private static final String KEY_APP = "app";
    private static final String KEY_FILTER_MEDIA_ITEM = "media-item";
    private static final String KEY_FILTER_MEDIA_SERIES = "media-series";

    /**
     * Load errors are retried this many times, so a request is sent at most four times before it
     * fails.
     */
    private static final int MAX_RETRY_COUNT = 3;

    // region Public Enums

    public enum FavoriteEventType {
        NONE,
        REFRESHED
    }

    // endregion

    // region Member Variables

    public HandlerState state = HandlerState.UNKNOWN;

    private String baseUrl = null;
    private FavoritesType favoritesType = FavoritesType.UNKNOWN;

    /**
     * Describes the one action in flight. add and remove only start from READY_FOR_ACTION, so a
     * second action never overwrites an active one.
     */
    private ActionType pendingActionType = ActionType.UNKNOWN;
    private Object pendingActionObject;
    private int pendingActionRetryCount = 0;
    private int prevHomeUploadAttemptCount = 0;

    // endregion

    // region Constructor(s)

    public FavoritesHandler(FavoritesType type) {
        this.handlerName = "favorites";
        this.baseUrl = ApplicationInstance.getRootInstance().getFavoritesUrl();
        this.favoritesType = type;
        // The handler starts ready even when favorites are disabled. In that case loadData
        // finishes each action at once without a request.
        this.state = HandlerState.READY_FOR_ACTION;
        // Logs which settings are missing. With both missing, the log reads "Favorites disabled:
        // Missing favorites_url and auth_providers".
        if (!ApplicationInstance.getRootInstance().isFavoritesEnabled()) {
            // Check if favorites are not supported and build a reason to print
            List<String> reasons = new ArrayList<>();
            if (ApplicationInstance.getRootInstance().getFavoritesUrl() == null) {
                reasons.add("favorites_url");
            }
            if (ApplicationInstance.getRootInstance().getAuthManager().getPrimaryProvider() == null) {
                reasons.add("auth_providers");
            }
            Log.d(TAG, String.format("Favorites disabled: Missing %s", TextUtils.join(" and ", reasons)));
        }
    }

    // endregion

    private String getCurrentFilterName() {
        // Gives the filter[type] value for the refresh URL. UNKNOWN gives an empty filter value.
        switch (favoritesType) {
            case APPS:
                return KEY_APP;
            case MEDIA_ITEMS:
                return KEY_FILTER_MEDIA_ITEM;
            case MEDIA_SERIES:
                return KEY_FILTER_MEDIA_SERIES;
            default:
                return "";
        }
    }

    private String getMessage(Object object, ActionType action) {
        // Adding or removing the default app shows no toast.
        if ((object instanceof AppHandler) && ApiClient.isDefaultApp((AppHandler) object)) {
            return null;
        }

        String resource = getNameForObject(object);
        if (resource != null) {
            // REMOVE uses the "removed" format and any other action uses the "added" format, with
            // the object's display name filled in.
            int stringId = action == ActionType.REMOVE
                    ? R.string.favorites_item_removed_format
                    : R.string.favorites_item_added_format;
            String format = TheChurchApp.getInstance().getString(stringId);
            return String.format(format, resource);
        }

        return null;
    }

    private String getNameForObject(Object object) {
        if (object instanceof AppHandler) {
            AppHandler handler = (AppHandler) object;
            // An AppHandler has a name only when an instance is registered for its appKey.
            // Otherwise no toast is shown.
            if (ApplicationInstance.hasInstanceForKey(handler.appKey)) {
                return ApplicationInstance.getInstance(handler.appKey).getTitle();
            }
        } else if (object instanceof TableRow) {
            return ((TableRow) object).getName();
        }
        return null;
    }

    private byte[] getPayloadForPendingAction() {
        byte[] body = null;
        // Only ADD sends a body. REMOVE and REFRESH return null.
        if (pendingActionType == ActionType.ADD) {
            Object object = pendingActionObject;
            JsonObject payload = new JsonObject();
            // The fields are filled only when the object is an ApplicationInstance. Any other
            // object sends the empty JSON object "{}".
            if (object instanceof ApplicationInstance) {
                AppHandler app = ((AppHandler) object);
                payload.add(KEY_TYPE, new JsonPrimitive(KEY_APP));
                payload.add(KEY_RESOURCE_ID, new JsonPrimitive(app.appKey));
                payload.add(KEY_IS_HOME, new JsonPrimitive(new Boolean(ApiClient.isDefaultApp(app))));
            }

            // String.getBytes uses the platform default charset, which is UTF-8 on Android.
            body = payload.toString().getBytes();
        }
        return body;
    }

    private String getResourceIdForObject(Object object) {
        // If this is a row, check if it has an underlying AppHandler
        if (object instanceof TableRow) {
            ActionHandler actionHandler = ((TableRow) object).getHandler();
            if (actionHandler != null && actionHandler instanceof AppHandler) {
                object = actionHandler;
            }
        }

        if (object instanceof AppHandler) {
            return ((AppHandler) object).appKey;
        }
        if (object instanceof TableRow) {
            return ((TableRow) object).sapId;
        }
        return null;
    }

    private String getServiceUrlForObject(Object object) {
        // Finds the stored row with the same resource id, ignoring case, and builds the URL from
        // that row's sapId. For example, a row with sapId "42" gives "<baseUrl>/42". Returns null
        // when the id is null, nothing matches or no rows are loaded.
        String resourceId = getResourceIdForObject(object);
        if (tableRows != null) {
            for (TableRow row : tableRows) {
                String rowId = getResourceIdForObject(row);
                if (rowId != null && rowId.equalsIgnoreCase(resourceId) && row.sapId != null) {
                    return String.format("%s/%s", baseUrl, row.sapId);
                }
            }
        }
        return null;
    }

    /**
     * A linear scan over tableRows that ignores case. It is false when no rows are loaded.
     */
    private boolean hasResourceId(String resourceId) {
        if (resourceId == null) return false;

        if (tableRows != null) {
            for (TableRow row : tableRows) {
                String rowId = getResourceIdForObject(row);
                if (rowId != null && rowId.equalsIgnoreCase(resourceId)) return true;
            }
        }
        return false;
    }

    private void onPendingActionRequestFinished() {
        // Clears the inherited hasAttemptedAuthLogin flag at the end of every action.
        hasAttemptedAuthLogin = false;
        if (state == HandlerState.ACTION_PENDING) {
            if (favoritesType == FavoritesType.APPS) {
                if (pendingActionType == ActionType.ADD || pendingActionType == ActionType.REMOVE || pendingActionType == ActionType.REFRESH) {
                    // Push changes apply to the current instance unless the pending object is
                    // itself an AppHandler. A refresh has no object, so it always targets the
                    // current instance.
                    AppHandler homeHandler = ApplicationInstance.getCurrentInstance();
                    if (pendingActionObject instanceof AppHandler) {
                        homeHandler = (AppHandler) pendingActionObject;
                    }

                    if (pendingActionType == ActionType.REMOVE) {
                        PushUtil.unregisterPush(homeHandler);
                    } else {
                        PushUtil.registerPushIfSupported(homeHandler);
                    }
                }
            }

            if (pendingActionType == ActionType.ADD || pendingActionType == ActionType.REMOVE) {
                String message = getMessage(pendingActionObject, pendingActionType);
                if (StringUtils.isNotEmpty(message)) {
                    AppUtil.showToastWithAppContext(message);
                }
            } else if (pendingActionType == ActionType.REFRESH) {
                // After a successful app refresh, triggers resume and permission metrics are
                // uploaded. The REFRESHED broadcast that rebuilds FavoritesAdapter is sent for
                // every type.
                if (favoritesType == FavoritesType.APPS) {
                    TriggerActionManager.getInstance().resumeTriggers();
                    AsyncDataUploader.getInstance().uploadPermissionMetrics();
                }

                // Broadcast event
                Intent intent = new Intent(EVENT_TAG);
                intent.putExtra(EVENT_TYPE, FavoriteEventType.REFRESHED);
                LocalBroadcastManager.getInstance(TheChurchApp.getInstance()).sendBroadcast(intent);
            }
        } else if ((state == HandlerState.ERROR_DEFAULT || state == HandlerState.ERROR_AUTH)) {
            if (pendingActionType == ActionType.ADD || pendingActionType == ActionType.REMOVE) {
                String message = TheChurchApp.getInstance().getString(R.string.error_favorites_update);
                AppUtil.showToastWithAppContext(message);
            }
        }
        // The object is cleared before the follow-up refresh, so that refresh and its push step
        // fall back to the current instance.
        pendingActionObject = null;

        // Add and remove, whether they succeeded or failed, go back to READY_FOR_ACTION so refresh
        // accepts them, then reload the list. pendingActionType keeps its value until refresh
        // replaces it.
        if (pendingActionType == ActionType.ADD || pendingActionType == ActionType.REMOVE) {
            state = HandlerState.READY_FOR_ACTION;
            refresh();
        } else if (favoritesType == FavoritesType.APPS && state == HandlerState.ACTION_PENDING && pendingActionType == ActionType.REFRESH) {
            state = HandlerState.READY_FOR_ACTION;
            AppHandler homeHandler = getHomeHandler();
            String key = ApiClient.getDefaultAppKey();

            // Check if the user's home favorite is missing or different
            if (tableRows != null && tableRows.size() > 0 && homeHandler != null && !ApiClient.isDefaultApp(homeHandler)) {
                // Set the favorited home app as the new default
                prevHomeUploadAttemptCount = 0;
                ApiClient.setDefaultApp(homeHandler);
            } else {
                int count = tableRows != null ? tableRows.size() : 0;

                // Upload the current app as the home favorite when nothing else defines a default
                if (!ApiClient.isDefaultAppLocked()
                        && !ApplicationInstance.getCurrentInstance().isLaunchedFromNetworkApp()
                        && !ApplicationInstance.getCurrentInstance().isContainerApp()
                        && !StringUtils.isNotEmpty(key)) {
                    prevHomeUploadAttemptCount = 0;
                    ApiClient.setDefaultApp(ApplicationInstance.getCurrentInstance());
                } else if (tableRows != null && tableRows.size() > 0) {
                    prevHomeUploadAttemptCount = 0;
                }
            }

            // Triggers are dispatched only when no showcase is active.
            if (ApplicationInstance.getRootInstance().activeShowcaseHandler == null && state == HandlerState.READY_FOR_ACTION) {
                ApplicationInstance.getCurrentInstance().dispatchTriggers();
            }
        } else {
            // Failed refreshes and successful refreshes of non-app types end here, with no pending
            // action and the handler ready again.
            pendingActionType = ActionType.NONE;
            state = HandlerState.READY_FOR_ACTION;
        }
    }

    private void updateServiceUrl() {
        String url;
        // REFRESH lists one type, for example "<baseUrl>?filter[type]=media-item" for MEDIA_ITEMS.
        // ADD targets the existing item URL when the object is already a favorite and baseUrl
        // otherwise. REMOVE targets the item URL. Any other type returns early and leaves feedUri
        // unchanged.
        switch (pendingActionType) {
            case REFRESH:
                url = String.format("%s?filter[type]=%s", baseUrl, getCurrentFilterName());
                break;
            case ADD:
                url = hasResource(pendingActionObject) ? getServiceUrlForObject(pendingActionObject) : baseUrl;
                break;
            case REMOVE:
                url = getServiceUrlForObject(pendingActionObject);
                break;
            default:
                return;
        }
        feedUri = StringUtils.toUri(TAG, url);
    }

    @Override
    public void FeedLoadError(Exception e) {
        super.FeedLoadError(e);

        // Each load error uses up one retry and reloads the same action. The fourth failure in a
        // row sets ERROR_DEFAULT and ends the action.
        if (pendingActionRetryCount < MAX_RETRY_COUNT) {
            pendingActionRetryCount++;
            dataState = DataState.NOT_LOADED;
            loadData();
        } else {
            state = HandlerState.ERROR_DEFAULT;
            onPendingActionRequestFinished();
        }
    }

    @Override
    public void FeedLoaded(String jsonString, int httpStatusCode, Map<String, String> headers) {
        // An auth failure with a known provider refreshes credentials for the providers named in
        // the comma-separated header, for example "a,b" gives [a, b], or null when the header is
        // missing. The result arrives in onAuthRefreshSucceeded.
        if (HttpUtil.isAuthFailure(httpStatusCode) && StringUtils.isNotEmpty(authProviderId)) {
            String authHeader = headers.get("sap_login_provider_ids");
            List<String> providers = null;
            if (StringUtils.isNotEmpty(authHeader)) {
                providers = Arrays.asList(authHeader.split(","));
            }
            refreshAuthCredentialsWithProviderIds(providers, false);
        } else if (httpStatusCode >= 400) {
            // Other 4xx and 5xx responses fail at once without a retry.
            pendingActionRetryCount = MAX_RETRY_COUNT;
            state = HandlerState.ERROR_DEFAULT;
            onPendingActionRequestFinished();
        } else if (pendingActionType == ActionType.ADD || pendingActionType == ActionType.REMOVE) {
            // Add and remove responses are not parsed. The refresh that follows reloads the list.
            onPendingActionRequestFinished();
        } else {
            // Refresh responses are parsed by the superclass, and onParseCompleted then ends the
            // action.
            super.FeedLoaded(jsonString, httpStatusCode, headers);
        }
    }

    public void add(Object object) {
        // Ignored unless the handler is ready. Nothing is queued, so an add made during another
        // action is lost.
        if (state == HandlerState.READY_FOR_ACTION) {
            pendingActionRetryCount = 0;
            state = HandlerState.ACTION_PENDING;
            pendingActionType = ActionType.ADD;
            pendingActionObject = object;
            dataState = DataState.NOT_LOADED;
            loadData();
        }
    }

    /**
     * If several rows are marked home, the last one in the list wins.
     */
    public AppHandler getHomeHandler() {
        AppHandler homeApp = null;
        if (tableRows != null) {
            for (TableRow row : tableRows) {
                if (row.getHandler() instanceof AppHandler && ((AppHandler) row.getHandler()).isHome) {
                    homeApp = (AppHandler) row.getHandler();
                }
            }
        }
        return homeApp;
    }

    @Override
    public HttpOptions getHttpURLConnectionOptions() {
        HttpOptions options = super.getHttpURLConnectionOptions();
        switch (pendingActionType) {
            case ADD:
                options.contentType = "application/json";
                // Uses the same check as updateServiceUrl: PATCH the existing item URL, or POST to
                // baseUrl for a new favorite.
                options.method = hasResource(pendingActionObject) ? "PATCH" : "POST";
                options.body = getPayloadForPendingAction();
                break;
            case REMOVE:
                options.method = "DELETE";
                break;
            // REFRESH keeps the superclass defaults.
            default:
                break;
        }
        return options;
    }

    public boolean hasResource(Object object) {
        return hasResourceId(getResourceIdForObject(object));
    }

    @Override
    public boolean loadData() {
        // When favorites are disabled, no request is sent and the pending action ends at once with
        // its current state.
        if (ApplicationInstance.getRootInstance().isFavoritesEnabled()) {
            // The primary provider's id is stored on each load so that the auth-failure check in
            // FeedLoaded sees it.
            authProviderId = ApplicationInstance.getRootInstance().getAuthManager().getPrimaryProvider().id;
            // feedUri is updated for the current action before the superclass load starts.
            updateServiceUrl();
            return super.loadData();
        } else {
            onPendingActionRequestFinished();
            return true;
        }

    }

    @Override
    protected void onAuthRefreshSucceeded(boolean success) {
        // A successful credential refresh resends the same pending action. A failure sets
        // ERROR_AUTH and ends it.
        if (success) {
            dataState = DataState.NOT_LOADED;
            loadData();
        } else {
            state = HandlerState.ERROR_AUTH;
            onPendingActionRequestFinished();
        }
    }

    @Override
    protected void onParseCompleted() {
        // The rows are parsed before the action ends, so the default-app logic and the REFRESHED
        // listeners see the new list.
        super.onParseCompleted();
        onPendingActionRequestFinished();
    }

    @Override
    public boolean parseJson(String jsonString) {
        // A missing or very short body, such as "[]" or "{}", clears the rows before parsing, so
        // an emptied favorites list does not keep the old rows. Always returns true.
        if (this.tableRows != null && (jsonString == null || jsonString.length() <= 5)) {
            this.tableRows = null;
        }
        super.parseJson(jsonString);
        return true;
    }

    public void refresh() {
        // A refresh starts only from NONE, READY_FOR_ACTION or UNKNOWN. It is ignored while
        // another action is pending or the state is an error.
        switch (state) {
            case NONE:
            case READY_FOR_ACTION:
            case UNKNOWN:
                pendingActionRetryCount = 0;
                pendingActionType = ActionType.REFRESH;
                state = HandlerState.ACTION_PENDING;
                dataState = DataState.NOT_LOADED;
                loadData();
                break;
            default:
                break;
        }
    }

    public void remove(Object object) {
        // Works like add: it runs only when the handler is ready, and the DELETE goes to the item
        // URL found in the loaded rows.
        if (state == HandlerState.READY_FOR_ACTION) {
            pendingActionRetryCount = 0;
            pendingActionType = ActionType.REMOVE;
            pendingActionObject = object;
            state = HandlerState.ACTION_PENDING;
            dataState = DataState.NOT_LOADED;
            loadData();
        }
    }
}
