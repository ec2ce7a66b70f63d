/*
 * Drives the library the way a game would and prints the results. It allocates two experiments
 * from a TreatmentService running locally and records them as applied. It then hands a revert
 * message holding a two-file zip to RevertMultiFileCallbackHandler, and finally starts
 * SystemAndroid on a Robolectric activity. The @Config line puts the NativeEngine shadow in place
 * and has Robolectric instrument com.norviren.l4 so that the shadow applies there.
 */
package com.amazon.gamelab.api;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import com.amazon.ags.api.ErrorCode;
import com.amazon.ags.api.whispersync.RevertMultiFileCallback;
import com.amazon.ags.client.whispersync.GameSavePackager;
import com.amazon.ags.client.whispersync.RevertMultiFileCallbackHandler;
import com.amazon.ags.client.whispersync.savedgame.SummaryRepository;
import com.amazon.gamelab.api.callback.TreatmentCommandCallback;
import com.norviren.l4.SystemAndroid;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.NativeEngine;
import stubs.TreatmentService;

/**
 * Does what the callers of the three parts do, and prints what came back. Run it with
 * mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeEngine.class, instrumentedPackages = "com.norviren.l4")
public class Example {
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds, passed to addExperiment; in the tests a
     * negative value in that place gives a treatment that has already expired.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        // Treatments: the game allocates two experiments and records them as applied.
        TreatmentService service = new TreatmentService("example-app", "example-private-key")
                .addExperiment("speed", 1, DAY,
                        new TreatmentService.Group(11, "slow", "speed", "2"),
                        new TreatmentService.Group(12, "fast", "speed", "5"))
                .addExperiment("color", 2, DAY,
                        new TreatmentService.Group(21, "red", "color", "#ff0000"),
                        new TreatmentService.Group(22, "blue", "color", "#0000ff"))
                .start();
        // The finally block stops the server even when allocation or recording throws.
        try {
            // Passing service.url() sends the manager's requests to the local server started
            // above.
            TreatmentManager.initialize(new TreatmentManagerImpl(context, "example-app",
                    "example-private-key", service.url()));
            // The holder is final so that the anonymous callback can fill it and the loop below
            // can read it.
            final AtomicReference<TreatmentCommandHandle> done = new AtomicReference<>();
            TreatmentManager.allocateTreatments(new TreatmentCommandCallback() {
                @Override
                public void onCommandComplete(TreatmentCommandHandle handle) {
                    done.set(handle);
                }
            }, "speed", "color");
            // Idling runs the callback that was posted to the main looper; without it this loop
            // would never end, and the loop has no timeout.
            while (done.get() == null) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            Treatment speed = done.get().getTreatment("speed");
            Treatment color = done.get().getTreatment("color");
            System.out.println("user " + TreatmentManager.getUniqueId() + ", status "
                    + done.get().getStatus());
            System.out.println("speed: group " + speed.getTreatmentGroup() + ", speed = "
                    + speed.getInt("speed", 1));
            System.out.println("color: group " + color.getTreatmentGroup() + ", color = "
                    + color.getString("color", "#ffffff"));

            TreatmentManager.recordAppliedTreatments(speed, color);
            // Recording does not wait for the server, so the run polls until both treatments have
            // arrived.
            while (service.applied().size() < 2) {
                Thread.sleep(10);
            }
            System.out.println("the service recorded as applied: " + service.applied());
        } finally {
            service.stop();
        }

        // Saved-game revert: the game service answers with the saved game and its summary.
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(packed);
        zip.putNextEntry(new ZipEntry("progress.sav"));
        zip.write("level=3".getBytes("UTF-8"));
        zip.putNextEntry(new ZipEntry("settings.sav"));
        zip.write("sound=on".getBytes("UTF-8"));
        // close writes the archive's central directory, so the bytes are complete only after this
        // call.
        zip.close();
        File saves = new File(context.getFilesDir(), "saves");
        RevertMultiFileCallbackHandler handler = new RevertMultiFileCallbackHandler(
                new RevertMultiFileCallback() {
                    @Override
                    public void onRevertedGameData() {
                        System.out.println("onRevertedGameData");
                    }

                    @Override
                    public void onRevertFailure(ErrorCode errorCode) {
                        System.out.println("onRevertFailure " + errorCode);
                    }
                }, new SummaryRepository(context), new GameSavePackager(saves));
        Bundle data = new Bundle();
        data.putString("REVERT_RESULT", "DOWNLOAD_SUCCESS");
        data.putByteArray("STC_DATA", packed.toByteArray());
        data.putString("CLOUD_GAME_SUMMARY",
                "{\"description\":\"Level 3\",\"deviceName\":\"Tablet\",\"saveTime\":1700000000000}");
        Message message = handler.obtainMessage();
        message.setData(data);
        handler.sendMessage(message);
        // Idling makes the handler process the message before the files are listed.
        shadowOf(Looper.getMainLooper()).idle();
        String[] files = saves.list();
        // File.list returns names in no defined order, so sorting keeps the printout stable.
        Arrays.sort(files);
        System.out.println("files unpacked: " + Arrays.toString(files));
        System.out.println("stored summary: " + context.getSharedPreferences(
                "com.amazon.ags.whispersync.SUMMARY", Context.MODE_PRIVATE).getAll());

        // Engine bridge: the engine starts the bridge on its activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Init runs with the NativeEngine shadow from @Config in place of native code.
        SystemAndroid.Init(activity);
        System.out.println("the engine was told: " + NativeEngine.told);
    }
}
