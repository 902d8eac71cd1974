/*
 * Hosts the event-detail screen: prepareContent builds one EventDetailView from this activity's
 * presenter factory and its EventDetailHandler, and keeps it on later calls.
 */
package com.lanmetra.thechurchapp.handlers.eventDetail;

import com.lanmetra.thechurchapp.handlers.common.HandlerActivity;
import com.lanmetra.util.presenter.PresenterFactory;

/**
 * The event screen on Amazon devices: an EventDetailView hosted by a HandlerActivity, which is an
 * Amazon MapActivity.
 */
public class AmazonEventMapActivity extends HandlerActivity {

    @Override
    protected void prepareContent() {
        if (this.contentPresenter == null) {
            this.contentPresenter = new EventDetailView(PresenterFactory.fromContext(this), (EventDetailHandler) this.navigationHandler, this);
        }
    }
}
