/*
 * Base class that gives its subclasses log methods gated by one process-wide static flag and by
 * Android's per-tag Log.isLoggable. The flag is off until setLogEnabled turns it on. Each level
 * constant is routed to the matching Log method, and unknown levels are written at info.
 */
package com.amazon.gamelab.api;

import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 
 * Supports logging within the library.
 * 
 * 
 */
class Loggable {

  /**
   * Shared by all instances. It stays null until first use and is created under the class lock in
   * either static method.
   */
  static AtomicBoolean logEnabled;

  static synchronized boolean isLogEnabled() {
    if (logEnabled == null) {
      logEnabled = new AtomicBoolean(false);
    }
    return logEnabled.get();
  }

  static synchronized void setLogEnabled(boolean enableLogging) {
    if (logEnabled == null) {
      logEnabled = new AtomicBoolean(enableLogging);
    }
    logEnabled.set(enableLogging);
  }

  void log(String TAG, int logLevel, String message) {
    // Writes only when the global flag is on and Log.isLoggable allows this tag at this level.
    if (isLogEnabled() && Log.isLoggable(TAG, logLevel)) {
      switch (logLevel) {
        case Log.DEBUG:
          Log.d(TAG, message);
          break;
        case Log.ERROR:
          Log.e(TAG, message);
          break;
        case Log.INFO:
          Log.i(TAG, message);
          break;
        case Log.VERBOSE:
          Log.v(TAG, message);
          break;
        case Log.WARN:
          Log.w(TAG, message);
          break;
        // Levels outside the five handled, such as Log.ASSERT, are written with Log.i.
        default:
          Log.i(TAG, message);
          break;
      }
    }
  }

  /**
   * Same gating and routing as the other overload, with the throwable's stack trace attached.
   */
  void log(String TAG, int logLevel, String message, Throwable error) {
    if (isLogEnabled() && Log.isLoggable(TAG, logLevel)) {
      switch (logLevel) {
        case Log.DEBUG:
          Log.d(TAG, message, error);
          break;
        case Log.ERROR:
          Log.e(TAG, message, error);
          break;
        case Log.INFO:
          Log.i(TAG, message, error);
          break;
        case Log.VERBOSE:
          Log.v(TAG, message, error);
          break;
        case Log.WARN:
          Log.w(TAG, message, error);
          break;
        default:
          Log.i(TAG, message, error);
          break;
      }
    }
  }
}
