/*
 * Maps each binding layout to its binding class for the data-binding library: getDataBinder checks
 * that a view's root tag belongs to the requested layout id and builds the matching binding,
 * getLayoutId goes from a root tag back to a layout id, and convertBrIdToString gives the name of
 * a BR id. The three tag strings appear in both getDataBinder and getLayoutId and must be changed
 * in both, or a layout would be bound by id but not found by tag, or the reverse.
 */
package android.databinding;

import android.view.View;

import com.lanmetra.thechurchapp.awakeningyouth.R;
import com.lanmetra.thechurchapp.databinding.HeaderBinding;
import com.lanmetra.thechurchapp.databinding.MediaVideoFrameBinding;
import com.lanmetra.thechurchapp.databinding.SplashBinding;

/**
 * What the data-binding compiler generates for the app, read by the library's DataBindingUtil and
 * ViewDataBinding: the binding class of each binding layout (found by the layout id and checked
 * against the root tag "layout/<name>_0"), and the names of the BR ids.
 */
public class DataBinderMapper {
    /** The app's minSdkVersion; from 14 on, bindings keep their root tag under R.id.dataBinding. */
    final static int TARGET_MIN_SDK = 21;

    /**
     * BR ids by name. They are fixed by the literals in the bindings and MediaVideoFrame; ids in
     * between belong to no name used here.
     */
    private static final String[] BR_NAMES = new String[16];
    static {
        BR_NAMES[0] = "_all";
        BR_NAMES[4] = "item";
        BR_NAMES[7] = "mediaManager";
        BR_NAMES[12] = "subtitle";
        BR_NAMES[15] = "title";
    }

    public DataBinderMapper() {
    }

    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        final Object tag = view.getTag();
        // A view without a tag fails outright instead of falling through to the null result at the
        // end.
        if (tag == null)
            throw new RuntimeException("view must have a tag");
        if (layoutId == R.layout.splash) {
            if ("layout/splash_0".equals(tag))
                return new SplashBinding(bindingComponent, view);
            // A tag that does not match the requested layout is rejected, so a view is never bound
            // with another layout's class.
            throw new IllegalArgumentException("The tag for splash is invalid. Received: " + tag);
        } else if (layoutId == R.layout.header) {
            if ("layout/header_0".equals(tag))
                return new HeaderBinding(bindingComponent, view);
            throw new IllegalArgumentException("The tag for header is invalid. Received: " + tag);
        } else if (layoutId == R.layout.media_video_frame) {
            if ("layout/media_video_frame_0".equals(tag))
                return new MediaVideoFrameBinding(bindingComponent, view);
            throw new IllegalArgumentException("The tag for media_video_frame is invalid. Received: " + tag);
        }
        // A layout id that is none of the three binding layouts gives null, and the caller gets no
        // binding.
        return null;
    }

    /** No binding layout has a merge root, so none binds several views. */
    ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        return null;
    }

    int getLayoutId(String tag) {
        // A null tag gives 0, the same result as an unknown tag.
        if (tag == null)
            return 0;
        switch (tag) {
            case "layout/splash_0":
                return R.layout.splash;
            case "layout/header_0":
                return R.layout.header;
            case "layout/media_video_frame_0":
                return R.layout.media_video_frame;
        }
        return 0;
    }

    String convertBrIdToString(int id) {
        // Ids outside 0..15 give null, and so do in-range slots that were never set, such as 1 or
        // 5.
        return (id >= 0 && id < BR_NAMES.length) ? BR_NAMES[id] : null;
    }
}
