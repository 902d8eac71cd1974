/*
 * Binds the media_video_frame layout to public fields for its content frame, surface view and
 * subtitle view. The constructor maps the layout's four views into slots by id and marks the
 * binding dirty. executeBindings only clears the dirty flags, because no view depends on a
 * variable. setVariable accepts only id 7.
 */
package com.lanmetra.thechurchapp.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.lanmetra.thechurchapp.awakeningyouth.R;
import com.lanmetra.thechurchapp.media.MediaManager;

/**
 * Binding for the media_video_frame layout, as the data-binding compiler would generate it. Its
 * variable mediaManager (BR id 7) is bound into no view expression, so setting it only keeps it.
 */
public class MediaVideoFrameBinding extends ViewDataBinding {

  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  /**
   * These slot numbers must match the indexes the constructor reads from bindings.
   */
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();
  static {
    // The root (slot 0) is the tagged view; the others have ids and no binding expression.
    sViewsWithIds.put(R.id.exo_content_frame, 1);
    sViewsWithIds.put(R.id.surface_view, 2);
    sViewsWithIds.put(R.id.exo_subtitles, 3);
  }
  // views
  public final AspectRatioFrameLayout exoContentFrame;
  public final SubtitleView exoSubtitles;
  public final SurfaceView surfaceView;
  // root view
  private final FrameLayout mboundView0;
  // variables
  private MediaManager mediaManager;
  // dirty flags
  private long dirtyFlags = -1L;

  public MediaVideoFrameBinding(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root, 0);
    // 4 is the number of slots: the root plus the three ids above.
    final Object[] bindings = mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds);
    this.exoContentFrame = (AspectRatioFrameLayout) bindings[1];
    this.exoSubtitles = (SubtitleView) bindings[3];
    this.mboundView0 = (FrameLayout) bindings[0];
        // Clears the tag on the root frame; setRootTag below then ties the root view to this
        // binding.
        this.mboundView0.setTag(null);
    this.surfaceView = (SurfaceView) bindings[2];
    setRootTag(root);
    invalidateAll();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
      // There is nothing to apply, so running the bindings only marks everything clean.
      this.dirtyFlags = 0;
    }
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      return dirtyFlags != 0;
    }
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
      // Sets a single dirty bit, so hasPendingBindings returns true until the next
      // executeBindings. The starting value of -1 also counts as pending.
      dirtyFlags = 0x2L;
    }
    requestRebind();
  }

  public void setMediaManager(MediaManager mediaManager) {
    this.mediaManager = mediaManager;
  }

  @Override
  public boolean setVariable(int variableId, Object variable) {
    // Any other id returns false, telling the caller that the variable is not part of this layout.
    if (7 == variableId) {
      setMediaManager((MediaManager) variable);
      return true;
    }
    return false;
  }
}
