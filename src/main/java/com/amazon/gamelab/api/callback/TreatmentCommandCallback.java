package com.amazon.gamelab.api.callback;

import com.amazon.gamelab.api.TreatmentCommandHandle;

/**
 * Called on the main thread once a command has finished.
 */
public interface TreatmentCommandCallback {
    void onCommandComplete(TreatmentCommandHandle handle);
}
