/*
 * Declares, as nested package-private interfaces, the contracts that the library's manager, cache,
 * commands and executor implement. A manager passes allocation or recording to an executor. The
 * executor creates a TreatmentCommand, the caller configures it, and executing it yields a
 * TreatmentCommandHandle that the callback later receives as well.
 */
package com.amazon.gamelab.api;

import com.amazon.gamelab.api.callback.TreatmentCommandCallback;
import com.amazon.gamelab.api.exception.GameLabInitializationException;

import java.util.Map;
import java.util.Set;

/**
 * The interfaces that the library's own classes implement and call one another through.
 */
final class InternalInterfaces {

    /**
     * The private constructor keeps the holder from being instantiated, so only its nested types
     * are used.
     */
    private InternalInterfaces() {
    }

    interface TreatmentManager {
        /**
         * Both allocation methods return a handle at once and pass that same handle to the
         * callback when the command finishes, as the tests check with assertSame.
         */
        TreatmentCommandHandle allocateAndRecordTreatments(
                TreatmentCommandCallback callback,
                String... experimentNames)
                throws GameLabInitializationException;

        TreatmentCommandHandle allocateTreatments(
                TreatmentCommandCallback callback,
                String... experimentNames)
                throws GameLabInitializationException;

        String getApplicationKey();

        String getUniqueId();

        void recordAppliedTreatments(Treatment... treatments)
                throws GameLabInitializationException;

        void setApplicationKey(String applicationKey);

        void setPrivateKey(String privateKey);

        void setUniqueId(String uniqueId);
    }

    interface TreatmentCache {
        boolean contains(Treatment treatment);

        Map<String, Treatment> get(Set<String> experimentNames);

        Map<String, Treatment> getActive(Set<String> experimentNames);

        /**
         * The tests expect put on the SQL cache to return false, and to keep the stored entry,
         * when the new treatment expires before the one already cached.
         */
        boolean put(Treatment treatment);
    }

    interface TreatmentCommand {
        void addAppliedTreatment(Treatment treatment);

        void addExperimentName(String experimentName);

        /**
         * The methods that return TreatmentCommand let calls be chained, as in
         * createCommand().recordAppliedTreatments().withApplicationKey(key).withUniqueId(id).forAppliedTreatments(t).
         */
        TreatmentCommand allocateTreatments();

        TreatmentCommand forAppliedTreatment(Treatment appliedTreatment);

        TreatmentCommand forAppliedTreatments(Treatment... appliedTreatment);

        TreatmentCommand forExperimentName(String experimentName);

        TreatmentCommand forExperimentNames(String... experimentNames);

        String getApplicationKey();

        Set<Treatment> getAppliedTreatments();

        Set<String> getExperimentNames();

        String getUniqueId();

        boolean isAllocateCommand();

        boolean isRecordAppliedCommand();

        TreatmentCommand recordAppliedTreatments();

        void setApplicationKey(String applicationKey);

        void setUniqueId(String uniqueId);

        TreatmentCommand withApplicationKey(String applicationKey);

        TreatmentCommand withUniqueId(String uniqueId);
    }

    interface TreatmentCommandExecutor {
        TreatmentCommand createCommand();

        TreatmentCommandHandle executeCommand(
                TreatmentCommand command,
                TreatmentCommandCallback callback);
    }
}
