package com.amazon.gamelab.api;

import java.util.Map;
import java.util.Set;

/**
 * Base class for the command chain of responsibility
 */
abstract class TreatmentCommandProcessor extends Loggable {
    private TreatmentCommandProcessor nextProcessor;

    /**
     * Passing null makes this processor the last one.
     */
    TreatmentCommandProcessor(TreatmentCommandProcessor nextProcessor) {
        setNextProcessor(nextProcessor);
    }

    /**
     * Attaches another processor at the end
     * @return Returns to the processor being passed in.
     */
    TreatmentCommandProcessor chainProcessor(TreatmentCommandProcessor processor) {
        this.setNextProcessor(processor);
        return processor;
    }

    /**
     * Do not override this method. Subclass should override <code>void process(InternalInterfaces.TreatmentCommand, Set&lt;String&gt;, Map&lt;String, Treatment&gt;)</code> instead. This method ensures that the thread is not interrupted before invoking the process in implementation of the base class.
     *
     * @param command                  The containing command
     * @param experimentNames          Experiment names being processed
     * @param allocatedTreatments      Map of experiment name to allocated treatment
     */
    void doProcess(
            InternalInterfaces.TreatmentCommand command,
            Set<String> experimentNames,
            Map<String,Treatment> allocatedTreatments)
    {
        // Interruption is checked before each step, so cancelling with interruption stops the
        // chain at the next boundary, but a step that is already running is not stopped. All steps
        // share the same mutable set and map.
        if (!Thread.currentThread().isInterrupted()) {
            process(command, experimentNames, allocatedTreatments);
            if (this.getNextProcessor() != null) {
                this.getNextProcessor().doProcess(command, experimentNames, allocatedTreatments);
            }
        }
    }

    /**
     * Implementations shall override this method to perform processing logic
     */
    abstract void process(
            InternalInterfaces.TreatmentCommand command,
            Set<String> experimentNames,
            Map<String,Treatment> allocatedTreatments);

    /**
     * The next processor. Can be null if current processor is the last processor.
     */
    TreatmentCommandProcessor getNextProcessor() {
        return nextProcessor;
    }

    /**
     * Sets the next processor
     */
    void setNextProcessor(TreatmentCommandProcessor nextProcessor) {
        this.nextProcessor = nextProcessor;
    }
}
