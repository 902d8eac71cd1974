/*
 * Holds the text, link and HTML to share and moves them between an XML string, a ShareHandler and
 * an ACTION_SEND intent. toXml and parseSharingData are a pair: field text is URL-encoded on the
 * way out and decoded on the way in, so markup inside a field cannot break the surrounding XML.
 * Getters return an empty string for a null field, which toXml relies on. createShareIntent builds
 * the plain-text share from the body and link and adds the HTML copy where the platform supports
 * it.
 */
package com.lanmetra.util;

import android.content.Intent;
import android.os.Build;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.handlers.sharing.ShareHandler;

import java.net.URLDecoder;
import java.net.URLEncoder;

public class SharingData {

    private String defaultBody = null;
    private String defaultUrl = null;
    private String htmlBody = null;

    public SharingData() {
    };
    public SharingData(String body, String url, String html) {
        defaultBody = body;
        defaultUrl = url;
        htmlBody = html;
    };

    public static SharingData parseSharingData(String xml) {
        final SharingData sharingData = new SharingData();
        // Only a sharingData root with defaultBody, defaultUrl and htmlBody children is read.
        // Other elements are ignored, fields without an element stay null, and any parse error is
        // logged and gives null.
        RootElement root = new RootElement("sharingData");
        root.getChild("defaultBody").setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {
                sharingData.setDefaultBody(URLDecoder.decode(body));
            }
        });
        root.getChild("defaultUrl").setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {
                sharingData.setDefaultUrl(URLDecoder.decode(body));
            }
        });
        root.getChild("htmlBody").setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {
                sharingData.setHtmlBody(URLDecoder.decode(body));
            }
        });
        try {
            Xml.parse(xml, root.getContentHandler());
            return sharingData;
        }
        catch (Exception e) {
            Log.d("SharingData", "Deserialize Error: " + e);
            return null;
        }
    }

    public static String toXml(SharingData data) {
        StringBuffer xml = new StringBuffer();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        xml.append("<").append("sharingData").append(">");

        // Single-argument URLEncoder.encode turns spaces into + and escapes characters such as <
        // and &, which URLDecoder.decode in parseSharingData reverses.
        xml.append("<defaultBody>").append(URLEncoder.encode(data.getDefaultBody())).append("</defaultBody>");
        xml.append("<defaultUrl>").append(URLEncoder.encode(data.getDefaultUrl())).append("</defaultUrl>");
        xml.append("<htmlBody>").append(URLEncoder.encode(data.getHtmlBody())).append("</htmlBody>");

        xml.append("</").append("sharingData").append(">");
        return xml.toString();
    }

    public void loadFromShareHandler(ShareHandler shareHandler) {
        // Only the fields for the handler's style are set and the rest keep their values. The
        // default style takes the feed source as the link plus the body, and the HTML style takes
        // only the body, as HTML.
        if(shareHandler.getStyle() == ShareHandler.ShareStyle.DEFAULT_SHARE) {
            defaultUrl = shareHandler.getFeedSource();
            defaultBody = shareHandler.body;
        }
        else if(shareHandler.getStyle() == ShareHandler.ShareStyle.HTML_SHARE) {
            htmlBody = shareHandler.body;
        }
    }

    public boolean hasContent() {
        // HTML alone does not count as content, matching what goes into EXTRA_TEXT.
        return StringUtils.isNotEmpty(defaultBody) || StringUtils.isNotEmpty(defaultUrl);
    }

    public Intent createShareIntent() {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        String body = null;
        boolean hasBody = StringUtils.isNotEmpty(defaultBody);
        boolean hasUrl = StringUtils.isNotEmpty(defaultUrl);
        // Body and link are joined with one space, so "Join us" and a link L give "Join us L";
        // with neither, EXTRA_TEXT is left out.
        if (hasBody && hasUrl)
            body = String.format("%s %s", defaultBody, defaultUrl);
        else if (hasBody)
            body = defaultBody;
        else if (hasUrl)
            body = defaultUrl;

        sendIntent.setType("text/plain");
        if(body != null) {
            sendIntent.putExtra(Intent.EXTRA_TEXT, body);
        }

        // EXTRA_HTML_TEXT exists only from API 16, so older devices get just the plain text.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && StringUtils.isNotEmpty(htmlBody)){
            sendIntent.putExtra(Intent.EXTRA_HTML_TEXT, htmlBody);
        }
        return sendIntent;
    }

    public void setDefaultBody(String defaultBody) {
        this.defaultBody = defaultBody;
    }

    public String getDefaultBody() {
        return defaultBody != null ? defaultBody : "";
    }

    public void setDefaultUrl(String defaultUrl) {
        this.defaultUrl = defaultUrl;
    }

    public String getDefaultUrl() {
        return defaultUrl != null ? defaultUrl : "";
    }

    public void setHtmlBody(String htmlBody) {
        this.htmlBody = htmlBody;
    }

    public String getHtmlBody() {
        return htmlBody != null ? htmlBody : "";
    }
}
