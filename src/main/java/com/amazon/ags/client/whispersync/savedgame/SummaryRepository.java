package com.amazon.ags.client.whispersync.savedgame;

import android.content.Context;

import com.amazon.ags.api.whispersync.GameSummary;

/**
 * Keeps the summary of the game that is saved in the cloud in the app's private preferences, so
 * it survives a restart.
 */
public class SummaryRepository {
    static final String PREFS_NAME = "com.amazon.ags.whispersync.SUMMARY";

    private final Context context;

    public SummaryRepository(Context context) {
        this.context = context;
    }

    /**
     * A null summary leaves the stored one as it is.
     */
    public void storeSummary(GameSummary summary) {
        if (summary != null) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putString("description", summary.getDescription())
                    .putString("deviceName", summary.getDeviceName())
                    .putLong("saveTime", summary.getSaveTime())
                    .commit();
        }
    }
}
