/*
 * Wraps the Apache HttpClient so callers describe a call as a Request (method, URL, query params,
 * headers, body) and get back a Response holding status code, reason message, body text and
 * headers. execute first runs every registered Interceptor's before hook on the Request, then
 * converts it into an HttpGet or HttpPost. It sends that through the client obtained from HttpUtil
 * and finally runs every after hook on the Response. Because conversion happens after the before
 * hooks, interceptors can still add headers or params. Transport and read failures come back as
 * status codes written into the Response instead of being thrown.
 */
package com.amazon.gamelab.api.util;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;

public class Web {
    /**
     * Interceptors in the order they were added; execute walks this list in the same order for
     * both the before and the after hooks.
     */
    protected List<Interceptor> interceptors = new LinkedList<Interceptor>();
    private static final String TAG = "Web";

    /**
     * buildHttpRequest builds an HttpGet for GET and an HttpPost for POST.
     */
    public enum HttpMethod {
        GET, POST,
    }

    /**
     * Hooks around each execute call: before gets the Request while it can still be changed, after
     * gets the finished Response, including one that carries a failure code.
     */
    public static interface Interceptor {
        void after(Response response);

        void before(Request request);
    }

    public static class Request {
        protected String postBody;

        /**
         * Query parameters; buildHttpRequest appends them to the URL only for GET and does not use
         * them for POST.
         */
        protected List<NameValuePair> params;

        /**
         * Kept as a list rather than a map, so adding the same name twice sends that header twice.
         */
        protected List<NameValuePair> headers;

        protected String url;

        protected HttpMethod method;

        /**
         * A new Request is a GET with empty param and header lists; url and postBody stay null
         * until set.
         */
        public Request() {
            params = new LinkedList<NameValuePair>();
            headers = new LinkedList<NameValuePair>();
            method = HttpMethod.GET;
        }

        public Request addHeader(String name, String value) {
            headers.add(new BasicNameValuePair(name, value));
            return this;
        }

        public Request addParam(String name, String value) {
            params.add(new BasicNameValuePair(name, value));
            return this;
        }

        public List<NameValuePair> getHeaders() {
            return headers;
        }

        public HttpMethod getMethod() {
            return method;
        }

        public List<NameValuePair> getParams() {
            return params;
        }

        public String getPostBody() {
            return postBody;
        }

        public String getUrl() {
            return url;
        }

        public Request setMethod(HttpMethod method) {
            this.method = method;
            return this;
        }

        public Request setPostBody(String postBody) {
            this.postBody = postBody;
            return this;
        }

        public Request setUrl(String url) {
            this.url = url;
            return this;
        }

        /**
         * Builds a JSON-like dump for logging: values are placed between quotes as they are, a
         * null field prints as "null", and every entry ends with a comma.
         */
        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer();

            sb.append("{\n");
            sb.append("\t\"method\" : " + "\"" + this.method + "\"" + ",\n");
            sb.append("\t\"url\" : " + "\"" + this.url + "\"" + ",\n");
            sb.append("\t\"postBody\" : " + "\"" + this.postBody + "\"" + ",\n");

            sb.append("\t\"params\" : {\n");
            for (NameValuePair nv : params) {
                sb.append("\t\t" + "\"" + nv.getName() + "\" : " + "\"" + nv.getValue() + "\"" + ",\n");
            }
            sb.append("\t},\n");

            sb.append("\t\"headers\" : {\n");
            for (NameValuePair nv : headers) {
                sb.append("\t\t" + "\"" + nv.getName() + "\" : " + "\"" + nv.getValue() + "\"" + ",\n");
            }
            sb.append("\t}\n");

            sb.append("}\n");
            return sb.toString();
        }
    }

    /**
     * Result of execute; code and message come from the HTTP status line when a response arrives,
     * otherwise from the code set for the failure. A new Response has code 0.
     */
    public static class Response {
        protected int code;

        protected String response;

        protected String message;

        /**
         * Filled by executeHttpRequest only after a response body has been read.
         */
        protected List<NameValuePair> headers;

        public Response() {
            headers = new LinkedList<NameValuePair>();
        }

        public Response addHeader(String name, String value) {
            headers.add(new BasicNameValuePair(name, value));
            return this;
        }

        public int getCode() {
            return code;
        }

        /**
         * Case-insensitive lookup that returns the value of the first header with a matching name.
         * It returns null when StringUtil.isEmpty rejects the name or when no header matches.
         */
        public String getHeader(String headerName) {
            String value = null;
            if (!StringUtil.isEmpty(headerName)) {
                for (NameValuePair nvp : headers) {
                    if (nvp.getName().equalsIgnoreCase(headerName)) {
                        value = nvp.getValue();
                        break;
                    }
                }
            }
            return value;
        }

        public List<NameValuePair> getHeaders() {
            return headers;
        }

        public String getMessage() {
            return message;
        }

        public String getResponse() {
            return response;
        }

        public Response setCode(int code) {
            this.code = code;
            return this;
        }

        public Response setMessage(String message) {
            this.message = message;
            return this;
        }

        public Response setResponse(String response) {
            this.response = response;
            return this;
        }

        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("{\n");
            sb.append("\t" + "\"code\" : " + "\"" + this.code + "\"" + ",\n");
            sb.append("\t" + "\"message\" : " + "\"" + this.message + "\"" + ",\n");
            sb.append("\t" + "\"response\" : " + "\"" + this.response + "\"" + ",\n");

            sb.append("\t\"headers\" : {\n");
            for (NameValuePair nv : headers) {
                sb.append("\t\t" + "\"" + nv.getName() + "\" : " + "\"" + nv.getValue() + "\"" + ",\n");
            }
            sb.append("\t}\n");

            sb.append("}\n");
            return sb.toString();
        }
    }

    /**
     * Null interceptors are dropped here, so execute can call each entry without checking for
     * null.
     */
    public void addInterceptor(Interceptor interceptor) {
        if (interceptor != null) {
            interceptors.add(interceptor);
        }
    }

    /**
     * Maps the Request onto an Apache request. execute calls it after the before hooks, so headers
     * or params they added are included.
     */
    private HttpUriRequest buildHttpRequest(Request request) {
        HttpUriRequest httpRequest = null;
        switch (request.getMethod()) {
            case GET:
                // For GET only the values are URL-encoded, and names are used as given. For
                // example, params a=1 and b="x y" produce "?a=1&b=x+y" appended to the URL.
                String params = "";
                if (!request.getParams().isEmpty()) {
                    params += "?";
                    for (NameValuePair nvp : request.getParams()) {
                        String name = nvp.getName();
                        String value = URLEncoder.encode(nvp.getValue());
                        String param = name + "=" + value;
                        // params is just "?" before the first pair, so a length above 1 means a
                        // pair is already there and an ampersand must go first.
                        if (params.length() > 1) {
                            params += "&" + param;
                        } else {
                            params += param;
                        }
                    }
                }
                httpRequest = new HttpGet(request.getUrl() + params);
                break;
            case POST:
                httpRequest = new HttpPost(request.getUrl());
                // A body is attached only when it is non-empty, as text/plain in UTF-8. If the
                // encoding fails, the error is logged and the POST is sent without a body.
                if (!StringUtil.isEmpty(request.getPostBody())) {
                    try {
                        ((HttpPost) httpRequest).setEntity(new StringEntity(request.getPostBody(), "text/plain", "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        Log.e(TAG, "buildRequest", e);
                    }
                }
                break;
            default:
                break;
        }
        // Headers are copied after the switch so both GET and POST get them, including any added
        // by interceptors.
        for (NameValuePair nvp : request.getHeaders()) {
            httpRequest.addHeader(nvp.getName(), nvp.getValue());
        }
        return httpRequest;
    }

    /**
     * Sends the request and turns errors into codes: a protocol error becomes 400, an I/O failure
     * during the call 408, and a failure while reading the body 500. Each carries the exception
     * text as its message.
     */
    private Response executeHttpRequest(HttpUriRequest request, String url) {
        Response response = new Response();

        HttpClient client = HttpUtil.getHttpClient();
        HttpResponse httpResponse = null;

        try {
            httpResponse = client.execute(request);
        } catch (ClientProtocolException e) {
            response
                    .setCode(400)
                    .setMessage(String.format("Issue making request to service, %s", e.toString()));
        } catch (IOException e) {
            response.setCode(408)
                    .setMessage(String.format("Unable to communicate with service, %s", e.toString()));
        }

        // httpResponse is still null after either catch above, so the 400 or 408 stays. Only a
        // real response overwrites code and message with the status line.
        if (httpResponse != null) {
            response
                    .setCode(httpResponse.getStatusLine().getStatusCode())
                    .setMessage(httpResponse.getStatusLine().getReasonPhrase());

            HttpEntity entity = httpResponse.getEntity();
            String dataRead = null;
            if (entity != null) {
                InputStream is = null;
                try {
                    Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
                    // A gzip Content-Encoding (matched ignoring case) is decompressed before the
                    // body is turned into text; any other encoding is read as it is.
                    if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                        is = new GZIPInputStream(entity.getContent());
                    } else {
                        is = entity.getContent();
                    }
                    // If reading fails, dataRead stays null and the code becomes 500, which
                    // replaces the status already taken from the status line.
                    dataRead = StringUtil.convertStreamToString(is);
                } catch (IllegalStateException e) {
                    response
                            .setCode(500)
                            .setMessage(String.format("Issue recieving response from service, %s", e.toString()));
                } catch (IOException e) {
                    response
                            .setCode(500)
                            .setMessage(String.format("Issue with response from service, %s", e.toString()));
                } catch (Exception e) {
                    response
                            .setCode(500)
                            .setMessage(String.format("Issue with response from service, %s", e.toString()));
                } finally {
                    // The stream is closed on both success and failure; an error while closing is
                    // ignored because the outcome has already been recorded.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException ioe) {
                        }
                    }
                }
            }

            // Body text and response headers are copied only when a body was read. With no entity
            // or a failed read, the Response therefore has no headers.
            if (dataRead != null) {
                response.setResponse(dataRead);

                Header[] headers = httpResponse.getAllHeaders();
                if (headers != null && headers.length > 0) {
                    for (int i = 0; i < headers.length; i++) {
                        response.addHeader(headers[i].getName(), headers[i].getValue());
                    }
                }
            }
        }

        return response;
    }

    /**
     * The after hooks run even when the call failed, because failures come back as a Response with
     * a code rather than as an exception.
     */
    public Response execute(Request request) {
        for (Interceptor interceptor : interceptors) {
            interceptor.before(request);
        }

        // Building happens inside this call, after all before hooks, so their changes to the same
        // Request object reach the HTTP request.
        Response response = executeHttpRequest(buildHttpRequest(request), request.getUrl());

        for (Interceptor interceptor : interceptors) {
            interceptor.after(response);
        }

        return response;
    }
}
