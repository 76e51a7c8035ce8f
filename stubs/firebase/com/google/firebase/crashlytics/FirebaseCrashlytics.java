/* Stand-in for Firebase Crashlytics, which no registry here serves: it sends nothing and only logs
 * what the app gives it, with the members the app calls. */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setUserId(String id) {
        Log.i(TAG, "user id: " + id);
    }

    public void recordException(Throwable throwable) {
        Log.e(TAG, "exception recorded", throwable);
    }
}
