/*
 * For an allocate command, gives every experiment name still in the set a basic-allocation default
 * Treatment in the treatments map, keyed by experiment name.
 */
package com.amazon.gamelab.api;

import java.util.Map;
import java.util.Set;

class AllocateDefaultsProcessor extends TreatmentCommandProcessor {

  AllocateDefaultsProcessor() {
    this(null);
  }

  AllocateDefaultsProcessor(TreatmentCommandProcessor nextProcessor) {
    super(nextProcessor);
  }

  @Override
  void process(InternalInterfaces.TreatmentCommand command, Set<String> experiments,
      Map<String, Treatment> treatments) {
    // Returns without changes for a null command, a non-allocate command or an empty set. The
    // experiment set itself is never modified here.
    if (command == null || !command.isAllocateCommand() || experiments.size() <= 0) {
      return;
    }
    for (String expName : experiments) {
      Treatment defaultTreatment = new Treatment();
      defaultTreatment.setApplicationKey(command.getApplicationKey());
      defaultTreatment.setExperimentName(expName);
      defaultTreatment.setUniqueId(command.getUniqueId());
      defaultTreatment.setAllocationSource(Treatment.AllocationSource.BASIC_ALLOCATION);
      // put replaces any treatment already in the map under that name, such as an expired cached
      // one.
      treatments.put(expName, defaultTreatment);
    }
  }
}
