/*
 * Adds a timestamp header and a signature header to each request before it is sent, building the
 * signature from the request's method, URL path and body and the private key; responses are left
 * untouched.
 */
package com.amazon.gamelab.api.interceptor;

import android.util.Log;

import com.amazon.gamelab.api.auth.SignatureBuilder;
import com.amazon.gamelab.api.auth.SignatureBuilderException;
import com.amazon.gamelab.api.util.Web;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Signs each request with the private key. The service recomputes the signature from the same
 * method, path, timestamp and body, so the timestamp is sent beside it.
 */
public final class SignatureInterceptor implements Web.Interceptor {
  private static final String TAG = "SignatureInterceptor";
  static final String TIMESTAMP_HEADER_NAME = "x-amzn-Timestamp";
  static final String SIGNATURE_HEADER_NAME = "x-amzn-Signature";

  private final String privateKey;

  public SignatureInterceptor(String privateKey) {
    this.privateKey = privateKey;
  }

  @Override
  public void after(Web.Response response) {}

  @Override
  public void before(Web.Request request) {
    if (request != null) {
      // A formatter is made per call because SimpleDateFormat is not thread-safe, and UTC keeps
      // the timestamp independent of the device's time zone.
      SimpleDateFormat dateFormat = new SimpleDateFormat(SignatureBuilder.TIME_FORMAT, Locale.US);
      dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
      String timestamp = dateFormat.format(new Date());
      try {
        String signature = new SignatureBuilder()
            .withHttpMethod(request.getMethod())
            .withFullPath(URI.create(request.getUrl()).getPath())
            .withTimestamp(timestamp)
            .withBody(request.getPostBody())
            .withPrivateKey(privateKey)
            .createSignature();
        // Both headers are added only after signing succeeds, so when signing fails the request
        // goes out with neither of them.
        request.addHeader(TIMESTAMP_HEADER_NAME, timestamp);
        request.addHeader(SIGNATURE_HEADER_NAME, signature);
      } catch (SignatureBuilderException e) {
        Log.e(TAG, "The request could not be signed", e);
      }
    }
  }
}
