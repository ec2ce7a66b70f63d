/*
 * States that a TreatmentCommandHandle reports; the tests expect FINISHED once its callback has
 * run.
 */
package com.amazon.gamelab.api;

public enum TreatmentCommandStatus {
    PENDING,
    RUNNING,
    FINISHED,
}
