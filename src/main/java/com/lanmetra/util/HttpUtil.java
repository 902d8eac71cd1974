package com.lanmetra.util;

import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.util.http.HttpOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.message.BasicHeader;

/**
 * Shared/static http utilities
 */
public class HttpUtil {
    final private static String LOG_TAG = "NetworkUtil";

    /**
     * Returns the encoded version of a URI path element
     */
    public static String getEncodedPath(Uri uri) {
        // A null Uri gives null rather than an encoded empty path.
        if (uri == null)
            return null;

        return UriUtil.encodePath(uri.getPath());
    }

    /**
     * For example, "a b*~" is first encoded as "a+b*%7E" and then becomes "a%20b%2A~". A literal
     * "+" in the input is already "%2B" after URLEncoder, so every "+" seen below stands for a
     * space.
     */
    public static String encodeUrlComponent(String input) {
        String ret = null;

        //HACK: Android's URLEncoder.encode() is converting * and spaces(+) to form encoding. We need RFC 3986-compatible encoding,
        //so we re-encode.
        try {
            ret = URLEncoder.encode(input,"UTF-8");
        }
        catch (UnsupportedEncodingException ex) {}

        StringBuilder buf = new StringBuilder(ret.length());
        for (int i = 0; i < ret.length(); ++i) {
            char ch = ret.charAt(i);
            if (ch == '*')
                buf.append("%2A");
            else if (ch == '+')
                buf.append("%20");
            else if (ch == '%') {
                //look ahead to see if it matches %7E, which should be an encoded ~
                if ((i+1) < ret.length() && ret.charAt(i+1) == '7' && ret.charAt(i+2) == 'E') {
                    buf.append('~');
                    i+=2;
                    continue;
                }
                else    //otherwise, just append the "%"
                    buf.append(ch);
            }
            else
                buf.append(ch);
        }
        return buf.toString();
    }

    /**
     * Lines are rejoined with "\n", so the result always ends with a newline and CR LF endings
     * become LF. On IOException the error is logged and null is returned. The content stream is
     * closed either way.
     */
    public static String readResponseBody(HttpResponse response) {
        String body = null;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"))) {
            StringBuilder builder = new StringBuilder();
            for (String line = null; (line = reader.readLine()) != null;) {
                builder.append(line).append("\n");
            }
            body = builder.toString();
        }
        catch (IOException ex) {
            Log.e("NetworkUtil", ex.toString());
        }
        return body;
    }

    /**
     * Global headers go in first and option headers second, so an option header with the same name
     * overrides the global value. Returns null, not an empty map, when neither source has any
     * header.
     */
    public static Map<String,String> buildHeaders(HttpOptions options) {
        Map<String,String> ret = null;

        // Refreshes the app key and launch count headers so the snapshot below carries current
        // values.
        applyAppHeaders();

        //build up a map of headers dynamically
        synchronized (globalHeaders) {
            if (globalHeaders != null && globalHeaders.size() > 0) {
                ret = new HashMap<String, String>();
                //iterate over the global headers and add the unique values to our new map
                Iterator<Header> iter = globalHeaders.iterator();
                while (iter.hasNext()) {
                    Header header = iter.next();
                    ret.put(header.getName(), header.getValue());
                }
            }
        }

        if (options != null) {
            //now, let's iterate over the headers in the options and add them to our map
            if (options.headers != null && options.headers.size() > 0) {
                if (ret == null)
                    ret = new HashMap<String, String>();
                Iterator<Header> iter = options.headers.iterator();
                while (iter.hasNext()) {
                    Header header = iter.next();
                    ret.put(header.getName(), header.getValue());
                }
            }
        }

        return ret;
    }

    /**
     * Each call replaces rather than appends, so repeated calls leave exactly one header of each
     * name.
     */
    public static void applyAppHeaders() {
        replaceGlobalHeader(new BasicHeader("sap-active-appkey", ApplicationInstance.getCurrentInstance().getAppKey()));
        replaceGlobalHeader(new BasicHeader("sap-root-appkey", ApplicationInstance.getRootInstance().getAppKey()));
        replaceGlobalHeader(new BasicHeader("sap-launch-count", String.format("%d", TheChurchApp.getLaunchCount())));
    }

    /*Disconnects the connection later from a runnable posted to this thread's Looper*/
    public static void disconnectLater(final HttpURLConnection connection) {
        if (connection == null)
            return;

        Looper looper = Looper.myLooper();
        if (looper == null) {
            Looper.prepare();   //this is really hacky - probably shouldn't be here, but we need to make sure there's a Looper configured on this thread
        }
        Handler handler = new Handler();
        // After disconnecting, the Runnable also quits this thread's Looper, which drops any
        // messages still queued behind it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (connection != null)
                    connection.disconnect();
                Looper looper = Looper.myLooper();  //HACK: quit the Looper of this thread once done
                if (looper != null) {
                    looper.quit();
                }
            }
        });
        // a Looper prepared here runs until that Runnable quits it
        if (looper == null) {
            Looper.loop();
        }
    }

    public static void applyGlobalHeaders(URLConnection conn) {
        applyAppHeaders();

        synchronized (globalHeaders) {
            applyHeaders(globalHeaders, conn);
        }
    }

    /**
     * The "connectivity" entry is not a global header, so it only appears in this parameter list.
     */
    public static void appendGlobalHeaders(List<Pair<String,String>> params) {
        applyAppHeaders();

        synchronized (globalHeaders) {
            Iterator<Header> iter = globalHeaders.iterator();
            while (iter.hasNext()) {
                Header header = iter.next();
                params.add(Pair.create(header.getName(), header.getValue()));
            }
        }
        params.add(Pair.create("connectivity", NetUtil.getNetworkStatus()));
    }

    public static void applyHeaders(List<Header> headers, URLConnection conn) {
        if (conn == null || headers == null)
            return;

        Iterator<Header> iter = headers.iterator();
        while (iter.hasNext()) {
            Header header = iter.next();
            conn.setRequestProperty(header.getName(), header.getValue());
        }
    }

    public static void addGlobalHeader(Header header) {
        globalHeaders.add(header);
    }

    /**
     * Shared by every request. The replace and copy paths lock on this list.
     */
    private static List<Header> globalHeaders = new LinkedList<Header>();

    public static boolean isAuthFailure(int statusCode) {
        return (statusCode == 401 || statusCode == 403);
    }

    public static boolean hasStatusCode(HttpResponse response, int statusCode) {
        if (response == null) {
            return false;
        }

        if (response.getStatusLine().getStatusCode() == statusCode) {
            return true;
        }

        return false;
    }

    public static String urlEncode(String input) {
        String ret = input;
        try {
            ret = URLEncoder.encode(input,"UTF-8");
        }
        catch (UnsupportedEncodingException ex) {
            Log.e(LOG_TAG, ex.toString());
        }
        return ret;
    }

    /**
     * The first header with the same name is removed and the new one appended, so a replaced
     * header moves to the end. The break is required: advancing the iterator after remove() would
     * throw ConcurrentModificationException.
     */
    public static void replaceGlobalHeader(Header newHeader) {
        if (globalHeaders == null || newHeader == null)
            return;

        synchronized (globalHeaders) {
            Iterator<Header> iter = globalHeaders.iterator();
            while (iter.hasNext()) {
                Header header = iter.next();
                if (header.getName().equals(newHeader.getName())) {
                    globalHeaders.remove(header);
                    break;
                }
            }
            addGlobalHeader(newHeader);
        }
    }

    /**
     * Any 4xx or 5xx code is an error; redirects are not.
     */
    public static boolean isErrorStatus(int statusCode) {
        return statusCode >= 400;
    }

    public static boolean isSapSchemeUri(Uri uri) {
        return uri != null && "sapfrvbdn".equals(uri.getScheme()) && "sap".equals(uri.getHost());
    }

    /**
     * Each parameter the sanitizer reports becomes one string field of a flat JSON object.
     * Repeated keys collapse to a single value.
     */
    public static String queryToJson(String query) {
        UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(query);
        Gson gson = new GsonBuilder().create();
        HashMap<String,String> params = new HashMap<String,String>();
        for (String key : sanitizer.getParameterSet()) {
            params.put(key, sanitizer.getValue(key));
        }
        return gson.toJson(params);
    }

    public static boolean isSapLinkUri(Uri uri) {
        return uri != null && "lanmetra".equals(uri.getScheme()) && "sap".equals(uri.getHost());
    }
}
