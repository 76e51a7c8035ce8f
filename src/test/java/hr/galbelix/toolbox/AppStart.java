/*
 * Drives one run of the app in a polling loop, and each pass works on the top activity of the
 * screens stack. It fetches newly loaded URLs through engine and taps page controls through the
 * JavaScript bridge. It reports dialogs and toasts, and started turns intents into new screens.
 * The pages map holds fetched HTML until its WebView shows, and tapped keeps each -Dtap name to
 * one use.
 */
package hr.galbelix.toolbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import hr.galbelix.toolbox.Interface.MainActivity;
import hr.galbelix.toolbox.Interface.PSABSTActivity;

/* The start, not a test: runs the app from its launcher activity as a phone would, under Robolectric, with the
 * stand-in server (stubs/server), and prints what the screen shows. For 20 s it stands in for the WebView engine
 * (it fetches each loaded url and reports the page finished or failed) and for the user:
 * -Dnewest=V    the newest version that the stand-in serves (default 1.0, the app's own);
 * -Dpress=ok    the user presses OK on each dialog and allows installs from this app when asked;
 * -Dtap=NAMES   the user taps the page's control that calls androidObj.NAME(...), each name once, e.g. goToPsAbst,onReturn. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * Built from the -Dnewest value, or 1.0 when it is absent, and from the APK under target; as a
     * class rule it wraps the whole class.
     */
    @ClassRule
    public static StandIn server = new StandIn(System.getProperty("newest", "1.0"), new File("target/toolbox.apk"));

    private final Application app = RuntimeEnvironment.getApplication();
    private final boolean press = "ok".equalsIgnoreCase(System.getProperty("press"));
    /**
     * The -Dtap names become alternatives of one group, so -Dtap=goToPsAbst,onReturn matches
     * androidObj.goToPsAbst(...) or androidObj.onReturn(...). Group 1 is the name and group 2 the
     * raw text up to the first closing parenthesis. Without the property the only alternative is a
     * hyphen, which no Java method name contains, so nothing is tapped.
     */
    private final Pattern tap = Pattern.compile("androidObj\\.(" + System.getProperty("tap", "-").replace(',', '|') + ")\\(([^)]*)\\)");
    private final Set<String> tapped = new HashSet<>();
    private final Map<Activity, String> pages = new HashMap<>();
    private final Deque<Activity> screens = new ArrayDeque<>();

    @Test
    public void start() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c9a1e7b2d4c60");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screens.push(Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get());
        // If setup left a permission request, the grants go to the shadow application first so
        // later checks pass. The answer then arrives as an array of zeros, and zero is
        // PERMISSION_GRANTED.
        PermissionsRequest request = shadowOf(screens.peek()).getLastRequestedPermission();
        if (request != null) {
            say("asks for", String.join(", ", request.requestedPermissions) + "; the user allows");
            shadowOf(app).grantPermissions(request.requestedPermissions);
            screens.peek().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[request.requestedPermissions.length]);
            shadowOf(screens.peek()).getNextStartedActivity();
        }
        Map<Activity, String> loaded = new HashMap<>();
        String shows = null, dialog = null, toast = null;
        // Runs for 20 s of wall-clock time or until every screen has closed; each pass advances
        // about 50 ms through Screen.step.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && !screens.isEmpty(); ) {
            Screen.step();
            Activity screen = screens.peek();
            if (screen.isFinishing()) {
                say("closes", screens.pop().getClass().getSimpleName());
                continue;
            }
            WebView web = screen.findViewById(R.id.webView);
            String url = shadowOf(web).getLastLoadedUrl();
            // Map.put returns the URL recorded before, so each new URL for a screen is reported
            // and fetched once; about:blank is reported but never fetched.
            if (url != null && !url.equals(loaded.put(screen, url))) {
                say("WebView loads", url);
                if (!url.equals("about:blank")) {
                    pages.put(screen, engine(web, url));
                }
            }
            String now = screen.getClass().getSimpleName() + (web.getVisibility() == View.VISIBLE ? " WebView" : " splash");
            if (!now.equals(shows)) {
                say("shows", shows = now);
            }
            // Tapping waits until the app has shown the WebView, and remove keeps the same HTML
            // from being tapped twice.
            if (web.getVisibility() == View.VISIBLE && pages.containsKey(screen)) {
                tap(web, pages.remove(screen));
            }
            AlertDialog alert = Screen.dialog();
            // The assignment inside the comparison refreshes dialog on every pass, so an alert is
            // reported once when its text changes and not again while it stays up.
            if (!Objects.equals(dialog, dialog = Screen.dialogText()) && alert != null) {
                say("dialog", dialog);
                if (press) {
                    say("the user presses", "OK");
                    // A true result means OK called System.exit, which pressOk stopped; the run
                    // ends here as the process would.
                    if (Screen.pressOk(alert)) {
                        say("the app exits", "System.exit");
                        return;
                    }
                }
            }
            if (!Objects.equals(toast, toast = ShadowToast.getTextOfLatestToast()) && toast != null) {
                say("toast", toast);
            }
            started(screen);
        }
    }

    /* What the WebView engine does with a loaded url: fetch it, then report the page finished or failed */
    private String engine(WebView web, String url) throws Exception {
        // A status other than 200 goes to the WebViewClient as error -1 with the description HTTP
        // plus the status. The empty string returned gives tap nothing to match.
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        int status = page.getResponseCode();
        if (status != 200) {
            shadowOf(web).getWebViewClient().onReceivedError(web, -1, "HTTP " + status, url);
            return "";
        }
        String html = new String(page.getInputStream().readAllBytes(), "UTF-8");
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        return html;
    }

    /* The user taps the page's control for a name of -Dtap, once each name */
    private void tap(WebView web, String html) throws Exception {
        Matcher control = tap.matcher(html);
        // Only the first match in the page counts, and Set.add is false for a name already tapped,
        // so each name fires at most once per run.
        if (control.find() && tapped.add(control.group(1))) {
            Object bridge = shadowOf(web).getJavascriptInterface("androidObj");
            String[] args = control.group(2).isEmpty() ? new String[0] : control.group(2).replace("'", "").split(",\\s*");
            say("the user taps", control.group());
            for (Method method : bridge.getClass().getMethods()) {
                // The bridge method is chosen by name and argument count, and every argument is
                // passed as a String.
                if (method.getName().equals(control.group(1)) && method.getParameterCount() == args.length) {
                    method.invoke(bridge, (Object[]) args);
                }
            }
        }
    }

    /* Activities that the screen started: PS ABST starts here; on the install settings screen the user allows */
    private void started(Activity screen) {
        // Takes every intent the shadow queued for this screen, describing each by component or
        // action plus data, type and extras.
        for (Intent intent = shadowOf(screen).getNextStartedActivity(); intent != null;
             intent = shadowOf(screen).getNextStartedActivity()) {
            say("starts", (intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getAction())
                    + (intent.getData() != null ? " " + intent.getData() : "") + (intent.getType() != null ? " " + intent.getType() : "")
                    + (intent.getExtras() != null ? " " + intent.getExtras() : ""));
            // Robolectric does not start activities by itself, so a PS ABST intent is built into
            // an activity here and pushed as the current screen.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(PSABSTActivity.class.getName())) {
                PSABSTActivity psAbst = Robolectric.buildActivity(PSABSTActivity.class, intent).setup().get();
                screens.push(psAbst);
                say("title", String.valueOf(psAbst.getSupportActionBar().getTitle()));
            } else if (press && Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(intent.getAction())) {
                say("the user allows", "installs from this app");
                shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
                shadowOf(screen).receiveResult(intent, Activity.RESULT_OK, null);
            }
        }
    }

    private static void say(String what, String text) {
        System.out.println("[app] " + what + ": " + text);
    }
}
