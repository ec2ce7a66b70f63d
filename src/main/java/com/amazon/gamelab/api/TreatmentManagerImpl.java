/*
 * Wires the treatment API together and serves its calls. Construction stores the context and keys,
 * opens a SQL-backed cache, and builds a Web client with signing, SDK-info and client-info
 * interceptors. It then creates an executor that shares the cache and the client, makes sure a
 * persisted unique id exists, and turns logging on. Each public operation checks initialization,
 * builds a command through the executor with the current unique id and application key, and passes
 * it to executeCommand, which runs it on a pool thread. The unique id is cached in a field and
 * persisted in private SharedPreferences under "UNIQUE_ID".
 */
package com.amazon.gamelab.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.gamelab.api.callback.TreatmentCommandCallback;
import com.amazon.gamelab.api.exception.GameLabInitializationException;
import com.amazon.gamelab.api.interceptor.ClientInfoInterceptor;
import com.amazon.gamelab.api.interceptor.LogInterceptor;
import com.amazon.gamelab.api.interceptor.SDKInfoInterceptor;
import com.amazon.gamelab.api.interceptor.SignatureInterceptor;
import com.amazon.gamelab.api.util.Web;

import java.util.UUID;

final class TreatmentManagerImpl
        extends Loggable
        implements InternalInterfaces.TreatmentManager
{
    private static final String TAG = "TreatmentManagerImpl";

    private Context context;
    private String applicationKey;
    private InternalInterfaces.TreatmentCache treatmentCache;
    private String privateKey;
    private TreatmentCommandExecutorImpl treatmentExecutor;
    private String uniqueId;

    TreatmentManagerImpl(Context context, String applicationKey, String privateKey)
    {
        this(context, applicationKey, privateKey, "https://applab-sdk.amazon.com");
    }

    TreatmentManagerImpl(
            Context context,
            String applicationKey,
            String privateKey,
            String baseUrl)
    {
        // createWeb runs before the next constructor's body, so the key string handed to
        // SignatureInterceptor is this argument; a later setPrivateKey only replaces the field.
        this(context, applicationKey, privateKey, baseUrl,
                createWeb(context, privateKey));
    }

    TreatmentManagerImpl(
            Context context,
            String applicationKey,
            String privateKey,
            String baseUrl,
            Web web)
    {
        setContext(context);
        setApplicationKey(applicationKey);
        // The opened cache is shared with the executor's pipeline, so both see the same stored
        // treatments.
        setTreatmentCache(new SqlTreatmentCache(context).open());
        setPrivateKey(privateKey);
        setTreatmentExecutor(new TreatmentCommandExecutorImpl(context, getTreatmentCache(), web,
                baseUrl));

        // Must follow setContext, because getUniqueId reads SharedPreferences through the context.
        initializeUniqueId();
        // This runs after createWeb has already checked isLogEnabled, so the LogInterceptor is
        // present only if logging was on before this manager was built.
        setLogEnabled(true);
    }

    private InternalInterfaces.TreatmentCommand allocate(String... experimentNames) {
        InternalInterfaces.TreatmentCommand command = treatmentExecutor
                .createCommand()
                .allocateTreatments()
                .withUniqueId(this.getUniqueId())
                .withApplicationKey(this.getApplicationKey());
        // Only the first ten names are added: a call with 12 names uses names 1 to 10. Null
        // entries count toward the limit but addExperimentName drops them.
        int maxExperiments = 10;
        int experimentCount = 0;
        for (String experimentName : experimentNames) {
            if (experimentCount >= maxExperiments) {
                break;
            }
            command.addExperimentName(experimentName);
            experimentCount++;
        }
        return command;
    }

    private InternalInterfaces.TreatmentCommand allocateAndRecord(String... experimentNames) {
        // Sets both flags on one command, so a single run allocates and records.
        return allocate(experimentNames).recordAppliedTreatments();
    }

    private void checkInitialized() {
        if (this.getTreatmentExecutor() == null || this.getContext() == null) {
            // The method declares no throws clause, so GameLabInitializationException is
            // unchecked.
            throw new GameLabInitializationException("The TreatmentManager has not been initialized");
        }
    }

    /*package*/ static Web createWeb(Context context, String privateKey) {
        Web web = new Web();
        web.addInterceptor(new SignatureInterceptor(privateKey));
        web.addInterceptor(new SDKInfoInterceptor());
        web.addInterceptor(new ClientInfoInterceptor(context));

        // The interceptor is chosen once, when the client is built; turning logging on or off
        // later does not change it.
        if (Loggable.isLogEnabled()) {
            web.addInterceptor(new LogInterceptor());
        }
        return web;
    }

    private InternalInterfaces.TreatmentCommand recordApplied(Treatment... treatments) {
        // Sets only the record flag and adds no experiment names; the command carries just the
        // applied treatments.
        return treatmentExecutor
                .createCommand()
                .recordAppliedTreatments()
                .withUniqueId(this.getUniqueId())
                .withApplicationKey(this.getApplicationKey())
                .forAppliedTreatments(treatments);
    }

    public TreatmentCommandHandle allocateAndRecordTreatments(
            TreatmentCommandCallback callback,
            String... experimentNames)
            throws GameLabInitializationException
    {
        checkInitialized();
        InternalInterfaces.TreatmentCommand command = allocateAndRecord(experimentNames);
        return treatmentExecutor.executeCommand(command, callback);
    }

    public TreatmentCommandHandle allocateTreatments(
            TreatmentCommandCallback callback,
            String... experimentNames)
            throws GameLabInitializationException
    {
        checkInitialized();
        InternalInterfaces.TreatmentCommand command = allocate(experimentNames);
        return treatmentExecutor.executeCommand(command, callback);
    }

    public String getApplicationKey() {
        return applicationKey;
    }

    /* Package */ Context getContext() {
        return context;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    /* Package */InternalInterfaces.TreatmentCache getTreatmentCache() {
        return treatmentCache;
    }

    /* Package */TreatmentCommandExecutorImpl getTreatmentExecutor() {
        return treatmentExecutor;
    }

    public String getUniqueId() {
        // Loads the id lazily from preferences. If no id is stored, the field stays null and the
        // next call reads the preferences again.
        if (uniqueId == null) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "com.amazon.gamelab.android.PREFS",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                uniqueId = prefs.getString("UNIQUE_ID", null);
            }
        }
        return uniqueId;
    }

    /*package*/ void initializeUniqueId() {
        // A random UUID is made only when neither the field nor the preferences hold an id, so the
        // same id survives restarts.
        if (this.getUniqueId() == null) {
            this.setUniqueId(UUID.randomUUID().toString());
        }
    }

    public void recordAppliedTreatments(Treatment... treatments) throws GameLabInitializationException {
        checkInitialized();
        InternalInterfaces.TreatmentCommand command = recordApplied(treatments);
        // A null callback makes doCallback post nothing, and the handle is dropped, so the caller
        // cannot wait on this work.
        treatmentExecutor.executeCommand(command, null);
    }

    public void setApplicationKey(String applicationKey) {
        this.applicationKey = applicationKey;
    }

    /* Package */void setContext(Context context) {
        this.context = context;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }

    /* Package */void setTreatmentCache(InternalInterfaces.TreatmentCache treatmentCache) {
        this.treatmentCache = treatmentCache;
    }

    /* Package */void setTreatmentExecutor(TreatmentCommandExecutorImpl treatmentExecutor) {
        this.treatmentExecutor = treatmentExecutor;
    }
    
    public void setUniqueId(String uniqueId) {
        // Null is replaced by a fresh random UUID, so the field is never set to null here.
        if (uniqueId != null) {
            this.uniqueId = uniqueId;
        } else {
            this.uniqueId = UUID.randomUUID().toString();
        }

        SharedPreferences prefs = context.getSharedPreferences(
                "com.amazon.gamelab.android.PREFS",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("UNIQUE_ID", this.uniqueId);
                // commit writes synchronously on the caller's thread before returning.
                editor.commit();
            }
        }
    }
    
    public TreatmentManagerImpl withUniqueId(String id) {
        this.setUniqueId(id);
        return this;
    }
}
