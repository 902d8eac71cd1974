package com.lanmetra.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.TheChurchApp;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class NetUtil {
    /**
     * Gson writes and reads these values as any, offline and online.
     */
    public enum ConnectionMode {
        @SerializedName("any") Any,
        @SerializedName("offline") Offline,
        @SerializedName("online") Online
    }

    private static final String LOG_TAG = "NetUtil";

    public static AssetFileDescriptor openAssetDescriptor(Context context, String url) {
        // Only offline URLs are looked up among the assets; network URLs, and any failure to open
        // (which is logged), give null.
        if (isOfflineUrl(url)) {
            try {
                String path = resolveOfflinePath(url);
                return context.getAssets().openFd(path);
            } catch (Exception ex) {
                Log.d(LOG_TAG, "Error getting file descriptor for offline file: " + ex.toString());
                return null;
            }
        }
        else {
            return null;
        }
    }

    public static Uri normalizeUri(Uri uri) {
        if (uri == null)
            return uri;

        if ((uri.getScheme() == null || "".equals(uri.getScheme())) && !isAssetPresent(resolveOfflinePath(uri.toString()))) {
            uri = Uri.parse(String.format("http://%s", uri.toString()));
        }
        return uri;
    }

    /**
     * Only Online or Offline come from here; Any is never returned.
     */
    public static ConnectionMode getConnectionMode() {
        if (isNetworkConnected())
            return ConnectionMode.Online;
        else
            return ConnectionMode.Offline;
    }

    public static String urlToStringOrDefault(URL url, String defaultString) {
        return url != null ? url.toString() : defaultString;
    }

    /**
     * The URL as a string, or defaultString for a null URL.
     */
    public static String resolveUrl(URL url, String defaultString) {
        return urlToStringOrDefault(url, defaultString);
    }

    public static boolean isOfflineUrl(String url) {
        try {
            URI uri = new URI(url);

            boolean relative = url.startsWith("/");

            if (!relative && (!uri.isAbsolute() || "file".equals(uri.getScheme()) || "android.resource".equals(uri.getScheme())))
                return true;
        } catch (Exception ex) {
            Log.d(LOG_TAG, "Error checking for offline URL: " + url);
            ex.printStackTrace();
        }
        return false;
    }

    public static boolean isNetworkConnected() {
        ConnectivityManager conMgr = (ConnectivityManager)TheChurchApp.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMgr == null)
            return false;

        NetworkInfo info = conMgr.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isAssetPresent(String fileName) {
        //check local
        try {
            InputStream stream = TheChurchApp.getInstance().getAssets().open(fileName);
            int size = stream.available();
            stream.close();
            // An asset counts as present only if it opens and reports more than zero available
            // bytes, so an empty asset reads as missing.
            if (size > 0)
                return true;
        } catch (Exception ex) {}   //not fatal

        Log.d(LOG_TAG, "...Attempted to open the file but couldn't so it's most likely not an offline file");

        return false;
    }

    public static URL toUrl(String url) {
        try {
            if (isOfflineUrl(url))
                return toFileUrl(url);

            return new URL(url);
        } catch (Exception ex) {
            Log.e(LOG_TAG, ex.toString());
            ex.printStackTrace();
            return null;
        }
    }

    public static boolean isFastNetwork() {
        ConnectivityManager conMgr = (ConnectivityManager)TheChurchApp.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMgr == null)
            return false;

        NetworkInfo info = conMgr.getActiveNetworkInfo();
        // Wi-Fi counts as fast, while mobile counts as fast only for the 3G-or-later subtypes
        // listed. Any other connection type, a disconnected network or no active network counts as
        // slow.
        if (info != null) {
            if (!info.isConnected())
                return false;
            else if (info.getType() == ConnectivityManager.TYPE_WIFI)
                return true;
            else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                switch (info.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:        return false;
                    case TelephonyManager.NETWORK_TYPE_CDMA:         return false;
                    case TelephonyManager.NETWORK_TYPE_EDGE:         return false;
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:       return false;
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:       return true;
                    case TelephonyManager.NETWORK_TYPE_GPRS:         return false;
                    case TelephonyManager.NETWORK_TYPE_HSPA:         return true;
                    case TelephonyManager.NETWORK_TYPE_HSDPA:        return true;
                    case TelephonyManager.NETWORK_TYPE_HSUPA:        return true;
                    case TelephonyManager.NETWORK_TYPE_UMTS:         return true;
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        return true;
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        return true;
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        return true;
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        return false;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return true;
                    // Unknown
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    default:
                        return false;
                }
            }
        }
        return false;
    }

    /**
     * Reports the active network's type name and state joined by a space, such as "WIFI
     * CONNECTED", or "none" without an active network and "unknown" without the service.
     * HttpUtil.appendGlobalHeaders sends this as the connectivity parameter.
     */
    public static String getNetworkStatus() {
        ConnectivityManager conMgr = (ConnectivityManager)TheChurchApp.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMgr == null)
            return "unknown";

        NetworkInfo info = conMgr.getActiveNetworkInfo();
        if (info == null)
            return "none";

        return info.getTypeName() + " " + info.getState().toString();
    }

    public static URL parseUrl(String url) {
        if (url == null)
            return null;

        URL ret = null;
        try {
            ret = new URL(url);
        } catch (Exception ex) {}

        if (ret == null || !StringUtils.isNotEmpty(ret.getProtocol())) {
            try {
                if (isAssetPresent(resolveOfflinePath(url))) {
                    //is there an offline file here?
                    ret = toFileUrl(url);
                } else
                    ret = new URL(String.format("http://%s", url));
            } catch (Exception ex) {}
        }

        return ret;
    }

    public static Uri toAssetUri(String url) {
        String path = resolveOfflinePath(url);
        URL fileUrl = toUrl(path);
        if (fileUrl != null)
            path = fileUrl.toString().replaceFirst("localhost", "/android_asset");

        return Uri.parse(path);
    }

    public static String resolveOfflinePath(String url) {
        if (NetUtil.isOfflineUrl(url)) {
            url = NetUtil.toUrl(url).getPath().replaceFirst("^\\/", "");

            if (!isAssetPresent(url))
                url = prefixAssetDir(url);
        }
        return url;
    }

    private static String prefixAssetDir(final String val) {
        if (val.contains(""))
            return val;

        return String.format("%s/%s", "", val);
    }

    private static URL toFileUrl(String url) throws MalformedURLException, URISyntaxException {
        return new URI("file://localhost/").resolve(url).toURL();
    }
}
