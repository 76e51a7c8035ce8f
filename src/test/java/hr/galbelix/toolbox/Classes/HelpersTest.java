/*
 * Checks ProcessUtil and LocalStore against the Robolectric application: the version, the device
 * id from the ANDROID_ID setting, default shared preferences, and files in the cache and external
 * downloads dirs. External files depend on the storage state set on ShadowEnvironment, so each
 * test sets that state before asking.
 */
package hr.galbelix.toolbox.Classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void helpersServeTheApp() throws Exception {
        assertEquals("1.0", ProcessUtil.getVersion());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "d3v1ce");
        assertEquals("d3v1ce", ProcessUtil.getDeviceID(Robolectric.buildActivity(Activity.class).create().get()));
        // commit writes synchronously, so the default preferences read the value back at once.
        ProcessUtil.getSettings().edit().putString("seen", "yes").commit();
        assertEquals("yes", PreferenceManager.getDefaultSharedPreferences(app).getString("seen", null));

        // The second argument asks for the file to be created, and the test expects it directly
        // under the cache dir.
        File cached = LocalStore.getFile("state.txt", true);
        assertTrue(cached.exists());
        assertEquals(app.getCacheDir(), cached.getParentFile());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File external = LocalStore.getExternalFile("appinstall.apk", true);
        assertTrue(external.exists());
        assertEquals(app.getExternalFilesDir("downloads"), external.getParentFile());
    }

    @Test
    public void filesAreCreatedOnlyWhenAsked() throws Exception {
        // With false, neither helper creates the file, so a new name does not exist.
        assertFalse(LocalStore.getFile("none.txt", false).exists());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertFalse(LocalStore.getExternalFile("none.apk", false).exists());
    }

    @Test
    public void externalFileFailsWithoutStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, the external helper throws instead of returning a file.
        assertThrows(Exception.class, () -> LocalStore.getExternalFile("appinstall.apk", true));
    }
}
