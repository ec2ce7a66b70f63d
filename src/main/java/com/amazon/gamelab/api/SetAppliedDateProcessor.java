/*
 * For record-applied commands, stamps every treatment in the command's applied list with one
 * shared current Date.
 */
package com.amazon.gamelab.api;

import java.util.Date;
import java.util.Map;
import java.util.Set;

class SetAppliedDateProcessor extends TreatmentCommandProcessor {

  SetAppliedDateProcessor() {
    this(null);
  }

  SetAppliedDateProcessor(TreatmentCommandProcessor nextProcessor) {
    super(nextProcessor);
  }

  @Override
  void process(InternalInterfaces.TreatmentCommand command, Set<String> experiments,
      Map<String, Treatment> treatments) {
    if (command != null && command.isRecordAppliedCommand()) {
      // One Date is taken before the loop, so every applied treatment gets the same timestamp.
      // HttpRequestProcessor sends it as appliedDate in epoch milliseconds. Stamping happens only
      // when experiments is non-null.
      Date now = new Date();
      if (experiments != null && command != null) {
        for (Treatment applied : command.getAppliedTreatments()) {
          applied.setAppliedDate(now);
        }
      }
    }
  }
}
