/*
 * Describes one share action read from the feed: a body and an optional style that getStyle turns
 * into DEFAULT_SHARE when it is absent.
 */
package com.lanmetra.thechurchapp.handlers.sharing;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;

/**
 * One share action of an action sheet: a body, and for the default style the feed URL as the
 * shared link.
 */
public class ShareHandler extends ActionHandler {

    @Expose public String body;

    /**
     * Null when the feed omits "style" or the value is not one of the names below; read it through
     * getStyle.
     */
    @Expose public ShareStyle style;

    /**
     * A missing style is the default share.
     */
    public ShareStyle getStyle() {
        // Callers therefore never see a null style.
        return style != null ? style : ShareStyle.DEFAULT_SHARE;
    }

    public enum ShareStyle {
        @SerializedName("default") DEFAULT_SHARE,
        @SerializedName("html") HTML_SHARE
    }
}
