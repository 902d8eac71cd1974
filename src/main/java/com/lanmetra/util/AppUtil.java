/*
 * Static helpers shared across the app: resolving an associated app instance from an activity's
 * intent, building and refreshing the action bar and overflow menus, launching browser, email,
 * dialer and error screens, RTL-aware margins, Play Services checks, and install identifiers kept
 * in shared preferences. `setupActionBarMenu` records the context whose menu it built, and
 * `refreshOptionsMenu` later invalidates that same menu. `addOverflowMenuItems` creates the
 * favorites and set-as-home items hidden, and `updateFavoritesMenuItems` decides whether they
 * show. The icon resource ids are looked up by name once and cached in static fields.
 */
package com.lanmetra.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;
import com.lanmetra.thechurchapp.ErrorActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.ApiClient;
import com.lanmetra.thechurchapp.auth.AuthProvider;
import com.lanmetra.thechurchapp.awakeningyouth.R;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesHandler;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesManager;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesType;
import com.lanmetra.thechurchapp.handlers.favorites.HandlerState;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.media.MediaManager;
import com.lanmetra.widgets.TCAShareActionProvider;
import com.lanmetra.widgets.appMenu.AppMenuHandler;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class AppUtil {

    /**
     * Last context whose action bar menu was set up; `refreshOptionsMenu` invalidates its options
     * menu. It is not replaced when the intent asks to suppress the action bar.
     */
    private static Context currentContext;
    /**
     * Cached drawable ids, where 0 means not yet looked up; `getDrawableId` never returns 0, so
     * each lookup runs only once.
     */
    private static int actionBarIconResId = 0;
    private static int notificationIconResId = 0;

    /**
     * Reads a float from resources, resolving references. If the resource is not of float type, 1f
     * is returned instead of failing.
     */
    public static float getResourceFloat(int resId) {
        TypedValue typedValue = new TypedValue();
        TheChurchApp.getInstance().getResources().getValue(resId, typedValue, true);
        return (typedValue.type == TypedValue.TYPE_FLOAT ? typedValue.getFloat() : 1f);
    }

    /**
     * Returns the instance named by the "associated_appkey" intent extra. The result is null for a
     * non-Activity context, a missing or empty key, or a key with no registered instance.
     */
    public static ApplicationInstance getInstanceFromIntent(Context context) {
        if (!(context instanceof Activity)) {
            return null;
        }

        Intent intent = ((Activity) context).getIntent();
        String appKey = intent.getStringExtra("associated_appkey");
        if (!StringUtils.isNotEmpty(appKey)) {
            return null;
        }

        // Checked first so that an unknown key yields null rather than reaching `getInstance`.
        if (!ApplicationInstance.hasInstanceForKey(appKey)) {
            return null;
        }

        return ApplicationInstance.getInstance(appKey);
    }

    public static void deleteLegacyNotificationChannels() {
        // Notification channels have no effect below API 26
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            return;
        }

        // `getNotificationChannel` returns null for a channel that does not exist, so the null
        // check below covers installs that never created it.
        NotificationManager notificationManager = (NotificationManager) TheChurchApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.deleteNotificationChannel("sap");
        // Remove the push channel unless it already has high importance
        NotificationChannel notificationChannel = notificationManager.getNotificationChannel("sapPushNotifications");
        if (notificationChannel != null) {
            if (notificationChannel.getImportance() != NotificationManager.IMPORTANCE_HIGH) {
                notificationManager.deleteNotificationChannel("sapPushNotifications");
            }
        }
    }

    /***************************************************
     * General
     ***************************************************/

    public static void showToast(Context context, String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void showAlertDialog(Context context, String title, String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Any failure, including a null url as passed by `openUrl` for a malformed string, is caught
     * below, shown as a toast and logged.
     */
    public static void openUrlInBrowser(Context context, URL url) {
        try {
            Intent urlIntent = new Intent(Intent.ACTION_VIEW);
            // Opens the URL in the external browser
            urlIntent.setData(Uri.parse(url.toExternalForm()));
            context.startActivity(urlIntent);
        }
        catch (Exception ex) {
            AppUtil.showToast(context, "Could not launch browser");
            Log.e("AppUtil", "Intent calling external browser failed", ex);
        }
    }

    /**
     * Both items use the same gate: the apps favorites handler is ready, favorites are enabled on
     * the root instance, and the current instance has an app key that differs, ignoring case, from
     * the default key. Set-as-home also requires `canBecomeHome`.
     */
    public static void updateFavoritesMenuItems(Menu menu) {
        ApplicationInstance applicationInstance = ApplicationInstance.getCurrentInstance();
        FavoritesHandler favoritesHandler = FavoritesManager.getInstance().getHandler(FavoritesType.APPS);
        MenuItem addRemoveItem = menu.findItem(R.id.menuitem_favorites_addremove);
        if (null != addRemoveItem) {
            boolean isVisible = false;
            if ((favoritesHandler.state == HandlerState.READY_FOR_ACTION) && ApplicationInstance.getRootInstance().isFavoritesEnabled()
                    && ((null != applicationInstance.appKey) && !applicationInstance.appKey.equalsIgnoreCase(ApiClient.getDefaultAppKey()))) {
                // The title reflects the click action: "add" when the current instance is not yet
                // a favorite, "remove" when it is.
                addRemoveItem.setTitle(!favoritesHandler.hasResource(applicationInstance) ? R.string.favorites_action_add : R.string.favorites_action_remove);
                isVisible = true;
            }
            // Runs in every case, so an item left visible earlier is hidden again once the gate
            // fails.
            addRemoveItem.setVisible(isVisible);
        }
        MenuItem setAsHomeItem = menu.findItem(R.id.menuitem_set_as_home);
        if (null != setAsHomeItem) {
            boolean shouldBeVisible = (favoritesHandler.state == HandlerState.READY_FOR_ACTION) && ApplicationInstance.getRootInstance().isFavoritesEnabled()
                    && ((null != applicationInstance.appKey) && !applicationInstance.appKey.equalsIgnoreCase(ApiClient.getDefaultAppKey()));
            shouldBeVisible = shouldBeVisible && applicationInstance.canBecomeHome();
            setAsHomeItem.setVisible(shouldBeVisible);
        }

    }

    /**
     * Safe to call on each menu preparation. Items are added only when missing and removed only
     * when present, so repeated calls never duplicate them.
     */
    public static void setupActionBarMenu(final Menu menu, final Context context) {
        // If the "Suppress Action Bar" flag is sent down in the intent, then don't add our global items
        boolean suppressActionBar = false;
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (null != activity.getIntent()) {
                // Only the presence of the extra matters; any string value, even an empty one,
                // suppresses the global items.
                suppressActionBar = (null != activity.getIntent().getStringExtra("suppress_actionbar"));
            }
        }
        if (suppressActionBar) {
            return;
        }

        // Recorded only after the suppress check, so `refreshOptionsMenu` keeps targeting the
        // previous context when this one is suppressed.
        currentContext = context;

        // Now Playing
        // If we should show it, add the menu item if we haven't already
        // Otherwise, remove it unless it's not there, in which case we don't care
        boolean showNowPlaying = MediaManager.getInstance().isPlaying() || MediaManager.getInstance().hasLoadedMedia();
        MenuItem nowPlayingMenuItem = menu.findItem(R.id.nowPlayingButton);
        if (null == nowPlayingMenuItem && showNowPlaying) {
            nowPlayingMenuItem = menu.add(Menu.NONE, R.id.nowPlayingButton, Menu.NONE, R.string.nowplaying_button);
            nowPlayingMenuItem.setIcon(R.drawable.title_bar_now_playing);
            nowPlayingMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else if (null != nowPlayingMenuItem && !showNowPlaying) {
            menu.removeItem(R.id.nowPlayingButton);
        }

        // Search Item
        // If we should show it, add the menu item if we haven't already
        // Otherwise, remove it unless it's not there, in which case we don't care
        MenuItem searchMenuItem = menu.findItem(R.id.menuitem_search);
        // Search is hidden in screens opened with a media search association, such as the browser
        // started by `openSearchBrowser`.
        boolean searchEnabled = (ApplicationInstance.getSearchProviderInstance().isSearchEnabled() && !AppUtil.hasMediaSearchAssociation(context));
        if (null != searchMenuItem && !searchEnabled) {
            menu.removeItem(R.id.menuitem_search);
        } else if (null == searchMenuItem && searchEnabled) {
            // Order 1 places search after items added with `Menu.NONE` order (0), such as Now
            // Playing.
            searchMenuItem = menu.add(Menu.NONE, R.id.menuitem_search, 1, R.string.button_search);
            searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            searchMenuItem.setIcon(R.drawable.button_actionbar_search);
        }

    }

    /***************************************************
     * Display
     ***************************************************/

    public static void setStartMargin(ViewGroup.MarginLayoutParams marginLayoutParams, int margin) {
        if (null == marginLayoutParams) {
            return;
        }

        // `setMarginStart` needs API 17. Older devices fall back to the left margin, which does
        // not flip for right-to-left layouts.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            marginLayoutParams.setMarginStart(margin);
        }
        else {
            marginLayoutParams.leftMargin = margin;
        }

    }

    /***************************************************
     * Input
     ***************************************************/

    public static void showKeyboard(EditText focusedView, Context context) {
        if (null == focusedView) {
            return;
        }

        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // `SHOW_IMPLICIT` asks for the keyboard as though not explicitly requested by the user, so
        // the system may decline or hide it more readily.
        inputMethodManager.showSoftInput(focusedView, InputMethodManager.SHOW_IMPLICIT);
    }

    /***************************************************
     * GMS-
     ***************************************************/

    public static boolean isPlayServicesAvailable(Context context)
    {
        boolean s = false;
        // Only `SUCCESS` counts as available. Any other result, such as an update being required
        // or the service being disabled, yields false.
        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if(result == ConnectionResult.SUCCESS)
            s = true;

        return s;
    }

    /**
     * Skipped entirely without Play Services. Installer failures are swallowed and logged without
     * the exception, so callers continue either way.
     */
    public static void updateSecurityProvider(Context context) {
        if (isPlayServicesAvailable(context)) {
            try {
                // Update the security provider if needed
                ProviderInstaller.installIfNeeded(context);
            }
            catch (Exception ex) {
                Log.e("SecurityException", "Could not update Security Provider.");
            }
        }
     }

     /**
      * Ignores both arguments. `noOpDefault` routes to it with the application instance as
      * context.
      */
     public static void noOp(Context context, String urlString) {
         // noop
     }

     public static void noOpDefault(String urlString) {
         noOp(TheChurchApp.getInstance(), urlString);
     }

    public static void showToastWithAppContext(String message)
    {
        Toast.makeText(TheChurchApp.getInstance().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    public static Context getContext()
    {
        return TheChurchApp.getInstance();
    }

    /**
     * Null subject or body leaves that extra out. The cast to `Activity` sits inside the try, so a
     * non-Activity context ends in the toast and log below rather than a crash.
     */
    public static void sendEmail(Context context, String subject, String body) {
        try {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            if (null != subject) {
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }
            if (null != body) {
                emailIntent.putExtra(Intent.EXTRA_TEXT, body);
            }
            emailIntent.setType("plain/text");
            ((Activity) context).startActivity(Intent.createChooser(emailIntent, context.getString(R.string.email_chooser)));
        }
        catch (Exception ex) {
            AppUtil.showToast(context, "Could not launch email application");
            Log.e("AppUtil", "Could not send email", ex);
        }

    }

    /***************************************************
     * Overflow Dynamic Menu Items
     ***************************************************/

    public static void addOverflowMenuItems(Menu menu, final Context context) {
        // If the menu item has been added, just return
        if (null != menu.findItem(R.id.kebab_menu_title)) {
            return;
        }

        AppMenuHandler appMenuHandler = new AppMenuHandler();
        appMenuHandler.feedCacheKey = "kebab_menu";
        appMenuHandler.loadData();

        if (null == menu.findItem(R.id.kebab_menu_title)) {
            // Add the current title to the top of the menu
            final MenuItem actionTitleMenuItem = menu.add(Menu.NONE, R.id.kebab_menu_title, Menu.NONE, ApplicationInstance.getCurrentInstance().getTitle());
            // Disabled, so it acts as a non-clickable header showing the current instance's title.
            actionTitleMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            actionTitleMenuItem.setEnabled(false);
        }

        // Row items use consecutive ids from 1, which double as their order. A row with sharing
        // data but no content is skipped without using an id. For rows A (navigation), B (empty
        // share), C (navigation): A gets 1, C gets 2, favorites gets order 3 and set-as-home gets
        // order 4.
        int itemId = 1;
        if (null != appMenuHandler.tableRows && appMenuHandler.tableRows.size() > 0) {
            for (final TableRow row : appMenuHandler.tableRows) {
                if (null != row.getSharingData()) {
                    // If the share data isn't set up, then we need to go on the assumption the share provider will have no content
                    if (!row.getSharingData().hasContent()) {
                        continue;
                    }
                    // If the menu item has been added, just continue
                    if (null != menu.findItem(itemId)) {
                        itemId++;
                        continue;
                    }
                    final MenuItem menuItem = menu.add(Menu.NONE, itemId, itemId, row.getName());
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                    // Sharing rows get a share action provider instead of a click listener,
                    // configured with the row's sharing data.
                    MenuItemCompat.setActionProvider(menuItem, new TCAShareActionProvider(context));
                    TCAShareActionProvider.setupMenuItem(context, menuItem, row.getSharingData(), null);

                } else {
                    // If the menu item has been added, just continue
                    if (null != menu.findItem(itemId)) {
                        itemId++;
                        continue;
                    }
                    final MenuItem menuItem = menu.add(Menu.NONE, itemId, itemId, row.getName());
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                    menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Rows whose handler is not a `NavigationHandler` consume the click
                            // and do nothing. Navigation uses the application context, not the
                            // `context` passed in.
                            if (row.getHandler() instanceof NavigationHandler) {
                                ((NavigationHandler) row.getHandler()).navigate(AppUtil.getContext());
                            }
                            return true;
                        }
                    });
                }
                itemId++;
            }
        }

        // If the menu item has been added, just return
        if (null == menu.findItem(R.id.menuitem_favorites_addremove)) {
            // Created hidden with a placeholder "add" title; `updateFavoritesMenuItems` sets its
            // real title and visibility.
            final MenuItem menuItem = menu.add(Menu.NONE, R.id.menuitem_favorites_addremove, itemId, R.string.favorites_action_add);
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menuItem.setVisible(false);
            menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    // The current instance is read at click time, not when the item was built, so
                    // the toggle applies to whichever instance is current then.
                    ApplicationInstance applicationInstance = ApplicationInstance.getCurrentInstance();
                    FavoritesHandler favoritesHandler = FavoritesManager.getInstance().getHandler(FavoritesType.APPS);

                    if (!favoritesHandler.hasResource(applicationInstance)) {
                        favoritesHandler.add(applicationInstance);
                    }
                    else {
                        favoritesHandler.remove(applicationInstance);
                    }

                    return true;
                }
            });
        }

        // Keeps set-as-home one order position after the favorites item.
        itemId++;
        if (null == menu.findItem(R.id.menuitem_set_as_home)) {
            final MenuItem menuItem = menu.add(Menu.NONE, R.id.menuitem_set_as_home, itemId, R.string.favorites_action_set_as_home);
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menuItem.setVisible(false);
            menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    ApplicationInstance applicationInstance = ApplicationInstance.getCurrentInstance();
                    // Rechecked at click time because the item may have been made visible under an
                    // earlier state.
                    if (applicationInstance.canBecomeHome()) {
                        applicationInstance.dispatchPromptForSetAsHome();
                    }
                    return true;
                }
            });
        }


    }

    /**
     * Mirror of `setStartMargin`: the end margin on API 17 and later, otherwise the right margin.
     */
    public static void setEndMargin(ViewGroup.MarginLayoutParams marginLayoutParams, int margin) {
        if (null == marginLayoutParams) {
            return;
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            marginLayoutParams.setMarginEnd(margin);
        }
        else {
            marginLayoutParams.rightMargin = margin;
        }

    }

    /**
     * True only for an Activity whose intent carries a non-empty "associated_mediasearch" extra.
     */
    public static boolean hasMediaSearchAssociation(Context context) {
        if (!(context instanceof Activity)) {
            return false;
        }
        Intent intent = ((Activity)context).getIntent();
        return (StringUtils.isNotEmpty(intent.getStringExtra("associated_mediasearch")));
    }

    /**
     * Resolves a drawable by name in the package that owns the app icon. `getIdentifier` returns 0
     * when no such drawable exists, and the mipmap icon is used in that case.
     */
    private static int getDrawableId(String resourceName) {
        String defaultPackageName = TheChurchApp.getInstance().getResources().getResourcePackageName(R.mipmap.icon);
        int drawableId = TheChurchApp.getInstance().getResources().getIdentifier(resourceName,"drawable", defaultPackageName);
        return (drawableId != 0) ? drawableId : R.mipmap.icon;
    }

    public static void openSearchBrowser() {
        // Can't open the search browser if search isn't enabled
        if (!ApplicationInstance.getSearchProviderInstance().isSearchEnabled()) {
            return;
        }

        // `CreateHandler` may return null, in which case nothing opens.
        NavigationHandler navigationHandler = NavigationHandler.CreateHandler("internalBrowser", ApplicationInstance.getSearchProviderInstance().getSearchUrl());
        if (null != navigationHandler) {
            // If we've authenticated, send down the authProviderId too
            AuthProvider provider = ApplicationInstance.getSearchProviderInstance().getAuthManager().getPrimaryProvider();
            // Null when no primary provider exists, so an unauthenticated search opens without a
            // provider id.
            navigationHandler.authProviderId = (null != provider) ? provider.id : null;

            // Don't forget our association to the root app
            navigationHandler.setExtraWithRootAppAssociation();
            navigationHandler.setExtraWithMediaSearchAssociation();
            navigationHandler.setExtraWithSuppressActionBar();
            navigationHandler.navigate(TheChurchApp.getCurrentActivity());
        }
    }

    public static void startErrorActivity(Context context) {
        // Handle the common network error flows
        // If there's no Internet connection then we can still let them into 'My Media'
        boolean hasInternet = NetUtil.isNetworkConnected();
        boolean navigateToMyMedia = PlaylistLibrary.hasCompletedDownloads();
        Intent intent = new Intent(context, ErrorActivity.class);
        // `NO_HISTORY` keeps the error screen off the back stack once left. `CLEAR_TOP` removes
        // activities above an existing instance of it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("showDefaultRetryAction", false);
        // For example, offline with completed downloads gives true plus the offline extras;
        // offline without downloads gives false; online always gives true with no custom image or
        // text.
        intent.putExtra("showNowPlayingButton", hasInternet || navigateToMyMedia);
        if (!hasInternet) {
            intent.putExtra("errorBackgroundImage", R.drawable.indicator_nointernet);
            intent.putExtra("errorTitleId", R.string.empty_string);
            intent.putExtra("errorTextId", R.string.failure_offline_text);
        }
        context.startActivity(intent);
    }

    public static void openUrl(Context context, String urlString) {
        URL url = null;
        try {
            // On a malformed string `url` stays null and is still passed on; the browser helper's
            // catch then reports the failure.
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            Log.e("AppUtil", "Malformed URL", e);
        }
        AppUtil.openUrlInBrowser(context, url);
    }

    public static String getPackageName() {
        return AppUtil.getContext().getPackageName();
    }

    public static void dialPhone(Context context, String phoneNumber) {
        // Every non-digit is removed, so "(555) 123-4567" becomes "5551234567". A leading plus
        // sign is dropped too.
        final String tel = phoneNumber.replaceAll("\\D", "");
        final Uri phoneUri = Uri.parse("tel:" + tel);
        try {
            // `ACTION_DIAL` opens the dialer prefilled with the number; the user still has to
            // place the call.
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(phoneUri);
            context.startActivity(callIntent);
        }
        catch (Exception ex) {
            AppUtil.showToast(context, context.getString(R.string.error_cannot_place_call));
            Log.e("AppUtil", "Call failed to " + tel, ex);
        }
    }

    /**
     * Current moment from the default calendar; `getCurrentTimeMillis` returns it as epoch
     * milliseconds.
     */
    public static Date getCurrentDate() {
        Calendar cal = Calendar.getInstance();
        return cal.getTime();
    }

    public static long getCurrentTimeMillis() {
        return getCurrentDate().getTime();
    }

    public static String getInstallUid() {
        SharedPreferences preferences = TheChurchApp.getPreferences();
        long uid = preferences.getLong("app_install_uid", 0);

        // A missing value reads as 0, and any value that is not positive is reported as null
        // rather than as a number.
        return (uid > 0) ? String.valueOf(uid) : null;
    }

    public static String getInstallId() {
        SharedPreferences preferences = TheChurchApp.getPreferences();
        String uid = preferences.getString("user_install_id", null);
        // Generated once and persisted. `commit` writes synchronously, so the stored id exists
        // before this returns.
        if (uid == null) {
            // Generate random UUID install id, new way to keep track of installs. Will return same ID if this method
            // is called multiple times.
            uid = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("user_install_id", uid);
            editor.commit();
        }

        return uid;
    }

    public static void refreshOptionsMenu() {
        // Only an `AppCompatActivity` recorded by `setupActionBarMenu` can be invalidated;
        // otherwise, including when nothing was recorded, this does nothing.
        if ((null != currentContext) && (currentContext instanceof AppCompatActivity)) {
            ((AppCompatActivity) currentContext).supportInvalidateOptionsMenu();
        }
    }

    public static int getActionBarIconResId() {
        // Looked up once. A missing drawable yields the mipmap icon, which is non-zero, so the
        // cache is then set.
        if (actionBarIconResId == 0) {
            actionBarIconResId = getDrawableId("icon_actionbar_app");
        }
        return actionBarIconResId;
    }

    public static int getNotificationIconResId() {
        // Same lazy lookup as the action bar icon, with the same fallback to the app icon.
        if (notificationIconResId == 0) {
            notificationIconResId = getDrawableId("icon_notification");
        }
        return notificationIconResId;
    }
}
