/*
 * Runs each task on the Handler of the thread that built it, tagging every post with a token so
 * clear() can cancel pending ones.
 */
package com.bellemex.util;

import android.os.Handler;
import android.os.SystemClock;

import java.util.concurrent.Executor;

public class AdExecutor implements Executor {

  private Handler handler;
  private Object tag;

  public AdExecutor(Object tag) {
    this.tag = tag;
    handler = new Handler();
  }

  @Override
  public void execute(Runnable runnable) {
    handler.postAtTime(runnable, tag, SystemClock.uptimeMillis());
  }

  public void clear() {
    handler.removeCallbacksAndMessages(tag);
  }
}
