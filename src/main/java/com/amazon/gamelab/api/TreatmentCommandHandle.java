package com.amazon.gamelab.api;

import java.util.Set;

/**
 * What a caller gets back from an allocation: the command's progress and, once it has finished,
 * the treatment of each experiment.
 */
public interface TreatmentCommandHandle {
    Set<String> getExperimentNames();

    long getHandleId();

    TreatmentCommandStatus getStatus();

    Treatment getTreatment(String experimentName);
}
