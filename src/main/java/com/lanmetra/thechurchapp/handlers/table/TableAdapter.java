/*
 * Binds table rows to row views and loads their thumbnails. getView reuses or inflates a row view
 * and hands it to bindView, which fills text fields from a TableRow and calls loadImage for the
 * thumbnail. loadImage asks the presenter for a bitmap, waits for it on a pool thread and sets it
 * on the UI thread. It only sets the image if the view's tag still holds that URL, which keeps
 * recycled views from showing another row's image.
 */
package com.lanmetra.thechurchapp.handlers.table;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.lanmetra.thechurchapp.awakeningyouth.R;
import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.presenter.Presenter;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Adapter of table rows. Each row view is inflated from the row layout and bound by bindView;
 * by default a {@link TableRow} fills row_name, row_alt, row_date and row_thumbnail, and becomes
 * the row view's tag. Images load through the presenter.
 */
public class TableAdapter<T> extends ArrayAdapter<T> {

    /**
     * The position of the checked row, or -1.
     */
    protected int checkedPosition = -1;

    private Presenter presenter;
    private int layoutResourceId;

    public TableAdapter(Context context, Presenter presenter, int layoutResourceId, List<T> items) {
        super(context, layoutResourceId, items);
        this.presenter = presenter;
        this.layoutResourceId = layoutResourceId;
    }

    /**
     * Replaces the rows with a copy of the given ones and redraws.
     */
    public void setItems(List<T> items) {
        // ArrayAdapter keeps the list it was given, so when items is that same list, clear() would
        // empty it before addAll read it; the copy prevents that.
        List<T> copy = new ArrayList<>(items);
        // Turning off notifications keeps clear and addAll from each redrawing; ArrayAdapter's
        // notifyDataSetChanged redraws once and turns them back on.
        setNotifyOnChange(false);
        clear();
        addAll(copy);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is rebound rather than reinflated, so bindView must overwrite everything
        // a previous row set.
        View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);
        bindView(position, view, getItem(position));
        return view;
    }

    protected void bindView(int position, View view, T item) {
        // Every item becomes the tag, including items that are not TableRow, which get no other
        // binding.
        view.setTag(item);
        if (!(item instanceof TableRow)) {
            return;
        }

        TableRow row = (TableRow) item;
        ViewUtils.setText(view, R.id.row_name, row.getName(), false);
        ViewUtils.setText(view, R.id.row_alt, row.getAlternative(), true);
        // The date is formatted relative to now before it is shown.
        ViewUtils.setText(view, R.id.row_date, FormatUtil.formatRelativeDateTime(row.getDate(), true), true);

        ImageView thumbnail = view.findViewById(R.id.row_thumbnail);
        if (thumbnail != null) {
            // Asks for the image closest to the thumbnail size with no image type.
            URL url = row.getOptimalUrl(getThumbnailWidth(), getThumbnailHeight(), null);
            ViewUtils.setVisible(thumbnail, url != null);
            // A missing URL still goes through loadImage so the old bitmap of a recycled view is
            // cleared.
            loadImage(position, thumbnail, url != null ? url.toString() : null);
        }
    }

    /**
     * Width and height read the same dimension, so thumbnails are requested square.
     */
    protected int getThumbnailWidth() {
        return dimensionToPixels(R.dimen.table_row_thumbnail_size);
    }

    protected int getThumbnailHeight() {
        return dimensionToPixels(R.dimen.table_row_thumbnail_size);
    }

    public int dimensionToPixels(int dimenRes) {
        return getContext().getResources().getDimensionPixelSize(dimenRes);
    }

    /**
     * Clears the image view and loads the image at url into it, sized to the view's layout size.
     * The view's tag holds the url, so a view reused for another row meanwhile is left alone.
     */
    public void loadImage(int position, final ImageView imageView, final String url) {
        if (imageView == null) {
            return;
        }

        // Cleared before loading so a recycled view shows nothing, not the previous row's picture,
        // while it waits.
        imageView.setImageDrawable(null);
        imageView.setTag(url);
        // Without a URL or a presenter the view stays empty.
        if (url == null || presenter == null) {
            return;
        }

        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        // Without layout params the size passed is 0 by 0.
        final Future<Bitmap> image = presenter.asBitmap().load(url).submit(params != null ? params.width : 0, params != null ? params.height : 0);
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... voids) {
                try {
                    // The blocking get runs on a pool thread; any failure yields null, so the view
                    // simply stays empty.
                    return image.get();
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // Example: a view bound to url A and then reused for url B has tag B, so A's late
                // bitmap is dropped.
                if (bitmap != null && url.equals(imageView.getTag())) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
