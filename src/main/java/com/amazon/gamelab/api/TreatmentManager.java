package com.amazon.gamelab.api;

import android.content.Context;

import com.amazon.gamelab.api.callback.TreatmentCommandCallback;
import com.amazon.gamelab.api.exception.GameLabInitializationException;

/**
 * TreatmentManager is the entry point class for the application.
 *
 * It is configurable during initialization to use either an implementation for testing or
 * an implementation for production.
 */
public final class TreatmentManager {
    /**
     * Stays null until initialize runs, so initialize must come before every other call here.
     */
    private static InternalInterfaces.TreatmentManager treatmentManager;

    public static TreatmentCommandHandle allocateAndRecordTreatments(
            TreatmentCommandCallback callback,
            String... experimentNames)
            throws GameLabInitializationException
    {
        return treatmentManager.allocateAndRecordTreatments(callback, experimentNames);
    }

    public static TreatmentCommandHandle allocateTreatments(
            TreatmentCommandCallback callback,
            String... experimentNames)
            throws GameLabInitializationException
    {
        return treatmentManager.allocateTreatments(callback, experimentNames);
    }

    public static String getApplicationKey() {
        return treatmentManager.getApplicationKey();
    }

    public static String getUniqueId() {
        return treatmentManager.getUniqueId();
    }

    /**
     * Initializes the TreatmentManager<br>
     * <code>
     *  <pre>
     *     public class MyActivity extends Activity {
     *         protected void onCreate(Bundle savedInstanceState) {
     *             super.onCreate(savedInstanceState);
     *             TreatmentManager.initialize(this.getApplicationContext, &quot;myapp&quot;,
     *                                         &quot;YOUR_PRIVATE_KEY&quot;);
     *         }
     *         ...
     *     }
     *  </pre>
     * </code>
     * @param context
     * @param applicationKey
     * @param privateKey
     */
    public static void initialize(
            Context context,
            String applicationKey,
            String privateKey)
    {
        // Repeat calls keep the existing instance with its context, cache and executor. Only the
        // application key and private key are updated.
        if (treatmentManager == null) {
            treatmentManager = new TreatmentManagerImpl(
                    context,
                    applicationKey,
                    privateKey);
        } else {
            treatmentManager.setApplicationKey(applicationKey);
            treatmentManager.setPrivateKey(privateKey);
        }
    }

    /**
     * Replaces the instance outright, for example with a test implementation. This overload is
     * package-visible only.
     */
    static void initialize(InternalInterfaces.TreatmentManager newTreatmentManager) {
        treatmentManager = newTreatmentManager;
    }

    /**
     * Returns nothing, so the caller gets neither a handle nor a completion callback.
     */
    public static void recordAppliedTreatments(Treatment... treatments)
            throws GameLabInitializationException
    {
        treatmentManager.recordAppliedTreatments(treatments);
    }

    /**
     * Sets the user definable id
     *
     * @param id User definable string.
     */
    public static void setUniqueId(String id) {
        treatmentManager.setUniqueId(id);
    }
}
