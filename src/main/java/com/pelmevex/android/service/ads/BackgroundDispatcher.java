/*
 * Starts, when the class is first loaded, a single daemon thread at minimum priority that runs an
 * Android Looper. It publishes a Handler for that looper through the static handler field while
 * holding lock, and wakes any caller waiting on lock. Callers post Runnables to that handler.
 */
package com.pelmevex.android.service.ads;

import android.os.Handler;
import android.os.Looper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/*
 * Utility class to execute a runnable in the background
 */
public class BackgroundDispatcher
{
  static final Object lock = new Object();

  static Handler handler = null;

  static Thread thread = new Thread(new Runnable()
  {
    @Override
    public void run()
    {
      Looper.prepare();

      synchronized(lock)
      {
        // Created after Looper.prepare so the Handler binds to this thread's looper; assigned
        // under lock so waiters see it after notifyAll.
        handler = new Handler();
        lock.notifyAll();
      }

      Looper.loop();
    }
  });

  static
  {
    thread.setDaemon(true);
    thread.setPriority(Thread.MIN_PRIORITY);
    thread.start();
  }
  
  /**
   * Removes every & and = before URL-encoding, so "a=b&c d" becomes "abc+d".
   */
  public static String encodeParam(String param)
  {
	  String afterFilter = param.replace("&", "");
	  afterFilter = afterFilter.replace("=", "");
	  try
	  {
		  return URLEncoder.encode(afterFilter, "UTF-8");
	  }
	  catch(UnsupportedEncodingException use)
	  {
		  return afterFilter;
	  }
  }
}
