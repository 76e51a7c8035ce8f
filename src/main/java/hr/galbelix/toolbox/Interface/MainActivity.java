/*
 * Hosts the single WebView that shows the remote portal, together with the permission and
 * app-update flows around it. Every resume checks permissions, starts a throttled InitJob with the
 * app version, and probes the portal on a background thread: success loads the page after a splash
 * pause, failure hides the WebView and shows a dialog that closes the app. The page can call back
 * through the "androidObj" JavaScript bridge to open PSABSTActivity. InstallVersion, DownloadApk
 * and ContinueInstall form the update path, which installs appinstall.apk from external downloads,
 * going through the unknown-sources settings screen on Android O and later when needed.
 */
package hr.galbelix.toolbox.Interface;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import hr.galbelix.toolbox.Classes.LocalStore;
import hr.galbelix.toolbox.Classes.ProcessUtil;
import hr.galbelix.toolbox.Jobs.DownloadJob;
import hr.galbelix.toolbox.Jobs.InitJob;
import hr.galbelix.toolbox.R;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.List;

public class MainActivity extends AppCompatActivity {


    /**
     * Wall-clock milliseconds of the last InitJob start; being static, the 30 s throttle in
     * StartInitJob holds across activity instances in the same process.
     */
    public static long lastInitJob = 0;

    /**
     * Set in onCreate and used as the Context for dialogs, permission checks and intents,
     * including from callbacks on other threads.
     */
    public static MainActivity Activity;
    /**
     * Ties the permission prompt to onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_SCREEN = 100;
    /**
     * Request code for the pre-N installer launch; any return from it closes the app.
     */
    private static final int INSTALL_SCREEN = 101;
    /**
     * Request code for the unknown-sources settings screen; a RESULT_OK return retries
     * installOreo.
     */
    private static final int INSTALL_PACKAGES_REQUESTCODE = 102;
    /**
     * Only 0 lets ContinueInstall proceed; any other value makes it do nothing.
     */
    public static int installMode;

    private Date lastLoadedDate;

    /* Contains main WebView */
    private WebView _webView;
    /* Contains layout and webview*/
    private LinearLayout _container = null;
    /* Handler*/
    private final Handler handler = new Handler();
    /* Indicate if page had been loaded  */
    private boolean loadingFinished = true;
    /*last loaded url */
    private String lastLoaded = null;
    /*set once the splash has been hidden after the first page load*/
    private boolean redirect = false;
    /*Tag for logging*/
    private final String TAG = MainActivity.class.getSimpleName();
    /* URL for home page */
    public static final String SiteURL = "https://app-portal.example";
    /* Host of home page*/
    public static String SiteURLPrefix = "app-portal.example";
    /*ProgressDialog indicator*/
    private ProgressDialog progressDialog;
    /*Fail count for loading web*/
    private int failcount = 0;
    /**
     * Counts permission prompts shown by this instance; once non-zero, a missing permission leads
     * straight to the exit dialog instead of another prompt.
     */
    private int requestCount = 0;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must run before anything that uses the static Activity, such as the Crashlytics call
        // below.
        Activity = MainActivity.this;
        /*Instantiate webView*/
        _webView = findViewById(R.id.webView);
        /* Instatntiate main container*/
        _container = findViewById(R.id.frame);

        FirebaseCrashlytics.getInstance().setUserId(ProcessUtil.getDeviceID(Activity));


        final WebSettings settings = _webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(true);
        settings.setAllowContentAccess(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Plain-http subresources are blocked on the https portal page.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            _webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            _webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            _webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        //Initiate interface object for external calls
        _webView.addJavascriptInterface(new WebViewJavascriptInterface(this), "androidObj");
        _webView.setVerticalScrollBarEnabled(true);
        _webView.setHorizontalScrollBarEnabled(true);
        // The client keeps navigation on the portal host and drives splash hiding and error
        // handling.
        _webView.setWebViewClient(new UriWebViewClient());
    }


    /*Execute on every display resume*/
    @Override
    protected void onResume() {
        super.onResume();
        //Check permissions
        if (!hasRequiredPermissions()) {
            askForPermissions();
        }

        // Each resume tries to start InitJob; the throttle in StartInitJob decides whether it
        // actually runs.
        StartInitJob();

        // Check network availibility - redirect URL on splash
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // checkNetwork makes a blocking network request and may sleep, so it runs off the
                // main thread and posts its UI work back.
                checkNetwork();
            }
        });

        // Within 30 s of the call above this one is skipped, since lastInitJob was just updated.
        StartInitJob();

    }

    public void StartInitJob(){
        // Example: last start at 100,000 ms and now 125,000 ms gives 25,000, not over 30,000, so
        // nothing runs; at 131,000 ms it runs and the stamp moves to 131,000.
        if(new Date().getTime() - lastInitJob > 30000){
            InitJob _initJob = new InitJob();
            _initJob.execute(ProcessUtil.getVersion());
            lastInitJob = new Date().getTime();
        }
    }

    /*Check site connectivity, then load web or show exit alert*/
    private void checkNetwork() {
        try {
            // The progress dialog is shown before the probe and dismissed in finally whatever the
            // outcome.
            switchProgress(true);
            if (isSiteOnline()) {
                // A GONE WebView means the splash is still shown, so the splash stays 2 s longer
                // before the first load.
                if (_webView.getVisibility() == View.GONE)
                    Thread.sleep(2000);
                loadWeb();
            } else {
                exitAlert();
            }
        } catch (Exception ex) {
            // Any exception, including an interrupted sleep, ends in the exit dialog.
            ex.printStackTrace();
            exitAlert();
        } finally {
            switchProgress(false);
        }
    }

    /*Check if site is online*/
    private boolean isSiteOnline() {
        boolean res = false;
        try {
            URL url = new URL(SiteURL);
            HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
            // getResponseCode performs the request; only exactly 200 counts as online, so a
            // redirect status or any thrown error such as no network yields false.
            if (urlc.getResponseCode() == 200) {
                res = true;
            }
        } catch (Exception ex) {

        }
        return res;
    }

    /* Show progress dialog*/
    private void switchProgress(final boolean show) {
        // Posting through handler and then runOnUiThread keeps all dialog work on the main thread
        // even when called from checkNetwork's background thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (show) {
                            // Each show replaces the reference, so a later dismiss affects only
                            // the newest dialog.
                            progressDialog = ProgressDialog.show(Activity, null, null);
                            progressDialog.setContentView(new ProgressBar(Activity));
                            progressDialog.setCancelable(true);
                            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        } else
                            progressDialog.dismiss();
                    }
                });
            }
        });
    }

    /*Method for load URL in webView*/
    private void loadWeb() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Skips reloading while the last finished URL still contains the portal host, so
                // resuming keeps the current page; SSL errors and exitAlert clear lastLoaded to
                // force a fresh load.
                if (lastLoaded == null || lastLoaded.indexOf(SiteURLPrefix) == -1) {
                    // For example the loaded URL is SiteURL followed by "?androidid=" and the
                    // device's Android ID.
                    String url = SiteURL + "?androidid=" + ProcessUtil.getDeviceID(Activity);
                    _webView.loadUrl(url);
                    lastLoadedDate = new Date();
                }
            }
        });
    }

    private void exitAlert() {

        try {
            // Sleeps the calling thread for 1 s before the UI is torn down; an interruption is
            // ignored.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }

        handler.post(new Runnable() {
            @Override
            public void run() {

                // Drops queued runnables, such as a pending loadWeb, so nothing reloads the page
                // behind the dialog.
                handler.removeCallbacksAndMessages(null);
                progressDialog.dismiss();
                _webView.setVisibility(View.GONE);
                findViewById(R.id.imageView).setVisibility(View.VISIBLE);
                // Blank page, cleared cache and history, and null lastLoaded make a later loadWeb
                // start again from the home URL.
                _webView.loadUrl("about:blank");
                _webView.clearCache(true);
                _webView.clearHistory();
                lastLoaded = null;
                lastLoadedDate = null;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog cannot be cancelled; OK closes the activity and, on Lollipop
                        // and later, also removes its task from recents.
                        new AlertDialog.Builder(Activity)
                                .setTitle(R.string.no_server_title)
                                .setMessage(R.string.no_server)
                                .setCancelable(false)
                                .setPositiveButton(R.string.string_ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                //Close main activity
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                                    Activity.finishAndRemoveTask();
                                                else
                                                    Activity.finish();
                                            }
                                        })
                                .show();
                    }
                });
            }
        });
    }

    /*Hide splash screen and show webView*/
    private void hideSplash() {
        // Fades the WebView in and the splash image out over 1 s; the splash becomes GONE only
        // when its fade ends.
        _webView.setAlpha(0f);
        _webView.setVisibility(View.VISIBLE);
        _webView.animate().alpha(1f).setDuration(1000).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {

            }
        });

        findViewById(R.id.imageView).animate().alpha(0f).setDuration(1000).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                findViewById(R.id.imageView).setVisibility(View.GONE);
            }
        });
    }


    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // True only when an active network exists and reports itself connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public void loadAbst(String url, String token) {
        // The page-supplied url and token travel to PSABSTActivity as the "url" and "token"
        // extras.
        Intent psAbstAct = new Intent(Activity, PSABSTActivity.class);
        psAbstAct.putExtra("url", url);
        psAbstAct.putExtra("token", token);
        startActivity(psAbstAct);
    }


    private class UriWebViewClient extends WebViewClient {

        @RequiresApi(api = Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view,
                                                String url) {
            // Returning true cancels the load in this WebView, so only URLs whose host equals
            // SiteURLPrefix load; a URL with no host is blocked, and links to other hosts are
            // dropped because nothing here opens them elsewhere.
            String host = Uri.parse(url).getHost();

            return host == null || (!host.equals(SiteURLPrefix) && !host.equals("about:blank"));
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // redirect starts false, so the first finished page marks loading done, flips redirect
            // to true and hides the splash; later pages skip both steps.
            if (!redirect) {
                loadingFinished = true;
            }

            if (loadingFinished && !redirect) {
                redirect = !redirect;
                hideSplash();
            }

            // Read by loadWeb to avoid reloading while the user is on the portal.
            lastLoaded = url;

        }

        @Override
        public void onReceivedSslError(WebView view,
                                       SslErrorHandler sslErrorHandler, SslError sslError) {

            // Clearing lastLoaded makes the next loadWeb reload the home URL; the base call
            // cancels the load, which is WebViewClient's default.
            lastLoaded = null;

            super.onReceivedSslError(view, sslErrorHandler, sslError);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Any error reported here puts the splash back and shows the exit dialog.
            _webView.setVisibility(View.GONE);
            findViewById(R.id.imageView).setVisibility(View.VISIBLE);
            exitAlert();
        }

    }

    /* Processes external calls from side WebView*/
    public class WebViewJavascriptInterface {

        private Context context;

        public WebViewJavascriptInterface(Context context) {
            this.context = context;
        }

        /**
         * Exposed to page scripts as androidObj.goToPsAbst(url, token); WebView calls it on its
         * own background thread, not the main thread.
         */
        @JavascriptInterface
        public void goToPsAbst(String url, String token) {
            loadAbst(url, token);
        }
    }

    /* Check if neccesary permissions are granted*/
    private boolean hasRequiredPermissions() {
        // Non-short-circuit & runs all three checks; the result is true only when every permission
        // is granted.
        boolean permissionsGranted = ContextCompat.checkSelfPermission(Activity,
                Manifest.permission.INTERNET)
                == PackageManager.PERMISSION_GRANTED;
        permissionsGranted = permissionsGranted & ContextCompat.checkSelfPermission(Activity,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        permissionsGranted = permissionsGranted & ContextCompat.checkSelfPermission(Activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;

        return permissionsGranted;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        processActivityResult(requestCode, resultCode, data);
    }


    private void processActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK from the unknown-sources screen retries the install; any result from the pre-N
        // installer finishes the activity and ends the process.
        if (requestCode == INSTALL_PACKAGES_REQUESTCODE && resultCode == RESULT_OK) {
            installOreo();
        } else if (requestCode == INSTALL_SCREEN) {
            /*Returned from install screen, close the app*/
            Activity.finish();
            System.exit(0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any permission still missing after the prompt leads to the exit dialog.
        if (requestCode == PERMISSIONS_SCREEN) {
            if (!hasRequiredPermissions()) {
                alertNoPermission();
            }
        }
    }

    private void askForPermissions() {

        // A second request in this instance goes straight to the exit dialog, so the user is
        // prompted at most once before the app closes.
        if (requestCount > 0) {
            alertNoPermission();
        } else {

            ActivityCompat.requestPermissions(
                    Activity,
                    new String[]{
                            Manifest.permission.INTERNET,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSIONS_SCREEN

            );

            requestCount++;
        }
    }

    private void alertNoPermission() {
        // The dialog cannot be cancelled; OK is the only way out, and it finishes the activity and
        // ends the process with System.exit(0).
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(getText(R.string.no_permissions));
        builder.setTitle(getText(R.string.no_permissions_title));
        builder.setPositiveButton(getText(R.string.string_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                Activity.finish();
                requestCount = 0;
                System.exit(0);
            }
        });

        builder.setCancelable(false).show();
    }

    public void InstallVersion(String url) {

        // The user cannot dismiss this prompt without OK, which starts the download of url.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(getText(R.string.new_version));
        builder.setTitle(getText(R.string.new_version_title));
        builder.setPositiveButton(getText(R.string.string_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                DownloadApk(url);
            }
        });
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void DownloadApk(String url) {
        // DownloadJob runs asynchronously with the url as its only argument.
        DownloadJob _download = new DownloadJob();
        _download.execute(url);
    }

    public void installOreo() {
        // Before Android O there is no per-app install-source permission, so permission stays
        // true.
        Boolean permission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            permission = getPackageManager().canRequestPackageInstalls();
        }
        if (permission) {
            try {
                // With create false a missing APK is not created here; unmounted external storage
                // throws into the catch below.
                File appfile = LocalStore.getExternalFile("appinstall.apk", false);

                // The authority is the package name plus ".fileprovider" and must match a provider
                // declared in the manifest, else getUriForFile throws.
                Uri uri = FileProvider
                        .getUriForFile(
                                this,
                                this.getPackageName() + ".fileprovider",
                                appfile
                        );
                Intent installIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE, uri);
                //Grant permissions
                List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(installIntent, PackageManager.MATCH_DEFAULT_ONLY);
                // Every activity that can handle the install intent is granted read and write
                // access to the content URI, since the installer runs in another package.
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                //----------------------------------------
                installIntent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
                installIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(installIntent);
            } catch (Exception ex) {
                //Fail
                FirebaseCrashlytics.getInstance().recordException(ex);
                Log.e(TAG, "Error install oreo", ex);
            }
        } else {
            // Opens this app's unknown-sources setting; on return, processActivityResult calls
            // installOreo again when the result is RESULT_OK.
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                    .setData(Uri.parse(String.format("package:%s", getPackageName())));
            startActivityForResult(intent, INSTALL_PACKAGES_REQUESTCODE);
            //user will be redirected
        }
    }

    public void ContinueInstall(String url) {
        if (installMode == 0) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    installOreo();
                } else {
                    File appfile = LocalStore.getExternalFile("appinstall.apk", false);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(appfile), "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivityForResult(intent, INSTALL_SCREEN);
                }
            } catch (Exception ex) {
                Log.e(TAG, "Install new version", ex);
            }

        }
    }

    public void contactServerFailed() {
        // Same non-cancelable server message as exitAlert, but OK finishes the activity and ends
        // the process outright.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(getText(R.string.no_server));
        builder.setTitle(getText(R.string.no_server_title));
        builder.setPositiveButton(getText(R.string.string_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                Activity.finish();
                System.exit(0);
            }
        });
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
