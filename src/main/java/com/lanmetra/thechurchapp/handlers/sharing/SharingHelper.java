/*
 * Opens the system chooser for a SharingData. hasContent guards share, and SharingView also uses
 * it to decide whether to show a button.
 */
package com.lanmetra.thechurchapp.handlers.sharing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lanmetra.thechurchapp.awakeningyouth.R;
import com.lanmetra.util.SharingData;

/**
 * Shares a {@link SharingData} through the system share sheet.
 */
public class SharingHelper {

    public SharingData sharingData;

    public SharingHelper(SharingData sharingData) {
        this.sharingData = sharingData;
    }

    public boolean hasContent() {
        return sharingData != null && sharingData.hasContent();
    }

    public void share(Context context) {
        // Without content no chooser opens, so a tap on an empty share does nothing.
        if (!hasContent()) {
            return;
        }

        // The chooser's title is the same menuitem_share string the share buttons show.
        Intent chooser = Intent.createChooser(sharingData.createShareIntent(), context.getString(R.string.menuitem_share));
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK, otherwise Android refuses the start.
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
