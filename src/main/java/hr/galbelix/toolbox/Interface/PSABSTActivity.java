/*
 * Shows one site inside a WebView, behind a splash image until the first page finishes loading.
 * The site is given by the launching intent's "url" extra, with an optional "token". Each onResume
 * runs checkNetwork on a background thread. It probes the site over HTTP, then either posts a load
 * or resets the view to the splash with an error toast. All UI work goes through one main-thread
 * handler. lastLoaded and lastLoadedDate are shared by the loader, the WebView client and the
 * reset path, so the site is reloaded only after a reset or once the shown page has left the site.
 */
package hr.galbelix.toolbox.Interface;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import hr.galbelix.toolbox.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

public class PSABSTActivity extends AppCompatActivity {
    /**
     * Set in onCreate, so it points at the most recently created instance. switchProgress and
     * exitAlert use it as the context for the dialog and the toast.
     */
    public static PSABSTActivity Activity;

    private String SiteURL;
    private String SiteURLPrefix;
    /**
     * URL from the last onPageFinished. SSL errors and exitAlert set it back to null, which makes
     * the next loadWeb load again.
     */
    private String lastLoaded = null;
    private final String TAG = MainActivity.class.getSimpleName();

    private WebView _webView;
    private LinearLayout _container = null;

    // dialog for progress
    private ProgressDialog progressDialog;

    /**
     * Built without a looper, so it binds to the thread that creates the activity, the main
     * thread. Every runnable posted here runs there in posting order.
     */
    private final Handler handler = new Handler();

    // boolean to check if loading is done
    private boolean loadingFinished = true;
    // boolean to check if redirect is done
    private boolean redirect = false;
    // last loaded date
    private Date lastLoadedDate = null;
    // one-time token appended to the first load
    private String token = "";

    // failed tries to load server
    private int failcount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_psabst);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Add to title
        getSupportActionBar().setTitle("PS ABST");

        // add back arrow to toolbar
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

            toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back));
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        // The intent must carry "url": with it missing, startsWith throws here.
        SiteURL = getIntent().getStringExtra("url");
        if (SiteURL.startsWith("https://")) {
            SiteURLPrefix = SiteURL.replace("https://", "");
        } else if (SiteURL.startsWith("http://")) {
            SiteURLPrefix = SiteURL.replace("http://", "");
        }

        // Read once. loadWeb clears it after appending it to the first load, so later reloads go
        // out without it.
        token = getIntent().getStringExtra("token");

        Activity = this;

        _webView = findViewById(R.id.webView);
        // Cleared at creation so the first page comes from the network rather than an earlier
        // visit's cache.
        _webView.clearCache(true);
        _container = findViewById(R.id.frame);

        WebSettings settings = _webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(true);
        settings.setAllowContentAccess(false);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // An HTTPS page here will not load plain-HTTP subresources.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            _webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            _webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        else {
            _webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            WebView.setWebContentsDebuggingEnabled(true);

        // Exposed to page script as window.androidObj, so the page can call androidObj.onReturn()
        // to close this screen.
        _webView.addJavascriptInterface(new WebViewJavascriptInterface(this), "androidObj");
        _webView.setVerticalScrollBarEnabled(true);
        _webView.setHorizontalScrollBarEnabled(true);
        _webView.setWebViewClient(new UriWebViewClient());

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs off the main thread because isSiteOnline does blocking network I/O. This happens on
        // every resume, including the first one after onCreate.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                checkNetwork();
            }
        });

    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }


    // Check network on start
    private void checkNetwork() {
        try {
            // Showing the dialog, the load or reset, and hiding the dialog are all posted to the
            // same handler, so on the main thread they run in that order.
            switchProgress(true);

            if (isSiteOnline())
                loadWeb();
            else
                exitAlert();
        } catch (Exception e) {
            e.printStackTrace();
            exitAlert();
        } finally {
            switchProgress(false);
        }

    }


    /*
     * Check site status
     */
    private boolean isSiteOnline() {
        boolean status = false;

        try {
            // getResponseCode sends the request. Only the connect timeout is set. Only an exact
            // 200 counts as online, so a 204, or a redirect that is not followed, yields false.
            HttpURLConnection mConnection = (HttpURLConnection) (new URL(SiteURL).openConnection());
            mConnection.setConnectTimeout(5000);
            if (mConnection.getResponseCode() == 200)
                status = true;

        } catch (Exception e) {
            Log.e(TAG, "Site online error", e);
        }

        return status;
    }


    /*
     * Show/Hide progress dialog
     */
    private void switchProgress(final boolean show) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The handler already runs this on the main thread, so the inner runOnUiThread
                // executes at once.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (show) {
                            // Each show creates a new dialog and overwrites the field, so a hide
                            // dismisses only the latest one.
                            progressDialog = ProgressDialog.show(Activity, null, null);
                            progressDialog.setContentView(new ProgressBar(Activity));
                            progressDialog.setCancelable(true);
                            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                        } else {
                            progressDialog.dismiss();
                        }
                    }
                });
            }
        });
    }


    /*
     * Load site
     */
    private void loadWeb() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (lastLoaded == null ||
                        lastLoaded.indexOf(SiteURLPrefix) == -1 ||
                        lastLoadedDate == null) {

                    String url = SiteURL;
                    // show the page once it loads, also after exitAlert brought the splash back
                    redirect = false;
                    if(token.length() > 0) {
                        url = url + "?onetimetoken=" + token;
                        // Cleared right away so only the first request carries the token.
                        token = "";
                    }
                    _webView.loadUrl(url);
                    // Set when the request is issued, not when the page finishes.
                    lastLoadedDate = new Date();
                }
            }
        });
    }

    /*
     * Reset the web view to the splash and tell the user the service is unavailable
     */
    private void exitAlert() {
        try {
            // Pauses the calling thread for one second before the reset is posted.
            Thread.sleep(1000);
        } catch (InterruptedException e) { }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // cleanup webview
                handler.removeCallbacksAndMessages(null);
                progressDialog.dismiss();

                _webView.setVisibility(View.GONE);
                findViewById(R.id.imageView).setVisibility(View.VISIBLE);

                // Replacing the page and clearing both fields makes the next loadWeb start a fresh
                // load.
                _webView.loadUrl("about:blank");
                _webView.clearCache(true);
                _webView.clearHistory();
                lastLoaded = null;
                lastLoadedDate = null;
            }
        });

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(Activity.getBaseContext(), "Servis trenutno nije dostupan. Pokušajte ponovo.", Toast.LENGTH_SHORT).show();
            }
        });
    }


    /*
     * Show web view after load
     */
    private void hideSplash() {
        // The WebView fades in from fully transparent over 1000 ms while the splash fades out over
        // the same time.
        _webView.setAlpha(0.0f);
        _webView.setVisibility(View.VISIBLE);

        _webView.animate().alpha(1.0f)
                .setDuration(1000)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                    }
                });

        // and then hide imageView
        findViewById(R.id.imageView).animate()
                .alpha(0f)
                .setDuration(1000)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // The splash is removed from layout only after its fade ends, so the
                        // crossfade stays visible.
                        findViewById(R.id.imageView).setVisibility(View.GONE);
                    }
                });
    }


    /*
     * Blocks navigation to hosts other than the site
     */
    private class UriWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String host = Uri.parse(url).getHost();

            return host == null || (!host.equals(SiteURLPrefix) && !host.equals("about:blank"));
        }


        @Override
        public void onPageFinished(WebView view, final String url) {

            super.onPageFinished(view, url);

            // redirect is false only between loadWeb and the first finished page. That first
            // finish flips it to true and calls hideSplash once. Later finishes, including the
            // about:blank from a reset, leave the splash state alone.
            if (!redirect) {
                loadingFinished = true;
            }

            if (loadingFinished && !redirect) {
                redirect = !redirect;
                hideSplash();
            }

            // After a reset the finished about:blank is recorded here. loadWeb still reloads,
            // because that URL lacks SiteURLPrefix and the date is null.
            lastLoaded = url;
        }

        @Override
        public void onReceivedSslError(final WebView view, SslErrorHandler handler, SslError error) {
            // Forgetting the URL makes the next resume reload. The base class cancels the load.
            lastLoaded = null;
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            _webView.setVisibility(View.GONE);
            findViewById(R.id.imageView).setVisibility(View.VISIBLE);

            // Called from a WebView callback, so this runs on the main thread, sleep included.
            exitAlert();
        }

    }


    /**
     * WebView JavaScript Interface class
     */
    public class WebViewJavascriptInterface {

        private Context context;

        public WebViewJavascriptInterface(Context context) {
            this.context = context;
        }

        /**
         * The annotation is what makes this method callable from page script, as
         * androidObj.onReturn().
         */
        @JavascriptInterface
        public void onReturn() {
            finish();
        }

    }

}
