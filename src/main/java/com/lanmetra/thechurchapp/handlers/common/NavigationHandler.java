/*
 * Base class for handlers that open a screen, plus the registry that turns a handler name into its
 * subclass. CreateHandler looks the name up in HANDLER_CLASSES and instantiates that class.
 * navigate puts the handler into an intent as a Parcelable, together with its extras. The
 * receiving screen rebuilds it through CREATOR, which reads the name and feed URL first and then
 * calls readFromParcel. The class also keeps a queue of actions waiting for MainActivity, shared
 * through TheChurchApp.pendingHandlers and guarded by a lock on that list.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.handlers.browser.ExternalBrowserHandler;
import com.lanmetra.thechurchapp.handlers.browser.InternalBrowserHandler;
import com.lanmetra.thechurchapp.handlers.detail.MediaDetailHandler;
import com.lanmetra.thechurchapp.handlers.eventDetail.EventDetailHandler;
import com.lanmetra.thechurchapp.handlers.notes.NoteHandler;
import com.lanmetra.thechurchapp.handlers.notes.NoteListHandler;
import com.lanmetra.thechurchapp.handlers.notification.NotificationHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler;
import com.lanmetra.thechurchapp.handlers.settings.SettingsHandler;
import com.lanmetra.thechurchapp.handlers.system.LocationSettingsHandler;
import com.lanmetra.thechurchapp.handlers.system.PhoneHandler;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A handler that leads to a screen: an activity of its own ({@link #getTargetActivityClass()}),
 * or its fragment ({@link #getFragment()}) shown by {@link FragmentHostActivity}. It travels to
 * that screen as the Parcelable extra {@link #KEY_HANDLER_PARCEL}.
 */
public class NavigationHandler extends ActionHandler implements Parcelable {
    public static final String TAG = "NavigationHandler";
    public static final String KEY_HANDLER_PARCEL = "keyHandlerParcel";

    /**
     * Handler names and the classes they create, in lookup order. A class created without a
     * name gets the first name mapped to it, so a parcel can rebuild it.
     */
    private static final Map<String, Class<? extends NavigationHandler>> HANDLER_CLASSES = new LinkedHashMap<>();

    static {
        HANDLER_CLASSES.put("table", TableHandler.class);
        HANDLER_CLASSES.put("noteList", NoteListHandler.class);
        HANDLER_CLASSES.put("note", NoteHandler.class);
        HANDLER_CLASSES.put("settings", SettingsHandler.class);
        HANDLER_CLASSES.put("mediaDetail", MediaDetailHandler.class);
        HANDLER_CLASSES.put("eventDetail", EventDetailHandler.class);
        // Both audio and video map to PlaylistHandler, and the constructor's scan stops at the
        // first match, so a PlaylistHandler built without a name is called audio.
        HANDLER_CLASSES.put("audio", PlaylistHandler.class);
        HANDLER_CLASSES.put("video", PlaylistHandler.class);
        HANDLER_CLASSES.put("internalBrowser", InternalBrowserHandler.class);
        HANDLER_CLASSES.put("externalBrowser", ExternalBrowserHandler.class);
        HANDLER_CLASSES.put("phone", PhoneHandler.class);
        HANDLER_CLASSES.put("locationSettings", LocationSettingsHandler.class);
        HANDLER_CLASSES.put("notification", NotificationHandler.class);
    }

    /**
     * Android calls this to rebuild the handler from an intent extra; the declared element type is
     * the base class, but the object created is the subclass named in the parcel.
     */
    public static final Parcelable.Creator<NavigationHandler> CREATOR = new ParcelCreator();

    @Expose public Header header;

    public HandlerType type;

    private String navigationTitle;

    /**
     * Extras added to the intent that opens this handler's screen (see setExtraWith*).
     */
    protected Bundle extras = new Bundle();

    public NavigationHandler() {
        // Runs from each subclass's constructor, so getClass() is the subclass. The scan takes the
        // first key mapped to it, and a class not in the map leaves handlerName untouched here.
        for (Map.Entry<String, Class<? extends NavigationHandler>> entry : HANDLER_CLASSES.entrySet()) {
            if (entry.getValue() == getClass()) {
                this.handlerName = entry.getKey();
                break;
            }
        }
    }

    /**
     * Reads "handler" and "url" from the JSON; the caller fills the other fields.
     */
    public static NavigationHandler CreateHandler(JsonObject obj) {
        String handlerName = StringUtils.getString(obj, JSON_KEY_HANDLER);
        String feedUrl = StringUtils.getString(obj, JSON_KEY_URL);
        return CreateHandler(handlerName, feedUrl);
    }

    public static NavigationHandler CreateHandler(String handlerName, String url) {
        // A null URL string becomes a null Uri instead of being parsed.
        return CreateHandler(handlerName, url != null ? Uri.parse(url) : null);
    }

    /**
     * Returns null when the name is null or matches no known handler. The Uri may be null.
     */
    public static NavigationHandler CreateHandler(String handlerName, Uri feedUri) {
        if (handlerName == null) {
            return null;
        }

        // The name is trimmed before lookup, so " table " finds TableHandler; the lookup is
        // case-sensitive, so "Table" finds nothing.
        Class<? extends NavigationHandler> handlerClass = HANDLER_CLASSES.get(handlerName.trim());
        if (handlerClass == null) {
            Log.w(TAG, "Unknown handler: " + handlerName);
            return null;
        }

        NavigationHandler ret;
        try {
            // newInstance needs an accessible no-argument constructor; a subclass without one is
            // logged here and yields null.
            ret = handlerClass.newInstance();
        } catch (Exception e) {
            Log.e(TAG, "Cannot create handler " + handlerName, e);
            return null;
        }

        // This replaces the name the constructor picked, so a handler created as video keeps video
        // even though its constructor named it audio.
        ret.handlerName = handlerName.trim();
        ret.feedUri = feedUri;

        return ret;
    }

    /**
     * The parcel starts with the handler name and the feed URL (see ActionHandler.writeToParcel),
     * then the fields readFromParcel consumes.
     */
    public static NavigationHandler createParceledHandler(Parcel in) {
        // These two reads must mirror the first two writes of writeToParcel; readFromParcel then
        // carries on from the position they leave.
        String handlerName = in.readString();
        String feedUrl = in.readString();
        NavigationHandler ret = CreateHandler(handlerName, feedUrl);
        ret.readFromParcel(in);

        return ret;
    }

    /**
     * Returns the action of a SAP link (sapfrvbdn://sap/... or lanmetra://sap/...), or null.
     */
    public static ActionHandler getSapHandlerFromUri(Uri uri) {
        return ActionHandler.createSapActionItem(uri);
    }

    /**
     * Queues a handler for the main screen. MainActivity takes the queue with
     * {@link #takeQueuedHandlers()} when it resumes; when it is already resumed, it gets the
     * handler at once on the main thread.
     */
    public static void queueSapHandler(ActionHandler handler) {
        if (handler == null) {
            return;
        }

        // Adds from any thread and the draining in takeQueuedHandlers are serialized by the same
        // lock on the shared list.
        synchronized (TheChurchApp.pendingHandlers) {
            TheChurchApp.pendingHandlers.add(handler);
        }

        // Posting to the main looper makes the activity check and handleAction run on the UI
        // thread, whatever thread queued the handler.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Activity activity = TheChurchApp.getCurrentActivity();
                // When the current activity is something else or MainActivity is not resumed,
                // nothing happens here and the handler stays in the list. Otherwise the whole
                // queue is drained in order, so handlers queued earlier are delivered too.
                if (activity instanceof MainActivity && ((MainActivity) activity).resumed) {
                    for (ActionHandler queued : takeQueuedHandlers()) {
                        ((MainActivity) activity).handleAction(queued);
                    }
                }
            }
        });
    }

    /**
     * Empties the queue of handlers waiting for the main screen (SAP links and pushes) and
     * returns them in order.
     */
    public static List<ActionHandler> takeQueuedHandlers() {
        synchronized (TheChurchApp.pendingHandlers) {
            // The list is copied and cleared under one lock, so a handler added at the same time
            // lands in this batch or the next one, never in both and never in neither.
            List<ActionHandler> handlers = new ArrayList<>(TheChurchApp.pendingHandlers);
            TheChurchApp.pendingHandlers.clear();
            return handlers;
        }
    }

    public static void navigate(NavigationHandler handler, Context context) {
        // A null handler, e.g. one CreateHandler could not build from an unknown name, is ignored
        // without any message.
        if (handler != null) {
            handler.navigate(context, 0, 0);
        }
    }

    public static void navigate(String handlerName, String url, Context context) {
        navigate(CreateHandler(handlerName, url), context);
    }

    public static void navigate(String handlerName, Uri feedUri, Context context) {
        navigate(CreateHandler(handlerName, feedUri), context);
    }

    /**
     * Navigates, or shows the error string when there is no handler.
     */
    public static void navigateOrShowError(NavigationHandler handler, Activity activity, int errorStringRes, int option) {
        if (handler == null) {
            // Unlike navigate(handler, context), a missing handler is reported to the user here.
            AppUtil.showToast(activity, activity.getString(errorStringRes));
            return;
        }

        // option is used as intent flags, and the request code is 0, so no result is awaited.
        handler.navigate(activity, option, 0);
    }

    public void navigate(Context context) {
        navigate(context, 0, 0);
    }

    /**
     * Starts the target activity, or FragmentHostActivity for the fragment, with this handler
     * under {@link #KEY_HANDLER_PARCEL} and the extras set on it.
     *
     * @param option intent flags to add
     * @param target a request code; above 0, an activity context starts it for a result
     */
    public void navigate(Context context, int option, int target) {
        // the screen gets a new fragment
        resetFragment();

        // A subclass with an activity of its own bypasses the generic host.
        Class<?> activityClass = getTargetActivityClass();
        if (activityClass == null) {
            activityClass = FragmentHostActivity.class;
        }

        Intent intent = new Intent(context, activityClass);
        // The new screen receives a copy rebuilt through CREATOR from this parcel, not this object
        // itself.
        intent.putExtra(KEY_HANDLER_PARCEL, this);
        // The extras are merged into the intent's top-level extras, where the target screen reads
        // keys such as associated_appkey.
        intent.putExtras(extras);
        intent.addFlags(option);
        // a context that is not an activity can only start a new task
        if (!(context instanceof Activity)) {
            // Needed because starting an activity from a context that is not an activity, such as
            // the application or a service, requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // A request code of 0 or less, or a context that is not an activity, falls back to a plain
        // startActivity.
        if (target > 0 && context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, target);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Override to open an activity of its own; null shows {@link #getFragment()}.
     */
    public Class<?> getTargetActivityClass() {
        return null;
    }

    /**
     * Override to give the fragment that shows this handler.
     */
    public HandlerFragment getFragment() {
        return null;
    }

    public void resetFragment() {
    }

    public String getTitle() {
        return navigationTitle;
    }

    public void setTitle(String title) {
        this.navigationTitle = title;
    }

    public Header.HeaderStyle getHeaderStyle() {
        // Falls back to TITLE when there is no header or the header has no style.
        return (header != null && header.style != null) ? header.style : Header.HeaderStyle.TITLE;
    }

    /**
     * Themes the opened screen with the root app (extra "associated_appkey").
     */
    public void setExtraWithRootAppAssociation() {
        // Like the other setExtraWith methods, this only changes extras; it must run before
        // navigate, which copies them into the intent at that moment.
        extras.putString("associated_appkey", ApplicationInstance.getRootInstance().appKey);
    }

    public void setExtraWithMediaSearchAssociation() {
        // Stored as the string "true", not as a boolean extra.
        extras.putString("associated_mediasearch", "true");
    }

    public void setExtraWithSuppressActionBar() {
        extras.putString("suppress_actionbar", "true");
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        // Reading with the subclass's class loader lets the bundle rebuild values of app classes.
        // The bundle read here replaces the empty one made by the field initializer.
        this.extras = in.readBundle(getClass().getClassLoader());
        // The exposed fields come back from their JSON; without it the data is loaded again.
        String json = in.readString();
        try {
            if (json != null) {
                parseJson(json);
            } else {
                this.dataState = DataState.NOT_LOADED;
            }
        } catch (Exception e) {
            Log.e(TAG, "Cannot restore handler " + handlerName, e);
            this.dataState = DataState.NOT_LOADED;
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // Extras go before the JSON, the same order readFromParcel reads them in.
        out.writeBundle(extras);
        String json = null;
        try {
            // If toJson throws, a null string is written, and readFromParcel turns that into
            // NOT_LOADED.
            json = toJson();
        } catch (Exception e) {
            Log.e(TAG, "Cannot write handler " + handlerName, e);
        }
        out.writeString(json);
    }

    /**
     * Rebuilds the handler subclass from its name and feed URL.
     */
    public static class ParcelCreator implements Parcelable.Creator<NavigationHandler> {
        public ParcelCreator() {
        }

        @Override
        public NavigationHandler createFromParcel(Parcel source) {
            // Delegates so that the subclass is chosen from the parcelled name rather than always
            // creating a plain NavigationHandler.
            return createParceledHandler(source);
        }

        @Override
        public NavigationHandler[] newArray(int size) {
            return new NavigationHandler[size];
        }
    }
}
