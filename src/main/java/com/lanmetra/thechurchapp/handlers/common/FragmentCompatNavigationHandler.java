/*
 * Sends load outcomes to a ContentHost when one has been set, recording the data state itself
 * instead of running the parent's handling. When no host is set, both outcomes fall through to the
 * parent. Parceling appends the title after the parent's fields.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.os.Parcel;
import android.util.Log;

import com.lanmetra.thechurchapp.api.ContentHost;

/**
 * Navigation handler that reports load completion and failure to a callback when one is set,
 * falling back to the default handling otherwise.
 */
public class FragmentCompatNavigationHandler extends NavigationHandler {

    public static final String TAG = "FragmentCompatNavigationHandler";
    private ContentHost fragmentCompatCallback = null;

    public void setHandlerFragmentCompatCallback(ContentHost fragmentCompatCallback) {
        this.fragmentCompatCallback = fragmentCompatCallback;
    }

    /**
     * With a callback set, the failure reason is dropped and the parent's failure handling is
     * skipped. Only dataState is set, to DOWNLOAD_FAILED, before the host is notified.
     */
    @Override
    public void loadDataFailed(FailureReason reason) {
        if (fragmentCompatCallback != null) {
            this.dataState = DataState.DOWNLOAD_FAILED;
            fragmentCompatCallback.onLoadFailed();
        } else {
            super.loadDataFailed(reason);
        }
    }

    @Override
    protected void onParseCompleted() {
        Log.d(TAG, "Parse completed");
        if (fragmentCompatCallback != null) {
            this.dataState = DataState.DOWNLOAD_COMPLETE;
            fragmentCompatCallback.onLoadCompleted();
        } else {
            super.onParseCompleted();
        }
    }

    /**
     * The title is read after the parent's fields, which matches the order used in writeToParcel.
     * Changing one side without the other would misalign the parcel.
     */
    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        setTitle(in.readString());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(getTitle());
    }
}
