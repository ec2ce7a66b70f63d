/*
 * Tracks one submitted treatment command from submission to result. The constructor copies the
 * command's experiment names, unique id and application key and sets the status to PENDING. The
 * executor's worker thread then stores the task future, sets RUNNING, stores the allocated map,
 * sets FINISHED and calls doCallback, which posts the client callback to the main looper. Readers
 * go through getTreatment, which calls getAllocatedTreatments and so can wait on the future. The
 * status and the allocated map are read and written under the handle's own monitor; the other
 * fields are plain fields.
 */
package com.amazon.gamelab.api;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.gamelab.api.callback.TreatmentCommandCallback;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

/**
 * It is a thread-safe class.
 */
final class TreatmentCommandHandleImpl
        extends Loggable
        implements TreatmentCommandHandle
{
    private static final String TAG = "TreatmentCmdHandleImpl";

    /**
     * Shared by all handles, so each construction takes the next value, starting at 1: the first
     * handle gets 1 and the second gets 2.
     */
    private static AtomicLong handleIdGenerator = new AtomicLong();

    private Map<String, Treatment> allocatedTreatments;
    private String applicationKey;
    private Long handleId = handleIdGenerator.addAndGet(1);
    private Set<String> experimentNames;
    private TreatmentCommandCallback callback;
    private TreatmentCommandStatus status;
    private Future<?> task;
    private String uniqueId;

    /**
     * The executor builds a handle even for a null command and then submits no task, so such a
     * handle stays PENDING and has empty ids and no names; getTreatment on it always returns a
     * placeholder.
     */
    TreatmentCommandHandleImpl(InternalInterfaces.TreatmentCommand command, TreatmentCommandCallback callback) {
        this.callback = callback;
        this.experimentNames = new HashSet<>();
        if (command != null) {
            if (command.getExperimentNames() != null) {
                // A null name collection is skipped, leaving an empty set.
                experimentNames.addAll(command.getExperimentNames());
            }
            this.setUniqueId(command.getUniqueId());
            this.setApplicationKey(command.getApplicationKey());
            setStatus(TreatmentCommandStatus.PENDING);
        } else {
            this.setUniqueId("");
            this.setApplicationKey("");
            setStatus(TreatmentCommandStatus.PENDING);
        }
    }

    /**
     * Runs on the worker thread after FINISHED is set, and posts to the main looper so the client
     * callback runs on the UI thread. A null callback posts nothing.
     */
    public void doCallback() {
        if (callback != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onCommandComplete(TreatmentCommandHandleImpl.this);
                }
            });
        }
    }

    /*package*/ Map<String, Treatment> getAllocatedTreatments() {
        // Blocks the caller until the task ends unless the status is already FINISHED. Errors and
        // cancellation are only logged; an interruption is logged and the thread's interrupt flag
        // set again. Then whatever map was stored is returned, which may be null.
        if (task != null) {
            try {
                // check for status before checking for the result
                if (this.getStatus() != TreatmentCommandStatus.FINISHED) {
                    try {
                        task.get();
                    } catch (ExecutionException ex) {
                        log(TAG, Log.ERROR, "Error getting the results from the task", ex);
                    }
                }
            }
            catch (CancellationException ex) {
                // Thrown by task.get() if the future was cancelled; the stored map then stays null
                // unless the worker had already set it.
                log(TAG, Log.WARN, ex.toString());
            }
            catch (InterruptedException ex) {
                log(TAG, Log.WARN, ex.toString());
                // Restoring the interrupt flag lets the caller's own code still see the interrupt.
                Thread.currentThread().interrupt();
            }
        }
        // Takes the same monitor as setAllocatedTreatments, so the map written by the worker
        // thread is visible here.
        synchronized (this) {
            return allocatedTreatments;
        }
    }

    public String getApplicationKey() {
        return applicationKey;
    }

    @Override
    public Set<String> getExperimentNames() {
        // Returns the set filled at construction, so later changes to the command's names do not
        // show here.
        return experimentNames;
    }

    @Override
    public long getHandleId() {
        return handleId;
    }

    @Override
    public TreatmentCommandStatus getStatus() {
        synchronized (this) {
            return status;
        }
    }

    @Override
    public Treatment getTreatment(String experimentName) {
        Map<String, Treatment> result = getAllocatedTreatments();
        Treatment treatment;
        // Never returns null. A null name, a missing map or an unallocated name gives a new
        // Treatment that carries this handle's key, unique id and the requested name. For example,
        // asking for "b" when only "a" was allocated yields a placeholder for "b".
        if (experimentName == null || result == null || !result.containsKey(experimentName)) {
            treatment = new Treatment();
            treatment.setApplicationKey(this.getApplicationKey());
            treatment.setExperimentName(experimentName);
            treatment.setUniqueId(this.getUniqueId());
        } else {
            treatment = result.get(experimentName);
        }
        return treatment;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    /*package*/ void setAllocatedTreatments(Map<String, Treatment> map) {
        synchronized (this) {
            this.allocatedTreatments = map;
        }
    }

    public void setApplicationKey(String applicationKey) {
        this.applicationKey = applicationKey;
    }

    public void setStatus(TreatmentCommandStatus status) {
        synchronized(this) {
            this.status = status;
        }
    }

    public void setTask(Future<?> task) {
        this.task = task;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }
}
