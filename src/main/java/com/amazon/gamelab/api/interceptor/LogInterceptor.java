/*
 * Writes each request before it is sent and each response after it returns to the verbose log,
 * using their toString renderings.
 */
package com.amazon.gamelab.api.interceptor;

import android.util.Log;

import com.amazon.gamelab.api.util.Web;

public final class LogInterceptor implements Web.Interceptor {
  private static final String TAG = "LogInterceptor";

  @Override
  public void after(Web.Response response) {
    Log.v(TAG, response.toString());
  }

  @Override
  public void before(Web.Request request) {
    Log.v(TAG, request.toString());
  }
}
