/*
 * Keeps the ad server's scheme and host as process-wide static settings. Code that builds ad
 * request and media tracking URLs reads them, so a change applies to every request made
 * afterwards. The defaults are https and the built-in host. Cache sizing and clearing are passed
 * on to the shared FileCache obtained from a context.
 */
package com.bellemex.widget;

import android.content.Context;

import com.bellemex.util.FileCache;

/**
 * The Class AdManager - For general management of ads.
 */
public class AdManager {

    private static String serverScheme = "https";
    private static String serverHost = "engine.bellemex.com";

    /**
     * Sets the scheme of the ad server's URLs, used for ad requests and media tracking.
     *
     * @param scheme the scheme, "https" unless the server is on this machine
     */
    public static void setServerScheme(String scheme) {
        serverScheme = scheme;
    }

    public static String getServerScheme() {
        return serverScheme;
    }

    /**
     * Sets the ad server's host (with its port, if any), used for ad requests and media tracking.
     *
     * @param host the host, for example "engine.bellemex.com"
     */
    public static void setServerHost(String host) {
        serverHost = host;
    }

    public static String getServerHost() {
        return serverHost;
    }

    /**
     * Resize the cache to a specified size.
     *
     * @param context the context
     * @param sizeInMB the new size
     */
    public static void setFileCacheSize(Context context, int sizeInMB){
        // The size is handed to resize in megabytes exactly as given; no range check is made here.
        FileCache fileCache = FileCache.getFileCache(context);
        fileCache.resize(sizeInMB);
    }

    /**
     * Clear the cache contents.
     *
     * @param context the context
     */
    public static void clearFileCache(Context context){
        FileCache fileCache = FileCache.getFileCache(context);
        fileCache.clear();
    }
}
