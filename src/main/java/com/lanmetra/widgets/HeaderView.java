/*
 * Builds a header view from a layout resource and a Header. Builder.build inflates the layout into
 * a new HeaderView and parses the header's tint into backgroundColor. It paints either the
 * container view or the whole header with that colour, then copies the title into the view with id
 * title.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanmetra.thechurchapp.awakeningyouth.R;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.util.ColorUtil;

/**
 * A screen header built from a Header: its layout, with the header's title in the "title" text
 * view and the header's tint colour as the background of the container view. Made with
 * HeaderView.Builder.
 */
public class HeaderView extends FrameLayout {

    /**
     * The parsed tint, or 0 without a header; both getters return it.
     */
    private int backgroundColor;

    private HeaderView(Context context) {
        super(context);
    }

    /**
     * The colour of the collapsed toolbar behind this header; 0 means none.
     */
    public int getScrimColor() {
        // Returns the same value as getBackgroundColor.
        return backgroundColor;
    }

    /**
     * The header's tint colour, 0 when it has none.
     */
    public int getBackgroundColor() {
        return backgroundColor;
    }

    public static class Builder {
        private final Context context;
        private int containerId;
        private Header header;
        private int layoutId;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The view of the layout that gets the background colour; without one, the whole header
         * gets it.
         */
        public Builder setContainerId(int containerId) {
            this.containerId = containerId;
            return this;
        }

        public Builder setHeader(Header header) {
            this.header = header;
            return this;
        }

        public Builder setLayoutId(int layoutId) {
            this.layoutId = layoutId;
            return this;
        }

        public HeaderView build() {
            HeaderView headerView = new HeaderView(context);
            // Without a layout id the header stays an empty frame with only its colour.
            if (layoutId != 0)
                LayoutInflater.from(context).inflate(layoutId, headerView, true);

            headerView.backgroundColor = header != null ? ColorUtil.parseColor(header.tintColorHex) : 0;
            // A container id not found in the layout also falls back to the whole header.
            View container = containerId != 0 ? headerView.findViewById(containerId) : null;
            (container != null ? container : headerView).setBackgroundColor(headerView.backgroundColor);

            View title = headerView.findViewById(R.id.title);
            // The title is set only when the layout has a TextView with that id and a header was
            // given.
            if (title instanceof TextView && header != null)
                ((TextView) title).setText(header.title);
            return headerView;
        }
    }
}
