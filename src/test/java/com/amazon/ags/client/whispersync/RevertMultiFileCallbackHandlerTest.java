/*
 * Runs RevertMultiFileCallbackHandler under Robolectric by posting it Bundle messages and idling
 * the main looper. It uses a real SummaryRepository and a GameSavePackager aimed at a saves folder
 * under the app's files directory. Each test checks which callbacks the game heard, which files
 * were written and which summary is left in preferences. The cases are a successful download,
 * failures reported by the service, data that does not unpack, and a missing or unknown result.
 */
package com.amazon.ags.client.whispersync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import com.amazon.ags.api.ErrorCode;
import com.amazon.ags.api.whispersync.GameSummary;
import com.amazon.ags.api.whispersync.RevertMultiFileCallback;
import com.amazon.ags.client.whispersync.savedgame.SummaryRepository;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RevertMultiFileCallbackHandlerTest {
    /**
     * Every delivery carries this summary, so the tests can show that it is stored after a
     * successful unpack and not otherwise.
     */
    private static final String SUMMARY =
            "{\"description\":\"Level 3\",\"deviceName\":\"Tablet\",\"saveTime\":1700000000000}";

    /**
     * Records callbacks in order: the string "reverted" for success, and the ErrorCode itself for
     * a failure.
     */
    private final List<Object> heard = new ArrayList<>();
    private Context context;
    private File saves;
    private RevertMultiFileCallbackHandler handler;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The folder is not created here, so a test that never unpacks can check that nothing
        // appeared in it.
        saves = new File(context.getFilesDir(), "saves");
        handler = new RevertMultiFileCallbackHandler(new RevertMultiFileCallback() {
            @Override
            public void onRevertedGameData() {
                heard.add("reverted");
            }

            @Override
            public void onRevertFailure(ErrorCode errorCode) {
                heard.add(errorCode);
            }
        }, new SummaryRepository(context), new GameSavePackager(saves));
    }

    private void deliver(String result, byte[] gameData, int error) {
        Bundle data = new Bundle();
        // A null result leaves REVERT_RESULT out of the bundle, which is how the missing-result
        // case is built.
        if (result != null) {
            data.putString("REVERT_RESULT", result);
        }
        data.putByteArray("STC_DATA", gameData);
        data.putString("CLOUD_GAME_SUMMARY", SUMMARY);
        data.putInt("ERROR", error);
        Message message = handler.obtainMessage();
        message.setData(data);
        handler.sendMessage(message);
        // Idling runs the queued message on the main looper before deliver returns, so the
        // assertions after it see its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] zip(String... namesAndContents) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Arguments alternate name and content, so zip("a", "x", "b", "y") makes two entries;
            // an odd count would throw ArrayIndexOutOfBoundsException.
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private SharedPreferences storedSummary() {
        return context.getSharedPreferences("com.amazon.ags.whispersync.SUMMARY", Context.MODE_PRIVATE);
    }

    @Test
    public void aDownloadedRevertIsUnpackedReportedAndItsSummaryStored() throws Exception {
        saves.mkdirs();
        // An older progress.sav holding level=9 shows that unpacking replaces an existing file,
        // and maps/a.map shows that a missing subfolder is created.
        try (FileOutputStream old = new FileOutputStream(new File(saves, "progress.sav"))) {
            old.write("level=9".getBytes(StandardCharsets.UTF_8));
        }

        deliver("DOWNLOAD_SUCCESS", zip("progress.sav", "level=3", "maps/a.map", "ab"), 0);

        assertEquals("level=3", read(new File(saves, "progress.sav")));
        assertEquals("ab", read(new File(saves, "maps/a.map")));
        assertEquals(1, heard.size());
        assertEquals("reverted", heard.get(0));
        assertEquals("Level 3", storedSummary().getString("description", null));
        assertEquals("Tablet", storedSummary().getString("deviceName", null));
        assertEquals(1700000000000L, storedSummary().getLong("saveTime", 0));
    }

    @Test
    public void aFailedRevertReportsTheServiceCodeAsAnErrorCode() {
        deliver("FAILURE", null, ErrorCode.IO_ERROR.getServiceResponseCode());
        // IO_ERROR's service code 2 maps back to IO_ERROR, while 999, which no constant carries,
        // becomes UNRECOVERABLE.
        deliver("FAILURE", null, 999);

        assertEquals(2, heard.size());
        assertEquals(ErrorCode.IO_ERROR, heard.get(0));
        assertEquals(ErrorCode.UNRECOVERABLE, heard.get(1));
    }

    @Test
    public void emptyOrUnpackableDataIsAnIoErrorAndKeepsTheStoredSummary() {
        // A summary is stored first, so the test can show that a failed unpack does not overwrite
        // it.
        new SummaryRepository(context).storeSummary(new GameSummary("Level 1", "Phone", 1L));

        // Neither an empty array nor plain text holds a zip entry, so GameSavePackager throws
        // IOException, and the test expects IO_ERROR for both.
        deliver("DOWNLOAD_SUCCESS", new byte[0], 0);
        deliver("DOWNLOAD_SUCCESS", "not a zip".getBytes(StandardCharsets.UTF_8), 0);

        assertEquals(2, heard.size());
        assertEquals(ErrorCode.IO_ERROR, heard.get(0));
        assertEquals(ErrorCode.IO_ERROR, heard.get(1));
        assertEquals("Level 1", storedSummary().getString("description", null));
        // Passes whether the folder was never created or exists but is empty.
        assertFalse(saves.exists() && saves.list().length > 0);
    }

    @Test
    public void aMissingOrUnknownResultIsUnrecoverable() throws Exception {
        deliver(null, zip("progress.sav", "level=3"), 0);
        // The test expects a lower-case result to count as unknown, just like a missing one, and
        // expects neither to unpack anything.
        deliver("download_success", zip("progress.sav", "level=3"), 0);

        assertEquals(2, heard.size());
        assertEquals(ErrorCode.UNRECOVERABLE, heard.get(0));
        assertEquals(ErrorCode.UNRECOVERABLE, heard.get(1));
        assertFalse(new File(saves, "progress.sav").exists());
    }
}
