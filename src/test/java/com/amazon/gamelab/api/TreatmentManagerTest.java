/*
 * Tests the treatment library end to end under Robolectric, against a TreatmentService started in
 * setUp with three experiments, one of which has already expired. Each test allocates or records
 * through TreatmentManager, waits on the main looper for the callback, and then checks the handle,
 * the requests and applied records the server saw, or the SQL cache. setUp clears the cache table
 * and installs a fresh manager, so tests do not see one another's treatments.
 */
package com.amazon.gamelab.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.amazon.gamelab.api.callback.TreatmentCommandCallback;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;

import stubs.TreatmentService;

@RunWith(RobolectricTestRunner.class)
public class TreatmentManagerTest {
    /**
     * The server is built with the same key pair, so requests signed with it are accepted; the
     * refused-request test swaps in a wrong private key.
     */
    private static final String KEY = "game";
    private static final String PRIVATE_KEY = "secret";
    /**
     * 3,600,000 ms; a negative HOUR gives the expiring experiment a lifetime that has already
     * passed.
     */
    private static final long HOUR = 60L * 60 * 1000;

    private Context context;
    private TreatmentService service;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // the cache's database helper is one per process, so it outlives each test's application
        new SqlTreatmentCache(context).open().getDB().delete(SqlTreatmentCache.TREATMENTS_TABLE, null, null);
        // speed has two factors so the cache test can check that both come back, and expiring,
        // with -HOUR, is cached already expired, which forces a second request.
        service = new TreatmentService(KEY, PRIVATE_KEY)
                .addExperiment("speed", 1, HOUR,
                        new TreatmentService.Group(11, "fast", "speed", "5", "boost", "true"))
                .addExperiment("color", 2, HOUR,
                        new TreatmentService.Group(21, "red", "color", "#ff0000"))
                .addExperiment("expiring", 3, -HOUR,
                        new TreatmentService.Group(31, "short", "lives", "3"))
                .start();
        // Every test starts with a manager aimed at this server; tests that need a different setup
        // install their own manager.
        TreatmentManager.initialize(new TreatmentManagerImpl(context, KEY, PRIVATE_KEY, service.url()));
    }

    @After
    public void tearDown() {
        service.stop();
    }

    /**
     * Allocates with or without recording and blocks until the callback runs, then checks that the
     * callback got the very handle that was returned and ran on the main looper.
     */
    private static TreatmentCommandHandle allocate(boolean record, String... names) {
        final AtomicReference<TreatmentCommandHandle> done = new AtomicReference<>();
        final AtomicReference<Looper> callbackLooper = new AtomicReference<>();
        TreatmentCommandCallback callback = new TreatmentCommandCallback() {
            @Override
            public void onCommandComplete(TreatmentCommandHandle handle) {
                callbackLooper.set(Looper.myLooper());
                done.set(handle);
            }
        };
        TreatmentCommandHandle handle = record
                ? TreatmentManager.allocateAndRecordTreatments(callback, names)
                : TreatmentManager.allocateTreatments(callback, names);
        // A ten-second deadline turns a callback that never comes into a failed assertSame instead
        // of a hang.
        long end = System.currentTimeMillis() + 10000;
        while (done.get() == null && System.currentTimeMillis() < end) {
            // Idling runs callbacks posted to the main looper, and yield gives the worker threads
            // time to finish.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        assertSame(handle, done.get());
        assertSame(Looper.getMainLooper(), callbackLooper.get());
        return handle;
    }

    /**
     * Waits up to ten seconds for the server to hold count applied records, and returns the list
     * even when it is shorter, so a later get(index) fails instead of the wait.
     */
    private List<JSONObject> awaitApplied(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (service.applied().size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        return service.applied();
    }

    @Test
    public void initializeGivesAnIdThatSurvivesARestartAndARepeatCallOnlyUpdatesTheKeys() {
        // The first manager gets a different application key, so the test can see the
        // three-argument initialize below replace it.
        TreatmentManager.initialize(new TreatmentManagerImpl(context, "stale", PRIVATE_KEY, service.url()));
        String id = TreatmentManager.getUniqueId();
        assertNotNull(id);

        // Called while a manager is installed, this form keeps the instance and its unique id and
        // takes only the new keys, as the next assertions check.
        TreatmentManager.initialize(context, KEY, PRIVATE_KEY);
        assertEquals(KEY, TreatmentManager.getApplicationKey());
        assertEquals(id, TreatmentManager.getUniqueId());
        // the kept instance still talks to the stand-in, now under the new key
        assertEquals(Treatment.AllocationSource.SERVICE,
                allocate(false, "speed").getTreatment("speed").getAllocationSource());

        // A new manager reads the same id, which shows that the id is persisted and not only held
        // in memory.
        assertEquals(id, new TreatmentManagerImpl(context, KEY, PRIVATE_KEY, service.url()).getUniqueId());
    }

    @Test
    public void allocateGivesServiceTreatmentsAndDefaultsOnTheMainThread() {
        // unknown is not on the server, so it comes back as a default treatment with group
        // DEFAULT, and getInt falls back to the given 1.
        TreatmentCommandHandle handle = allocate(false, "speed", "unknown");

        assertEquals(TreatmentCommandStatus.FINISHED, handle.getStatus());
        Treatment speed = handle.getTreatment("speed");
        assertEquals("fast", speed.getTreatmentGroup());
        assertEquals(Treatment.AllocationSource.SERVICE, speed.getAllocationSource());
        assertEquals(5, speed.getInt("speed", 1));
        assertEquals(TreatmentManager.getUniqueId(), speed.getUniqueId());
        Treatment unknown = handle.getTreatment("unknown");
        assertTrue(unknown.isDefaultTreatment());
        assertEquals("DEFAULT", unknown.getTreatmentGroup());
        assertEquals(1, unknown.getInt("speed", 1));
        // Plain allocation sends no applied record.
        assertTrue(service.applied().isEmpty());
    }

    @Test
    public void allocateAndRecordHasTheServiceRecordAndSendsCachedTreatmentsAsApplied() throws Exception {
        // The first allocation comes from the server, which records it itself, so one applied
        // record arrives.
        allocate(true, "color");
        assertEquals("red", awaitApplied(1).get(0).getString("treatmentGroup"));

        // The repeat is answered from the cache, so the client must send the applied record
        // itself, carrying the name, treatment id 21 and an appliedDate.
        Treatment cached = allocate(true, "color").getTreatment("color");
        assertEquals(Treatment.AllocationSource.CACHE, cached.getAllocationSource());
        JSONObject sent = awaitApplied(2).get(1);
        assertEquals("color", sent.getString("experimentName"));
        assertEquals(21, sent.getLong("treatmentId"));
        assertTrue(sent.has("appliedDate"));
    }

    @Test
    public void recordAppliedSendsTheTreatmentsWithTheirAppliedDate() throws Exception {
        Treatment speed = allocate(false, "speed").getTreatment("speed");
        // Taken before recording, so an appliedDate set at recording time is at least this value.
        long before = System.currentTimeMillis();

        TreatmentManager.recordAppliedTreatments(speed);

        JSONObject sent = awaitApplied(1).get(0);
        assertEquals("fast", sent.getString("treatmentGroup"));
        assertEquals(TreatmentManager.getUniqueId(), sent.getString("uniqueId"));
        assertTrue(sent.getLong("appliedDate") >= before);
    }

    @Test
    public void recordRequestsWaitWhileTheServiceHoldsThemOff() {
        // The server is told to hold off record requests for an hour; the separate manager below
        // is the one that sends the records.
        service.setHoldOff(HOUR);
        TreatmentManagerImpl manager = new TreatmentManagerImpl(context, KEY, PRIVATE_KEY, service.url());
        Treatment speed = allocate(false, "speed").getTreatment("speed");

        recordAndWait(manager, speed);
        assertEquals(1, service.applied().size());
        int requests = service.requestCount();
        // The second record adds nothing to the request count, so it waits out the hold-off
        // instead of sending.
        recordAndWait(manager, speed);
        assertEquals(requests, service.requestCount());
        // allocation is never held off
        TreatmentManager.initialize(manager);
        allocate(false, "color");
        assertEquals(requests + 1, service.requestCount());
    }

    private static void recordAndWait(TreatmentManagerImpl manager, Treatment treatment) {
        InternalInterfaces.TreatmentCommand command = manager.getTreatmentExecutor().createCommand()
                .recordAppliedTreatments().withApplicationKey(KEY)
                .withUniqueId(manager.getUniqueId()).forAppliedTreatments(treatment);
        // getTreatment waits for the command to finish
        manager.getTreatmentExecutor().executeCommand(command, null).getTreatment(null);
    }

    @Test
    public void setUniqueIdStoresTheIdAndNullGivesANewRandomOne() {
        TreatmentManager.setUniqueId("player-7");
        assertEquals("player-7", TreatmentManager.getUniqueId());
        assertEquals("player-7", new TreatmentManagerImpl(context, KEY, PRIVATE_KEY, service.url()).getUniqueId());

        // Null replaces the stored id with a new random one of 36 characters and leaves the
        // application key as it was.
        TreatmentManager.setUniqueId(null);
        String random = TreatmentManager.getUniqueId();
        assertNotEquals("player-7", random);
        assertEquals(36, random.length());
        assertEquals(KEY, TreatmentManager.getApplicationKey());
    }

    @Test
    public void anUnexpiredCachedTreatmentIsAnsweredWithoutTheService() throws Exception {
        // The first allocation fills the cache; the manager installed next points at a port where
        // nothing listens, so only the cache can answer.
        allocate(false, "speed");
        TreatmentManager.initialize(new TreatmentManagerImpl(context, KEY, PRIVATE_KEY, unreachableUrl()));

        Treatment speed = allocate(false, "speed").getTreatment("speed");

        assertEquals(Treatment.AllocationSource.CACHE, speed.getAllocationSource());
        assertEquals("fast", speed.getTreatmentGroup());
        // boost comes back as true, so the second factor is cached as well, not only speed.
        assertTrue(speed.getBoolean("boost", false));
    }

    @Test
    public void anExpiredCachedTreatmentIsRefreshedFromTheService() {
        // The expiring treatment is cached with its expiration already past, so the next
        // allocation must fetch it again, making exactly one more request.
        allocate(false, "expiring");
        int requests = service.requestCount();

        Treatment refreshed = allocate(false, "expiring").getTreatment("expiring");

        assertEquals(requests + 1, service.requestCount());
        assertEquals(Treatment.AllocationSource.SERVICE, refreshed.getAllocationSource());
        assertEquals("short", refreshed.getTreatmentGroup());
    }

    @Test
    public void anAllocationTakesAtMostTenNames() {
        // Twelve names are asked for; only ten come back, and experiment-10 is not among them.
        String[] names = new String[12];
        for (int i = 0; i < names.length; i++) {
            names[i] = "experiment-" + i;
        }
        TreatmentCommandHandle handle = allocate(false, names);

        assertEquals(10, handle.getExperimentNames().size());
        assertFalse(handle.getExperimentNames().contains("experiment-10"));
    }

    @Test
    public void aRefusedOrFailedRequestLeavesDefaults() throws Exception {
        // A wrong private key still reaches the server, which counts the request and refuses it,
        // and the treatment falls back to the default.
        TreatmentManager.initialize(new TreatmentManagerImpl(context, KEY, "wrong key", service.url()));
        int requests = service.requestCount();
        assertTrue(allocate(false, "color").getTreatment("color").isDefaultTreatment());
        assertEquals(requests + 1, service.requestCount());

        // An unreachable server also leaves the default treatment.
        TreatmentManager.initialize(new TreatmentManagerImpl(context, KEY, PRIVATE_KEY, unreachableUrl()));
        assertTrue(allocate(false, "color").getTreatment("color").isDefaultTreatment());
    }

    private static String unreachableUrl() throws Exception {
        // Port 0 lets the system pick a free port; once the try closes the socket nothing listens
        // there, so a connection is refused unless another process takes the port in the meantime.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    @Test
    public void theCacheKeepsTheNewestTreatmentOfAnExperiment() {
        SqlTreatmentCache cache = new SqlTreatmentCache(context).open();
        // put returns true while each new treatment expires later than the stored one and false
        // for an older one, which leaves "new" in place.
        assertTrue(cache.put(cached("level", "old", 1000)));
        assertTrue(cache.put(cached("level", "new", 2000)));
        assertFalse(cache.put(cached("level", "older", 500)));

        // Counts close-guard errors before the lookups, so the check below sees only errors the
        // lookups cause.
        int open = ShadowCloseGuard.getErrors().size();
        Treatment kept = cache.get("level");
        // An expiration 2000 ms after the epoch is long past, so the active lookup finds nothing
        // while get still returns the entry.
        assertTrue(cache.getActive(Collections.singleton("level")).isEmpty());
        // the lookups close their cursors
        assertEquals(open, ShadowCloseGuard.getErrors().size());
        assertEquals("new", kept.getTreatmentGroup());
        assertEquals(2000, kept.getExpirationDate().getTime());
        assertEquals("new", kept.getString("group", null));
    }

    private static Treatment cached(String experiment, String group, long expiration) {
        Treatment treatment = new Treatment();
        treatment.setExperimentName(experiment);
        treatment.setExperimentId(9L);
        // The expiration doubles as the treatment id, so each of the three puts has a distinct id.
        treatment.setTreatmentId(expiration);
        treatment.setApplicationKey(KEY);
        treatment.setUniqueId("user");
        treatment.setTreatmentGroup(group);
        treatment.setExpirationDate(new Date(expiration));
        treatment.getAllFactors().put("group", group);
        return treatment;
    }
}
