/*
 * For allocate commands, looks up the requested experiments in the treatment cache and puts every
 * hit into the treatments map marked as CACHE. Only unexpired hits are removed from the experiment
 * set, and they are added as applied treatments when the command also records them. Expired hits
 * stay in the map with their names still in the set, where HttpRequestProcessor's allocation
 * request picks up their ids.
 */
package com.amazon.gamelab.api;

import java.util.Map;
import java.util.Set;

/**
 * Provides lookup access to cached treatments.
 * 
 * 
 */
class RetrieveFromCacheProcessor extends TreatmentCommandProcessor {
  private InternalInterfaces.TreatmentCache treatmentCache;

  RetrieveFromCacheProcessor(InternalInterfaces.TreatmentCache treatmentCache) {
    this(null, treatmentCache);
  }

  RetrieveFromCacheProcessor(TreatmentCommandProcessor nextProcessor,
      InternalInterfaces.TreatmentCache treatmentCache) {
    super(nextProcessor);
    setTreatmentCache(treatmentCache);
  }

  InternalInterfaces.TreatmentCache getTreatmentCache() {
    return treatmentCache;
  }

  @Override
  void process(InternalInterfaces.TreatmentCommand command, Set<String> experiments,
      Map<String, Treatment> treatments) {
    if (command != null && command.isAllocateCommand()) {
      // Needs a non-empty experiment set, a target map and a cache. If any is missing, nothing
      // changes.
      if (command != null && treatments != null && experiments != null
          && experiments.size() > 0 && getTreatmentCache() != null) {
        Map<String, Treatment> cachedTreatments =
            getTreatmentCache().get(experiments);
        if (cachedTreatments != null && cachedTreatments.size() > 0) {
          for (Treatment treatment : cachedTreatments.values()) {
            treatment.setAllocationSource(Treatment.AllocationSource.CACHE);
            treatments.put(treatment.getExperimentName(), treatment);
            // With experiments {a, b}, a cached and unexpired and b cached but expired, the map
            // gets a and b, the set becomes {b}, and only a is recorded as applied.
            if (!treatment.isExpired()) {
              experiments.remove(treatment.getExperimentName());
              if (command.isRecordAppliedCommand()) {
                command.addAppliedTreatment(treatment);
              }
            }
          }
        }
      }
    }
  }

  void setTreatmentCache(InternalInterfaces.TreatmentCache treatmentCache) {
    this.treatmentCache = treatmentCache;
  }
}
