/*
 * Parses event-detail XML into an EventDetailHandler using Android's SAX element listeners. parse
 * first resets the handler's events and item groups, then wires listeners for texts, images,
 * events, location, item groups and share data, and only then runs Xml.parse, which fires them in
 * document order. Images and the location are collected in local objects and handed to the handler
 * only when their element ends. As a result, a document with no location leaves handler.location
 * as it was, and one with no image URLs leaves imageResourceSet unchanged.
 */
package com.lanmetra.thechurchapp.handlers.eventDetail;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.ApiParser;
import com.lanmetra.thechurchapp.dataObjects.EventItem;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.detail.DetailParser;
import com.lanmetra.thechurchapp.handlers.location.Location;
import com.lanmetra.util.ImageResourceSet;
import com.lanmetra.util.StringUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import java.util.ArrayList;

/**
 * Parses the event-detail XML into an EventDetailHandler:
 * <pre>
 * &lt;eventDetail&gt;
 *   &lt;title/&gt; &lt;subtitle/&gt; &lt;body/&gt;
 *   &lt;images&gt;&lt;posterImage/&gt;&lt;image/&gt;&lt;albumArt/&gt;&lt;/images&gt;
 *   &lt;event&gt;&lt;startDate/&gt;&lt;endDate/&gt;&lt;allDay/&gt;&lt;/event&gt;...
 *   &lt;location&gt;&lt;name/&gt;&lt;address/&gt;&lt;city/&gt;&lt;state/&gt;&lt;zip/&gt;&lt;latitude/&gt;&lt;longitude/&gt;&lt;/location&gt;
 *   &lt;itemGroup&gt;...&lt;/itemGroup&gt;... and &lt;share&gt; as in the media detail
 * &lt;/eventDetail&gt;
 * </pre>
 */
public class EventDetailParser implements ApiParser {
    private static final String TAG = "EventDetailParser";

    @Override
    public void parse(String xmlString, ActionHandler root) throws SAXException {
        // Any root that is not an EventDetailHandler fails here with a ClassCastException.
        final EventDetailHandler handler = (EventDetailHandler) root;
        final ImageResourceSet images = new ImageResourceSet();
        final Location location = new Location();
        // A fresh list on every parse, so parsing into the same handler again does not append to
        // the old dates.
        handler.events = new ArrayList<EventItem>();
        // Nulled before parsing, so groups from an earlier parse are not kept.
        handler.itemGroups = null;

        RootElement rootElement = new RootElement("eventDetail");

        DetailParser.parseTexts(rootElement, handler, TAG);

        DetailParser.parseImages(rootElement.getChild("images"), images);

        // each <event> is one date of the event
        final EventItem[] event = new EventItem[1];
        Element eventElement = rootElement.getChild("event");
        eventElement.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                // Each <event> start replaces the holder, so the child listeners below fill the
                // event currently being read.
                event[0] = new EventItem();
            }
        });
        eventElement.getChild("startDate").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String content) {
                event[0].startDate = StringUtils.parseDate(TAG, content);
            }
        });
        eventElement.getChild("endDate").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String content) {
                event[0].endDate = StringUtils.parseDate(TAG, content);
            }
        });
        eventElement.getChild("allDay").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String content) {
                String value = StringUtils.sanitize(TAG, content);
                // Accepts "true" in any letter case or "1"; any other text sets the flag to false.
                event[0].allDay = "true".equalsIgnoreCase(value) || "1".equals(value);
            }
        });
        eventElement.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                // Each event is appended when its element closes, so the list keeps document
                // order, and an event with no dates is still added.
                handler.events.add(event[0]);
            }
        });

        Element locationElement = rootElement.getChild("location");
        locationElement.getChild("name").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String content) {
                location.name = StringUtils.sanitize(TAG, content);
            }
        });
        locationElement.getChild("address").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String content) {
                location.address = StringUtils.sanitize(TAG, content);
            }
        });
        locationElement.getChild("city").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String content) {
                location.city = StringUtils.sanitize(TAG, content);
            }
        });
        locationElement.getChild("state").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String content) {
                location.state = StringUtils.sanitize(TAG, content);
            }
        });
        locationElement.getChild("zip").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String content) {
                location.zip = StringUtils.sanitize(TAG, content);
            }
        });
        locationElement.getChild("latitude").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String content) {
                // A latitude or longitude that is not a number becomes null instead of stopping
                // the parse.
                location.latitude = parseDouble(content);
            }
        });
        locationElement.getChild("longitude").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String content) {
                location.longitude = parseDouble(content);
            }
        });
        locationElement.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                // The same Location object is reused for the whole parse, so a second <location>
                // element writes into it again.
                handler.location = location;
            }
        });

        DetailParser.parseItemGroups(rootElement, handler);
        DetailParser.parseShare(rootElement, handler);

        rootElement.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                // Runs after all child elements have ended, by which point the image listeners
                // have seen every URL.
                if (!images.urls.isEmpty()) handler.imageResourceSet = images;
            }
        });

        // Malformed XML throws SAXException to the caller, and any handler fields that listeners
        // already set stay set.
        Xml.parse(xmlString, rootElement.getContentHandler());
    }

    /**
     * Null when the text is not a number.
     */
    private static Double parseDouble(String content) {
        try {
            // The text is trimmed first, so " 12.5 " parses as 12.5, while null or "abc" throws
            // and returns null.
            return Double.valueOf(content.trim());
        } catch (Exception e) {
            return null;
        }
    }
}
