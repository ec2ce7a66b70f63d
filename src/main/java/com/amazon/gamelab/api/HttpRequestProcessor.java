/*
 * Sends an allocate and/or record-applied treatment command as a JSON POST to the treatment REST
 * service and merges the service's answer into the caller's map. process first checks for a web
 * client, a connected network and the retry time. It then builds the URL with buildWebRequest and
 * the body with buildRequest, which delegates to the allocation and applied-treatment builders. On
 * HTTP 200 it reads the Allow-Operation-After header into the shared AtomicLong retry time, parses
 * the treatments, caches them and removes allocated names from the experiment set. Non-allocate
 * commands are held back until that retry time has passed.
 */
package com.amazon.gamelab.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.amazon.gamelab.api.util.Web;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Processes a treatment command by sending it to the treatment REST service.
 * 
 * 
 */
class HttpRequestProcessor extends TreatmentCommandProcessor {

  private static final String TAG = "HttpRequestProcessor";

  /**
   * Matched case-insensitively in retryAfter. The value may be epoch milliseconds or a formatted
   * date.
   */
  protected static final String ALLOW_OPERATION_AFTER_HEADER =
      "x-amzn-Allow-Operation-After";

  /**
   * The constructor prefixes the endpoint, so endpoint E gives E/1.0/applications/%s/treatments.
   * buildWebRequest then replaces %s with the application key.
   */
  protected static final String TREATMENT_OPERATION_URL =
      "/1.0/applications/%s/treatments";

  private String operationUrl;
  private Context context;
  private InternalInterfaces.TreatmentCache treatmentCache;
  private Web web;
  /**
   * Epoch milliseconds before which non-allocate commands are not sent. A value of 0 means no
   * wait.
   */
  private AtomicLong retryAfter;

  HttpRequestProcessor(Context _context, InternalInterfaces.TreatmentCache _treatmentCache,
      Web _web, String _endPoint) {
    this(null, _context, _treatmentCache, _web, _endPoint);
  }

  HttpRequestProcessor(TreatmentCommandProcessor nextProcessor,
      Context _context, InternalInterfaces.TreatmentCache _treatmentCache, Web _web,
      String _endPoint) {
    super(nextProcessor);
    setContext(_context);
    setTreatmentCache(_treatmentCache);
    setWeb(_web);
    setOperationUrl(_endPoint + TREATMENT_OPERATION_URL);
    // Starts at 0, so the first command is never delayed.
    setRetryAfter(0L);
  }

  /**
   * Returns true as soon as any network reports CONNECTED. It returns false when the manager or
   * the network list is missing or none is connected. An exception thrown before the flag is
   * cleared leaves the initial true.
   */
  private boolean isDeviceConnected() {
    boolean isConnected = true;
    try {
      Context context = getContext();
      ConnectivityManager connectivityManager =
          (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (connectivityManager != null) {
        NetworkInfo[] networks = connectivityManager.getAllNetworkInfo();
        if (networks != null) {
          for (int idx = 0; idx < networks.length; idx++) {
            if (networks[idx].getState() == NetworkInfo.State.CONNECTED) {
              return isConnected;
            }
          }
        }
      }
      isConnected = false;
    } catch (Exception e) {
      // connectivity could not be determined; treated as connected
    }

    return isConnected;
  }

  /**
   * Allocate commands return the stored time unchanged, so their responses never move the wait.
   * For other commands the header is tried first as a number, so "12345" gives 12345. If that
   * fails it is parsed as a US-locale date and converted to epoch milliseconds. A missing or
   * unparsable header gives 0, and negative values are raised to 0.
   */
  private long retryAfter(Web.Response response, InternalInterfaces.TreatmentCommand command) {
    long retryAfter = 0;
    if (command.isAllocateCommand()) {
      retryAfter = getRetryAfter();
    } else {
      if (response.getHeaders() != null) {
        String dateStr = null;
        for (NameValuePair header : response.getHeaders()) {
          if (ALLOW_OPERATION_AFTER_HEADER.equalsIgnoreCase(header.getName())) {
            dateStr = header.getValue();
            break;
          }
        }
        if (dateStr != null) {
          try {
            retryAfter = Long.parseLong(dateStr);
          } catch (NumberFormatException e) {
            // Day and month names in the header are English, whatever the device's locale.
            SimpleDateFormat dateFormat =
                new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            try {
              Date postAfter = dateFormat.parse(dateStr);
              if (postAfter != null) {
                retryAfter = postAfter.getTime();
              }
            } catch (ParseException pe) {
              log(TAG, Log.DEBUG, "failed to parse '"
                  + ALLOW_OPERATION_AFTER_HEADER + "' response header: "
                  + dateStr, e);
            }
          }
          if (retryAfter < 0) {
            retryAfter = 0;
          }
        }
      }
    }
    return retryAfter;
  }

  void logResponse(Web.Response response) {
    log(TAG, Log.WARN, "Recieved a bad response: " + response);
  }

  /**
   * For each requested name, uses the treatment already in the map if there is one, such as an
   * expired cached entry, so its ids are sent. Otherwise a bare Treatment carrying only the name
   * is used. recordAsApplied is set when the same command also records applied treatments.
   */
  JSONObject buildAllocationRequest(InternalInterfaces.TreatmentCommand command,
      Set<String> experiments, Map<String, Treatment> treatments)
      throws JSONException {

    JSONObject allocationRequest = new JSONObject();

    allocationRequest.put("uniqueId", command.getUniqueId());

    if (command.isRecordAppliedCommand()) {
      allocationRequest.put("recordAsApplied", true);
    }
    JSONArray treatmentRequests = new JSONArray();
    JSONObject treatmentRequest;
    Treatment treatment;

    for (String expName : experiments) {
      treatment = new Treatment();
      treatment.setExperimentName(expName);
      if (treatments.containsKey(expName)) {
        treatment = treatments.get(expName);
      }
      treatmentRequest = buildTreatmentRequest(treatment);
      if (treatmentRequest != null) {
        treatmentRequests.put(treatmentRequest);
      }
    }
    if (treatmentRequests.length() > 0) {
      allocationRequest.put("treatmentRequests", treatmentRequests);
    }

    return allocationRequest;
  }

  /**
   * A null or default treatment yields an empty JSON object. Otherwise the ids, group and unique
   * id are sent, plus appliedDate as epoch milliseconds when one is set.
   */
  JSONObject buildAppliedTreatmentRequest(Treatment treatment)
      throws JSONException {
    JSONObject appliedTreatment = new JSONObject();
    if (treatment != null && !treatment.isDefaultTreatment()) {
      appliedTreatment.put("experimentName", treatment.getExperimentName());
      appliedTreatment.put("experimentId", treatment.getExperimentId());
      appliedTreatment.put("treatmentId", treatment.getTreatmentId());
      appliedTreatment.put("treatmentGroup", treatment.getTreatmentGroup());
      appliedTreatment.put("uniqueId", treatment.getUniqueId());
      if (treatment.getAppliedDate() != null) {
        appliedTreatment.put("appliedDate", treatment.getAppliedDate()
            .getTime());
      }
    }
    return appliedTreatment;
  }

  JSONObject buildRecordAppliedTreatmentsRequest(InternalInterfaces.TreatmentCommand command,
      Set<Treatment> treatments) throws JSONException {
    JSONObject jsonRequest = new JSONObject();
    JSONArray appliedTreatments = new JSONArray();
    JSONObject appliedTreatment;

    for (Treatment treatment : treatments) {
      appliedTreatment = buildAppliedTreatmentRequest(treatment);
      if (appliedTreatment != null) {
        appliedTreatments.put(appliedTreatment);
      }
    }

    jsonRequest.put("appliedTreatments", appliedTreatments);

    return jsonRequest;
  }

  /**
   * The top-level object can hold treatmentAllocationRequest, recordAppliedTreatmentRequest, both
   * or neither, in which case the body is "{}". A JSONException makes the result null, and process
   * then skips the HTTP call.
   */
  String buildRequest(InternalInterfaces.TreatmentCommand command, Set<String> experiments,
      Map<String, Treatment> treatments) {
    String request = null;
    JSONObject jsonRequest = new JSONObject();

    try {
      if (command.isAllocateCommand() && experiments != null
          && experiments.size() > 0) {
        JSONObject allocationRequest =
            buildAllocationRequest(command, experiments, treatments);
        if (allocationRequest != null) {
          jsonRequest.put("treatmentAllocationRequest", allocationRequest);
        }
      }
      if (command.isRecordAppliedCommand()) {

        if (command.getAppliedTreatments() != null
            && command.getAppliedTreatments().size() > 0) {
          JSONObject appliedTreatmentRequest =
              buildRecordAppliedTreatmentsRequest(command,
                  command.getAppliedTreatments());
          if (appliedTreatmentRequest != null) {
            jsonRequest.put("recordAppliedTreatmentRequest",
                appliedTreatmentRequest);
          }
        }
      }
    } catch (JSONException je) {
      jsonRequest = null;
      log(TAG, Log.ERROR, "Error building the server request", je);
    }
    if (jsonRequest != null) {
      log(TAG, Log.INFO, "Request: " + jsonRequest.toString());
      request = jsonRequest.toString();
    }
    return request;
  }

  /**
   * Default treatments send only experimentName. A non-null treatment also sends its ids, group
   * and unique id.
   */
  JSONObject buildTreatmentRequest(Treatment treatment) throws JSONException {
    JSONObject treatmentRequest = new JSONObject();
    if (treatment != null) {
      treatmentRequest.put("experimentName", treatment.getExperimentName());
      if (!treatment.isDefaultTreatment()) {
        treatmentRequest.put("experimentId", treatment.getExperimentId());
        treatmentRequest.put("treatmentId", treatment.getTreatmentId());
        treatmentRequest.put("treatmentGroup", treatment.getTreatmentGroup());
        treatmentRequest.put("uniqueId", treatment.getUniqueId());
      }

    }
    return treatmentRequest;
  }

  /**
   * Only the URL, formatted with the command's application key, and the POST method are set here.
   * process attaches the body afterwards.
   */
  Web.Request buildWebRequest(InternalInterfaces.TreatmentCommand command, Set<String> experiments,
      Map<String, Treatment> treatments) {
    return new Web.Request().setUrl(String.format(operationUrl,
        command.getApplicationKey())).setMethod(Web.HttpMethod.POST);
  }

  /**
   * Stores every treatment parsed from a successful response in the treatment cache.
   */
  void cacheTreatments(Map<String, Treatment> treatments) {
    if (treatments.size() > 0) {
      for (Treatment treatment : treatments.values()) {
        getTreatmentCache().put(treatment);
      }
    }
  }

  Context getContext() {
    return context;
  }

  String getOperationUrl() {
    return operationUrl;
  }

  /**
   * Lazily creates the counter at 0, so reads never see a null field.
   */
  Long getRetryAfter() {
    if (retryAfter == null) {
      retryAfter = new AtomicLong(0);
    }
    return retryAfter.get();
  }

  InternalInterfaces.TreatmentCache getTreatmentCache() {
    return treatmentCache;
  }

  Web getWeb() {
    return web;
  }

  /**
   * A null command counts as must-wait, so process skips it. Allocate commands never wait. Others
   * wait while the stored time is positive and still ahead: with 5000 stored and now at 4000 they
   * wait, and with 0 stored they do not.
   */
  boolean mustWaitForRetry(InternalInterfaces.TreatmentCommand command) {

    boolean mustWait = true;
    if (command != null) {
      if (command.isAllocateCommand()) {
        // we always allocate regardless of the Retry-After time.
        mustWait = false;
      } else {
        // determine if we are past our retry time.
        long now = System.currentTimeMillis();
        mustWait = getRetryAfter() > 0 && now < getRetryAfter();
      }
    }
    return mustWait;
  }

  /**
   * Always returns a non-null map keyed by experimentName, which is empty for a null, empty or
   * invalid body. The top-level applicationKey and uniqueId are required and copied into each
   * treatment. A JSONException partway through the array keeps the treatments parsed before it.
   * Factors become name/value pairs in the treatment's factor map, and expirationDate is read as
   * epoch milliseconds.
   */
  Map<String, Treatment> parseTreatmentResponse(String response) {
    Map<String, Treatment> treatments = new ConcurrentHashMap<String, Treatment>();
    if (response != null) {
      int length = response.length();
      try {
        if (length > 0) {
          JSONObject jsonResponse = new JSONObject(response);
          Treatment treatment;
          String applicationKey = jsonResponse.getString("applicationKey");
          String uniqueId = jsonResponse.getString("uniqueId");
          if (!jsonResponse.isNull("treatments")) {
            JSONArray jsonTreatments = jsonResponse.getJSONArray("treatments");
            JSONObject jsonTreatment;

            try {
              JSONArray factors;
              JSONObject jsonFactor;
              for (int idx = 0; idx < jsonTreatments.length(); idx++) {
                treatment = new Treatment();
                treatment.setApplicationKey(applicationKey);
                treatment.setUniqueId(uniqueId);
                jsonTreatment = jsonTreatments.getJSONObject(idx);
                if (jsonTreatment != null) {
                  treatment.setExperimentId(jsonTreatment
                      .getLong("experimentId"));
                  treatment.setTreatmentId(jsonTreatment.getLong("treatmentId"));
                  treatment.setExperimentName(jsonTreatment
                      .getString("experimentName"));
                  treatment.setExpirationDate(new Date(jsonTreatment
                      .getLong("expirationDate")));
                  treatment.setTreatmentGroup(jsonTreatment
                      .getString("treatmentGroup"));
                  treatment.setAllocationSource(Treatment.AllocationSource.SERVICE);
                  if (!jsonTreatment.isNull("factors")) {
                    factors = jsonTreatment.getJSONArray("factors");
                    if (factors != null) {
                      for (int factorIdx = 0; factorIdx < factors.length(); factorIdx++) {
                        jsonFactor = factors.getJSONObject(factorIdx);
                        if (jsonFactor != null) {
                          String factorName = jsonFactor.getString("name");
                          String factorValue = jsonFactor.getString("value");
                          treatment.getAllFactors().put(factorName, factorValue);
                        }
                      }
                    }
                  }
                }
                treatments.put(treatment.getExperimentName(), treatment);
              }
            } catch (JSONException je) {
              log(TAG, Log.ERROR, "Error parsing the treatment response.", je);
            }
          }

        }
      } catch (JSONException je) {
        log(TAG, Log.ERROR, "Error parsing the server response body.", je);
      }
    }

    return treatments;
  }

  @Override
  void process(InternalInterfaces.TreatmentCommand command, Set<String> experiments,
      Map<String, Treatment> treatments) {

    if (command != null && treatments != null && getWeb() != null
        && isDeviceConnected() && !mustWaitForRetry(command)) {
      Web.Request request = buildWebRequest(command, experiments, treatments);
      String jsonRequest = buildRequest(command, experiments, treatments);
      if (jsonRequest != null) {
        request.setPostBody(jsonRequest);
        Web.Response response = getWeb().execute(request);
        if (response != null) {
          if (response.getCode() == HttpStatus.SC_OK) {
            long retryAfter = retryAfter(response, command);
            setRetryAfter(retryAfter > 0 ? retryAfter : 0);
            Map<String, Treatment> responseTreatments =
                parseTreatmentResponse(response.getResponse());
            // Service treatments replace same-named entries already in the map, such as expired
            // cached ones.
            treatments.putAll(responseTreatments);
            cacheTreatments(responseTreatments);
            // remove the experiment as allocated.
            experiments.removeAll(treatments.keySet());
          } else {
            // A non-200 response leaves the map, the cache, the set and the retry time unchanged.
            logResponse(response);
          }
        }
      }
    }
  }

  void setContext(Context context) {
    this.context = context;
  }

  void setOperationUrl(String operationUrl) {
    this.operationUrl = operationUrl;
  }

  /**
   * Creates the counter on first use and otherwise updates the existing one, so the same
   * AtomicLong is kept across calls.
   */
  void setRetryAfter(Long retryAfter) {
    if (this.retryAfter == null) {
      this.retryAfter = new AtomicLong(retryAfter);
    } else {
      this.retryAfter.set(retryAfter);
    }
  }

  void setTreatmentCache(InternalInterfaces.TreatmentCache treatmentCache) {
    this.treatmentCache = treatmentCache;
  }

  void setWeb(Web web) {
    this.web = web;
  }
}
