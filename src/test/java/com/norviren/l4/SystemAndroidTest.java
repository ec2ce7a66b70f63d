/*
 * Checks SystemAndroid's static calls under Robolectric. The NativeEngine shadow replaces its
 * native methods and records the last arguments each one received, while Robolectric's shadows
 * stand in for storage, dialogs, the vibrator, started activities, the network, the input method
 * and the package file. setUp builds an Activity, clears the record and passes the activity to
 * SystemAndroid.Init. Tests that change the storage state call Init again, so the record holds the
 * newer values.
 */
package com.norviren.l4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.Display;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import stubs.NativeEngine;

/**
 * instrumentedPackages makes Robolectric instrument the com.norviren.l4 classes, which a shadow of
 * SystemAndroid needs in order to take effect.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeEngine.class, instrumentedPackages = "com.norviren.l4")
public class SystemAndroidTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // told is static and outlives each test, so it is cleared to keep one test's calls from
        // satisfying another's assertions.
        NativeEngine.told.clear();
        SystemAndroid.Init(activity);
    }

    @Test
    public void initTellsTheEngineAboutTheDeviceStorageDisplayPackageAndLanguage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String external = Environment.getExternalStorageDirectory().getAbsolutePath();
        // The arguments are path, block count, free blocks and available blocks. The quotas are
        // expected to be available blocks times a 4096-byte block: 250 * 4096 = 1,024,000 external
        // and 100 * 4096 = 409,600 internal.
        ShadowStatFs.registerStats(external, 1000, 500, 250);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 500, 100);

        // Init runs again because the call in setUp came before the stats were registered, and
        // each later call replaces the recorded arguments.
        SystemAndroid.Init(activity);

        assertEquals(Arrays.asList(true), NativeEngine.told.get("Set_Device_Caps"));
        assertEquals(Arrays.asList(true, 250 * 4096, external,
                        "Android/data/com.norviren.l4/files"),
                NativeEngine.told.get("Set_External_Storage_Directory"));
        assertEquals(Arrays.asList(activity.getFilesDir().getAbsolutePath(), 100 * 4096),
                NativeEngine.told.get("Set_Internal_Storage_Directory"));
        Display display = activity.getWindowManager().getDefaultDisplay();
        // Width and height must differ, or swapped arguments would still pass the next check.
        assertNotEquals(display.getWidth(), display.getHeight());
        assertEquals(Arrays.asList((float) display.getWidth(), (float) display.getHeight()),
                NativeEngine.told.get("Set_Display_Metrics").subList(0, 2));
        assertEquals(Arrays.asList(activity.getApplicationInfo().sourceDir),
                NativeEngine.told.get("Set_App_Filename"));
        assertEquals(Arrays.asList(Locale.getDefault().getDisplayName()),
                NativeEngine.told.get("Set_Language"));
    }

    @Test
    public void storageQuotasFitAnIntAndAbsentStorageHasNone() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2000000, 1000000, 1000000);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 2000000, 1000000, 1000000);
        SystemAndroid.Init(activity);
        // 1,000,000 blocks * 4096 = 4,096,000,000 does not fit an int, whose maximum is
        // 2,147,483,647, so the quota is expected to be capped at 1,000,000,000.
        assertEquals(1000000000, NativeEngine.told.get("Set_External_Storage_Directory").get(1));
        assertEquals(1000000000, NativeEngine.told.get("Set_Internal_Storage_Directory").get(1));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        SystemAndroid.Init(activity);
        // Read-only external storage still counts as available and keeps its path, but gets a
        // quota of 0.
        assertEquals(Arrays.asList(true, 0, Environment.getExternalStorageDirectory().getAbsolutePath(),
                        "Android/data/com.norviren.l4/files"),
                NativeEngine.told.get("Set_External_Storage_Directory"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        SystemAndroid.Init(activity);
        // With no medium, the flag is false and the directory empty, while the data directory text
        // is still sent.
        assertEquals(Arrays.asList(false, 0, "", "Android/data/com.norviren.l4/files"),
                NativeEngine.told.get("Set_External_Storage_Directory"));
    }

    @Test
    public void messageShowsAnOkDialogAndYesNoMessageAYesNoDialog() {
        SystemAndroid.Message("Saved", "Game");
        AlertDialog ok = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ok.isShowing());
        assertEquals("Saved", shadowOf(ok).getMessage().toString());
        // The one-button dialog uses the neutral button; the yes/no dialog below uses positive and
        // negative and cannot be dismissed by cancelling.
        assertEquals("Ok", ok.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());

        SystemAndroid.YesNoMessage("Quit?", "Game");
        AlertDialog yesNo = ShadowAlertDialog.getLatestAlertDialog();
        assertNotEquals(ok, yesNo);
        assertTrue(yesNo.isShowing());
        assertEquals("Quit?", shadowOf(yesNo).getMessage().toString());
        assertEquals("Yes", yesNo.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("No", yesNo.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertFalse(shadowOf(yesNo).isCancelable());
    }

    @Test
    public void vibrateRunsThePatternOnce() {
        SystemAndroid.Vibrate(250);

        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // The pattern is delay, on, off in milliseconds, so this is 250 ms of vibration with no
        // lead-in; a repeat of -1 plays the pattern once.
        assertArrayEquals(new long[] {0, 250, 0}, shadowOf(vibrator).getPattern());
        assertEquals(-1, shadowOf(vibrator).getRepeat());
    }

    @Test
    public void launchUrlAndLaunchSettingsStartTheMatchingActivity() {
        SystemAndroid.Launch_URL("https://example.org/help");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/help", view.getDataString());

        String[] actions = {Settings.ACTION_SETTINGS, Settings.ACTION_WIFI_SETTINGS,
                Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS};
        // Indices 0 to 2 pick the screens in the order of actions; getNextStartedActivity takes
        // each intent off the queue, so each pass sees only its own.
        for (int i = 0; i < actions.length; i++) {
            SystemAndroid.LaunchSettings(i);
            assertEquals(actions[i], shadowOf(activity).getNextStartedActivity().getAction());
        }
        // An index past the three screens starts nothing.
        SystemAndroid.LaunchSettings(3);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void checkInternetConectionFollowsTheActiveNetwork() {
        // Robolectric reports a connected network by default; clearing the active network info
        // should make the check fail.
        assertTrue(SystemAndroid.Check_Internet_Conection());

        ConnectivityManager connectivity =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(SystemAndroid.Check_Internet_Conection());
    }

    @Test
    public void assetsAreCopiedOrLocatedAndMissingOnesReported() throws Exception {
        File copy = new File(activity.getFilesDir(), "level.txt");
        assertTrue(SystemAndroid.UnpackResourceFromApk("level.txt", copy.getPath()));
        assertEquals("level=1\nlives=3\n", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));
        assertFalse(SystemAndroid.UnpackResourceFromApk("missing.txt", copy.getPath() + ".2"));

        // The result is an offset and a length into the package file, and the asset is named
        // without its .png. Reading that many bytes at that offset must give the PNG byte for
        // byte, which can only hold if the asset is stored uncompressed.
        int[] place = SystemAndroid.GetResourceFileDataFromAPK("placeholder");
        byte[] png = Files.readAllBytes(Paths.get("src/test/assets/placeholder.png"));
        assertEquals(png.length, place[1]);
        byte[] inPackage = new byte[place[1]];
        try (RandomAccessFile apk = new RandomAccessFile(activity.getApplicationInfo().sourceDir, "r")) {
            apk.seek(place[0]);
            apk.readFully(inPackage);
        }
        assertArrayEquals(png, inPackage);
        assertNull(SystemAndroid.GetResourceFileDataFromAPK("missing"));
    }

    @Test
    public void showKeyboardShowsItAndHideKeyboardHidesIt() {
        InputMethodManager input =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        SystemAndroid.ShowKeyboard();
        assertTrue(shadowOf(input).isSoftInputVisible());
        // A second call leaves the keyboard shown rather than toggling it off.
        SystemAndroid.ShowKeyboard();
        assertTrue(shadowOf(input).isSoftInputVisible());
        SystemAndroid.HideKeyboard();
        assertFalse(shadowOf(input).isSoftInputVisible());
    }

    @Test
    public void finishActivityThrowExceptionAndCreateUuid() {
        SystemAndroid.FinishActivity();
        // Idling the main looper runs any work queued there, so the check also holds if the finish
        // is posted rather than done at once.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        // An Error, not an Exception, is expected, carrying the given message.
        Error error = assertThrows(Error.class, () -> SystemAndroid.ThrowException("engine failed"));
        assertEquals("engine failed", error.getMessage());

        String uuid = SystemAndroid.Create_UUID();
        // Parsing and reprinting must give back the same string, so the UUID must be in canonical
        // lower-case hyphenated form; a second call must give a different one.
        assertEquals(uuid, UUID.fromString(uuid).toString());
        assertNotEquals(uuid, SystemAndroid.Create_UUID());
    }
}
