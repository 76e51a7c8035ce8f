/*
 * Runs MainActivity with nothing to answer its requests and checks the two dead ends: denied
 * permissions and an unreachable portal. Both end in an alert, and pressing its OK leaves the
 * activity finishing.
 */
package hr.galbelix.toolbox.Interface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.util.Arrays;

import hr.galbelix.toolbox.R;
import hr.galbelix.toolbox.Screen;

/* The portal's and the version server's stand-in is not running here */
@RunWith(RobolectricTestRunner.class)
public class NoServerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void drain() throws InterruptedException {
        // Waits out background work the activity queued, so it cannot touch the next test's
        // dialogs.
        Screen.drain();
    }

    @Test
    public void asksForPermissionsOnceThenAlertsAndExits() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The test expects one request, with code 100, for INTERNET and both storage permissions,
        // in that order.
        assertEquals(100, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.INTERNET, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));

        // One denied result for each of the three requested permissions.
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        String noPermissions = app.getString(R.string.no_permissions_title) + ": " + app.getString(R.string.no_permissions);
        assertEquals(noPermissions, Screen.dialogText());
        Screen.dialog().dismiss();

        // Pausing and resuming must not ask again: the last request stays the same object, and the
        // alert shows again.
        controller.pause().resume();
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        assertEquals(noPermissions, Screen.dialogText());
        // True means OK called System.exit, and the activity is finishing as well.
        assertTrue(Screen.pressOk(Screen.dialog()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void portalDownShowsSplashAndNoServerWhoseOkEndsTheTask() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.webView);

        // With permissions granted up front, the test steps the looper for up to 20 s until the
        // alert appears.
        assertTrue(Screen.runUntil(() -> Screen.dialog() != null));
        assertEquals(app.getString(R.string.no_server_title) + ": " + app.getString(R.string.no_server), Screen.dialogText());
        // The WebView is reset to about:blank and hidden, with the splash image showing.
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageView).getVisibility());
        // Once background work ends and one more step runs, no progress indicator may remain; here
        // OK does not exit but still finishes the activity.
        Screen.drain();
        Screen.step();
        assertFalse(Screen.progressShows());
        assertFalse(Screen.pressOk(Screen.dialog()));
        assertTrue(activity.isFinishing());
    }
}
