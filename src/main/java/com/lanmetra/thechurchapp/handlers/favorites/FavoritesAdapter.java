/*
 * Shows the app favorites held by the APPS handler of the FavoritesManager singleton as table
 * rows, with a "FAVORITES" header row at the top when search is not enabled. Rows are built once
 * in the constructor and rebuilt when a local broadcast on FavoritesHandler.EVENT_TAG carries
 * REFRESHED while the hosting BaseActivity is active. The owner must pair register and unregister
 * to start and stop listening. bindView treats a row with no handler as a header and gives it a
 * taller container, no indicator, the header text style and wider letter spacing.
 */
package com.lanmetra.thechurchapp.handlers.favorites;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.TextViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmetra.thechurchapp.BaseActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.awakeningyouth.R;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.table.TableAdapter;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtil;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.presenter.Presenter;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FavoritesAdapter<T> extends TableAdapter<T> {
    /**
     * Forwards every broadcast to onFavoritesEvent, but only between register and unregister.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onFavoritesEvent(intent);
        }
    };

    // region Constructor(s)

    public FavoritesAdapter(Context context, Presenter presenter) {
        // The superclass starts with an empty list, and the real rows are set as soon as
        // construction is done.
        super(context, presenter, R.layout.favorites_item, new ArrayList<T>());
        setItems(buildRows());
    }

    // endregion

    // region Member Functions

    private FavoritesHandler.FavoriteEventType onFavoritesEvent(Intent intent) {
        // Broadcasts on this tag must carry EVENT_TYPE, because switching on a null enum throws a
        // NullPointerException.
        FavoritesHandler.FavoriteEventType eventType = (FavoritesHandler.FavoriteEventType) intent.getSerializableExtra(FavoritesHandler.EVENT_TYPE);
        switch (eventType) {
            case REFRESHED:
                // A REFRESHED event that arrives while the activity is not active is dropped, so
                // the list stays as it was until the next REFRESHED event.
                if (getContext() instanceof BaseActivity && (((BaseActivity) getContext()).isActive())) {
                    setItems(buildRows());
                }
                break;
        }
        return eventType;
    }

    private List<T> buildRows() {
        List<T> rows = new ArrayList<>();

        // Build the full list of rows
        FavoritesHandler handler = FavoritesManager.getInstance().getHandler(FavoritesType.APPS);
        // The handler's rows go into a new list through an unchecked cast, so T must accept
        // TableRow for bindView to draw them. With no favorites, the list holds at most the
        // header.
        if (handler.tableRows != null) rows.addAll((Collection<? extends T>) handler.tableRows);
        if (!ApplicationInstance.getSearchProviderInstance().isSearchEnabled()) {
            // The header has only a name and no handler, which is how bindView recognises it. It
            // is inserted at index 0 so it comes before every favorite.
            TableRow observingHeader = new TableRow();
            observingHeader.setName("FAVORITES");
            rows.add(0, (T) observingHeader);
        }
        return rows;
    }

    @Override
    protected void bindView(int position, View view, T item) {
        if (!(item instanceof TableRow)) return;
        TableRow row = (TableRow) item;
        if (row == null) row = new TableRow();

        // Any row without a handler is styled as a header, not only the one built in buildRows.
        boolean isHeader = (row.getHandler() == null);

        // Apply the appropriate row height
        View rowContainer = view.findViewById(R.id.row_container);
        if (rowContainer != null) {
            int height = isHeader
                    ? R.dimen.favorites_item_header_height
                    : R.dimen.favorites_item_height;
            ViewGroup.LayoutParams params = rowContainer.getLayoutParams();
            params.height = dimensionToPixels(height);
            rowContainer.setLayoutParams(params);
        }

        // Show the indicator if it's not a header
        ImageView rowIndicator = view.findViewById(R.id.row_indicator);
        ViewUtils.setVisible(rowIndicator, !isHeader);

        int iconSize = TheChurchApp.getInstance().getResources().getDimensionPixelSize(R.dimen.favorites_icon_size);
        // Asks the row for an icon URL that fits a square of favorites_icon_size pixels. A null
        // URL is passed on to loadImage as null.
        URL iconUrl = row.getOptimalUrl(iconSize, iconSize, null);
        loadImage(position, rowIndicator, iconUrl != null ? iconUrl.toString() : null);

        // Show the home icon if we find an AppHandler that isHome and has an icon
        boolean isHome = iconUrl != null && row.getHandler() instanceof AppHandler && ((AppHandler) row.getHandler()).isHome;
        ViewUtils.setVisible(view.findViewById(R.id.home_indicator), isHome);
        ViewUtils.setVisible(view.findViewById(R.id.home_indicator_shadow), isHome);
        ViewUtils.setText(view, R.id.row_name, row.getName(), false);

        // Only the checked non-header row is bold. checkedPosition comes from the superclass.
        boolean isBold = (position == checkedPosition && !isHeader);
        TextView rowName = view.findViewById(R.id.row_name);
        if (rowName != null) {
            int style = isHeader
                    ? R.style.FavoritesItemTitle_Header
                    : (isBold ? R.style.FavoritesItemTitle_Checked : R.style.FavoritesItemTitle);
            TextViewCompat.setTextAppearance(rowName, style);
            ColorPalette palette = ApplicationInstance.getRootInstance().displayOptions.getPalette("theme");
            // The checked row uses primaryAccent. Every other row, headers included, uses
            // secondaryAccent.
            rowName.setTextColor(ColorUtil.parseColor(isBold ? palette.primaryAccent : palette.secondaryAccent));
            // setLetterSpacing exists only from API 21. Headers get 0.1 em of spacing and other
            // rows get 0, so reused views do not keep the header spacing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                rowName.setLetterSpacing(isHeader ? .1f : 0f);
            }
        }
    }

    /**
     * Call this when the owner stops showing the list, so the receiver no longer rebuilds rows.
     */
    public void unregister() {
        // Unregister from broadcasts
        LocalBroadcastManager.getInstance(TheChurchApp.getInstance()).unregisterReceiver(receiver);
    }

    /**
     * Listens only to the local favoritesEvent action that FavoritesHandler broadcasts after a
     * refresh.
     */
    public void register() {
        IntentFilter filter = new IntentFilter(FavoritesHandler.EVENT_TAG);
        LocalBroadcastManager.getInstance(TheChurchApp.getInstance()).registerReceiver(receiver, filter);
    }

    // endregion
}
