package com.amazon.ags.api.whispersync;

import com.amazon.ags.api.ErrorCode;

/**
 * Implemented by the game to hear how reverting its saved game from the cloud ended.
 */
public interface RevertMultiFileCallback {
    void onRevertedGameData();

    void onRevertFailure(ErrorCode errorCode);
}
