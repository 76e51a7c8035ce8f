/*
 * Checks the update path against a newer version 1.1: the new-version alert, the download into
 * external downloads, the install-sources settings request, the install intent, and the failures
 * along the way. setUp stamps lastInitJob with the current time. Only the first test resets it to
 * 0 before building its activity and expects the alert. The other tests call DownloadApk or
 * InitJob directly.
 */
package hr.galbelix.toolbox.Jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import hr.galbelix.toolbox.Communication.HttpRequest;
import hr.galbelix.toolbox.Interface.MainActivity;
import hr.galbelix.toolbox.R;
import hr.galbelix.toolbox.Screen;
import hr.galbelix.toolbox.StandIn;

/* With the stand-in serving version 1.1, newer than the app's 1.0 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * The same file is handed to StandIn and later compared byte for byte with the downloaded
     * copy.
     */
    private static final File APK = new File("target/toolbox.apk");

    @ClassRule
    public static StandIn server = new StandIn("1.1", APK);

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Mounted storage is needed for the download; noExternalStorageInstallsNothing overrides
        // it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity.lastInitJob = new Date().getTime();
    }

    @After
    public void drain() throws InterruptedException {
        Screen.drain();
    }

    @Test
    public void newVersionIsDownloadedAndInstalledOnceInstallsAreAllowed() throws Exception {
        MainActivity.lastInitJob = 0;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Screen.runUntil(() -> Screen.dialog() != null));
        assertEquals(app.getString(R.string.new_version_title) + ": " + app.getString(R.string.new_version), Screen.dialogText());

        // OK on the new-version alert does not exit; it starts the download, and the test waits
        // until an activity is started.
        assertFalse(Screen.pressOk(Screen.dialog()));
        assertTrue(Screen.runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null));
        // The saved appinstall.apk must match the served APK exactly.
        assertArrayEquals(Files.readAllBytes(APK.toPath()),
                Files.readAllBytes(new File(app.getExternalFilesDir("downloads"), "appinstall.apk").toPath()));
        // Installs are not allowed yet, so the first started activity is the unknown-sources
        // settings screen for this package, with request code 102.
        IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals("package:hr.galbelix.toolbox", settings.intent.getDataString());
        assertEquals(102, settings.requestCode);

        // Allowing installs and then returning RESULT_OK to the activity leads it to start the
        // install intent.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The APK is handed over as a content URI from the app's file provider, under the
        // downloads path, with the package-archive MIME type.
        assertEquals("content://hr.galbelix.toolbox.fileprovider/downloads/appinstall.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void failedDownloadShowsNoServer() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A URL the server does not have is expected to end in the no-server alert, with nothing
        // started.
        activity.DownloadApk("https://toolbox.example/download/missing.apk");
        assertTrue(Screen.runUntil(() -> Screen.dialog() != null));
        assertEquals(app.getString(R.string.no_server_title) + ": " + app.getString(R.string.no_server), Screen.dialogText());
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void noExternalStorageInstallsNothing() throws Exception {
        // Removed storage makes the external file unobtainable, so the download is expected to
        // stop with no alert and no activity started.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.DownloadApk("https://toolbox.example/download/toolbox-1.1.apk");
        // drain and then step let any background result reach the main looper before the checks.
        Screen.drain();
        Screen.step();
        assertNull(shadowOf(activity).peekNextStartedActivity());
        assertNull(Screen.dialog());
    }

    @Test
    public void answerThatIsNoJsonShowsNoServerAndNoAnswerNothing() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // onPostExecute is called directly on the test thread, skipping the background part; FAIL
        // shows nothing.
        InitJob job = new InitJob();
        job.onPostExecute(HttpRequest.Result.FAIL);
        assertNull(Screen.dialog());

        // An OK answer whose body is HTML rather than the expected data shows the no-server alert.
        job.req = new HttpRequest();
        job.req.Response = "<html>Service Unavailable</html>";
        job.onPostExecute(HttpRequest.Result.OK);
        assertEquals(app.getString(R.string.no_server_title) + ": " + app.getString(R.string.no_server), Screen.dialogText());
    }
}
