/*
 * Builds an application structure from XML using android.sax listeners. Header colour values are
 * collected into fields and turned into a Header when the header element closes. Each tab's child
 * texts are collected into fields and turned into a navigation button when the tab closes.
 * Listeners fire in document order, so the per-tab fields work as an accumulator that is emptied
 * at the end of every tab. The finished items are attached to the structure only when the tabs
 * element closes; tabs and a tab are required, the header is optional.
 */
package com.lanmetra.thechurchapp;

import android.net.Uri;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.ApiParser;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.ButtonItem;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.ColorUtil;
import com.lanmetra.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

/**
 * Parses the application structure XML.
 */
public class StructureParser implements ApiParser {

    /**
     * Colour fields are filled by the color listeners and read once when the header ends; they are
     * not reset per tab.
     */
    private String tintColorHex;
    private String redValue;
    private String greenValue;
    private String blueValue;
    /**
     * Per-tab accumulator fields, cleared at the end of each tab so values never carry from one
     * tab into the next.
     */
    private String handlerName = null;
    private String itemName = null;
    private String iconName = null;
    private String linkUrl = null;

    /**
     * Parses the specified XML. Falls back to the <url> element if <linkandroid> is not present.
     *
     * @param xmlString The XML to parse.
     * @param root      The root ActionHandler.
     */
    @Override
    public void parse(String xmlString, final ActionHandler root) throws SAXException {
        // The root handler must be an ApplicationStructure; any other type fails this cast before
        // parsing starts.
        final ApplicationStructure structure = (ApplicationStructure) root;

        final List<ButtonItem> items = new ArrayList<ButtonItem>();

        RootElement rootElement = new RootElement("structure");
        Element header = rootElement.getChild("header");
        // requireChild makes the parse throw if the element never appears, so XML with no tabs
        // element or no tab is rejected.
        Element tabs = rootElement.requireChild("tabs");
        Element color = header.getChild("color");
        Element tabItem = tabs.requireChild("tab");

        header.getChild("color").getChild("hex").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String content) {
                tintColorHex = StringUtils.sanitize("Structure", content);
            }
        });

        color.getChild("red").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String content) {
                redValue = StringUtils.sanitize("Structure", content);
            }
        });

        color.getChild("green").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String content) {
                greenValue = StringUtils.sanitize("Structure", content);
            }
        });

        color.getChild("blue").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String content) {
                blueValue = StringUtils.sanitize("Structure", content);
            }
        });

        // The header's end fires after its children, so every colour value is known here. Only the
        // first header creates a Header; a later one leaves it unchanged.
        header.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                if (structure.header == null) {
                    structure.header = new Header();

                    // An explicit hex value wins. The RGB form is used only when hex is absent and
                    // red is present; e.g. red 255, green 128, blue 0 are parsed as integers and
                    // passed to ColorUtil.rgbToHex.
                    if (tintColorHex == null && redValue != null) {
                        tintColorHex = ColorUtil.rgbToHex(StringUtils.parseInt("Structure", redValue), StringUtils.parseInt("Structure", greenValue), StringUtils.parseInt("Structure", blueValue));
                    }

                    structure.header.tintColorHex = tintColorHex;
                }
            }
        });

        tabItem.getChild("name").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String content) {
                itemName = StringUtils.sanitize("Structure", content);
            }
        });

        tabItem.getChild("icon").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String content) {
                iconName = StringUtils.sanitize("Structure", content);
            }
        });

        // The Android-specific handler always wins: it is assigned unconditionally, so it
        // overwrites a generic handler read earlier. The generic listener below fills the field
        // only while it is still empty.
        tabItem.getChild("handlerandroid").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String content) {
                // Handler name and link are taken as raw text, without the StringUtils.sanitize
                // step used for name and icon.
                handlerName = content;
            }
        });

        tabItem.getChild("handler").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String content) {
                if (handlerName == null) {
                    handlerName = content;
                }
            }
        });

        // Same precedence as the handler: linkandroid replaces any url seen before it, and url
        // only fills an empty field.
        tabItem.getChild("linkandroid").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String content) {
                linkUrl = content;
            }
        });

        tabItem.getChild("url").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String content) {
                if (linkUrl == null) {
                    linkUrl = content;
                }
            }
        });

        // A tab missing a handler or a link is dropped without an item, as is one for which
        // CreateHandler returns null.
        tabItem.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                // add new navigation item
                if (handlerName != null && linkUrl != null) {
                    Uri uri = Uri.parse(linkUrl);

                    NavigationHandler actionHandler = NavigationHandler.CreateHandler(handlerName, uri);

                    if (actionHandler != null) {
                        ButtonItem navigationItem = new ButtonItem(actionHandler);
                        navigationItem.icon = iconName;
                        navigationItem.setName(itemName);
                        items.add(navigationItem);
                        Log.i("Structure", "Nav item found: " + itemName);
                    }
                }

                // The reset runs for every tab, including dropped ones, so each tab starts from
                // empty fields.
                handlerName = null;
                itemName = null;
                iconName = null;
                linkUrl = null;
            }
        });

        tabs.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                // Items are attached only once the tabs element closes, so a parse that fails
                // earlier does not replace the structure's navigation items.
                structure.navigationItems = items;
            }
        });

        // parse the xml
        Xml.parse(xmlString, rootElement.getContentHandler());
    }

}
