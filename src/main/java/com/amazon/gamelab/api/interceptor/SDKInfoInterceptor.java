/*
 * Adds a fixed client SDK version header to each non-null outgoing request before it is sent, and
 * leaves responses alone.
 */
package com.amazon.gamelab.api.interceptor;

import com.amazon.gamelab.api.util.Web;

public final class SDKInfoInterceptor implements Web.Interceptor {
  private static final String TAG = "SDKInfoInterceptor";
  static final String NAME_VERSION = "AppLabSDKAndroidClient-1.0";
  static final String CLIENT_SDK_VERSION_HEADER_NAME = "x-amzn-ClientSDKVersion";

  @Override
  public void after(Web.Response response) {}

  @Override
  public void before(Web.Request request) {
    // A null request is skipped, so this interceptor never dereferences it.
    if (request != null) {
      request.addHeader(CLIENT_SDK_VERSION_HEADER_NAME, NAME_VERSION);
    }
  }
}
