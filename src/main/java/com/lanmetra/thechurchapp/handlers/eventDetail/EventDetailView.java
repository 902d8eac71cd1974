/*
 * Builds and binds the event detail screen. createView picks a layout with or without a header
 * image and records contentWidth, imageUrl and layoutId, and bind reads those fields, so
 * createView must run first. bind fills the header, then adds rows to itemsContainer in a fixed
 * order: map, date, location, item group 0, description, item group 1 and sharing. The header
 * image downloads into the bitmaps list and arrives through onImageLoaded, which may build a
 * processed background image on a worker thread. onClick handles three kinds of taps: adding the
 * event to the calendar, following a linked item, and opening the map.
 */
package com.lanmetra.thechurchapp.handlers.eventDetail;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.awakeningyouth.R;
import com.lanmetra.thechurchapp.dataObjects.EventItem;
import com.lanmetra.thechurchapp.handlers.browser.ExternalBrowserHandler;
import com.lanmetra.thechurchapp.handlers.browser.InternalBrowserHandler;
import com.lanmetra.thechurchapp.handlers.common.ButtonItem;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.sharing.SharingView;
import com.lanmetra.thechurchapp.handlers.system.PhoneHandler;
import com.lanmetra.util.BitmapUtils;
import com.lanmetra.util.Downloader;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.presenter.Presenter;
import com.lanmetra.widgets.TypefaceTextView;
import com.lanmetra.widgets.detail.BaseDetailView;
import com.lanmetra.widgets.detail.MapItem;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class EventDetailView extends BaseDetailView implements View.OnClickListener, Downloader.DownloadListener {

    protected Context context;
    public EventDetailHandler handler;
    /**
     * Filled by Downloader and read only at index 0.
     */
    private ArrayList<Bitmap> bitmaps;
    /**
     * Width in pixels, set in createView: the full screen width in portrait, half the display
     * width in landscape.
     */
    private int contentWidth = 0;
    /**
     * Null selects the event_detail_no_image layout. Non-null selects event_detail, which is the
     * only layout that loads the header image.
     */
    private URL imageUrl = null;
    private int layoutId = 0;

    public EventDetailView(Presenter presenter, EventDetailHandler handler, Context context) {
        super(context);
        this.presenter = presenter;
        this.handler = handler;
        this.context = context;
        this.bitmaps = new ArrayList<Bitmap>();
    }

    private void addItemGroup(int itemGroup) {
        if (handler == null) return;

        // Shows one row for each ButtonItem in the given group. Does nothing when the handler has
        // no item groups or the group is empty.
        ViewGroup itemsContainer = rootView.findViewById(R.id.itemsContainer);

        List<ButtonItem> itemList = (handler.itemGroups != null) ?

                handler.itemGroups.getItems(itemGroup) : null;

        if (itemList != null) {
            for (ButtonItem item : itemList) {
                View listRow = ViewUtils.inflate(R.layout.detail_item, null, context);
                ViewUtils.setText(listRow, R.id.title, item.getName(), false);
                ViewUtils.setText(listRow, R.id.subtitle, item.subtitle, false);

                // Item content among the row's actions fills in its texts once loaded.
                final View contentRow = listRow;
                final ButtonItem contentItem = item;
                // The texts set just above are provisional. When the item's content finishes
                // loading, the callback rewrites them on the same row.
                item.loadContent(new ContentHandler.ContentListener() {
                    @Override
                    public void onContentLoaded(ContentHandler loaded) {
                        ViewUtils.setText(contentRow, R.id.title, contentItem.getName(), false);
                        ViewUtils.setText(contentRow, R.id.subtitle, contentItem.subtitle, false);
                    }
                });

                if (StringUtils.isEmpty(item.subtitle))
                    ViewUtils.setBodyStyle(listRow, R.id.title);

                NavigationHandler targetHandler = item.getNavigationHandler();

                // Only items with a navigation target become clickable. The item is stored as the
                // tag so onClick can reach its handler.
                if (targetHandler != null) {
                    listRow.setTag(item);
                    listRow.setClickable(true);
                    listRow.setOnClickListener(this);
                    TypefaceTextView subtitle = listRow.findViewById(R.id.subtitle);
                    // Opaque blue (alpha FF) marks the subtitle as a link.
                    subtitle.setTextColor(0xFF1D8DFE);

                    // show external links in one line
                    if (targetHandler instanceof ExternalBrowserHandler
                            || targetHandler instanceof InternalBrowserHandler
                            || targetHandler instanceof PhoneHandler) {
                        subtitle.setSingleLine(true);
                        subtitle.setFadingEdge(TypefaceTextView.FadingEdge.HORIZONTAL);
                    }
                }
                itemsContainer.addView(listRow);
            }
        }
    }

    private void bindHeader() {
        ViewGroup headerContainer = rootView.findViewById(R.id.headerContainer);

        // Layouts without a header container skip the whole header, including the calendar button.
        if (headerContainer == null)
            return;

        if (handler == null) return;

        if (layoutId == R.layout.event_detail)
            loadHeaderImage();

        View infoContainer = headerContainer.findViewById(R.id.infoContainer);

        // Without an image, the info block moves from the bottom to the vertical center. Passing 0
        // removes the ALIGN_PARENT_BOTTOM rule, and the text shadows meant for text over the image
        // are cleared.
        if (layoutId == R.layout.event_detail_no_image) {
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) infoContainer.getLayoutParams();
            rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            rlp.addRule(RelativeLayout.CENTER_VERTICAL);
            rlp.topMargin = 0;
            rlp.bottomMargin = 0;
            infoContainer.setLayoutParams(rlp);

            int[] idArray = {
                    R.id.title,
                    R.id.subtitle,
                    R.id.time
            };

            for (int id : idArray) {
                TextView tv = infoContainer.findViewById(id);
                if (tv != null) tv.setShadowLayer(0, 0, 0, 0);
            }
        }

        ViewUtils.setText(infoContainer, R.id.title, handler.title, true);
        ViewUtils.setText(infoContainer, R.id.subtitle, handler.subtitle, true);

        String eventDate = handler.getDateDescription();

        // The date goes into the time field only when the title or the subtitle is empty. With
        // both present, null is passed instead.
        ViewUtils.setText(infoContainer, R.id.time,
            (StringUtils.isNotEmpty(handler.title) && StringUtils.isNotEmpty(handler.subtitle)) ? null : eventDate, true);

        TypefaceTextView subtitleTV = infoContainer.findViewById(R.id.subtitle);
        TypefaceTextView timeTV = infoContainer.findViewById(R.id.time);

        // When the subtitle is hidden but the time is shown, the time gets its own top margin to
        // fill the gap the subtitle leaves.
        if (subtitleTV != null && timeTV != null &&
                subtitleTV.getVisibility() == View.GONE && timeTV.getVisibility() != View.GONE) {
            LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) timeTV.getLayoutParams();
            int topMargin = context.getResources().getDimensionPixelSize(R.dimen.event_detail_time_no_subtitle_margin_top);
            llp.setMargins(0, topMargin, 0, 0);
            timeTV.setLayoutParams(llp);
        }

        View calendarButton = infoContainer.findViewById(R.id.calendar);

        // The same check on the first event's startDate guards the calendar case in onClick, so a
        // visible button always has a start time to insert.
        if (handler.events != null && handler.events.size() > 0 && handler.events.get(0).startDate != null)
            calendarButton.setOnClickListener(this);
        else calendarButton.setVisibility(View.GONE);
    }

    private void loadHeaderImage() {
        ViewGroup headerContainer = rootView.findViewById(R.id.headerContainer);
        int imageWidth = contentWidth;
        int containerWidth = contentWidth;
        int containerHeight;
        int imageHeight;

        // Example: a portrait width of 1080 gives a container and image height of 1080 × 0.5625 =
        // 607.5, truncated to 607.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            containerHeight = (int) (imageWidth * 0.5625f); // 9:16 * image width
            imageHeight = containerHeight;
        } else {
            // In landscape the container takes the parent's full height, and only the artwork view
            // is sized to 9:16.
            containerHeight = ViewGroup.LayoutParams.MATCH_PARENT;
            ImageView artworkImageView = headerContainer.findViewById(R.id.artwork);
            if (artworkImageView != null) {
                ViewGroup.LayoutParams lp = artworkImageView.getLayoutParams();
                lp.height = (int) (imageWidth * 0.5625f); // 9:16 * image width
                artworkImageView.setLayoutParams(lp);
                imageHeight = lp.height;
            } else imageHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        ViewGroup.LayoutParams lp = headerContainer.getLayoutParams();
        lp.width = containerWidth;
        lp.height = containerHeight;
        headerContainer.setLayoutParams(lp);

        ImageLoader.showLogoLoader(presenter, headerContainer, imageWidth, imageHeight,
            ContextCompat.getColor(TheChurchApp.getInstance(), R.color.event_detail_header_logo_loader));

        // Emptied first so that onImageLoaded, which reads entry 0, never sees a bitmap from
        // an earlier load.
        bitmaps.clear();

        // imageUrl is non-null here, because this method runs only for the event_detail layout,
        // which createView picks only when a URL exists.
        Downloader.downloadBitmaps(bitmaps, imageUrl.toString(), true, this);
    }

    private void populate() {
        ViewGroup itemsContainer = rootView.findViewById(R.id.itemsContainer);
        // Cleared first so that binding again does not duplicate rows.
        itemsContainer.removeAllViews();

        if (layoutId == R.layout.event_detail_no_image) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) itemsContainer.getLayoutParams();
            lp.width = DeviceUtils.getScreenWidth();
            itemsContainer.setLayoutParams(lp);
        }

        // The call order below is the order of the rows on screen.
        addMap();
        addDate();
        addLocation();
        addItemGroup(0);
        addDescription();
        addItemGroup(1);
        addSharing();
    }

    private void addMap() {
        if (this.handler == null || this.handler.location == null) return;

        // No map row at all for an invalid location.
        if (!this.handler.location.isValid()) return;

        // A view can have only one parent, so the shared mapItem is detached before it is added to
        // the new row.
        ViewGroup mapItemParent = (ViewGroup) mapItem.getParent();
        
        if(mapItemParent != null){
        	mapItemParent.removeView(mapItem);
        }

        ViewGroup itemsContainer = rootView.findViewById(R.id.itemsContainer);
        ViewGroup listRow = (ViewGroup) ViewUtils.inflate(R.layout.detail_item, null, context);
        
        ViewGroup content = listRow.findViewById(R.id.detailItemContent);

        content.removeAllViews();
        // Zero padding lets the map fill the row.
        content.setPadding(0,0,0,0);

        content.addView(mapItem);
        itemsContainer.addView(listRow);

        // When the map itself is hidden, the row becomes a tappable "directions" entry. Its id
        // routes the tap to the map case in onClick.
        if (mapItem.getVisibility() == View.GONE) {
            ViewUtils.setText(listRow, R.id.title,
                context.getResources().getString(R.string.directions_field_text), false);

            listRow.setId(R.id.mapClickView);
            listRow.setClickable(true);
            listRow.setOnClickListener(this);
        } else {
            if (this.handler.location.hasPosition()) {
                centerMap();
            }
        }
    }

    private void centerMap() {
        mapItem.setLocationPins(Arrays.asList(this.handler.location));
        // Centering waits for the map. The listener runs before each draw until the map is ready,
        // then removes itself and centers once at zoom 14, offset from the pin by fixed amounts.
        // Returning true lets every draw proceed.
        mapItem.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // center once the map is ready, then stop listening
                        if (mapItem != null && mapItem.isReady()) {
                            if (mapItem.getViewTreeObserver().isAlive()) {
                                mapItem.getViewTreeObserver().removeOnPreDrawListener(this);
                            }
                            if (handler != null && handler.location != null) {
                                mapItem.centerOn(handler.location.getLatitude()+.001,
                                    handler.location.getLongitude()-.0075, 14.0f);
                            }
                        }
                        return true;
                    }
                });
    }

    private void addLocation() {
        if (this.handler == null) return;

        if (this.handler.location == null)
            return;

        String eventLocation = this.handler.location.getFormattedDescription();
        // A location with no formatted description gets no row.
        if (eventLocation == null) return;

        ViewGroup itemsContainer = rootView.findViewById(R.id.itemsContainer);
        ViewGroup listRow = (ViewGroup) ViewUtils.inflate(R.layout.detail_item, null, context);

        ViewUtils.setText(listRow, R.id.title, "Location", false);
        TextView subtitle = listRow.findViewById(R.id.subtitle);
        if (subtitle != null) {
            subtitle.setText(eventLocation);
            // Selectable so the address can be copied.
            subtitle.setTextIsSelectable(true);
        }
        itemsContainer.addView(listRow);
    }

    private void addDate() {
        if (this.handler == null) return;

        String date = this.handler.getDateDescription();

        // Skips null and empty date text.
        if (!StringUtils.isNotEmpty(date)) return;
        
        ViewGroup itemsContainer = rootView.findViewById(R.id.itemsContainer);
        ViewGroup listRow = (ViewGroup) ViewUtils.inflate(R.layout.detail_item, null, context);
        ViewUtils.setText(listRow, R.id.title, "Date/Time", false);
        ViewUtils.setText(listRow, R.id.subtitle, date, false);
        itemsContainer.addView(listRow);
    }

    private void addSharing() {
        if (handler == null || handler.sharing == null) return;

        // No sharing row when the handler has action-sheet data.
        if (handler.hasActionSheetData()) return;

        SharingView view = new SharingView(context, null);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        view.setLayoutParams(params);
        view.setGravity(Gravity.CENTER);
        view.setStyle(SharingView.STYLE_ICONS);

        view.setSharing(handler.sharing);

        ViewGroup itemsContainer = rootView.findViewById(R.id.itemsContainer);
        ViewGroup listRow = (ViewGroup) ViewUtils.inflate(R.layout.detail_item, null, context);

        FrameLayout frame = listRow.findViewById(R.id.detailItemFrame);

        // Clearing the frame's background and foreground shows the share icons without the row's
        // item styling.
        frame.setBackgroundResource(0);
        frame.setForeground(null);
        
        ViewGroup content = listRow.findViewById(R.id.detailItemContent);
        content.addView(view);

        itemsContainer.addView(listRow);
    }

    private void addDescription() {
        if (this.handler != null) {
            if (!StringUtils.isNotEmpty(this.handler.description))
                return;
            
            ViewGroup itemsContainer = rootView.findViewById(R.id.itemsContainer);
            ViewGroup listRow = (ViewGroup) ViewUtils.inflate(R.layout.detail_item, null, context);
            // The description goes into the title field, styled as body text.
            ViewUtils.setText(listRow, R.id.title, this.handler.description, false);
            ViewUtils.setBodyStyle(listRow, R.id.title);
            itemsContainer.addView(listRow);
        }
    }

    @Override
    public void bind() {
        bindHeader();
        populate();
    }

    @Override
    public void onImageMissing(ImageView view) {
    }

    @Override
    public void onImageLoaded(final ImageView view, boolean downloaded) {
        // The view argument is not used. The artwork is looked up again in rootView.
        final ImageView imageView = rootView.findViewById(R.id.artwork);
        final ImageView backgroundImageView = rootView.findViewById(R.id.background_artwork);

        if (imageView == null) return;
        // An empty list means nothing was downloaded, so the header stays as it is.
        if (bitmaps.size() == 0) return;

        if (backgroundImageView == null) {
            imageView.setImageBitmap(bitmaps.get(0));
        } else {
            // Processing the background image runs on the thread pool. onPostExecute is back on
            // the UI thread, where both image views are set together.
            new AsyncTask<Object, Void, Bitmap>() {

                @Override
                protected Bitmap doInBackground(Object... params) {
                    return processBitmap(params);
                }

                @Override
                protected void onPostExecute(Bitmap result) {
                    showBitmaps(result);
                }

                private Bitmap processBitmap(Object... params) {
                    if (params.length > 0){
                        try {
							// A failure here returns null, which leaves the background image empty
							// while the main artwork is still shown.
							return BitmapUtils.BitmapProcessor.process((Bitmap) params[0]);
						} catch (Exception e) {
							// no background image on failure
						}
                    }
                    return null;
                }

                private void showBitmaps(Bitmap processedBitmap) {
                    imageView.setImageBitmap(bitmaps.get(0));
                    backgroundImageView.setImageBitmap(processedBitmap);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bitmaps.get(0));
        }
    }

    @Override
    public void bindMap(MapItem mapItem) {
        // The map is non-interactive and disabled, with a height ratio of 0.3.
        mapItem.interactive = false;

        super.bindMap(mapItem);
        
        this.mapItem.setEnabled(false);
        this.mapItem.setHeightRatio(.3f);
        this.mapItem.setCornerRadius(context.getResources().getDimensionPixelSize(R.dimen.event_detail_map_item_corner_radius));

        // A transparent overlay covering the whole map takes every tap. Its mapClickView id sends
        // the tap to the map case in onClick.
        View clickView = new View(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        clickView.setLayoutParams(params);
        clickView.setId(R.id.mapClickView);
        clickView.setClickable(true);
        clickView.setOnClickListener(this);

        this.mapItem.addView(clickView);
    }

    @Override
    public View createView() {
        boolean portrait = context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;

        // Example: a landscape display 1920 pixels wide gives contentWidth 960, which is also the
        // maxWidth asked of getImageUrl.
        contentWidth = (portrait) ?
                DeviceUtils.getScreenWidth() : (int) (DeviceUtils.getDisplayMetrics().widthPixels * .5f);

        imageUrl = (handler != null) ? handler.getImageUrl(contentWidth) : null;

        layoutId = (imageUrl != null) ?
                R.layout.event_detail : R.layout.event_detail_no_image;

        rootView = ViewUtils.inflate(layoutId, null, context);
        
        initViews();
        
        return rootView;
    }

    @Override
    public void onClick(View view) {
        if (handler == null) return;

        switch (view.getId()) {
            case R.id.calendar:
                if (handler == null || handler.events == null) return;
                if (handler.events.size() == 0) return;

                EventItem eventItem = handler.events.get(0);
                if (eventItem.startDate == null) return;

                Date endDate = eventItem.getCalendarEndDate();
                String eventLocation = (handler.location != null) ? handler.location.getFormattedDescription() : null;

                // Opens the system calendar's insert screen, prefilled from the first event. Begin
                // and end are epoch milliseconds. The title, description and location are added
                // only when they are present.
                Intent intent = new Intent(Intent.ACTION_INSERT);
                intent.setData(Events.CONTENT_URI);
                intent.putExtra(Events.ALL_DAY, eventItem.allDay);
                intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, eventItem.startDate.getTime());
                if (endDate != null) intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endDate.getTime());
                if (StringUtils.isNotEmpty(handler.title)) intent.putExtra(Events.TITLE, handler.title);
                if (handler.getCalendarEventDescription() != null)
                    intent.putExtra(Events.DESCRIPTION, handler.getCalendarEventDescription());
                if (handler.location != null && eventLocation != null)
                    intent.putExtra(Events.EVENT_LOCATION, eventLocation);

                context.startActivity(intent);
                break;
            case R.id.detailItem:
                NavigationHandler navHandler = null;
                // The tag is the ButtonItem set in addItemGroup. Views without a tag or a
                // navigation target do nothing.
                ButtonItem tagItem = (ButtonItem) view.getTag();
                if (tagItem != null) navHandler = tagItem.getNavigationHandler();
                if (navHandler != null)
                    navHandler.navigate(context);
                break;
            case R.id.mapClickView:
                // Opens the location's maps URI in any app that handles ACTION_VIEW.
                Intent navIntent = new Intent(Intent.ACTION_VIEW,
                        this.handler.location.getGoogleMapsUri());
                context.startActivity(navIntent);
                break;
        }
    }
}
