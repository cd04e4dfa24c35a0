package com.bellemex.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Keeps track of downloaded files stored in the media cache directory.
 *  
 */
public class FileCache {
	
	
	private static final String TAG = "FileCache";

	
	/** The default size of the in memory cache */
	private static final int DEFAULT_CACHE_SIZE = 10;

	/** The in memory cache */
	private final ArrayList <FileDecorator> files;

	/** The single instance of the file cache */
	private static FileCache instance;
	
	/** The max size the cache can hold */
	private int maxSize;
	
	
	private Context context;
	
	
	private Handler fileAccessHandler;
	
	/**
	 * One background thread runs both the posted inserts and the file deletions, so they execute
	 * in the order they were posted.
	 */
	private HandlerThread fileAccessThread = new HandlerThread("FileCache");
	
	
	private interface StorageDir {
		
		File getStorageDir();
		
	}
	
	/**
	 * getExternalCacheDir exists only from API 8; older devices fall back to the external storage
	 * root.
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	private class FroyoStorageDir implements StorageDir{

		public File getStorageDir() {
			return context.getExternalCacheDir();
		}
		
	}
	
	private class EclairStorageDir implements StorageDir{

		@TargetApi(Build.VERSION_CODES.ECLAIR_0_1)
		@SuppressWarnings("deprecation")
		public File getStorageDir() {
			return Environment.getExternalStorageDirectory();
		}
		
	}
	
	public File getMediaCacheDir() {
		StorageDir storageDir;
		// Both branches may hand back null, or throw; any failure is returned as null, so callers
		// must handle a null directory.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			storageDir = new FroyoStorageDir();
		} else {
			storageDir = new EclairStorageDir();
		}
		File directory = null;
		try {
			directory = storageDir.getStorageDir();
		} catch (Exception e) {
			Logg.w(TAG, "External storage not available");
		}
		return directory;
	}
	
	/**
	 * Private constructor.
	 * Creates a new FileCache of size 10. 
	 * 
	 * @param context the application context 
	 */
	private FileCache(Context context) {
		this(context, DEFAULT_CACHE_SIZE);
	}
	
	/**
	 * Private constructor.
	 * Creates a new FileCache of the given size. 
	 * 
	 * @param size the max size of the cache
	 * @param context the application context 
	 */
	private FileCache(Context context, int size) {
		this.context = context;
		maxSize = size;
	    files = new ArrayList<FileDecorator> (size);
	    // The thread must be started before getLooper, which returns null for a thread that is not
	    // alive.
	    fileAccessThread.start();
	    fileAccessHandler = new Handler(fileAccessThread.getLooper());
	}
	
	/**
	 * Returns the single instance of the FileCache.
	 * 
	 * @param context the application context 
	 * @return the file cache instance
	 */
	public static FileCache getFileCache(Context context) {
		// Lazily created; only the first caller's context is kept and later contexts are ignored.
		if (instance == null) {
			instance = new FileCache(context);
		}
		return instance;
	}
	
	
	/**
	 * Inserts the file to the cache. If the cache is full will remove the 
	 * oldest object.
	 *
	 * @param fileUrl the file to by cached
	 * @param file the file object of the caches file
	 */
	public synchronized void insert(final String fileUrl, final File file) {
		//insert might occur in the file downloader thread while remove all files occurs in the main thread
		//to avoid saving files that will be deleted a separate handler is used
		fileAccessHandler.post(new Runnable(){

			@Override
			public void run() {
				// This body runs on fileAccessThread after insert has returned, so isCached may
				// report false for a while after insert.
				Logg.d(TAG, "insert file - url = " + fileUrl);
				// The index is changed under the cache's lock, as the lookups read it under it.
				synchronized (FileCache.this) {
			    // Entries are kept newest first, so with exactly maxSize entries index maxSize - 1
			    // is the oldest. With 10 of 10, index 9 goes and the add brings it back to 10.
			    if (isFull()){
			        files.remove(maxSize - 1);
			    }
			    files.add(new FileDecorator(getHashedUrl(fileUrl), file));
			    // The new entry has the latest timestamp and sorts to index 0. The sort is stable,
			    // so entries with equal timestamps keep their order.
			    Collections.sort(files);
				}
			}
			
		});
	}
	
	/**
	 * Returns the File object of the requested URL file
	 * and keeps it in the cache.
	 * 
	 * @param fileUrl the requested file from the cache
	 * @return the file object of the requested file
	 */
	public synchronized File retrieveAndKeep(String fileUrl) {
		Logg.d(TAG, "retrieveAndKeep file - url = " + fileUrl);
		File fileResult = null;
		FileDecorator file = findFile(fileUrl);
		if (file != null) {
			fileResult = file.getFile();
		}
		return fileResult;
	}
	
	/**
	 * Returns the File object of the requested URL file
	 * and removes it from the cache.
	 * 
	 * @param fileUrl the requested file from the cache
	 * @return the file object of the requested file, or null if it is not cached
	 */
	public synchronized File retrieveAndRemove(String fileUrl) {
		Logg.d(TAG, "retrieveAndRemove file - url = " + fileUrl);
		FileDecorator file = findFile(fileUrl);
		if (file == null) {
			return null;
		}
		files.remove(file);
		return file.getFile();
	}
	
	/**
	 * Replaces the original Url with a hashed Url that will be used 
	 * to save the file on the storage.
	 * 
	 * @param fileUrl the Url requested file
	 * 
	 * @return The hashed url
	 */
	public String getHashedUrl(String fileUrl) {
		// The name is the hex of String.hashCode, e.g. "a" hashes to 97 and becomes "61". URLs
		// with equal hashes map to the same name.
		return Integer.toHexString(fileUrl.hashCode());
	}
	
	
	/**
	 * Returns the current size of the file cache.
	 * 
	 * @return the current size of the file cache.
	 */
	public synchronized int getCurrentSize() {
		return files.size();
	}
	
	/**
	 * Returns the max size of the cache.
	 * 
	 * @return The max size of the cache.
	 */
	public synchronized int getMaxSize() {
		return maxSize;
	}
	
	/**
	 * Resize the files cache max size.
	 * 
	 * @param size the new size of the cache
	 */
	public synchronized void resize(int size) {
		// Drops the oldest entries at index size and beyond. With 8 entries, resize(5) removes
		// indices 5 to 7. Files on disk are left in place.
		if ((size < maxSize) && (files.size() > size)){
			files.subList(size, files.size()).clear();
		}
		if (size > maxSize) {
			// Only preallocates list capacity; the entries are unchanged.
			files.ensureCapacity(size);
		}
		maxSize = size;
	}
	
	/**
	 * Resizes the cache to the default size
	 * 
	 */
	public synchronized void restoreDefaultSize() {
		resize(DEFAULT_CACHE_SIZE);
	}
	
	/**
	 * Returns true is the cache is full.
	 * 
	 * @return If the cache is full.
	 */
	public synchronized boolean isFull() {
		boolean isFull = (files.size() >= maxSize);
		Logg.d(TAG, "isFull - " + isFull);
		return isFull;
	}
	
	/**
	 * Removes all items from the cache.
	 * 
	 */
	public synchronized void clear() {
		Logg.d(TAG, "clear");
		// The index is emptied at once, while disk deletion is queued behind any inserts already
		// posted; it empties the index again, of the entries those inserts brought back.
		files.clear();
		removeAllFiles();
	}

	private void removeAllFiles(){
		fileAccessHandler.post(new Runnable(){

			@Override
			public void run() {
				synchronized (FileCache.this) {
					files.clear();
				}
				File cacheDir = getMediaCacheDir();
				if (cacheDir == null) {
					return;
				}
				File[] listFiles = cacheDir.listFiles();
				// listFiles returns null when the path is not a directory or cannot be read.
				if (listFiles == null) {
					return;
				}
				for(File file : listFiles) {
					// Removes every file in the cache directory, not only indexed ones. Failed
					// deletes are ignored.
					file.delete();
				}
			}

		});
	}
	
	/**
	 * Returns true if the cache already contains the given file.
	 * 
	 * @param fileUrl the url of the file in the cache
	 * @return If the cache already contains the given file
	 */
	public synchronized boolean isCached(String fileUrl){
		boolean result = (findFile(fileUrl) != null);
		Logg.d(TAG, "isCached - " + result);
		return result;
	}	
	
	
	private FileDecorator findFile(String fileUrl) {
		FileDecorator result = null;
	    for (FileDecorator file: files) {
	      // Matches the stored file name against the hashed URL, ignoring case; the url field is
	      // not used here.
	      if (file.getFile().getName().equalsIgnoreCase(getHashedUrl(fileUrl))) {
	        result = file;
	        break;
	      }
	    }
	    return result;
	}

	/** 
	 * A cached file together with its hashed url and creation time.
	 * The class is comparable by its timestamp, newest first.
	 *  
	 */
	private class FileDecorator implements Comparable<FileDecorator> {

		private final long timestamp;
		private final String url;
		private final File file;
		
		public FileDecorator(String url, File file) {
			this.timestamp = System.currentTimeMillis();
			this.url = url;
			this.file = file;
		}
		
		public long getTimestamp() {
			return timestamp;
		}

		public String getUrl() {
			return url;
		}


		public File getFile() {
			return file;
		}

		/**
		 * Orders newer entries before older ones.
		 */
		@Override
		public int compareTo(FileDecorator another) {
			int result = 0;
			final long anotherTimestamp = another.getTimestamp();
			final long thisTimestamp = getTimestamp();
			// Compares rather than subtracts; equal timestamps give 0.
			if (thisTimestamp > anotherTimestamp){
				result = -1;
			} else if (thisTimestamp < anotherTimestamp){
				result = 1;
			}
			return result;
		}
	}
}
