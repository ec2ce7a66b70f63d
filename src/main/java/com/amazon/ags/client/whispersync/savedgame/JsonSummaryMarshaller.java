/*
 * Turns the summary text of a saved game into a GameSummary, and gives null both for null text and
 * for text that is not a JSON object.
 */
package com.amazon.ags.client.whispersync.savedgame;

import com.amazon.ags.api.whispersync.GameSummary;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a summary from JSON such as
 * {"description":"Level 3","deviceName":"Tablet","saveTime":1700000000000}.
 */
public class JsonSummaryMarshaller implements SummaryMarshaller {

    @Override
    public GameSummary unmarshal(String summary) {
        if (summary == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(summary);
            // Missing keys do not fail here: the text {} gives an empty description and device
            // name and a save time of 0.
            return new GameSummary(json.optString("description"), json.optString("deviceName"),
                    json.optLong("saveTime"));
        } catch (JSONException e) {
            return null;
        }
    }
}
