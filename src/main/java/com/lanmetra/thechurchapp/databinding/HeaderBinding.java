/*
 * Binds a HeaderItem's title and subtitle to two TextViews in the header layout, and tracks what
 * changed in a bit set of dirty flags. Bit 0x1 marks a new or changed item, 0x2 and 0x4 mark
 * changes to field ids 12 and 15, and 0x8 marks a full rebind. executeBindings consumes the flags
 * and updates only the views they cover.
 */
package com.lanmetra.thechurchapp.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmetra.thechurchapp.awakeningyouth.R;
import com.lanmetra.thechurchapp.dataObjects.HeaderItem;

public class HeaderBinding extends ViewDataBinding {

  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  /**
   * Maps the views that have no binding expression to their slots in the array that mapBindings
   * fills.
   */
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();
  static {
    sViewsWithIds.put(R.id.background_circle, 3);
    sViewsWithIds.put(R.id.header_icon, 4);
  }
  // views
  public final View backgroundCircle;
  public final LinearLayout container;
  public final ImageView headerIcon;
  public final TextView subtitle;
  public final TextView title;
  // variables
  private HeaderItem item;
  // dirty flags
  private long dirtyFlags = -1L;

  public HeaderBinding(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root, 1);
    // Five slots: 0 to 2 are the tagged container, subtitle and title, and 3 and 4 are the views
    // listed in sViewsWithIds.
    final Object[] bindings = mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds);
    this.backgroundCircle = (View) bindings[3];
    this.container = (LinearLayout) bindings[0];
        // Clears the binding tag that mapBindings used to find the view.
        this.container.setTag(null);
    this.headerIcon = (ImageView) bindings[4];
    this.subtitle = (TextView) bindings[1];
        this.subtitle.setTag(null);
    this.title = (TextView) bindings[2];
        this.title.setTag(null);
    setRootTag(root);
    // invalidateAll replaces the initial all-ones flags with 0x8, so the first pass is a full rebind.
    invalidateAll();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    switch (localFieldId) {
      case 0 :
        return onFieldChange((HeaderItem) object, fieldId);
    }
    return false;
  }

  /**
   * Field id 0 marks the whole item as changed. Ids 12 and 15 set the bits that feed the subtitle
   * and title masks respectively.
   */
  private boolean onFieldChange(HeaderItem item, int fieldId) {
    if (fieldId == 0) {
      synchronized(this) {
            dirtyFlags |= 0x1L;
      }
      return true;
    }
    else if (fieldId == 12) {
      synchronized(this) {
            dirtyFlags |= 0x2L;
      }
      return true;
    }
    else if (fieldId == 15) {
      synchronized(this) {
            dirtyFlags |= 0x4L;
      }
      return true;
    }
    return false;
  }

  public void setItem(HeaderItem item) {
    // Moves observation to the new item as local field 0, so later changes to the old item no
    // longer reach onFieldChange.
    updateRegistration(0, item);
    this.item = item;
    synchronized(this) {
      dirtyFlags |= 0x1L;
    }
    // Id 4 is the same id that setVariable(int, Object) accepts for this variable.
    notifyPropertyChanged(4);
    super.requestRebind();
  }

  @Override
  protected void executeBindings() {
    // The flags are copied and cleared under the lock, so a change that arrives during binding
    // sets fresh bits for the next pass instead of being lost.
    long dirtyFlags = 0;
    synchronized(this) {
      dirtyFlags = this.dirtyFlags;
      this.dirtyFlags = 0;
    }
    // field item.subtitle
    java.lang.String itemSubtitle = null;
    // field item.title
    java.lang.String itemTitle = null;
    // field item != null
    boolean itemJavaLangObjectNull = false;
    // field item
    com.lanmetra.thechurchapp.dataObjects.HeaderItem item = this.item;

    // 0xf covers every bit. With a null item both texts stay null, and the views are cleared.
    if ((dirtyFlags & 0xfL) != 0) {

        // field item != null
        itemJavaLangObjectNull = (item) != (null);
      // 0xb is 0x1 | 0x2 | 0x8, so the subtitle is reread on a new item, a field 12 change or a
      // full rebind. Example: a change to field 15 alone sets only 0x4, which skips this block and
      // updates the title alone.
      if ((dirtyFlags & 0xbL) != 0) {

                if (itemJavaLangObjectNull) {
                    // read item.subtitle
                  itemSubtitle = item.subtitle;
                }
      }
      // 0xd is 0x1 | 0x4 | 0x8, the title's counterpart of the subtitle mask.
      if ((dirtyFlags & 0xdL) != 0) {

                if (itemJavaLangObjectNull) {
                    // read item.title
                  itemTitle = item.title;
                }
      }
    }
    if ((dirtyFlags & 0xbL) != 0) {
      this.subtitle.setText(itemSubtitle);
    }
    if ((dirtyFlags & 0xdL) != 0) {
      this.title.setText(itemTitle);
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
      // This assigns rather than ORs, so pending bits are replaced by the full-rebind bit, which
      // both masks in executeBindings() include.
      dirtyFlags = 0x8L;
    }
    requestRebind();
  }

  @Override
  public boolean setVariable(int variableId, Object variable)  {

        boolean variableSet = true;
    if (4 == variableId) {
      setItem((HeaderItem) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

}
