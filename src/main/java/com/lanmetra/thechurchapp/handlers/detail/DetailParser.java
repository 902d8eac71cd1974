/*
 * Builds a tree of SAX listeners for the media-detail XML and runs it once over the string,
 * writing into the MediaDetailHandler passed as root. Each listener fires as its element ends and
 * fills handler fields directly. Media items and images go into local sets, which the root's end
 * listener attaches only when they hold something. The static helpers register the title, image,
 * item-group and share listeners and accept any DetailHandler.
 */
package com.lanmetra.thechurchapp.handlers.detail;

import android.net.Uri;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.ApiParser;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.ButtonItem;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.HttpUtil;
import com.lanmetra.util.ImageResourceSet;
import com.lanmetra.util.NetUtil;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import java.net.URL;
import java.util.ArrayList;

/**
 * Parses the media-detail XML into a MediaDetailHandler:
 * <pre>
 * &lt;mediaDetail&gt;
 *   &lt;appTitle/&gt; &lt;title/&gt; &lt;subtitle/&gt; &lt;body/&gt; &lt;date/&gt; &lt;playPosition/&gt;
 *   &lt;extraSubtitle/&gt;...
 *   &lt;images&gt;&lt;posterImage/&gt;&lt;image/&gt;&lt;albumArt/&gt;&lt;/images&gt;
 *   &lt;media&gt;&lt;item sapid="..." duration="..."&gt;url&lt;/item&gt;...&lt;/media&gt;
 *   &lt;video&gt;a URL that forwards to the video&lt;/video&gt;
 *   &lt;itemGroup&gt;&lt;item&gt;&lt;name/&gt;&lt;subtitle/&gt;&lt;handler/&gt;&lt;url/&gt;&lt;/item&gt;...&lt;/itemGroup&gt;...
 *   &lt;share&gt;&lt;body/&gt;&lt;url/&gt;&lt;html/&gt;&lt;/share&gt;
 * &lt;/mediaDetail&gt;
 * </pre>
 */
public class DetailParser implements ApiParser {
    private static final String TAG = "DetailParser";

    @Override
    public void parse(String xmlString, ActionHandler root) throws SAXException {
        // root must be a MediaDetailHandler; any other handler makes this cast throw.
        final MediaDetailHandler handler = (MediaDetailHandler) root;
        final MediaSet media = new MediaSet();
        final ImageResourceSet images = new ImageResourceSet();
        // Reset before parsing so rows and groups from an earlier parse are not kept.
        handler.alternativeRows = new ArrayList<String>();
        handler.itemGroups = null;

        RootElement rootElement = new RootElement("mediaDetail");

        rootElement.getChild("appTitle").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String content) {
                handler.appTitle = StringUtils.sanitize(TAG, content);
            }
        });
        parseTexts(rootElement, handler, TAG);
        rootElement.getChild("date").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String content) {
                handler.date = StringUtils.parseDate(TAG, content);
            }
        });
        rootElement.getChild("playPosition").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String content) {
                handler.playPosition = StringUtils.parseInt(TAG, content);
            }
        });
        // Every extraSubtitle adds one row, in document order, and one that is empty after
        // sanitizing is skipped.
        rootElement.getChild("extraSubtitle").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String content) {
                String line = StringUtils.sanitize(TAG, content);
                if (StringUtils.isNotEmpty(line)) handler.alternativeRows.add(line);
            }
        });

        parseImages(rootElement.getChild("images"), images);

        // each media item: its URL as text; the format comes from the path's extension
        Element mediaItem = rootElement.getChild("media").getChild("item");
        // Carries the current item's attributes from its start event to its text-end event, which
        // are separate callbacks; index 0 is sapid and 1 is duration.
        final String[] itemAttributes = new String[2];
        mediaItem.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                // getValue returns null for an absent attribute, so an item without sapid gets a
                // null sapId, and each start overwrites both slots.
                itemAttributes[0] = attributes.getValue("sapid");
                itemAttributes[1] = attributes.getValue("duration");
            }
        });
        mediaItem.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String content) {
                String url = StringUtils.sanitize(TAG, content);
                URL mediaUrl = NetUtil.toUrl(url);
                // An item whose text is not a usable URL is dropped; its attributes are replaced
                // when the next item starts.
                if (mediaUrl == null) return;
                media.addItem(mediaUrl, HttpUtil.getEncodedPath(Uri.parse(url)));
                // addItem appends, so the last element is the item just added.
                MediaSet.MediaItem added = media.get(media.size() - 1);
                added.sapId = itemAttributes[0];
                if (itemAttributes[1] != null) {
                    try {
                        // The duration attribute is parsed as a double, e.g. "1830.5" gives
                        // 1830.5; text that is not a number leaves the item's duration unchanged.
                        added.duration = Double.parseDouble(itemAttributes[1]);
                    } catch (NumberFormatException e) {
                    }
                }
            }
        });

        rootElement.getChild("video").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String content) {
                // Text that NetUtil.toUrl cannot use sets the field to null, and a later video
                // element replaces an earlier one.
                handler.unresolvedVideoUrl = NetUtil.toUrl(StringUtils.sanitize(TAG, content));
            }
        });

        parseItemGroups(rootElement, handler);
        parseShare(rootElement, handler);

        // Media is attached when there is at least one item or a video still to resolve, so a feed
        // with only video gets an empty MediaSet.
        rootElement.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                // a forwarded video is added to the media once resolved (MediaDetailHandler)
                if (media.size() > 0 || handler.unresolvedVideoUrl != null) handler.media = media;
                // Images are attached only if at least one of the three gave a usable URL;
                // otherwise imageResourceSet is left as it was.
                if (!images.urls.isEmpty()) handler.imageResourceSet = images;
            }
        });

        // Listeners fire in document order, so the root's end listener runs last, after every
        // media item and image has been collected.
        Xml.parse(xmlString, rootElement.getContentHandler());
    }

    /**
     * The title, subtitle and body that every detail feed has.
     */
    public static void parseTexts(RootElement rootElement, final DetailHandler handler, final String tag) {
        // A repeated title, subtitle or body overwrites the earlier value, so the last one wins.
        rootElement.getChild("title").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String content) {
                handler.title = StringUtils.sanitize(tag, content);
            }
        });
        rootElement.getChild("subtitle").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String content) {
                handler.subtitle = StringUtils.sanitize(tag, content);
            }
        });
        rootElement.getChild("body").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String content) {
                // The body element fills description, not a field named body.
                handler.description = StringUtils.sanitize(tag, content);
            }
        });
    }

    /**
     * &lt;posterImage&gt;, &lt;image&gt; and &lt;albumArt&gt; URLs into the set.
     */
    public static void parseImages(Element imagesElement, final ImageResourceSet images) {
        // names and types are parallel arrays, and index i pairs an element name with its
        // ImageType.
        String[] names = { "posterImage", "image", "albumArt" };
        final ImageResourceSet.ImageType[] types = {
                ImageResourceSet.ImageType.POSTERIMAGE,
                ImageResourceSet.ImageType.IMAGE,
                ImageResourceSet.ImageType.ALBUMART
        };
        for (int i = 0; i < names.length; i++) {
            // Copied into a final local so that the anonymous listener can capture it; the loop
            // counter cannot be captured.
            final ImageResourceSet.ImageType type = types[i];
            imagesElement.getChild(names[i]).setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String content) {
                    URL url = NetUtil.toUrl(StringUtils.sanitize(TAG, content));
                    // Keyed by type, so a second image element replaces the first one.
                    if (url != null) images.urls.put(type, url);
                }
            });
        }
    }

    /**
     * Each &lt;itemGroup&gt; is the next group; each of its &lt;item&gt;s a row, opening the
     * handler of that name with the URL when both are given.
     */
    public static void parseItemGroups(Element rootElement, final DetailHandler handler) {
        // One-element arrays give the anonymous listeners shared mutable state; the count starts
        // at -1 so the first itemGroup makes it 0.
        final int[] group = { -1 };
        // Holds name, subtitle, handler and url of the current item, at the same indices as names.
        final String[] fields = new String[4];
        Element itemGroup = rootElement.getChild("itemGroup");
        Element item = itemGroup.getChild("item");

        itemGroup.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                group[0]++;
            }
        });
        String[] names = { "name", "subtitle", "handler", "url" };
        for (int i = 0; i < names.length; i++) {
            final int index = i;
            item.getChild(names[i]).setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String content) {
                    fields[index] = StringUtils.sanitize(TAG, content);
                }
            });
        }
        item.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                // A target is made only when both handler and url are given; an unknown handler
                // name still gives null from CreateHandler, leaving a row with no target.
                NavigationHandler target = (fields[2] != null && fields[3] != null)
                        ? NavigationHandler.CreateHandler(fields[2], Uri.parse(fields[3])) : null;
                ButtonItem buttonItem = new ButtonItem(target);
                buttonItem.setName(fields[0]);
                buttonItem.subtitle = fields[1];
                // group[0] is the index of the enclosing itemGroup, e.g. 0 for items in the first
                // group and 1 for the second.
                handler.addButtonItem(group[0], buttonItem);
                // values of one item must not carry over into the next
                for (int i = 0; i < fields.length; i++) fields[i] = null;
            }
        });
    }

    /**
     * &lt;share&gt; with &lt;body&gt;, &lt;url&gt; and &lt;html&gt; becomes the action sheet.
     */
    public static void parseShare(Element rootElement, final DetailHandler handler) {
        // Indices 0, 1 and 2 hold body, url and html; an element that is absent stays null and
        // reaches SharingData as null.
        final String[] fields = new String[3];
        Element share = rootElement.getChild("share");
        String[] names = { "body", "url", "html" };
        for (int i = 0; i < names.length; i++) {
            final int index = i;
            share.getChild(names[i]).setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String content) {
                    fields[index] = StringUtils.sanitize(TAG, content);
                }
            });
        }
        share.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                // Built when the share element ends, so an empty share element still yields a
                // SharingData, with all three values null on a first parse.
                handler.sharingData = new SharingData(fields[0], fields[1], fields[2]);
            }
        });
    }
}
