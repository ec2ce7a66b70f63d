package com.amazon.ags.api.whispersync;

/**
 * Describes a saved game: what the player sees of it, the device that saved it, and when.
 */
public class GameSummary {
    private final String description;
    private final String deviceName;
    private final long saveTime;

    public GameSummary(String description, String deviceName, long saveTime) {
        this.description = description;
        this.deviceName = deviceName;
        this.saveTime = saveTime;
    }

    public String getDescription() {
        return description;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public long getSaveTime() {
        return saveTime;
    }
}
