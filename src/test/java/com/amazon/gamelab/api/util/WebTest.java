/*
 * Drives Web.execute against a local HTTP server that echoes each request back as JSON, so the
 * tests can read what actually went over the wire. setUp starts the server on a free port and
 * builds a Web with the signature, SDK-info and client-info interceptors, whose headers the tests
 * then check; tearDown stops the server. The cases are a GET with query parameters, a POST with a
 * non-ASCII body, and a connection that is refused.
 */
package com.amazon.gamelab.api.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.amazon.gamelab.api.auth.SignatureBuilder;
import com.amazon.gamelab.api.interceptor.ClientInfoInterceptor;
import com.amazon.gamelab.api.interceptor.SDKInfoInterceptor;
import com.amazon.gamelab.api.interceptor.SignatureInterceptor;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebTest {
    private HttpServer server;
    private Web web;

    /** Answers with what it received, as JSON. */
    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; url() reads the chosen one back from the
        // bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", (HttpExchange exchange) -> {
            // The \A delimiter makes next() return the whole body as one token; an empty body has
            // no token, hence the hasNext check.
            Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
            JSONObject echo = new JSONObject();
            try {
                echo.put("method", exchange.getRequestMethod())
                        .put("uri", exchange.getRequestURI().toString())
                        .put("body", body.hasNext() ? body.next() : "");
                for (String name : exchange.getRequestHeaders().keySet()) {
                    // Lowercasing the header names lets lookups such as x-amzn-signature work
                    // whatever case was sent; only the first value of each header is kept.
                    echo.put(name.toLowerCase(), exchange.getRequestHeaders().getFirst(name));
                }
            } catch (org.json.JSONException e) {
                throw new RuntimeException(e);
            }
            byte[] bytes = echo.toString().getBytes(StandardCharsets.UTF_8);
            // A status of 201 rather than 200 shows that the client reports the code it actually
            // got.
            exchange.sendResponseHeaders(201, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        web = new Web();
        web.addInterceptor(new SignatureInterceptor("secret"));
        web.addInterceptor(new SDKInfoInterceptor());
        web.addInterceptor(new ClientInfoInterceptor(RuntimeEnvironment.getApplication()));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void aGetCarriesItsParamsAndTheInterceptorsHeaders() throws Exception {
        Web.Response response = web.execute(new Web.Request().setUrl(url("/1.0/status"))
                .addParam("a", "1").addParam("b", "x y"));

        assertEquals(201, response.getCode());
        JSONObject echo = new JSONObject(response.getResponse());
        assertEquals("GET", echo.getString("method"));
        // The parameters are expected to be form-encoded and appended in the order added, with the
        // space in "x y" becoming "+".
        assertEquals("/1.0/status?a=1&b=x+y", echo.getString("uri"));
        assertEquals("AppLabSDKAndroidClient-1.0", echo.getString("x-amzn-clientsdkversion"));
        assertEquals("com.norviren.l4", echo.getString("x-amzn-clientpackage"));
        assertEquals("1.0", echo.getString("x-amzn-clientversion"));
        assertNotNull(echo.getString("x-amzn-devicemodel"));
        // The signature is recomputed from the echoed timestamp; the signed path leaves out the
        // query string, and a GET signs a null body.
        assertEquals(new SignatureBuilder().withHttpVerb("GET").withFullPath("/1.0/status")
                        .withTimestamp(echo.getString("x-amzn-timestamp")).withBody(null)
                        .withPrivateKey("secret").createSignature(),
                echo.getString("x-amzn-signature"));
    }

    @Test
    public void aPostSendsItsBodySignedWithIt() throws Exception {
        Web.Response response = web.execute(new Web.Request().setUrl(url("/1.0/items"))
                .setMethod(Web.HttpMethod.POST).setPostBody("{\"a\":\"\u0141\u00f3d\u017a \u2603\"}"));

        JSONObject echo = new JSONObject(response.getResponse());
        assertEquals("POST", echo.getString("method"));
        // The non-ASCII characters must arrive unchanged, so the body has to be sent as UTF-8, and
        // the signature is expected to cover that same text.
        assertEquals("{\"a\":\"\u0141\u00f3d\u017a \u2603\"}", echo.getString("body"));
        assertEquals(new SignatureBuilder().withHttpVerb("POST").withFullPath("/1.0/items")
                        .withTimestamp(echo.getString("x-amzn-timestamp")).withBody("{\"a\":\"\u0141\u00f3d\u017a \u2603\"}")
                        .withPrivateKey("secret").createSignature(),
                echo.getString("x-amzn-signature"));
        // The timestamp is expected as year-month-day, a T, then hour:minute:second, with no zone
        // or fraction.
        assertTrue(echo.getString("x-amzn-timestamp")
                .matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void aServiceThatCannotBeReachedComesBackAsACode() throws Exception {
        int closedPort;
        // Binding port 0 and then closing the socket gives a port where, most likely, nothing is
        // listening, so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Web.Response response = web.execute(new Web.Request()
                .setUrl("http://127.0.0.1:" + closedPort + "/1.0/status"));

        // A connection that fails is expected to come back as code 408 with no response text, not
        // as an exception.
        assertEquals(408, response.getCode());
        assertEquals(null, response.getResponse());
    }
}
