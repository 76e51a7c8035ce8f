/*
 * Checks MainActivity and PSABSTActivity: the URLs each WebView loads, splash and WebView
 * visibility around page finish and error, which links stay in the WebView, the androidObj bridge,
 * and the ways PS ABST closes. The tests act as the WebView engine by calling the client's
 * onPageFinished and onReceivedError. They then wait on Screen.runUntil for the app's reaction on
 * the main looper.
 */
package hr.galbelix.toolbox.Interface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import hr.galbelix.toolbox.R;
import hr.galbelix.toolbox.Screen;
import hr.galbelix.toolbox.StandIn;

/* With the stand-in serving the app's own version as the newest */
@RunWith(RobolectricTestRunner.class)
public class PortalTest {

    @ClassRule
    public static StandIn server = new StandIn("1.0", new File("target/toolbox.apk"));

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The id a1b2c3 shows up later in the portal URL and in the log line checked below.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // lastInitJob is static and outlives each activity, so it is reset before every test to
        // keep one test's run from shaping the next.
        MainActivity.lastInitJob = 0;
    }

    @After
    public void drain() throws InterruptedException {
        Screen.drain();
    }

    @Test
    public void opensThePortalWithTheDeviceId() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.webView);
        View splash = activity.findViewById(R.id.imageView);
        // Right after setup the splash shows and the WebView stays hidden until a page finishes.
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());

        // The portal URL is loaded later rather than during setup, so the test steps the looper
        // until one appears; it carries the device id as androidid.
        assertTrue(Screen.runUntil(() -> shadowOf(web).getLastLoadedUrl() != null));
        assertEquals("https://app-portal.example?androidid=a1b2c3", shadowOf(web).getLastLoadedUrl());
        // Robolectric's WebView loads nothing, so the test reports the page finished itself, after
        // which the app is expected to hide the splash.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertTrue(Screen.runUntil(() -> splash.getVisibility() == View.GONE));
        assertEquals(View.VISIBLE, web.getVisibility());
        // The device id is also expected as the crash-reporting user id, seen in the log under
        // that tag.
        assertTrue(ShadowLog.getLogsForTag("FirebaseCrashlytics").stream().anyMatch(log -> log.msg.equals("user id: a1b2c3")));
        // Waiting out the version check and one more step gives any update dialog time to show;
        // none must appear.
        Screen.drain();
        Screen.step();
        assertNull("the newest version is the app's own", Screen.dialog());
    }

    @Test
    public void pageErrorShowsSplashAndNoServer() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.webView);
        assertTrue(Screen.runUntil(() -> shadowOf(web).getLastLoadedUrl() != null));

        // An error on the loaded page is expected to reset the WebView to about:blank, hide it
        // behind the splash and show the no-server alert.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_FAILED", shadowOf(web).getLastLoadedUrl());
        assertTrue(Screen.runUntil(() -> Screen.dialog() != null));
        assertEquals(app.getString(R.string.no_server_title) + ": " + app.getString(R.string.no_server), Screen.dialogText());
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageView).getVisibility());
    }

    @Test
    public void navigationStaysOnTheSite() {
        // create alone is enough, since only the client's URL decisions are checked and no page
        // loads.
        WebView main = Robolectric.buildActivity(MainActivity.class).create().get().findViewById(R.id.webView);
        WebViewClient mainClient = shadowOf(main).getWebViewClient();
        // False keeps a link inside the WebView; true stops the WebView from loading it, here for
        // another host or a non-web scheme.
        assertFalse(mainClient.shouldOverrideUrlLoading(main, "https://app-portal.example/news?id=1"));
        assertTrue(mainClient.shouldOverrideUrlLoading(main, "https://elsewhere.example/"));
        assertTrue(mainClient.shouldOverrideUrlLoading(main, "mailto:info@app-portal.example"));

        // The test expects PS ABST to keep only the host of its url extra, so even the portal's
        // host is refused there.
        WebView psAbst = Robolectric.buildActivity(PSABSTActivity.class, psAbst("https://psabst.example", "t"))
                .create().get().findViewById(R.id.webView);
        WebViewClient psAbstClient = shadowOf(psAbst).getWebViewClient();
        assertFalse(psAbstClient.shouldOverrideUrlLoading(psAbst, "https://psabst.example/list"));
        assertTrue(psAbstClient.shouldOverrideUrlLoading(psAbst, "https://app-portal.example/"));
        assertTrue(psAbstClient.shouldOverrideUrlLoading(psAbst, "tel:+38512345678"));
    }

    @Test
    public void portalOpensPsAbst() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        // The portal page would call goToPsAbst through the androidObj bridge; the test calls it
        // directly with a URL and a token.
        WebView web = activity.findViewById(R.id.webView);
        ((MainActivity.WebViewJavascriptInterface) shadowOf(web).getJavascriptInterface("androidObj"))
                .goToPsAbst("https://psabst.example", "t0k3n");

        // The call is expected to start PSABSTActivity with url and token extras, the same intent
        // that psAbst builds below.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PSABSTActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://psabst.example", started.getStringExtra("url"));
        assertEquals("t0k3n", started.getStringExtra("token"));
    }

    @Test
    public void psAbstLoadsTheTokenOnceThenTheBareUrl() throws Exception {
        ActivityController<PSABSTActivity> controller =
                Robolectric.buildActivity(PSABSTActivity.class, psAbst("https://psabst.example", "t0k3n")).setup();
        PSABSTActivity activity = controller.get();
        // After setup the toolbar carries the title PS ABST and a navigation icon for going back.
        assertEquals("PS ABST", activity.getSupportActionBar().getTitle());
        assertNotNull(((Toolbar) activity.findViewById(R.id.toolbar)).getNavigationIcon());
        WebView web = activity.findViewById(R.id.webView);
        View splash = activity.findViewById(R.id.imageView);
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());

        assertTrue(Screen.runUntil(() -> shadowOf(web).getLastLoadedUrl() != null));
        // The first load appends the token as the onetimetoken parameter.
        assertEquals("https://psabst.example?onetimetoken=t0k3n", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertTrue(Screen.runUntil(() -> splash.getVisibility() == View.GONE));
        assertEquals(View.VISIBLE, web.getVisibility());

        // After an error the toast shows and the splash returns.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_FAILED", shadowOf(web).getLastLoadedUrl());
        assertTrue(Screen.runUntil(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals("Servis trenutno nije dostupan. Pokušajte ponovo.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, splash.getVisibility());
        controller.pause().resume();
        // Resuming reloads the bare URL without the token, so the token is sent only once; the
        // test waits for exactly that URL.
        assertTrue(Screen.runUntil(() -> "https://psabst.example".equals(shadowOf(web).getLastLoadedUrl())));
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertTrue(Screen.runUntil(() -> web.getVisibility() == View.VISIBLE));
    }

    @Test
    public void psAbstWithoutTokenLoadsTheBareUrl() throws Exception {
        // An empty token leaves the URL as it came, with no onetimetoken parameter.
        WebView web = Robolectric.buildActivity(PSABSTActivity.class, psAbst("https://psabst.example", ""))
                .setup().get().findViewById(R.id.webView);
        assertTrue(Screen.runUntil(() -> shadowOf(web).getLastLoadedUrl() != null));
        assertEquals("https://psabst.example", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void psAbstSiteDownShowsSplashAndToast() throws Exception {
        // No page event is sent here; the test expects the toast for an unreachable site within 20
        // s, with the splash up and the WebView hidden.
        PSABSTActivity activity = Robolectric.buildActivity(PSABSTActivity.class, psAbst("https://down.example", "t"))
                .setup().get();
        assertTrue(Screen.runUntil(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals("Servis trenutno nije dostupan. Pokušajte ponovo.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.webView).getVisibility());
        // Once background work ends and one more step runs, no progress indicator may remain.
        Screen.drain();
        Screen.step();
        assertFalse(Screen.progressShows());
    }

    @Test
    public void psAbstClosesByPageArrowAndBackKey() {
        // One fresh activity per way out: the page's onReturn through the bridge, the toolbar's up
        // arrow, and the Back key.
        PSABSTActivity byPage = Robolectric.buildActivity(PSABSTActivity.class, psAbst("https://psabst.example", "t")).setup().get();
        WebView web = byPage.findViewById(R.id.webView);
        ((PSABSTActivity.WebViewJavascriptInterface) shadowOf(web).getJavascriptInterface("androidObj")).onReturn();
        assertTrue(byPage.isFinishing());

        PSABSTActivity byArrow = Robolectric.buildActivity(PSABSTActivity.class, psAbst("https://psabst.example", "t")).setup().get();
        Toolbar toolbar = byArrow.findViewById(R.id.toolbar);
        // The up arrow is found as the toolbar's ImageButton child and clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(byArrow.isFinishing());

        PSABSTActivity byKey = Robolectric.buildActivity(PSABSTActivity.class, psAbst("https://psabst.example", "t")).setup().get();
        // Both key down and key up are dispatched, as a real press sends them.
        byKey.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        byKey.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(byKey.isFinishing());
    }

    /**
     * Builds the intent that goToPsAbst is expected to produce: url and token extras aimed at
     * PSABSTActivity.
     */
    private Intent psAbst(String url, String token) {
        return new Intent(app, PSABSTActivity.class).putExtra("url", url).putExtra("token", token);
    }
}
