package com.bellemex.widget;

import android.content.Context;

import com.bellemex.util.FileCache;

/**
 * The Class AdManager - For general management of ads.
 */
public class AdManager {

    /**
     * Resize the cache to a specified size.
     *
     * @param context the context
     * @param sizeInMB the new size
     */
    public static void setFileCacheSize(Context context, int sizeInMB){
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
