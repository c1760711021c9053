/*
 * Static logging helpers that send messages to the Android log under fixed per-component tags, all
 * gated by the public enabled flag. The component methods only pick a tag and delegate to info or
 * debug. Every error variant, and the three-argument info, logs at debug level with the throwable
 * attached rather than at error level.
 */
package com.pelmevex.android.service.ads;

import android.util.Log;

public class DebugLog
{
  /**
   * No-op, like shutdown: nothing is held, so callers may invoke these in any order or not at all.
   */
  public static void init() {
  }
  
  public static void shutdown() {
  }
  
  public static void info(final String tag, final String msg) {
    if (DebugLog.enabled) {
      Log.i(tag, msg);
    }
  }
  
  /**
   * Routes to debug, so a message passed with a throwable lands at Log.d level, not Log.i.
   */
  public static void info(final String tag, final String msg, final Throwable t) {
    debug(tag, msg, t);
  }
  
  public static void debug(final String tag, final String msg, final Throwable t) {
    if (DebugLog.enabled) {
      Log.d(tag, msg, t);
    }
  }
  
  public static void serviceInfo(final String msg) {
    info("PelmeVexService", msg);
  }
  
  public static void adViewInfo(final String msg) {
    info("AdViewActivity", msg);
  }
  
  public static void playerInfo(final String msg) {
    info("PelmeVexPlayer", msg);
  }
  
  public static void adControllerInfo(final String msg) {
    info("AdController", msg);
  }
  
  public static void storageInfo(final String msg) {
    info("StorageManager", msg);
  }
  
  public static void manifestInfo(final String msg) {
    info("ManifestManager", msg);
  }
  
  public static void scriptInfo(final String msg) {
    info("ScriptManager", msg);
  }
  
  public static void serviceError(final String msg, final Throwable t) {
    debug("PelmeVexService", msg, t);
  }
  
  public static void adViewError(final String msg, final Throwable t) {
    debug("AdViewActivity", msg, t);
  }
  
  public static void storageError(final String msg, final Throwable t) {
    debug("StorageManager", msg, t);
  }
  
  public static void manifestError(final String msg, final Throwable t) {
    debug("ManifestManager", msg, t);
  }
  
  public static void workflowInfo(final String msg) {
    info("workflow", msg);
  }
  
  public static void adSourceManagerInfo(final String msg) {
    info("AdSourceManager", msg);
  }
  
  public static void adSourceProviderInfo(final String msg) {
    info("AdSourceProvider", msg);
  }
  
  public static void adSourceProviderError(final String msg, final Throwable t) {
    debug("AdSourceProvider", msg, t);
  }
  
  public static void trackerInfo(final String msg) {
    info("Tracker", msg);
  }
  
  public static void trackerError(final String msg, final Throwable t) {
    debug("Tracker", msg, t);
  }
  
  public static void pelmeVexApiInfo(final String msg) {
    info("PelmeVexAPI", msg);
  }
  
  public static void pelmeVexApiError(final String msg, final Throwable t) {
    debug("PelmeVexAPI", msg, t);
  }
  
  /**
   * Public and mutable, and read on every call; setting it false silences all helpers, the error
   * variants included, from that point on.
   */
  public static boolean enabled = true;
}
