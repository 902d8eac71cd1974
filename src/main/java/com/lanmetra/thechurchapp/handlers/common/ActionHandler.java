package com.lanmetra.thechurchapp.handlers.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.databinding.BaseObservable;
import android.net.Uri;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.ApiClient;
import com.lanmetra.thechurchapp.api.ApiParser;
import com.lanmetra.thechurchapp.api.FeedCallback;
import com.lanmetra.thechurchapp.auth.AuthProvider;
import com.lanmetra.thechurchapp.auth.AuthProvider.AuthEvent;
import com.lanmetra.thechurchapp.dataObjects.TriggerData;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesManager;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesType;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.HttpUtil;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.adapters.NullSafeTypeAdapterFactory;
import com.lanmetra.util.http.HttpOptions;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A action handler represents a navigation or content action. The
 * <code>url</code> property (or the cached asset key) is used to load the
 * data for the action. The loaded data is parsed as JSON through Gson, or by
 * the handler's {@link ApiParser} when the data is not JSON.
 */
public class ActionHandler extends BaseObservable implements FeedCallback {
	public static final String TAG = "ActionHandler";

	/**
	 * Error responses whose body has at most this many characters fail without parsing. For
	 * example, an error status with the body "{}" (2 characters) fails, while a longer error body
	 * is still parsed.
	 */
	public static final int MIN_RESPONSE_CONTENT_LENGTH = 5;

	private static final String JSON_KEY_TYPE = "type";
	private static final String JSON_VALUE_CONTENT = "content";
	public static final String JSON_KEY_URL = "url";
	public static final String JSON_KEY_ID = "id";
    public static final String JSON_KEY_CONTENTURL = "contentUrl";
    public static final String JSON_KEY_HANDLER = "handler";

    @SerializedName(JSON_KEY_ID)
    @Expose public String identifier;

    @SerializedName(JSON_KEY_URL)
	@Expose protected Uri feedUri = null;

    @SerializedName(JSON_KEY_HANDLER)
    @Expose protected String handlerName = null;

    @SerializedName("assetKey")
	@Expose public String feedCacheKey = null;

	@Expose public HashMap<String, String> headers = null;

    @Expose public List<TriggerData> triggers;

	@Expose public String authProviderId;

    @Expose public List<String> authProviderIds;

	@Expose public String command;

	@Expose public JsonElement initData;

    public DataState dataState = DataState.NOT_LOADED;

	public boolean hasAttemptedAuthLogin = false;
	public boolean hasAttemptedAuthRefresh = false;
	public boolean isValidatingAuth = false;

	/**
	 * Registered only while an auth refresh is pending, and unregistered on the FINISHED event.
	 */
	private BroadcastReceiver AUTH_PROVIDER_RECEIVER = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onReceiveAuthEvent(intent);
		}
	};

	/**
	 * Creates an <code>ActionHandler</code> from a JSON object based on the
	 * <code>type</code> and other attributes.
	 *
	 * @param data
	 *            the JSON object
	 * @return the <code>ActionHandler</code> instance
	 */
	public static ActionHandler CreateHandler(JsonObject data) {
		// A "type" of "content" yields a ContentHandler, and any other or missing type yields a
		// NavigationHandler. Null input gives null.
		if (data != null) {

			if (JSON_VALUE_CONTENT.equals(StringUtils.getString(data, JSON_KEY_TYPE))) {
				return ContentHandler.CreateHandler(data);
			} else {
				return NavigationHandler.CreateHandler(data);
			}

		}

		return null;
	}

	/**
	 * Creates an <code>ActionHandler</code> by parsing JSON from the supplied
	 * string.
	 *
	 * @param json
	 *            the JSON data to parse for the handler.
	 * @return the handler, or null if none could be created.
	 */
	public static ActionHandler CreateHandler(String json) {
		// Expects a JSON array of handler objects. Any exception is swallowed, so malformed input
		// returns null. A handler created before a later failure is still returned.
		ActionHandler handler = null;

		try {
			// Parse JSON object.
			JsonArray items = new JsonParser().parse(json).getAsJsonArray();
			JsonObject data = null;
			// Stops at the first element that yields a handler, and data keeps pointing at that
			// element for the Gson pass below.
			for (int i = 0; i < items.size() && handler == null; i++) {
				data = items.get(i).getAsJsonObject();
				handler = CreateHandler(data);
			}

			if (handler != null) {
				GsonBuilder gsonBuilder = handler.createGsonBuilder();

				Gson gson = gsonBuilder.registerTypeAdapterFactory(
						SerializationFactory.FACTORY).create();

				// the registered instance creator fills the handler itself
				gson.fromJson(data, handler.getClass());
			}
		} catch (Exception e) {

		}

		return handler;
	}

	/**
	 * Creates a SAP action from the supplied URI.
	 * 
	 * @param uri
	 *            the URI representing the SAP action.
	 * @return an action item based on the URI, or null if none could be
	 *         created.
	 */
	public static ActionHandler createSapActionItem(Uri uri) {
		// The first path segment carries URL-safe Base64 of one or more comma-separated handler
		// objects, without enclosing brackets. Only a NavigationHandler result is returned.
		if (HttpUtil.isSapSchemeUri(uri) || HttpUtil.isSapLinkUri(uri)) {
			// get tuples parameter.
			String tuples = null;
			List<String> paths = uri.getPathSegments();
			if (paths != null && paths.size() > 0) {
				String template = paths.get(0);
				try {

					// A decoding error leaves tuples null, so null is returned.
					byte[] decodedBytes = Base64.decode(template, Base64.URL_SAFE);
					// Bytes are turned into text with the platform default charset.
					tuples = new String(decodedBytes);
				} catch (Exception e) {
				}
			}

			if (StringUtils.isNotEmpty(tuples)) {
				// Wraps the objects into an array for CreateHandler(String). For example,
				// {"a":1},{"b":2} becomes [{"a":1},{"b":2}].
				String actionString = String.format("[%s]", tuples);
				ActionHandler actionItem = null;
				try {
					actionItem = ActionHandler.CreateHandler(actionString);
				} catch (Exception e) {
				}

				if (actionItem != null
						&& actionItem instanceof NavigationHandler) {
					return actionItem;
				}
			}
		}

		return null;
	}

    @Override
    public void FeedLoadError(Exception ex) {
        if (ex != null) {
            ex.printStackTrace();
            Log.e(TAG, "Feed Load Error: " + ex.toString());
        }

        // Exceptions carry no failure reason, so they are always reported as FailureReason.NONE.
        loadDataFailed(FailureReason.NONE);
    }

	@Override
	public void FeedLoaded(String data, int httpStatus, Map<String, String> responseHeaders) {
        // The auth refresh starts before the error check below, so a short auth-failure body is
        // still reported as AUTH_FAILED while credentials refresh. responseHeaders must not be
        // null on this path.
        if (HttpUtil.isAuthFailure(httpStatus)) {
            if (StringUtils.isNotEmpty(authProviderId)) {
                List<String> serverProviderIds = null;
                String providerIds = responseHeaders.get("sap_login_provider_ids");
                if (StringUtils.isNotEmpty(providerIds)) {
                    // A header value of "a,b" becomes ["a", "b"]. An absent or empty header passes
                    // null.
                    serverProviderIds = Arrays.asList(providerIds.split(","));
                }

                refreshAuthCredentialsWithProviderIds(serverProviderIds, false);
            }
        }
        if (HttpUtil.isErrorStatus(httpStatus) && (data == null || data.length() <= MIN_RESPONSE_CONTENT_LENGTH)) {
            FailureReason reason = HttpUtil.isAuthFailure(httpStatus) ? FailureReason.AUTH_FAILED : FailureReason.NONE;

            loadDataFailed(reason);
            return;
        }

        boolean didParse = false;
        Exception error = null;
        try {
            // Non-JSON bodies need a parser from getParser(). This class returns none, so such
            // bodies end in FeedLoadError unless a subclass supplies a parser.
            if(StringUtils.isNotJson(data))
            {
                ApiParser apiParser = getParser();
                if(apiParser != null)
                {
                    apiParser.parse(data, this);
                    didParse = true;
                }
            }
            else
            {
                didParse = parseJson(data);
            }
        }
        catch (Exception ex) { error = ex; }
		if (didParse) {
			onParseCompleted();
		} else {
			// A generic exception is passed when nothing was thrown, for example when no parser
			// was available.
			this.FeedLoadError(error == null ? new Exception() : error);
		}
        // Observers are notified on both success and failure.
        notifyChange();
    }

    public GsonBuilder createGsonBuilder() {
		final ActionHandler handler = this;

        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
				.registerTypeAdapterFactory(BooleanTypeAdapter.FACTORY)
				.registerTypeAdapterFactory(ColorPaletteMapTypeAdapter.FACTORY)
				.registerTypeAdapterFactory(DateTypeAdapter.FACTORY)
				.registerTypeAdapterFactory(SapTypeAdapterFactory.FACTORY)
				.registerTypeAdapterFactory(ImageTypeAdapterFactory.FACTORY)
				.registerTypeAdapterFactory(NullSafeTypeAdapterFactory.FACTORY)
				.registerTypeAdapter(getClass(), new InstanceCreator() {
					@Override
					public Object createInstance(Type type) {
						return getHandler(type);
					}

					public ActionHandler getHandler(Type type) {
						return handler;
					}
				});
    }

	public int describeContents() {
		return 0;
	}

	/**
	 * Returns whether this handler is equal to the supplied handler.
	 *
	 * @param other
	 *            the handler to test for equality.
	 * @return whether the supplied handler is equal to this handler.
	 */
	public boolean equals(ActionHandler other) {
		// This overloads equals(Object) rather than overriding it, so collections and Object-typed
		// callers do not reach it. Classes must match exactly, and a null URI equals one whose
		// string is empty.
		boolean equals =
				other != null && this.getClass().equals(other.getClass())
				&& FormatUtil.equalsNullSafe(this.getHandlerName(), other.getHandlerName())
				&& FormatUtil.equalsNullSafe(this.getFeedSource(), other.getFeedSource())
				&& FormatUtil.equalsNullSafe(this.feedCacheKey, other.feedCacheKey);

		return equals;
	}

	/**
	 * Returns the feed source URL based on the URI.
	 *
	 * @return the feed source, or an empty string if there is no URI.
	 */
	public String getFeedSource() {
		return this.getFeedUri() != null ? this.getFeedUri().toString() : "";
	}

	/**
	 * Returns the feed URI.
	 *
	 * @return the feed URI
	 */
	public Uri getFeedUri() {
		return feedUri;
	}

	/**
	 * Returns the handler name
	 *
	 * @return the handler name
     */
	public String getHandlerName() {
		return handlerName;
	}

	/**
	 * Returns custom HTTP connection options, if any.
	 * <p>
	 * Override in derived classes to provide custom HTTP options
	 * (e.g. authorization headers).
	 *
	 * @return the HTTP connection options.
	 */
	public HttpOptions getHttpURLConnectionOptions() {
		// Null means no extra options. Options are built only when the provider for authProviderId
		// exists and applies to feedUri.
		HttpOptions options = null;

		AuthProvider authProvider = ApplicationInstance.getCurrentInstance().getAuthManager().getProvider(authProviderId);
		if (authProvider != null && authProvider.appliesToUri(feedUri)) {
			options = new HttpOptions();
			options.headers = authProvider.getAuthHeaders();
			options.headers = TheChurchApp.addAuthorizationHeader(options.headers);
		}

		return options;
	}

    public ApiParser getParser()
    {
        return null;
    }

	/**
	 * Return whether this handler has data.
	 *
	 * @return whether this handler has data.
	 */
	public boolean hasData() {
		return dataState == DataState.DOWNLOAD_COMPLETE;
	}

	/**
	 * Returns whether the user is authorized to use this handler.
	 *
	 * @return whether the user is authorized to use this handler.
	 */
	public boolean isAuthorized() {
		return ApplicationInstance.getCurrentInstance().getAuthManager().isAuthorized(authProviderId);
	}

	/**
	 * Load the data from the handler.
	 *
	 * @return whether the load operation succeeded.
	 */
	public boolean loadData() {
		// Needs either a URI or a cache key; with neither, the state becomes DOWNLOAD_FAILED.
		if (feedUri == null && feedCacheKey == null) {
			dataState = DataState.DOWNLOAD_FAILED;
			return false;
		}

		return this.loadData(feedUri != null ? feedUri.toString() : null);
	}

	protected boolean loadData(String url) {
		if (url == null && feedCacheKey == null) {
			dataState = DataState.DOWNLOAD_FAILED;
			return false;
		}

		// While DOWNLOADING, calls return true without starting a second load. DOWNLOAD_COMPLETE
		// returns true at once, and NOT_LOADED or DOWNLOAD_FAILED start a new load.
		if (dataState != DataState.DOWNLOADING) {
			// Feed already downloaded, do nothing.
			if (dataState == DataState.DOWNLOAD_COMPLETE) {
				return true;
			}

			// Set before the loader is called, so a re-entrant call sees DOWNLOADING.
			dataState = DataState.DOWNLOADING;
			ApiClient feedLoader = ApiClient.getInstance();
			// A cache key takes precedence over the URL.
			if (feedCacheKey != null) {
				feedLoader.loadCachedFeed(feedCacheKey, getHandlerName(), this);
			} else {
				feedLoader.loadFeedWithOptions(url, getHandlerName(), this, this.getHttpURLConnectionOptions());
			}
		}

		return true;
	}

	/**
	 * Set the handler state to download failed with a specific {@link FailureReason}.
     * Override this method to perform other actions.
	 *
	 * @param reason the reason for the failure
	 */
	public void loadDataFailed(FailureReason reason) {
		dataState = DataState.DOWNLOAD_FAILED;
	}

	/**
	 * After a successful refresh the data is reloaded, and the apps favorites list is refreshed
	 * when favorites are enabled. A failed refresh does nothing here.
	 */
	protected void onAuthRefreshSucceeded(boolean succeeded) {
		if (succeeded) {
			loadData();

			if (ApplicationInstance.getRootInstance().isFavoritesEnabled()) {
				FavoritesManager.getInstance().getHandler(
						FavoritesType.APPS).refresh();
			}
		}
	}

	/**
	 * Override to perform logic after the handler is parsed.
	 */
	protected void onParseCompleted() {
		dataState = DataState.DOWNLOAD_COMPLETE;
	}

	protected AuthEvent onReceiveAuthEvent(Intent intent) {
		// no provider configured
		if (ApplicationInstance.getCurrentInstance().getAuthManager().getPrimaryProvider() == null) {
			return AuthEvent.NONE;
		}

		// Only FINISHED is acted on; other events are returned unchanged.
		AuthEvent event = (AuthEvent) intent.getSerializableExtra("eventType");
		switch (event) {
			case FINISHED:
				isValidatingAuth = false;
				unregisterAuthReceiver();
				if (intent.getBooleanExtra("success", false)) {
					// Reset so loadData does not return early on DOWNLOAD_COMPLETE and fetches
					// again with the new credentials.
					dataState = DataState.NOT_LOADED;
					onAuthRefreshSucceeded(true);
				} else {
					// Data already loaded is kept; only a handler without data is marked as
					// failed.
					if (this.dataState != DataState.DOWNLOAD_COMPLETE) {
						this.loadDataFailed(FailureReason.AUTH_FAILED);
					}
					onAuthRefreshSucceeded(false);
				}
				break;

			default:
				break;
		}
		return event;
	}

	/**
	 * Parse data for this handler.
	 * @param json the JSON data
	 * @return whether parsing was successful.
     */
	public boolean parseJson(String json) {
		// Adds ParseFactory and SerializationFactory on top of createGsonBuilder and fills this
		// instance in place. Parse exceptions propagate to the caller.
		createGsonBuilder().registerTypeAdapterFactory(ParseFactory.FACTORY)
				.registerTypeAdapterFactory(SerializationFactory.FACTORY).create()
				.fromJson(json, this.getClass());

		return true;
	}


	public void readFromParcel(Parcel in) {
        // The handler name and feed URL, written first, are read by createParceledHandler.
        this.authProviderId = in.readString();
		List<String> sapProviderIds = new ArrayList<>();
		in.readStringList(sapProviderIds);
        // An empty list is read back as null.
        this.authProviderIds = sapProviderIds.size() > 0 ? sapProviderIds : null;
		this.feedCacheKey = in.readString();
        // Restores the state from its enum name; an unknown name throws.
        this.dataState = Enum.valueOf(DataState.class, in.readString());
    }

	public void refreshAuthCredentialsWithProviderIds(List<String> forcedProviderIds, boolean force) {
		// Allows at most one login attempt per handler. Once it has been tried, further calls
		// return immediately, and nothing in this class resets the flag.
		if (hasAttemptedAuthLogin) {
			return;
		}

		// a login is attempted when a refresh was already tried or there is no SAP token
		hasAttemptedAuthLogin = hasAttemptedAuthRefresh || !StringUtils.isNotEmpty(ApplicationInstance.getCurrentInstance().getAppUser().getSapToken());

		// Set even when no provider is found. For example, with a SAP token present, the first
		// auth failure only refreshes and the second one logs in.
		hasAttemptedAuthRefresh = true;

		// first, get the authentication provider for credentials
		AuthProvider provider = ApplicationInstance.getCurrentInstance().getAuthManager().getProvider(authProviderId);

		// no auth provider
		if (provider == null) {
			return;
		}

		// we want to know when the provider is done authenticating
		isValidatingAuth = true;
		// Registered before refreshCredentials, so the FINISHED broadcast is not missed.
		registerAuthReceiver();

		// force requests a login even on the first attempt.
		provider.refreshCredentials(null, forcedProviderIds, hasAttemptedAuthLogin || force);
	}

	protected void registerAuthReceiver() {
		LocalBroadcastManager.getInstance(TheChurchApp.getInstance()).registerReceiver(AUTH_PROVIDER_RECEIVER, new IntentFilter("authProviderEvent"));
	}

	public void setFeedUri(Uri feedUri) {
		this.feedUri = feedUri;
	}

	public void setHandlerName(String handlerName) {
		// Names are stored trimmed, so "  a " and "a" compare equal in equals.
		this.handlerName = handlerName != null ? handlerName.trim() : null;
	}

	/**
	 * Return/serialize the handler object as JSON.
	 *
	 * @return a JSON string representing the object.
	 */
	public String toJson() {
		// Writes only @Expose fields, without SerializationFactory.
		return createGsonBuilder().create().toJson(this);
	}

	protected void unregisterAuthReceiver() {
		LocalBroadcastManager.getInstance(TheChurchApp.getInstance()).unregisterReceiver(AUTH_PROVIDER_RECEIVER);
	}

	public void writeToParcel(Parcel out, int flags) {
		String feedUri = this.feedUri != null ? this.feedUri.toString() : null;
		out.writeString(handlerName);
		out.writeString(feedUri);
        out.writeString(authProviderId);
		out.writeStringList(authProviderIds);
		out.writeString(feedCacheKey);
        // Stored by name so it can be read back with valueOf.
        out.writeString(dataState.name());
    }

	/**
	 * The reason for a failure.
     */
	public enum FailureReason {
		AUTH_FAILED,
		DISABLED,
		EMPTY,
		NONE
	}

	/**
	 * The data state of this handler.
     */
	public enum DataState {
		/**
		 * The usual path is NOT_LOADED, then DOWNLOADING, then DOWNLOAD_COMPLETE or
		 * DOWNLOAD_FAILED. A failed handler may load again, and a successful auth refresh resets
		 * to NOT_LOADED.
		 */
		NOT_LOADED,
		DOWNLOADING,
		DOWNLOAD_COMPLETE,
		DOWNLOAD_FAILED,
	}
}
