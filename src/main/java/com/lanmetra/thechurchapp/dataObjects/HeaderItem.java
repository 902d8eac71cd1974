/*
 * Holds a header's title and subtitle for data binding; only calling the setters, not writing the
 * public fields, makes the bound views update.
 */
package com.lanmetra.thechurchapp.dataObjects;

import android.databinding.BaseObservable;

/**
 * The title and subtitle shown by the header layout (HeaderBinding). The setters notify the
 * binding: field id 15 is the title and 12 the subtitle.
 */
public class HeaderItem extends BaseObservable {

    public String title;

    public String subtitle;

    public void setTitle(String title) {
        this.title = title;
        notifyPropertyChanged(15);
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
        notifyPropertyChanged(12);
    }
}
