/*
 * Adds four headers describing the client to each outgoing request before it is sent, and does
 * nothing with responses.
 */
package com.amazon.gamelab.api.interceptor;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.amazon.gamelab.api.util.Web;

/**
 * Tells the service which app, at which version, on which device and Android version sends the
 * request.
 */
public final class ClientInfoInterceptor implements Web.Interceptor {
  static final String CLIENT_PACKAGE_HEADER_NAME = "x-amzn-ClientPackage";
  static final String CLIENT_VERSION_HEADER_NAME = "x-amzn-ClientVersion";
  static final String DEVICE_MODEL_HEADER_NAME = "x-amzn-DeviceModel";
  static final String OS_VERSION_HEADER_NAME = "x-amzn-OSVersion";

  private final Context context;

  public ClientInfoInterceptor(Context context) {
    this.context = context;
  }

  @Override
  public void after(Web.Response response) {}

  @Override
  public void before(Web.Request request) {
    // A null request is skipped rather than failing on addHeader.
    if (request != null) {
      String packageName = context.getPackageName();
      String version = "";
      try {
        // Flag 0 asks for no extra package details, because only versionName is read.
        version = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
      } catch (PackageManager.NameNotFoundException e) {
        // the version stays empty
      }
      // The package header is added even when the version lookup failed, so the service still sees
      // the app's name next to an empty version.
      request.addHeader(CLIENT_PACKAGE_HEADER_NAME, packageName);
      request.addHeader(CLIENT_VERSION_HEADER_NAME, version);
      request.addHeader(DEVICE_MODEL_HEADER_NAME, Build.MODEL);
      request.addHeader(OS_VERSION_HEADER_NAME, Build.VERSION.RELEASE);
    }
  }
}
