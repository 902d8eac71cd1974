/*
 * Data holder for one event's detail page: it keeps the event list, location and optional image
 * set, and derives the date line, the calendar description and the header image URL. It also
 * builds and caches the EventDetailFragment and the parser for its data, and on Amazon devices
 * picks a separate target activity.
 */
package com.lanmetra.thechurchapp.handlers.eventDetail;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.api.ApiParser;
import com.lanmetra.thechurchapp.dataObjects.EventItem;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.detail.DetailHandler;
import com.lanmetra.thechurchapp.handlers.location.Location;
import com.lanmetra.util.DeviceType;
import com.lanmetra.util.ImageResourceSet;
import com.lanmetra.util.StringUtils;

import java.net.URL;
import java.util.List;

public class EventDetailHandler extends DetailHandler {

	public ImageResourceSet imageResourceSet = null;
	/**
	 * Only entry 0 is read by the detail code: for the date line and for the calendar entry.
	 */
	@Expose public List<EventItem> events; 
	@Expose public Location location;
	private String calendarEventDescription;
	
	/*Constructors*/
	
	public EventDetailHandler() {
		super();
		this.type = HandlerType.EventDetail;
		// Starts with an empty Location, so location is non-null unless it is later replaced.
		location = new Location();
	}
	
	/*Public accessors*/
	
	public String getCalendarEventDescription() {
		// Computed once and cached. Later changes to subtitle or description are not picked up.
		// When both are empty it stays null and is recomputed on each call. Example: subtitle
		// "Youth Night" and description "Bring a friend" give those two texts joined by the
		// platform line separator.
		if (calendarEventDescription == null) { 
			Boolean hasSubtitle = StringUtils.isNotEmpty(subtitle);
			Boolean hasDescription = StringUtils.isNotEmpty(description);
			if (hasSubtitle && hasDescription) calendarEventDescription = String.format("%s%n%s", subtitle, description);
			else if (hasSubtitle) calendarEventDescription = subtitle;
			else if (hasDescription) calendarEventDescription = description;
		}
		
		return calendarEventDescription;
	}
	
	public String getDateDescription() {
		// Null when there are no events. Otherwise the first event's description.
		if (events != null && events.size() > 0) return events.get(0).getDateDescription();
		return null;
	}

	@Override
	public HandlerFragment getFragment() {
		// Created lazily and reused until resetFragment clears it.
		if (fragment == null) fragment = new EventDetailFragment(this);
		return fragment;
	}	
	
	public URL getImageUrl(int maxWidth) {
		// An image resource set takes precedence, and maxWidth is ignored in that case. A null
		// result makes the view use its no-image layout.
		if (imageResourceSet != null) return imageResourceSet.getUrl(ImageResourceSet.ImageType.IMAGE);
		return images != null ? images.getOptimalUrl(maxWidth, 0, null) : null;
	}

	@Override
	public ApiParser getParser() {
		return new EventDetailParser();
	}
	
	@Override
	public Class<?> getTargetActivityClass() {
		Class<?> c = null;
		// Amazon devices get their own map activity. Every other device type falls back to the
		// superclass choice.
		switch (DeviceType.current()) {
		case AMAZON:
			c = AmazonEventMapActivity.class;
			break;
		default:
			c = super.getTargetActivityClass(); 
		}
		return c;
	}
	
	public String printDuration() {
		return "finish";
	}
	
	@Override
	public void resetFragment() {
		fragment = null;
	}	
}
