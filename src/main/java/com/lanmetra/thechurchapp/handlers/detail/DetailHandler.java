package com.lanmetra.thechurchapp.handlers.detail;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.dataObjects.ItemGroupList;
import com.lanmetra.thechurchapp.handlers.common.FragmentCompatNavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.ButtonItem;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.sharing.SharingHelper;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.SharingData;

import java.util.List;

public class DetailHandler extends FragmentCompatNavigationHandler {
		
	@Expose public String appTitle;
	@Expose public String title;
	@Expose public String subtitle;
	/**
	 * The JSON key "body" fills this field; the name description is used only in code.
	 */
	@Expose @SerializedName("body") public String description;
	@Expose public ImageSet images;
	public SharingHelper sharing;
	
	@Expose public ItemGroupList itemGroups;
	
	/**
	 * Read from the "actionSheet" key but never written back out when this handler is serialized.
	 */
	@Expose(serialize=false) @SerializedName("actionSheet") public SharingData sharingData;
	
	protected HandlerFragment fragment = null;
		
	public DetailHandler() {
		// Starts non-null, so hasActionSheetData works when the JSON has no "actionSheet" key.
		// Parsed data can still replace it.
		sharingData = new SharingData();
	}
	
	/** Gets the Header Title -- used for DetailHandlers */
	public String getHeaderTitle() {
		if (this.header != null) {
			return this.header.title;
		}
		return null;
	}
	
	/**
	 * Adds a button item to the given group position
	 * @param groupPosition
	 * @param position
	 * @param itemToAdd
	 */
	public void addButtonItem(int groupPosition, int position, ButtonItem itemToAdd) {
		// The group list is created on first add, so callers can add buttons before any groups
		// were parsed.
		if (this.itemGroups==null)
			this.itemGroups = new ItemGroupList();

		this.itemGroups.addItem(groupPosition, position, itemToAdd);
	}
	
	/**
	 * Adds a button item to the group
	 * @param groupPosition
	 * @param itemToAdd
	 */
	public void addButtonItem(int groupPosition, ButtonItem itemToAdd) {
		if (this.itemGroups==null)
			this.itemGroups = new ItemGroupList();

		this.itemGroups.addItem(groupPosition,itemToAdd);
	}
	
	/**
	 * Gets the list of Button Items for the given group position
	 * @param groupPosition
	 * @return
	 */
	public List<ButtonItem> getButtons(int groupPosition) {
		if (this.itemGroups != null)
			return this.itemGroups.getItems(groupPosition);
		
		// No group list gives null, not an empty list. Callers must check for null.
		return null;
	}
	
	/**
	 * Are there buttons
	 * @return boolean whether handler has buttons
	 */
	public boolean hasButtons() {
		return (this.itemGroups!=null && this.itemGroups.hasItems());
	}
	
	/**
	 * Are there buttons in a given group
	 * @param groupPosition
	 * @return
	 */
	public boolean hasButtons(int groupPosition) {
		return (this.itemGroups!=null && this.itemGroups.hasItems(groupPosition));
	}
	
	/**
	 * Returns whether the action sheet contains any content
	 * @return
	 */
	public boolean hasActionSheetData() {
		return (this.sharingData!=null && this.sharingData.hasContent());
	}
	
	/**
	 * Falls back to this handler's own title when the base title is empty
	 */
	@Override public String getTitle() {
		String sup = super.getTitle();
		if (StringUtils.isNotEmpty(sup))
			return sup;
		
		return this.title;
	}
}
