/*
 * Holds one request as a mutable builder. It has flags for allocating treatments and for recording
 * applied ones, a set of experiment names, a set of applied treatments, and a unique id and
 * application key that default to "". The fluent methods return this, so the manager can chain
 * them. None of the fields are synchronized, so the manager fills a command completely before
 * passing it to executeCommand, and the executor copies its names into a new set.
 */
package com.amazon.gamelab.api;

import java.util.HashSet;
import java.util.Set;

final class TreatmentCommandImpl
        extends Loggable
        implements InternalInterfaces.TreatmentCommand
{
    private static final String TAG = "TreatmentCommandImpl";

    /**
     * Both flags start false and are only ever turned on. They can both be true, as in the
     * manager's allocate-and-record command.
     */
    private boolean allocateCommand = false;
    private boolean recordAppliedCommand = false;
    private Set<String> experimentNames = new HashSet<>();
    /**
     * Membership follows Treatment's equals and hashCode, so two treatments that compare equal are
     * kept once.
     */
    private Set<Treatment> appliedTreatments = new HashSet<>();
    private String uniqueId = "";
    private String applicationKey = "";

    @Override
    public void addAppliedTreatment(Treatment treatment) {
        // Null treatments are ignored.
        if (treatment != null && !appliedTreatments.contains(treatment)) {
            appliedTreatments.add(treatment);
        }
    }

    @Override
    public void addExperimentName(String experimentName) {
        // Nulls are dropped and duplicates are kept once: forExperimentNames("a", null, "a")
        // leaves {"a"}.
        if (experimentName != null && !experimentNames.contains(experimentName)) {
            experimentNames.add(experimentName);
        }
    }

    @Override
    public InternalInterfaces.TreatmentCommand allocateTreatments() {
        this.allocateCommand = true;
        return this;
    }

    @Override
    public InternalInterfaces.TreatmentCommand forAppliedTreatment(Treatment appliedTreatment) {
        if (appliedTreatment != null) {
            addAppliedTreatment(appliedTreatment);
        }
        return this;
    }

    @Override
    public InternalInterfaces.TreatmentCommand forAppliedTreatments(Treatment... appliedTreatment) {
        // A null varargs array adds nothing; null elements are filtered out by
        // addAppliedTreatment.
        if (appliedTreatment != null) {
            for (Treatment treatment : appliedTreatment) {
                addAppliedTreatment(treatment);
            }
        }
        return this;
    }

    @Override
    public InternalInterfaces.TreatmentCommand forExperimentName(String experimentName) {
        if (experimentName != null) {
            addExperimentName(experimentName);
        }
        return this;
    }

    @Override
    public InternalInterfaces.TreatmentCommand forExperimentNames(String... experimentNames) {
        if (experimentNames != null) {
            for (String experimentName : experimentNames) {
                addExperimentName(experimentName);
            }
        }
        return this;
    }

    @Override
    public String getApplicationKey() {
        return applicationKey;
    }

    @Override
    public Set<Treatment> getAppliedTreatments() {
        // Returns the command's own set rather than a copy, so changes a caller makes to it change
        // the command.
        return appliedTreatments;
    }

    @Override
    public Set<String> getExperimentNames() {
        return experimentNames;
    }

    @Override
    public String getUniqueId() {
        return uniqueId;
    }

    @Override
    public boolean isAllocateCommand() {
        return allocateCommand;
    }

    @Override
    public boolean isRecordAppliedCommand() {
        return recordAppliedCommand;
    }

    @Override
    public InternalInterfaces.TreatmentCommand recordAppliedTreatments() {
        this.recordAppliedCommand = true;
        return this;
    }

    @Override
    public void setApplicationKey(String applicationKey) {
        this.applicationKey = applicationKey;
    }

    @Override
    public void setUniqueId(String uniqueId) {
        // No null check, so withUniqueId(null) stores null in place of the "" default.
        this.uniqueId = uniqueId;
    }

    @Override
    public InternalInterfaces.TreatmentCommand withApplicationKey(String applicationKey) {
        this.setApplicationKey(applicationKey);
        return this;
    }

    @Override
    public InternalInterfaces.TreatmentCommand withUniqueId(String uniqueId) {
        this.setUniqueId(uniqueId);
        return this;
    }
}
