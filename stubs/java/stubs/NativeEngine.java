package stubs;

import com.norviren.l4.SystemAndroid;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the game's native engine, which isn't here: a Robolectric shadow of the native
 * methods that SystemAndroid calls. It keeps what the engine was told, by method name, so that the
 * example and the tests can read it. Use it with
 * {@code @Config(shadows = NativeEngine.class, instrumentedPackages = "com.norviren.l4")}.
 */
@Implements(SystemAndroid.class)
public class NativeEngine {
    /** The arguments of each call, by method name; a later call replaces an earlier one. */
    public static final Map<String, List<Object>> told = new LinkedHashMap<>();

    private static void tell(String method, Object... args) {
        told.put(method, Arrays.asList(args));
    }

    @Implementation
    protected static void Set_Device_Caps(boolean has_vibrator) {
        tell("Set_Device_Caps", has_vibrator);
    }

    @Implementation
    protected static void Set_Display_Metrics(float width, float height, int bpp, float refresh_rate) {
        tell("Set_Display_Metrics", width, height, bpp, refresh_rate);
    }

    @Implementation
    protected static void Set_Internal_Storage_Directory(String data_dir, int data_quota) {
        tell("Set_Internal_Storage_Directory", data_dir, data_quota);
    }

    @Implementation
    protected static void Set_External_Storage_Directory(boolean available, int quota,
            String storage_directory, String data_dir) {
        tell("Set_External_Storage_Directory", available, quota, storage_directory, data_dir);
    }

    @Implementation
    protected static void Set_Language(String language) {
        tell("Set_Language", language);
    }

    @Implementation
    protected static void Set_App_Filename(String add_filename) {
        tell("Set_App_Filename", add_filename);
    }
}
