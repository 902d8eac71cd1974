/*
 * Hosts the media-detail screen: prepareContent builds one MediaDetailView for the handler and
 * registers loadCallback on that handler, so a property change calls onContentReady once the
 * handler has data. onDestroy unregisters the callback before the base teardown runs.
 */
package com.lanmetra.thechurchapp.handlers.detail;

import android.databinding.Observable;

import com.lanmetra.thechurchapp.handlers.common.HandlerActivity;

/**
 * The media-detail screen as an activity: a MediaDetailView built once the handler has data.
 * MediaDetailHandler reports its load to observers, not to the content host.
 */
public class MediaDetailActivity extends HandlerActivity {

    /**
     * Reacts to every property id; the hasData check alone decides whether the content is shown.
     */
    private final Observable.OnPropertyChangedCallback loadCallback = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            if (navigationHandler != null && navigationHandler.hasData()) {
                onContentReady();
            }
        }
    };

    @Override
    protected void prepareContent() {
        // The null check also keeps the callback from being registered a second time when
        // prepareContent runs again.
        if (this.contentPresenter == null) {
            this.contentPresenter = new MediaDetailView((MediaDetailHandler) this.navigationHandler, this);
            this.navigationHandler.addOnPropertyChangedCallback(loadCallback);
        }
    }

    @Override
    protected void onDestroy() {
        if (this.navigationHandler != null) {
            this.navigationHandler.removeOnPropertyChangedCallback(loadCallback);
        }
        super.onDestroy();
    }
}
