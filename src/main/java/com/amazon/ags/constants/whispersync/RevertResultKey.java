package com.amazon.ags.constants.whispersync;

/**
 * How the game service's revert ended.
 */
public enum RevertResultKey {
    DOWNLOAD_SUCCESS,
    FAILURE,
}
