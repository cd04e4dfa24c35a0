/*
 * Keeps a bounded list of parsed ads for later display. add appends only while fewer than
 * MAX_ENTRIES (2) ads are held, and poll takes back the most recently added ad, so ads are served
 * newest first. Each change logs the ad ids still held.
 */
package com.bellemex.util;

import java.util.LinkedList;

public class AdQueue {

  private LinkedList<AdInfo> ads;
  private static final String TAG = "AdQueue";

  public static final int MAX_ENTRIES = 2;

  public AdQueue() {
    if(ads == null) {
      ads = new LinkedList<AdInfo>();
    }
  }

  /**
   * Returns false when the queue is full; the new ad is dropped rather than swapped in.
   */
  public synchronized boolean add(AdInfo adInfo) {
    boolean success = false;
    Logg.d(TAG, "Add to queue - adInfo = " + adInfo.getAdId());
    try {
      if(isFull()) {
        Logg.d(TAG, "Queue is full");
      } else {
        ads.offer(adInfo);
        logCurrentQueue();
        success = true;
      }
    } catch(Exception e) {
    }

    return success;
  }

  /**
   * An empty queue returns null and still logs.
   */
  public synchronized AdInfo poll() {
    AdInfo adInfo = null;
    if(ads.size() > 0) {
      adInfo = ads.removeLast();
    }
    Logg.d(TAG, "Remove from queue - adInfo = " + adInfo);
    logCurrentQueue();
    return adInfo;
  }

  public synchronized void clear() {
    Logg.d(TAG, "clear");
    ads.clear();
    logCurrentQueue();
  }

  public int size() {
    return ads.size();
  }

  public boolean isEmpty() {
    return (ads.size() <= 0);
  }

  public boolean isFull() {
    return ads.size() >= MAX_ENTRIES;
  }

  private void logCurrentQueue() {
    StringBuilder strBuilder = new StringBuilder();
    strBuilder.append("Size = ").append(size());
    for(AdInfo adInfo : ads) {
      strBuilder.append(", ").append("Ad: ").append(adInfo.getAdId());
    }
    Logg.d(TAG, strBuilder.toString());
  }
}
