/*
 * A content handler that, once its content has parsed, registers itself on the root application
 * instance so the rest of the app can see that showcase mode is on.
 */
package com.lanmetra.widgets.showcase;

import com.lanmetra.thechurchapp.handlers.common.ContentHandler;
import com.lanmetra.util.ApplicationInstance;

/**
 * Showcase content, for handler names that contain "showcase". Once its content is loaded for
 * display the app is in showcase mode: it is the root instance's activeShowcaseHandler, which
 * holds back push registration, triggers and the cast prompt.
 */
public class ShowcaseContentHandler extends ContentHandler {

    public ShowcaseContentHandler() {
        super();
    }

    @Override
    protected void onParseCompleted() {
        // The parent finishes parsing first; only then does this handler become the active one,
        // replacing any handler set earlier.
        super.onParseCompleted();
        ApplicationInstance.getRootInstance().activeShowcaseHandler = this;
    }
}
