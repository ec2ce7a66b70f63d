package com.amazon.gamelab.api;

import android.content.Context;
import android.util.Log;

import com.amazon.gamelab.api.callback.TreatmentCommandCallback;
import com.amazon.gamelab.api.util.Web;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A thread safe class that is responsible for processing the requests to allocate and record the
 * treatments. It does so by introducing processors from chain-of-responsibility pattern. At the
 * end of commands completion, it calls client callback on the UI thread if it has client callback.
 */
final class TreatmentCommandExecutorImpl
        extends Loggable
        implements InternalInterfaces.TreatmentCommandExecutor
{
    private static final int MAX_NUMBER_THREADS = 4;
    private static final String TAG = "TreatmentCmdExecutor";

    /**
     * One pool is shared by every executor instance, so at most four commands run at once across
     * the process and further submissions wait in its queue.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(MAX_NUMBER_THREADS);

    private Context context;
    private TreatmentCommandProcessor pipeline;
    
    TreatmentCommandExecutorImpl(
        Context context,
        InternalInterfaces.TreatmentCache cache,
        Web web,
        String baseUrl
    ) {
        setContext(context);
        // The head of the chain runs first. Each chainProcessor call returns its argument, so the
        // next call appends after it rather than after the head.
        this.pipeline = new AllocateDefaultsProcessor();

        /*
         * Order of the processor is important here. The process right after will augment the
         * information coming from the previous command.
         */
        this.pipeline.chainProcessor(new RetrieveFromCacheProcessor(cache))
                .chainProcessor(new SetAppliedDateProcessor())
                .chainProcessor(new HttpRequestProcessor(context, cache, web, baseUrl));
    }

    @Override
    public InternalInterfaces.TreatmentCommand createCommand() {
        return new TreatmentCommandImpl();
    }

    @Override
    public TreatmentCommandHandle executeCommand(
            final InternalInterfaces.TreatmentCommand command,
            final TreatmentCommandCallback callback)
    {
        final TreatmentCommandHandleImpl handle = new TreatmentCommandHandleImpl(
                command,
                callback);

        // A null command still gets a handle. It stays PENDING with no task, so callers never
        // receive null from here.
        if (command != null) {
            final Map<String, Treatment> result = new ConcurrentHashMap<>();
            // Names are copied when the command is submitted, so names added to the command later
            // do not change what this run processes.
            final Set<String> experiments = new HashSet<>(command.getExperimentNames());

            handle.setTask(executor.submit(new Runnable() {
                @Override
                public void run() {
                    handle.setStatus(TreatmentCommandStatus.RUNNING);
                    // Failures are only logged. The handle still becomes FINISHED with whatever
                    // the processors put into the result before the error.
                    try {
                        pipeline.doProcess(command, experiments, result);
                    } catch (Exception e) {
                        log(TAG, Log.ERROR, "Error occurred while executing the command", e);
                    }

                    // Start setting status and callback chain here
                    handle.setAllocatedTreatments(result);
                    // The result is stored before FINISHED is set, so a reader that sees FINISHED
                    // also finds the map.
                    handle.setStatus(TreatmentCommandStatus.FINISHED);

                    //call application callback
                    if (!executor.isShutdown()
                            && !Thread.currentThread().isInterrupted())
                    {
                        // Reached only while the pool is running and this worker was not
                        // interrupted, for example by cancelling the task with interruption.
                        handle.doCallback();
                    }
                }
            }));

        }
        return handle;
    }

    /* Package */ Context getContext() {
        return context;
    }

    /* Package */ void setContext(Context context) {
        this.context = context;
    }
}
