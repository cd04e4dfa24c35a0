/*
 * Downloads a URL into the media cache directory under the file cache's hashed name and registers
 * the file with that cache. The network is skipped when the cache already lists the URL, and
 * success is reported as a boolean rather than thrown.
 */
package com.bellemex.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class FileDownloader {

	private static final String TAG = "FileDownloader.";
	
	private static final int BUFFER_SIZE = 8192;
	
	private FileCache cache;
	
	/**
	 * Reused by every read in downloadAndCache, copying at most 8192 bytes per pass.
	 */
	private byte[] buffer = new byte[BUFFER_SIZE];
	
	public FileDownloader(FileCache cache) {
		this.cache = cache;
	}

	public boolean downloadAndCache(String fileUrl){
		Logg.d(TAG, "downloadAndCache - fileUrl = " + fileUrl);
		boolean result = false;
		// A hit returns true without touching the network or the disk.
		if (cache.isCached(fileUrl)) {
			Logg.d(TAG, "downloadAndCache - File is already cached");
			result = true;
		} else {
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				URL url = new URL(fileUrl); 
				File file;
				int n;
				// Read the file into the media cache directory
				URLConnection urlConn = url.openConnection();
				if (urlConn instanceof HttpURLConnection) {
					final HttpURLConnection httpConn = (HttpURLConnection) urlConn;
					final int responseCode = httpConn.getResponseCode();
					// Any status but 200 is thrown here and ends in the generic catch below, so
					// the method returns false.
					if (responseCode != HttpURLConnection.HTTP_OK){
						throw new Exception(TAG + "problems contacting server for download" + responseCode);
					}
				}
				is = urlConn.getInputStream();
				// The name comes from the same hashing that FileCache.findFile matches against, so
				// a later lookup for this URL finds the file.
				file = new File(cache.getMediaCacheDir(), cache.getHashedUrl(fileUrl));
				fos = new FileOutputStream(file);
				Logg.d(TAG, "Start file download - " + fileUrl);
				// read returns -1 at end of stream, which ends the loop.
				while ((n = is.read(buffer)) > 0) {
					fos.write(buffer, 0, n);
				}
				result = true;
				Logg.d(TAG, "Finished file download - " + fileUrl);
				// insert is queued on the cache's own thread, so isCached may still report false
				// for a moment after this method returns true.
				cache.insert(fileUrl, file);
			} catch (FileNotFoundException fileNotFoundEx) {
				Logg.w(TAG, "No external storage");
			} catch (Exception ex) {
				Logg.w(TAG, "FileDownloader: Error: ", ex);
			} finally {
				// Output is closed first, then input; each is null if the step that opens it was
				// not reached.
				closeSilently(fos);
				closeSilently(is);
			}
		}
		return result;
	}
	
	/**
	 * Close failures are dropped so they cannot replace an exception already being handled or
	 * change the result.
	 */
	private static void closeSilently(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				//doNothing
			}
		}
	}


}
