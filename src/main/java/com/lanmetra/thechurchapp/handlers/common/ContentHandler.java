/*
 * Builds content handlers from a JSON description or from a Parcel, and tells an optional listener
 * when parsing finishes. Both input paths end in the two-argument CreateHandler. It picks a
 * subclass by keyword and stores the trimmed name and the feed Uri on the new instance. On the
 * Parcel path, the new instance then reads its remaining fields itself. CREATOR routes Android's
 * unparceling to createParceledHandler.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.browser.BrowserContentHandler;
import com.lanmetra.thechurchapp.handlers.notes.NoteContentHandler;
import com.lanmetra.thechurchapp.handlers.table.CarouselContentHandler;
import com.lanmetra.util.StringUtils;
import com.lanmetra.widgets.showcase.ShowcaseContentHandler;

public class ContentHandler extends ActionHandler implements Parcelable {
    public static final String CAROUSEL = "carousel";
    public static final String SHOWCASE = "showcase";
    public static final String NOTE = "note";
    public static final String ITEM = "item";
    public static final String BROWSER = "browser";
    @Expose
    public String title;
    private ContentListener contentListener = null;

    /**
     * Reads the "handler" and "url" members. A missing url leaves the Uri null, so the overload
     * below returns null.
     */
    public static ContentHandler CreateHandler(JsonObject obj) {
        String handlerName = StringUtils.getString(obj, "handler");
        String feedUrl = StringUtils.getString(obj, "url");
        Uri feedUri = null;
        if (feedUrl != null) {
            feedUri = Uri.parse(feedUrl);
        }
        return CreateHandler(handlerName, feedUri);
    }

    /**
     * Returns null when either argument is null or when no keyword matches.
     */
    public static ContentHandler CreateHandler(String handlerName, Uri feedUri) {
        ContentHandler ret = null;

        if (handlerName == null)
            return null;

        if (feedUri == null)
            return null;

        // Keywords are tested as case-sensitive substrings in this fixed order, and the first
        // match wins. For example, "browseritem" yields a BrowserContentHandler, not an
        // ItemContentHandler.
        if (handlerName.contains(BROWSER)) {
            ret = new BrowserContentHandler();
        } else if (handlerName.contains(CAROUSEL)) {
            ret = new CarouselContentHandler();
        } else if (handlerName.contains(ITEM)) {
            ret = new ItemContentHandler();
        } else if (handlerName.contains(NOTE)) {
            ret = new NoteContentHandler();
        } else if (handlerName.contains(SHOWCASE)) {
            ret = new ShowcaseContentHandler();
        }

        // Members are set only on a matched handler. The stored name is trimmed, but the matching
        // above used the untrimmed string.
        if (ret == null)
            return null;

        // initialize handler members
        ret.handlerName = handlerName.trim();
        ret.feedUri = feedUri;

        return ret;
    }

    /**
     * Expects the parcel to begin with the handler name and then the feed URL, in that order,
     * followed by whatever the subclass's readFromParcel consumes.
     */
    public static ContentHandler createParceledHandler(Parcel in) {
        String handlerName = in.readString();
        String feedUrl = in.readString();
        Uri feedUri = null;
        if (feedUrl != null) {
            feedUri = Uri.parse(feedUrl);
        }
        ContentHandler ret = CreateHandler(handlerName, feedUri);
        ret.readFromParcel(in);

        return ret;
    }

    @Override
    protected void onParseCompleted() {
        // The parent's completion handling runs first, so the listener is notified only after that
        // step has finished.
        super.onParseCompleted();
        if(contentListener != null){
            contentListener.onContentLoaded(this);
        }
    }

    public static final Parcelable.Creator<ContentHandler> CREATOR = new ContentHandlerCreator();

    public void setOnContentLoadedListener(ContentListener listener){
        contentListener = listener;
    }

    public interface ContentListener {
        void onContentLoaded(ContentHandler handler);
    }

    /**
     * Implements the raw Parcelable.Creator. The overridden methods delegate to the typed helpers,
     * which return ContentHandler values.
     */
    public static class ContentHandlerCreator implements Parcelable.Creator {
        public ContentHandler readHandler(Parcel in) {
            return ContentHandler.createParceledHandler(in);
        }

        @Override
        public Object createFromParcel(Parcel source) {
            return readHandler(source);
        }

        public ContentHandler[] newHandlerArray(int size) {
            return new ContentHandler[size];
        }

        @Override
        public Object[] newArray(int size) {
            return newHandlerArray(size);
        }
    }
}
