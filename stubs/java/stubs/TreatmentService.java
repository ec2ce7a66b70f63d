/*
 * handle refuses requests in this order: a non-POST or wrong path (404), another application key
 * (404), a missing or mismatched signature (403), and a body that isn't JSON or lacks a required
 * field (400). Otherwise answer builds the reply. The signature checked is Base64 of SHA-256 over
 * method, path, timestamp, body and private key joined by newlines, and an empty body is signed as
 * the text "null". An experiment's group is picked by floorMod(uniqueId.hashCode(), group count),
 * so a given uniqueId always gets the same group.
 */
package stubs;

import com.amazon.gamelab.api.util.StringUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the treatment REST service, which can't be had here. It serves
 * POST {base}/1.0/applications/{applicationKey}/treatments on 127.0.0.1 for one application: it
 * checks the request's signature, allocates each known experiment a group chosen from the
 * uniqueId, and records the treatments that are reported as applied.
 */
public final class TreatmentService {
    private static final String PATH_PREFIX = "/1.0/applications/";
    private static final String PATH_SUFFIX = "/treatments";

    /** One group of an experiment, with its factors. */
    public static final class Group {
        final long treatmentId;
        final String name;
        final Map<String, String> factors = new LinkedHashMap<>();

        /** factors are given as name, value, name, value... */
        public Group(long treatmentId, String name, String... factors) {
            this.treatmentId = treatmentId;
            this.name = name;
            for (int i = 0; i + 1 < factors.length; i += 2) {
                this.factors.put(factors[i], factors[i + 1]);
            }
        }
    }

    private static final class Experiment {
        final long experimentId;
        final long lifetimeMillis;
        final Group[] groups;

        Experiment(long experimentId, long lifetimeMillis, Group[] groups) {
            this.experimentId = experimentId;
            this.lifetimeMillis = lifetimeMillis;
            this.groups = groups;
        }
    }

    private final String applicationKey;
    private final String privateKey;
    private final Map<String, Experiment> experiments = new LinkedHashMap<>();
    private final List<JSONObject> applied = new ArrayList<>();
    private volatile long holdOffMillis;
    private volatile int requestCount;
    private HttpServer server;

    public TreatmentService(String applicationKey, String privateKey) {
        this.applicationKey = applicationKey;
        this.privateKey = privateKey;
    }

    public synchronized TreatmentService addExperiment(String name, long experimentId,
            long lifetimeMillis, Group... groups) {
        experiments.put(name, new Experiment(experimentId, lifetimeMillis, groups));
        return this;
    }

    /** After each record request, asks the client to send no other one before this interval. */
    public TreatmentService setHoldOff(long holdOffMillis) {
        this.holdOffMillis = holdOffMillis;
        return this;
    }

    public TreatmentService start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(PATH_PREFIX, this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The base URL to hand to the client. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** How many requests reached the service, refused ones included. */
    public int requestCount() {
        return requestCount;
    }

    /** The treatments recorded as applied, oldest first. */
    public synchronized List<JSONObject> applied() {
        return new ArrayList<>(applied);
    }

    private void handle(HttpExchange exchange) throws IOException {
        requestCount++;
        String path = exchange.getRequestURI().getPath();
        String body = StringUtil.convertStreamToString(exchange.getRequestBody());
        int status;
        String answer;
        if (!"POST".equals(exchange.getRequestMethod()) || !path.endsWith(PATH_SUFFIX)) {
            status = 404;
            answer = "{\"message\":\"no such operation\"}";
        } else if (!applicationKey.equals(path.substring(PATH_PREFIX.length(),
                path.length() - PATH_SUFFIX.length()))) {
            status = 404;
            answer = "{\"message\":\"unknown application\"}";
        } else if (!signatureMatches(exchange, path, body)) {
            status = 403;
            answer = "{\"message\":\"signature does not match\"}";
        } else {
            try {
                answer = answer(new JSONObject(body), exchange);
                status = 200;
            } catch (JSONException e) {
                status = 400;
                answer = "{\"message\":\"malformed request\"}";
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private boolean signatureMatches(HttpExchange exchange, String path, String body) {
        String timestamp = exchange.getRequestHeaders().getFirst("x-amzn-Timestamp");
        String signature = exchange.getRequestHeaders().getFirst("x-amzn-Signature");
        if (timestamp == null || signature == null) {
            return false;
        }
        String signed = exchange.getRequestMethod() + "\n" + path + "\n" + timestamp + "\n"
                + (body.isEmpty() ? null : body) + "\n" + privateKey;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(signed.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest).equals(signature);
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
    }

    private synchronized String answer(JSONObject request, HttpExchange exchange)
            throws JSONException {
        long now = System.currentTimeMillis();
        JSONObject answer = new JSONObject().put("applicationKey", applicationKey);
        JSONArray treatments = new JSONArray();
        JSONObject allocation = request.optJSONObject("treatmentAllocationRequest");
        String uniqueId = "";
        if (allocation != null) {
            uniqueId = allocation.getString("uniqueId");
            JSONArray requested = allocation.optJSONArray("treatmentRequests");
            for (int i = 0; requested != null && i < requested.length(); i++) {
                String name = requested.getJSONObject(i).getString("experimentName");
                Experiment experiment = experiments.get(name);
                if (experiment == null) {
                    continue;
                }
                Group group = experiment.groups[
                        Math.floorMod(uniqueId.hashCode(), experiment.groups.length)];
                JSONArray factors = new JSONArray();
                for (Map.Entry<String, String> factor : group.factors.entrySet()) {
                    factors.put(new JSONObject().put("name", factor.getKey())
                            .put("value", factor.getValue()));
                }
                JSONObject treatment = new JSONObject()
                        .put("experimentName", name)
                        .put("experimentId", experiment.experimentId)
                        .put("treatmentId", group.treatmentId)
                        .put("treatmentGroup", group.name)
                        .put("expirationDate", now + experiment.lifetimeMillis)
                        .put("factors", factors);
                treatments.put(treatment);
                if (allocation.optBoolean("recordAsApplied")) {
                    applied.add(new JSONObject(treatment, new String[] {"experimentName",
                            "experimentId", "treatmentId", "treatmentGroup"})
                            .put("uniqueId", uniqueId)
                            .put("appliedDate", now));
                }
            }
        }
        JSONObject record = request.optJSONObject("recordAppliedTreatmentRequest");
        if (record != null) {
            JSONArray reported = record.getJSONArray("appliedTreatments");
            for (int i = 0; i < reported.length(); i++) {
                if (reported.getJSONObject(i).has("experimentName")) {
                    applied.add(reported.getJSONObject(i));
                }
            }
            if (holdOffMillis > 0) {
                exchange.getResponseHeaders().set("x-amzn-Allow-Operation-After",
                        Long.toString(now + holdOffMillis));
            }
        }
        return answer.put("uniqueId", uniqueId).put("treatments", treatments).toString();
    }
}
