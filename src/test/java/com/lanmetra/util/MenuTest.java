/*
 * Robolectric tests of the main screen's toolbar: Search, Now Playing, the overflow rows and their
 * share submenu, colours from the setup and structure files, tooltip triggers, and ApiClient's
 * default app. reset uses reflection to put ApplicationInstance's static list and current index
 * back to their empty state and clears TheChurchApp state, as a new process would start. find
 * walks the view tree depth first; toolbarMenu uses it to reach the Toolbar's menu. Tests that
 * change the setup read the sample file, edit the JSON and serve the result before launching.
 */
package com.lanmetra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ActionProvider;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.view.menu.SubMenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanmetra.driver.DeviceDriver;
import com.lanmetra.thechurchapp.ServerTest;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.ApiClient;
import com.lanmetra.thechurchapp.awakeningyouth.R;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler;
import com.lanmetra.widgets.TCAShareActionProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Action bar, overflow menu, theming and triggers of the main screen (issue 10). */
public class MenuTest extends ServerTest {
    /**
     * The sample setup on disk, which tests edit and serve in place of the stock response.
     */
    private static final String SETUP = "stubs/server/content/apps/FRVBDN/setup.json";
    /** Each test starts as a fresh app process would: no app instances, nothing playing. */
    @Before
    public void reset() throws Exception {
        // Replaces the private static instances list with a new empty one and sets currentInstance
        // to -1, so no instance from an earlier test stays reachable.
        Field instances = ApplicationInstance.class.getDeclaredField("instances");
        instances.setAccessible(true);
        instances.set(null, new ArrayList<ApplicationInstance>());
        Field current = ApplicationInstance.class.getDeclaredField("currentInstance");
        current.setAccessible(true);
        current.set(null, -1);
        TheChurchApp.clearState();
    }

    /**
     * Returns the menu of the first Toolbar found in depth-first order from the decor view; with
     * no toolbar, get(0) throws.
     */
    private static Menu toolbarMenu(DeviceDriver phone) {
        List<View> found = new ArrayList<>();
        find(phone.activity().getWindow().getDecorView(), Toolbar.class, found);
        return ((Toolbar) found.get(0)).getMenu();
    }

    /**
     * Pre-order walk: a view is added before its children, so outer matches come first.
     */
    private static void find(View v, Class<?> type, List<View> out) {
        if (type.isInstance(v)) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), type, out);
        }
    }

    @Test
    public void searchOpensTheSearchUrlInTheInternalBrowser() {
        DeviceDriver phone = new DeviceDriver(server).steps("launch;menu:Search");

        assertTrue(phone.activity() instanceof FragmentHostActivity);
        // The search screen carries the app key as the associated_appkey extra.
        assertEquals("FRVBDN", phone.activity().getIntent().getStringExtra("associated_appkey"));
        List<View> webViews = new ArrayList<>();
        find(phone.activity().getWindow().getDecorView(), WebView.class, webViews);
        // The search URL from the setup is the last one loaded into the first web view.
        assertEquals("https://api.service.example/web/search.html", shadowOf((WebView) webViews.get(0)).getLastLoadedUrl());
    }

    @Test
    public void setupWithoutSearchUrlShowsNoSearchItem() throws Exception {
        JSONObject setup = new JSONObject(new String(Files.readAllBytes(Paths.get(SETUP)), "UTF-8"));
        // Without search_url in the constants, neither the Search item nor its tooltip is shown.
        setup.getJSONObject("constants").remove("search_url");
        serve("/apps/FRVBDN/setup", setup.toString());

        DeviceDriver phone = new DeviceDriver(server).steps("launch");

        // The app title appearing shows the launch completed before the absent items are checked.
        assertTrue(phone.texts().contains("Harbor Light"));
        assertFalse(phone.texts().contains("Search"));
        assertFalse(phone.texts().contains("Search sermons, events and notes"));
    }

    @Test
    public void nowPlayingShowsWhileMediaIsLoadedAndOpensThePlayer() {
        DeviceDriver phone = new DeviceDriver(server).steps("launch");
        assertFalse(phone.texts().contains("Now Playing"));

        // Starts playback, then backs out to the main screen; the media stays loaded, so Now
        // Playing appears.
        phone.steps("tap:Sermons;tap:Grace in Storms;tap:Play;back;back");
        assertTrue(phone.texts().contains("Now Playing"));

        phone.steps("menu:Now Playing");
        // The player screen's handler, sent under keyHandlerParcel, holds the item being played.
        PlaylistHandler player = phone.activity().getIntent().getParcelableExtra("keyHandlerParcel");
        assertEquals("Grace in Storms", player.playlist.get(0).title);
    }

    @Test
    public void overflowListsTheKebabRowsAndTheShareRowOffersShare() {
        DeviceDriver phone = new DeviceDriver(server).steps("launch");
        Menu menu = toolbarMenu(phone);

        List<String> overflow = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // A visible item that does not require an action button counts as overflow, so items
            // shown in the bar only when there is room are counted here too.
            if (item.isVisible() && !((MenuItemImpl) item).requiresActionButton()) overflow.add(item.getTitle().toString());
        }
        assertEquals(Arrays.asList("Harbor Light", "About Harbor Light", "Give", "Share this app"), overflow);
        // The title row at the top of the overflow is disabled, so it cannot be chosen.
        assertFalse(menu.findItem(R.id.kebab_menu_title).isEnabled());
        // favourites are off in this build
        assertFalse(menu.findItem(R.id.menuitem_favorites_addremove).isVisible());
        assertFalse(menu.findItem(R.id.menuitem_set_as_home).isVisible());

        // the share row's submenu shares the row's sharing data
        MenuItemImpl share = null;
        for (int i = 0; i < menu.size(); i++) {
            if ("Share this app".equals(menu.getItem(i).getTitle().toString())) share = (MenuItemImpl) menu.getItem(i);
        }
        ActionProvider provider = share.getSupportActionProvider();
        assertTrue(provider instanceof TCAShareActionProvider);
        // Builds the share submenu by hand and lets the provider fill it, as opening the item
        // would.
        SubMenuBuilder targets = new SubMenuBuilder(phone.activity(), (android.support.v7.view.menu.MenuBuilder) menu, share);
        provider.onPrepareSubMenu(targets);
        // Each target item's intent wraps the ACTION_SEND intent as its EXTRA_INTENT.
        Intent send = targets.getItem(0).getIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Harbor Light is on your phone too https://link.service.example/s/app", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("<b>Harbor Light</b> app", send.getStringExtra(Intent.EXTRA_HTML_TEXT));

        // the other rows navigate
        phone.steps("menu:About Harbor Light");
        List<View> webViews = new ArrayList<>();
        find(phone.activity().getWindow().getDecorView(), WebView.class, webViews);
        assertEquals("https://api.service.example/web/about.html", shadowOf((WebView) webViews.get(0)).getLastLoadedUrl());
    }

    @Test
    public void topBarPaletteColoursTheActionBarAndTheHeaderTintTheTabs() throws Exception {
        JSONObject setup = new JSONObject(new String(Files.readAllBytes(Paths.get(SETUP)), "UTF-8"));
        // Adds a topBar primary colour to the setup's colours.
        setup.getJSONObject("displayOptions").getJSONObject("colors").put("topBar", new JSONObject().put("primary", "#336699"));
        serve("/apps/FRVBDN/setup", setup.toString());
        String structure = new String(Files.readAllBytes(Paths.get("stubs/server/content/apps/FRVBDN/structure.xml")), "UTF-8");
        // Swaps the header tint in structure.xml for another colour, so both colours can be told
        // apart below.
        serve("/apps/FRVBDN/structure.xml", structure.replace("#1E5AA8", "#AA3300"));

        DeviceDriver phone = new DeviceDriver(server).steps("launch");

        View actionBar = phone.activity().findViewById(android.support.v7.appcompat.R.id.action_bar_container);
        // Colours are read as ARGB, so #336699 from the setup becomes 0xFF336699 on the action bar
        // and the window background.
        assertEquals(0xFF336699, ((ColorDrawable) actionBar.getBackground()).getColor());
        assertEquals(0xFF336699, ((ColorDrawable) phone.activity().getWindow().getDecorView().getBackground()).getColor());
        // the structure's header tint becomes the brand colour: the selected tab shows it
        ViewGroup tabBar = phone.activity().findViewById(R.id.tab_bar);
        // The selected first tab shows the header tint from the structure, not the top-bar colour.
        assertEquals(0xFFAA3300, ((TextView) tabBar.getChildAt(0)).getCurrentTextColor());
        assertEquals(0xFF336699, ApplicationInstance.getCurrentInstance().getTopBarColor());
    }

    @Test
    public void triggersShowOneAfterAnotherAndATouchAnywhereClosesThem() {
        DeviceDriver phone = new DeviceDriver(server).steps("launch");
        // The first tooltip shows on launch, and the second waits until the first closes.
        assertTrue(phone.texts().contains("Search sermons, events and notes"));
        assertFalse(phone.texts().contains("More options live here"));

        // a touch on the content closes the tooltip, and the next one asked for shows
        View content = phone.activity().findViewById(R.id.tab_bar);
        // Builds a DOWN event 5 pixels inside the tab bar's window position and sends it to the
        // decor view, where any touch closes the tooltip; draining the looper lets the next
        // tooltip show.
        long now = SystemClock.uptimeMillis();
        int[] at = new int[2];
        content.getLocationInWindow(at);
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0);
        phone.activity().getWindow().getDecorView().dispatchTouchEvent(down);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(phone.texts().contains("Search sermons, events and notes"));
        assertTrue(phone.texts().contains("More options live here"));

        // a tap on the tooltip closes it; each shows once
        phone.steps("tap:More options live here");
        assertFalse(phone.texts().contains("More options live here"));
        // Dispatching the triggers again shows nothing, since each tooltip shows only once.
        ApplicationInstance.getCurrentInstance().dispatchTriggers();
        assertFalse(phone.texts().contains("Search sermons, events and notes"));
    }

    @Test
    public void defaultAppKeepsTheHomeAppKey() {
        // The instance has not been made the default yet.
        ApplicationInstance home = ApplicationInstance.getInstance("FRVBDN");
        assertFalse(ApiClient.isDefaultApp(home));

        ApiClient.setDefaultApp(home);
        assertEquals("FRVBDN", ApiClient.getDefaultAppKey());
        // A new instance with a lowercase key still matches, so the key comparison ignores case.
        assertTrue(ApiClient.isDefaultApp(new ApplicationInstance("frvbdn")));

        ApiClient.setDefaultApp(null);
        // Clearing the default leaves an empty key, and the home instance no longer matches.
        assertEquals("", ApiClient.getDefaultAppKey());
        assertFalse(ApiClient.isDefaultApp(home));
    }
}
