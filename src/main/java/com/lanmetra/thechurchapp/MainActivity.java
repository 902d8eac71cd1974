/*
 * Main screen of one app key. launch starts it with the key, onCreate asks ApiClient for the
 * setup, onSuccess passes the current ApplicationInstance to loadInstance, and loadInstance
 * watches its ApplicationStructure, starting the feed load when it has no data yet. When the
 * structure arrives, showStructure applies the header tint, builds one tab per navigation item,
 * shows the first, marks the screen ready and then runs the handlers queued in
 * TheChurchApp.pendingHandlers. Tabs replace the content frame and clear its back stack, while
 * queued handlers are stacked over the current tab so Back returns to it.
 */
package com.lanmetra.thechurchapp;

import android.content.Context;
import android.content.Intent;
import android.databinding.Observable;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmetra.thechurchapp.api.ApiClient;
import com.lanmetra.thechurchapp.api.SetupCallback;
import com.lanmetra.thechurchapp.awakeningyouth.R;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.ButtonItem;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.media.MediaManager;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.PushUtil;
import com.lanmetra.util.cast.CastUtil;
import com.lanmetra.util.http.UrlTracker;

import java.util.List;

/**
 * The main screen of one app key: loads its setup and structure, then shows a tab bar with one tab
 * per structure item and the selected tab's content. Pushed and linked handlers queued meanwhile
 * open once the tabs are up. It is a FragmentHostActivity because the tabs' list fragments start
 * their selection action modes on one.
 */
public class MainActivity extends FragmentHostActivity implements SetupCallback {
    private static final String KEY_APP_KEY = "appKey";

    /**
     * True between onResume and onPause.
     */
    public boolean resumed = false;

    /**
     * The instance whose structure is observed; it also gives the title and tint used by the tabs.
     */
    private ApplicationInstance instance;
    private LinearLayout tabBar;
    /**
     * -1 until a tab has been shown; refreshHomeFragment redraws only an actual tab.
     */
    private int currentTab = -1;
    /**
     * Set once the structure's tabs are shown.
     */
    private boolean ready = false;

    /**
     * Registered on one structure at a time and removed when another instance is loaded or the
     * screen is destroyed.
     */
    private final Observable.OnPropertyChangedCallback structureCallback = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            showStructure((ApplicationStructure) sender);
        }
    };

    /**
     * Opens the main screen for the app key; each launch counts toward the launch count sent to
     * the API.
     */
    public static void launch(String appKey, Context context, int intentFlags) {
        // Counted on every call, before the intent is sent.
        TheChurchApp.incrementLaunchCount();

        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(KEY_APP_KEY, appKey);
        intent.addFlags(intentFlags);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The layout must contain tab_bar and content_frame, which showTab and showInPlace use.
        tabBar = findViewById(R.id.tab_bar);

        // The answer comes back through onSuccess or onError, since this activity is the
        // SetupCallback.
        ApiClient.getInstance().loadSetup(getIntent().getStringExtra(KEY_APP_KEY), this);
    }

    /**
     * An app that blocks its launch until its local cache is ready is told again by the cache.
     */
    @Override
    public void onSuccess(String structureUrl) {
        ApplicationInstance current = ApplicationInstance.getCurrentInstance();
        // A blocked launch stops here, before push registration, the tracker flush and the tabs.
        if (current.getBlockAppLaunch()) {
            return;
        }
        PushUtil.registerPushIfSupported(current);
        UrlTracker.flush();
        loadInstance(current);
    }

    @Override
    public void onError(Exception e) {
        // Any setup failure replaces this screen with the error screen; e may be null, as when
        // showStructure calls this.
        AppUtil.startErrorActivity(this);
        finish();
    }

    /**
     * Shows the app instance: its title now, its tabs once its structure has loaded.
     */
    public void loadInstance(ApplicationInstance instance) {
        if (this.instance != null) {
            // The old structure loses the callback first, so a change of instance never leaves two
            // structures driving this screen.
            this.instance.getStructure().removeOnPropertyChangedCallback(structureCallback);
        }
        this.instance = instance;
        // ready is cleared so the new structure can build its tabs; while it is true showStructure
        // does nothing.
        this.ready = false;
        setTitle(instance.getTitle());

        ApplicationStructure structure = instance.getStructure();
        structure.addOnPropertyChangedCallback(structureCallback);
        // A structure that already has data is shown at once, since no change notification may
        // come for it.
        if (structure.hasData()) {
            showStructure(structure);
        } else {
            // Otherwise the feed url comes from the instance and the load starts; its result
            // arrives through structureCallback.
            structure.setFeedUri(Uri.parse(instance.getStructureUrl()));
            structure.loadData();
        }
    }

    /**
     * Applies the header tint and builds the tab bar, or shows the error screen when the structure
     * failed to load.
     */
    private void showStructure(ApplicationStructure structure) {
        // Runs once per instance: later notifications, and any that arrive while the screen is
        // finishing, are ignored.
        if (ready || isFinishing()) {
            return;
        }
        // A failed download ends at the error screen through onError, which also finishes this
        // activity.
        if (structure.dataState == ActionHandler.DataState.DOWNLOAD_FAILED) {
            onError(null);
            return;
        }
        // Any other notification that still leaves no data is ignored, and the screen waits for
        // the next one.
        if (!structure.hasData()) {
            return;
        }

        if (structure.header != null) {
            // The tint is stored on the instance before the action bar refresh, so the theming
            // picks it up.
            instance.setTintColorHex(structure.header.tintColorHex);
        }
        if (getActionBarController() != null) {
            getActionBarController().refresh();
        }

        // Old tabs are removed first so a rebuild never doubles the bar.
        tabBar.removeAllViews();
        if (structure.navigationItems != null) {
            for (int i = 0; i < structure.navigationItems.size(); i++) {
                // index is a final copy of i for the listener, so tab i always shows navigation
                // item i.
                final int index = i;
                TextView tab = new TextView(this);
                tab.setText(structure.navigationItems.get(i).getName());
                tab.setGravity(Gravity.CENTER);
                tab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showTab(index);
                    }
                });
                // Width 0 with weight 1 gives each tab an equal share: with 4 items each takes a
                // quarter of the bar.
                tabBar.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            }
        }

        // ready must be set before the first tab and the queued handlers run, because handleAction
        // does nothing while it is false.
        ready = true;
        if (tabBar.getChildCount() > 0) {
            showTab(0);
        }
        AppUtil.refreshOptionsMenu();
        if (resumed) {
            // Triggers are dispatched only while the screen is resumed.
            instance.dispatchTriggers();
        }
        // Handlers pushed or linked before the tabs were up now run over the first tab.
        handleAction(null);
    }

    /**
     * Marks the tab in the tint color and shows its handler: its fragment in the content frame,
     * or else the handler's own screen. The app's title comes back, which a tab's own title
     * (the settings tab's) replaced.
     */
    private void showTab(int index) {
        currentTab = index;
        setTitle(instance.getTitle());
        // A transparent tint would make the selected tab invisible, so black is used instead;
        // unselected tabs are gray.
        int tint = instance.getTintColor() != Color.TRANSPARENT ? instance.getTintColor() : Color.BLACK;
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            ((TextView) tabBar.getChildAt(i)).setTextColor(i == index ? tint : Color.GRAY);
        }

        // a tab replaces whatever pushed content is shown over the tabs
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // A null name with POP_BACK_STACK_INCLUSIVE clears the whole back stack.
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        // index is always in range here, because the tabs were built from this same list.
        ButtonItem item = instance.getStructure().navigationItems.get(index);
        // A handler without a fragment opens its own screen instead, and the content frame keeps
        // what it showed.
        if (!showInPlace(item.getNavigationHandler(), false)) {
            item.getNavigationHandler().navigate(this);
        }
    }

    /**
     * Shows the handler's fragment in the content frame; false when it has none.
     */
    private boolean showInPlace(NavigationHandler handler, boolean addToBackStack) {
        Fragment fragment = handler.getFragment();
        if (fragment == null) {
            return false;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment);
        if (addToBackStack) {
            // Only queued handlers are put on the back stack, so Back returns to the tab; tabs
            // themselves are not.
            transaction.addToBackStack(null);
        }
        // commitAllowingStateLoss does not throw when state is already saved, such as a structure
        // arriving after onSaveInstanceState; the change may then be lost if the activity is later
        // restored.
        transaction.commitAllowingStateLoss();
        return true;
    }

    /**
     * Redraws the home content after a setup or app-state change.
     */
    public void refreshHomeFragment() {
        setTitle(ApplicationInstance.getCurrentInstance().getTitle());
        // Before the tabs are ready only the title changes; afterwards the current tab is shown
        // again with a new fragment.
        if (ready && currentTab >= 0) {
            showTab(currentTab);
        }
    }

    /**
     * Runs a pushed or linked handler in place over the tabs. Until the tabs are up it waits in
     * TheChurchApp.pendingHandlers with the other queued handlers; a null handler only runs those.
     */
    public void handleAction(ActionHandler handler) {
        if (handler != null) {
            // Every handler goes through the queue, even when ready, so one path runs them all.
            TheChurchApp.pendingHandlers.add(handler);
        }
        if (!ready) {
            return;
        }

        List<ActionHandler> handlers = NavigationHandler.takeQueuedHandlers();
        for (ActionHandler queued : handlers) {
            // Queued entries that are not NavigationHandlers are passed over without running.
            if (queued instanceof NavigationHandler && !showInPlace((NavigationHandler) queued, true)) {
                ((NavigationHandler) queued).navigate(this);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // media may have been loaded or stopped on another screen: Now Playing follows it
        supportInvalidateOptionsMenu();
        // Handlers queued while this screen was paused, such as from a push, run on return.
        handleAction(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // instance stays null when setup failed or never finished, in which case there is no
        // callback to remove.
        if (instance != null) {
            instance.getStructure().removeOnPropertyChangedCallback(structureCallback);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The items are added once here; onPrepareOptionsMenu updates them each time the menu is
        // shown.
        CastUtil.addCastMenuItem(menu, this);
        AppUtil.addOverflowMenuItems(menu, this);
        // Returning true always shows this menu, unlike ErrorActivity, whose menu can be turned
        // off.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        AppUtil.setupActionBarMenu(menu, this);
        AppUtil.updateFavoritesMenuItems(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuitem_search:
                AppUtil.openSearchBrowser();
                return true;

            case R.id.nowPlayingButton:
                MediaManager.getInstance().showNowPlaying(this);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
