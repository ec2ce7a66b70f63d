package com.amazon.gamelab.api;

import android.util.Log;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Treatment class provides convenience extraction of factors of an experiment. You can test if your factors
 * exist within a treatment by using the <code>containsFactor</code> method, and extract primitives by using the
 * appropriate getter. You can also convert this object to a json version of a Treatment, and create a Treatment from
 * a JSON string.
 *
 */
public class Treatment {

    private static final String TAG                 = "Treatment";
    /**
     * A new Treatment starts in this group, and SqlTreatmentCache never looks up or deletes a
     * default treatment.
     */
    static final String       DEFAULT_TREATMENTGROUP    = "DEFAULT";

    private String              treatmentGroup          = DEFAULT_TREATMENTGROUP;
    /**
     * Exposed on getter via isDefaultTreatment()
     */
    private Boolean             isDefault               = true;


    private Long                treatmentId             = null;

    private Long                experimentId;
    private String              applicationKey;
    private String              experimentName;
    private Date                appliedDate             = null;
    private Date                expirationDate;
    /**
     * When false, the numeric getters log values that fail to parse.
     */
    private boolean             isProd;
    private String              uniqueId;
    /**
     * ConcurrentHashMap rejects null keys and values with NullPointerException. getAllFactors
     * returns this live map, so callers' writes change the treatment directly.
     */
    private Map<String, String> factors                 = new ConcurrentHashMap<String, String>();

    /**
     * Enum value that provides details as to where the data for this treatment originated from 
     */
    public enum AllocationSource {
        /**
         * This is a result of the allocation algorithm
         */
        BASIC_ALLOCATION,

        /**
         * This is a result from a cached version
         */
        CACHE,

        /**
         * This is a result from a reaching out to a service
         */
        SERVICE,
    }

    private AllocationSource allocationSource;

    /**
     * Creates a Treatment object from a json string.
     * 
     * @param json
     *            A string representation of a json object. Please see
     *            {@link #toJsonString()}
     *            for a correct json structure.
     * @return A treatment created from the json representation, or null if it could not be parsed.
     */
    static Treatment fromJsonString(String json) {
        // Any JSONException discards the partly built treatment and returns null. Keys that are
        // absent or hold JSON null leave the matching field at its default.
        Treatment treatment = new Treatment();

        try {
            JSONObject jsonObject = new JSONObject(json);

            // The JSON key "applicationId" carries the application key. toJsonObject writes the
            // same key.
            if (!jsonObject.isNull("applicationId")) {
                treatment.setApplicationKey(jsonObject.getString("applicationId"));
            }
            if (!jsonObject.isNull("treatmentId")) {
                treatment.setTreatmentId(jsonObject.getLong("treatmentId"));
            }
            if (!jsonObject.isNull("experimentId")) {
                treatment.setExperimentId(jsonObject.getLong("experimentId"));
            }
            if (!jsonObject.isNull("experimentName")) {
                treatment.setExperimentName(jsonObject.getString("experimentName"));
            }
            if (!jsonObject.isNull("uniqueId")) {
                treatment.setUniqueId(jsonObject.getString("uniqueId"));
            }
            if (!jsonObject.isNull("expirationDate")) {
                treatment.setExpirationDate(new Date(jsonObject.getLong("expirationDate")));
            }
            if (!jsonObject.isNull("appliedDate")) {
                treatment.setAppliedDate(new Date(jsonObject.getLong("appliedDate")));
            }

            // getJSONObject throws when "treatment" is missing or is not an object, and
            // getJSONArray does the same for "factors". Both are therefore required for a non-null
            // result, while treatmentGroup may be absent and then stays DEFAULT.
            jsonObject = jsonObject.getJSONObject("treatment");
            if (jsonObject != null) {

                if (!jsonObject.isNull("treatmentGroup")) {
                    treatment.setTreatmentGroup(jsonObject.getString("treatmentGroup"));
                }
                JSONArray jsonArray = jsonObject.getJSONArray("factors");

                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject jsonFactor = jsonArray.getJSONObject(i);

                        if (jsonFactor == null) {
                            continue;
                        }

                        // Factors without a name or a value are skipped, which keeps nulls out of
                        // the factor map. A repeated name keeps its last value.
                        if (!jsonFactor.isNull("name") && !jsonFactor.isNull("value")) {
                            String name = jsonFactor.getString("name");

                            String value = jsonFactor.getString("value");
                            
                            // add this particular factor to the treatment
                            treatment.getAllFactors().put(name, value);
                        }
                    }
                }
            }
        }
        catch (JSONException e) {
            treatment = null;
        }
        return treatment;
    }

    Treatment() {
        // A treatment built without an argument is non-production, so its parse failures are
        // logged.
        this(false);
    }
    
    Treatment(boolean isProd) {
        this.isProd = isProd;
        // The source stays BASIC_ALLOCATION until setAllocationSource changes it.
        allocationSource = AllocationSource.BASIC_ALLOCATION; 
    }

    /**
     * Tests to see if this treatment contains a key between the factors.
     * 
     * @param factorName
     *            The factor to search for.
     * @return True if the factor can be found, false otherwise.
     */

    public boolean containsFactor(String factorName)
    {
        return getAllFactors().containsKey(factorName);
    }

    /**
     * Retrieves a mapping of all factors related to this Treatment.
     * 
     * @return A mapping of String:String of all factors related to this Treatment.
     */
    public Map<String, String> getAllFactors()
    {
        return factors;
    }

    /**
     * Provides the source of where the data for the treatment came from
     * @return    The source of the data
     */
    public AllocationSource getAllocationSource() 
    {
        AllocationSource result = null;
        synchronized(this)
        {
            result =  allocationSource;
        }

        return result;
    }

    /**
     * The application key this treatment belongs to.
     * 
     * @return The application key.
     */
    public String getApplicationKey()
    {
        String result = null;
        synchronized(this)
        {
            result =  applicationKey;
        }

        return result;
    }

    /**
     * Provides a convenience method where you get the date relative to when the
     * treatment was applied to the user.
     */
    Date getAppliedDate()
    {
        Date result = null;
        synchronized(this)
        {
            result = appliedDate;
        }

        return result;
    }

    /**
     * Retrieves a boolean from the treatment.
     * 
     * @param factorName
     *            The name of the property to retrieve.
     * @param defaultValue
     *            The value to use if the factor does not exist.
     * @return The boolean value if it exists, or <code>defaultValue</code> if it does not.
     */
    public boolean getBoolean(String factorName, boolean defaultValue)
    {
        boolean booleanToReturn = defaultValue;

        if (getAllFactors().containsKey(factorName))
        {
            // parseBoolean gives true only for "true" in any letter case. Any other present value,
            // such as "yes" or "1", gives false rather than defaultValue.
            booleanToReturn = Boolean.parseBoolean(factors.get(factorName));
        }

        return booleanToReturn;
    }

	/**
	 * Retrieves a double from the treatment.
	 * 
	 * @param factorName
	 *            The name of the property to retrieve.
	 * @param defaultValue
	 *            The value to use if getting the native type fails.
	 * @return The double value if it exists, or <code>defaultValue</code> if it
	 *         does not.
	 */
    public double getDouble(String factorName, double defaultValue) {
        try {
            if (getAllFactors().containsKey(factorName)) {
                // defaultValue is overwritten only after a successful parse. A malformed value
                // throws first, so the default passed in is returned.
                defaultValue = Double.parseDouble(factors.get(factorName));
            }
        }
        catch (Exception ex) {

            if (!getIsProd()) {
                Log.i(TAG, "Factor could not be translated to a double", ex);
            }
        }

        return defaultValue;
    }

    Long getExperimentId()
    {
        Long result = null; 
        synchronized(this)
        {
            result = experimentId;
        }

        return result;
    }

    /**
     * The name associate with the experiment that created the treatment
     * 
     * @return The name of the experiment
     */
    public String getExperimentName()
    {
        String result = null; 
        synchronized(this)
        {
            result = experimentName;
        }

        return result;
    }

    /**
     * The date this treatment expires
     * 
     * @return The expiration date of the treatment
     */
    Date getExpirationDate()
    {
        Date result = null; 
        synchronized(this)
        {
            result = expirationDate;
        }

        return result;
    }

    /**
     * Retrieves a float from the treatment.
     * 
     * @param factorName
     *            The name of the property to retrieve.
     * @param defaultValue
     *            The value to use if the factor does not exist.
     * @return The float value if it exists, or <code>defaultValue</code> if it
     *         does not.
     */
    public float getFloat(String factorName, float defaultValue)
    {
        float floatToReturn = defaultValue;

        if (getAllFactors().containsKey(factorName))
        {
            // There is no try here. A present value that does not parse, such as "abc", throws
            // NumberFormatException to the caller instead of returning defaultValue.
            floatToReturn = Float.parseFloat(factors.get(factorName));
        }

        return floatToReturn;
    }

    /**
     * Retrieves a int from the treatment.
     * 
     * @param factorName
     *            The name of the property to retrieve.
     * @param defaultValue
     *            The value to use if getting the native type fails.
     * @return The int value if it exists, or <code>defaultValue</code> if it
     *         does not.
     */
    public int getInt(String factorName, int defaultValue) {
        try {
            if (getAllFactors().containsKey(factorName))
            {
                // Integer.decode accepts a sign and radix prefixes: "0x1F" and "#1F" give 31, and
                // "010" gives 8. Values outside the int range throw, and the method falls back to
                // defaultValue.
                defaultValue = Integer.decode(factors.get(factorName));
            }
        }
        catch (Exception ex)
        {
            if (!getIsProd()) {
                Log.i(TAG, "Factor could not be translated to an int", ex);
            }
        }
        return defaultValue;
    }

    /**
     * Gets a boolean value for which to determine if this level is considered
     * being in production or not.
     */
    boolean getIsProd()
    {
        return isProd;
    }

    /**
     * Retrieves a long from the treatment.
     * 
     * @param factorName
     *            The name of the property to retrieve.
     * @param defaultValue
     *            The value to use if getting the native type fails.
     * @return The long value if it exists, or <code>defaultValue</code> if it
     *         does not.
     */
    public long getLong(String factorName, long defaultValue) {
        try {

            if (getAllFactors().containsKey(factorName))
            {
                // Uses the same decode rules as getInt, over the long range.
                defaultValue = Long.decode(factors.get(factorName));
            }
        }
        catch (Exception ex)
        {

            if (!getIsProd()) {
                Log.i(TAG, "Factor could not be translated to a long", ex);
            }
        }

        return defaultValue;
    }

    /**
     * Retrieves a short from the treatment.
     * 
     * @param factorName
     *            The name of the property to retrieve.
     * @param defaultValue
     *            The value to use if getting the native type fails.
     * @return The short value if it exists, or <code>defaultValue</code> if it
     *         does not.
     */
    public short getShort(String factorName, short defaultValue) {
        try {
            if (getAllFactors().containsKey(factorName))
            {
                // Only the short range fits. For example, "40000" throws and defaultValue is
                // returned.
                defaultValue = Short.decode(factors.get(factorName));
            }
        }
        catch (Exception ex) {
            if (!getIsProd()) {
                Log.i(TAG, "Factor could not be translated to a short", ex);
            }
        }

        return defaultValue;
    }

    /**
     * Retrieves a String from the treatment.
     * 
     * @param factorName
     *            The name of the property to retrieve.
     * @param defaultValue
     *            The value to use if the factor does not exist.
     * @return The String value if it exists, or <code>defaultValue</code> if it
     *         does not.
     */
    public String getString(String factorName, String defaultValue)
    {
        String stringToReturn = defaultValue;

        if (getAllFactors().containsKey(factorName))
        {
            stringToReturn = factors.get(factorName);
        }

        return stringToReturn;
    }

    /**
     * The group which this treatment belongs to.
     * 
     * @return The group which this treatment belongs to, this may be the
     *         "DEFAULT".
     */
    public String getTreatmentGroup()
    {
        String result = null;
        synchronized(this)
        {
            result = treatmentGroup;
        }
        return result;
    }

    /**
     * The treatment group identifier.
     * 
     * @return The Treatment Group's identifier
     */
    Long getTreatmentId()
    {
        Long result = null;
        synchronized(this)
        {
            result = treatmentId;
        }
        return result;
    }

    /**
     * Gets the Unique ID of this treatment
     */
    public String getUniqueId()
    {
        String result = null;
        synchronized(this)
        {
            result = uniqueId;
        }
        return result;
    }

    /**
     * Specifies if this is a default treatment, that is one whose treatment
     * group is "DEFAULT".
     * 
     * @return Whether this treatment is a "default" treatment
     */
    public boolean isDefaultTreatment()
    {
        boolean result = false;
        synchronized(this)
        {
            result = isDefault;
        }
        return result;
    }

    /**
     * Returns a boolean corresponding to whether this treatment is expired or not
     * @return    True if the expiration date has passed
     */
    public boolean isExpired()
    {
        boolean result = false;
        synchronized(this)
        {
            Date currentDate = new Date();
            // expirationDate must be set, because Date.after throws NullPointerException for null.
            // At the exact expiration instant the treatment is not yet expired.
            result = currentDate.after(expirationDate);
        }
        return result;
    }

    
    void setAllocationSource(AllocationSource allocationSource)
    {
        synchronized(this)
        {
            this.allocationSource = allocationSource;
        }
    }
    
    void setApplicationKey(String applicationKey)
    {
        synchronized(this)
        {
            this.applicationKey = applicationKey;
        }
    }

    /**
     * Sets the date when the treatment was applied to the user.
     */
    void setAppliedDate(Date appliedDate)
    {
        synchronized(this)
        {
            this.appliedDate = appliedDate;
        }
    }

    void setExperimentId(Long experimentId)
    {
        synchronized(this)
        {
            this.experimentId = experimentId;
        }
    }

    /**
     * Sets the name associated with the experiment that created the treatment
     * 
     * @param experimentName    The name of the experiment
     */
    void setExperimentName(String experimentName)
    {
        synchronized(this)
        {
            this.experimentName = experimentName;
        }
    }

    /**
     * Sets the date this treatment expires
     * 
     * @param expirationDate    The expiration date of the treatment
     */
    void setExpirationDate(Date expirationDate)
    {
        synchronized(this)
        {
            this.expirationDate = expirationDate;
        }
    }

    /**
     * Sets a boolean value for which to determine if this level is considered
     * being in production or not.
     * 
     * @param isProd    whether this treatment has originated from a prod environment
     */
    void setIsProd(boolean isProd)
    {
        this.isProd = isProd;
    }

    /**
     * The group name which this treatment belongs to.
     * 
     * @param group  the group name which this treatment belongs to, this may be the "DEFAULT"
     */
    void setTreatmentGroup(String group)
    {
        synchronized(this)
        {
            this.treatmentGroup = group;

            // if the group is default then this part of the treatment is to be considered default
            if(DEFAULT_TREATMENTGROUP.equals(group))
            {
               isDefault = true;
            }
            else
            {
                isDefault = false;
            }
        }
    }

    /**
     * Sets the treatment group identifier.
     * @param treatmentId    the treatment group identifier
     */
    void setTreatmentId(Long treatmentId)
    {
        synchronized(this)
        {
            this.treatmentId = treatmentId;
        }
    }

    /**
     * Sets the Unique ID of this treatment
     * 
     * @param uniqueId    the Unique ID
     */
    void setUniqueId(String uniqueId)
    {
        synchronized(this)
        {
            this.uniqueId = uniqueId;
        }
    }

    /**
     * Converts the Treatment object into a JSONObject.
     * 
     * @return The JSONObject version of the Treatment.
     */
    JSONObject toJsonObject() {
        JSONObject result = new JSONObject();

        try {
            // These keys must match the ones fromJsonString reads. org.json's put with a null
            // value removes the key, so null fields are left out of the result.
            result.put("applicationId", getApplicationKey());
            result.put("treatmentId", getTreatmentId());
            result.put("experimentId", getExperimentId());
            result.put("experimentName", getExperimentName());
            result.put("uniqueId", getUniqueId());
            // A missing date is left out instead of written as null. fromJsonString reads the
            // absent key as null, so the round trip keeps it null.
            if (getExpirationDate() == null)
                result.put("expirationDate", null);
            else
                result.put("expirationDate", getExpirationDate().getTime());
            if (getAppliedDate() == null)
                result.put("appliedDate", null);
            else
                result.put("appliedDate", getAppliedDate().getTime());

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("treatmentGroup", getTreatmentGroup());

            JSONArray factors = new JSONArray();

            // Factor order follows the map's iteration, so it can differ between calls.
            for (Map.Entry<String, String> entry : this.getAllFactors().entrySet()) {
                JSONObject objectToAdd = new JSONObject();
                objectToAdd.put("name", entry.getKey());
                // The value is never null, because the factor map rejects null values.
                objectToAdd.put("value", entry.getValue());
                factors.put(objectToAdd);
            }
            jsonObject.put("factors", factors);

            result.put("treatment", jsonObject);
        }
        catch (JSONException e) {
            // On error, the partly filled object is returned, not null.
            if (!getIsProd()) {
                Log.e(TAG, "Failed to parse the treatment to json", e);
            }
        }

        return result;
    }

    /**
     * Gets the JSON string version of the Treatment.
     * 
     * @return The json representation of this Treatment.
     */
    String toJsonString() {
        // Example: a treatment in group "DEFAULT" with a single factor speed=3 and no dates yields
        // a string that contains
        // "treatment":{"treatmentGroup":"DEFAULT","factors":[{"name":"speed","value":"3"}]} and
        // has no date keys.
        return toJsonObject().toString();
    }
}
