package com.amazon.ags.client.whispersync.savedgame;

import com.amazon.ags.api.whispersync.GameSummary;

public interface SummaryMarshaller {
    /**
     * Returns null for text that holds no summary.
     */
    GameSummary unmarshal(String summary);
}
