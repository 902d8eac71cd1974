/*
 * Binds the splash screen layout. It looks up its seven views, and its only binding work is making
 * the launch overlay and launch image visible on a full rebind. It has no variables and observes
 * no fields, so only invalidateAll, which the constructor calls, schedules binding work.
 */
package com.lanmetra.thechurchapp.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ProgressBar;

import com.lanmetra.thechurchapp.awakeningyouth.R;
import com.lanmetra.widgets.BetterImageView;

public class SplashBinding extends ViewDataBinding {

  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  /**
   * Views reached by id rather than by binding tag, each with its slot in the bindings array.
   */
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();
  static {
    sViewsWithIds.put(R.id.launch_background, 3);
    sViewsWithIds.put(R.id.launch_logo, 4);
    sViewsWithIds.put(R.id.launch_footer, 5);
    sViewsWithIds.put(R.id.splash_spinner, 6);
  }
  // views
  public final BetterImageView launchBackground;
  public final BetterImageView launchOverlay;
  public final ConstraintLayout launchFooter;
  public final BetterImageView launchImage;
  public final BetterImageView launchLogo;
  public final ProgressBar splashSpinner;
  // root view
  private final ConstraintLayout mboundView0;
  // dirty flags
  private long dirtyFlags = -1L;

  public SplashBinding(DataBindingComponent bindingComponent, View root) {
    // There are no observed fields, so onFieldChange has no cases and always returns false.
    super(bindingComponent, root, 0);
    // Slot 0 is the root ConstraintLayout, 1 and 2 are the tagged launch image and overlay, and 3
    // to 6 are the views listed in sViewsWithIds.
    final Object[] bindings = mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds);
    this.launchBackground = (BetterImageView) bindings[3];
    this.launchOverlay = (BetterImageView) bindings[2];
        // Clears the binding tag that mapBindings used to locate the view.
        this.launchOverlay.setTag(null);
    this.launchFooter = (ConstraintLayout) bindings[5];
    this.launchImage = (BetterImageView) bindings[1];
        this.launchImage.setTag(null);
    this.launchLogo = (BetterImageView) bindings[4];
    this.mboundView0 = (ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
    this.splashSpinner = (ProgressBar) bindings[6];
    setRootTag(root);
    invalidateAll();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    switch (localFieldId) {
    }
    return false;
  }

  @Override
  protected void executeBindings() {
    // The flags are taken and cleared under the lock before any view is touched.
    long dirtyFlags = 0;
    synchronized(this) {
      dirtyFlags = this.dirtyFlags;
      this.dirtyFlags = 0;
      if ((dirtyFlags & 0x1L) != 0) {
        dirtyFlags |= 0x2L;
      }
    }
    // 0x1 is set only by invalidateAll, so both images are reset to VISIBLE only on a full rebind, as
    // after construction.
    if ((dirtyFlags & 0x1L) != 0) {
      this.launchOverlay.setVisibility(android.view.View.VISIBLE);
      this.launchImage.setVisibility(android.view.View.VISIBLE);
    }
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      if (dirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  public void invalidateAll() {
    synchronized(this) {
      dirtyFlags = 0x1L;
    }
    requestRebind();
  }

  @Override
  public boolean setVariable(int variableId, Object variable)  {

      boolean variableSet = true;
    switch(variableId) {
    }
    return variableSet;
  }

}
