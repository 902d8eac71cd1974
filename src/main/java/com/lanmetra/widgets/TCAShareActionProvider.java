/*
 * Fills a share menu item's submenu each time it opens. setupMenuItem attaches the provider and
 * the SharingData to the item. onPrepareSubMenu asks the PackageManager for every activity that
 * handles the share intent and adds one entry per activity, carrying an explicit copy of that
 * intent.
 */
package com.lanmetra.widgets;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v4.view.ActionProvider;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import com.lanmetra.thechurchapp.awakeningyouth.R;
import com.lanmetra.util.SharingData;

import java.util.List;

/**
 * The action provider of a share menu item: its submenu lists the apps that take the item's
 * SharingData.createShareIntent(), each starting the share in that app. Without any such app the
 * submenu holds one entry that opens the system chooser.
 */
public class TCAShareActionProvider extends ActionProvider {

    private SharingData sharingData;

    public TCAShareActionProvider(Context context) {
        super(context);
    }

    /**
     * Gives the item a TCAShareActionProvider (unless it has one) sharing sharingData. The item
     * is shown only when sharingData has content.
     *
     * @param unused always null where it is called
     */
    public static void setupMenuItem(Context context, MenuItem item, SharingData sharingData, Object unused) {
        ActionProvider provider = MenuItemCompat.getActionProvider(item);
        // An existing provider is reused, so calling this on every menu rebuild only swaps the
        // data.
        if (!(provider instanceof TCAShareActionProvider)) {
            provider = new TCAShareActionProvider(context);
            MenuItemCompat.setActionProvider(item, provider);
        }
        ((TCAShareActionProvider) provider).sharingData = sharingData;
        item.setVisible(sharingData != null && sharingData.hasContent());
    }

    /**
     * No view of its own: the item shows as a plain menu item.
     */
    @Override
    public View onCreateActionView() {
        return null;
    }

    @Override
    public boolean hasSubMenu() {
        return true;
    }

    @Override
    public void onPrepareSubMenu(SubMenu subMenu) {
        // Cleared first because the submenu is rebuilt on every opening, and the list of apps can
        // change between openings.
        subMenu.clear();
        if (sharingData == null)
            return;

        Intent shareIntent = sharingData.createShareIntent();
        PackageManager packageManager = getContext().getPackageManager();
        List<ResolveInfo> targets = packageManager.queryIntentActivities(shareIntent, 0);
        for (int i = 0; i < targets.size(); i++) {
            ResolveInfo target = targets.get(i);
            // A copy per entry, since each gets its own component; the component makes the intent
            // start that one activity without a chooser.
            Intent targetIntent = new Intent(shareIntent);
            targetIntent.setComponent(new ComponentName(target.activityInfo.packageName, target.activityInfo.name));
            // The list index serves as item id and order, so entries keep the PackageManager's
            // order.
            subMenu.add(Menu.NONE, i, i, target.loadLabel(packageManager))
                    .setIcon(target.loadIcon(packageManager))
                    .setIntent(targetIntent);
        }

        if (targets.isEmpty()) {
            String title = getContext().getString(R.string.abc_shareactionprovider_share_with);
            // The chooser wraps the same intent, so the system still shows what it can offer for
            // it.
            subMenu.add(Menu.NONE, 0, 0, title).setIntent(Intent.createChooser(shareIntent, title));
        }
    }
}
