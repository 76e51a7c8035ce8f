/*
 * Static helpers giving the device's Android ID, the installed version name and the default shared
 * preferences, resolved through the application context from OverseasToolboxApplication. Lookup
 * failures are reported to Crashlytics and turned into fallback values instead of being thrown.
 */
package hr.galbelix.toolbox.Classes;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class ProcessUtil {
    private static final String TAG = ProcessUtil.class.getSimpleName();

    /*Return device ID*/
    public static String getDeviceID(Activity act) {
        // MainActivity uses this value as the Crashlytics user ID and as the androidid query
        // parameter of the portal URL.
        return Settings.Secure.getString(act.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /* Return app version*/
    public static String getVersion() {
        // Returned unchanged if the package lookup throws, so the version falls back to "default".
        String version = "default";
        try {
            Context ctx = OverseasToolboxApplication.getAppContext();
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Log.e("Install", ex.getMessage());
        }
        return version;
    }

    /* Get preferences*/
    public static SharedPreferences getSettings() {
        // Stays null when the lookup throws, so callers must handle a null result.
        SharedPreferences preferences = null;
        try {
            preferences = PreferenceManager.getDefaultSharedPreferences(OverseasToolboxApplication.getAppContext());
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        return preferences;
    }

}
