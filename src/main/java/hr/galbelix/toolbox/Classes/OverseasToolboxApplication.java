/*
 * Keeps the application context in a static field when the process starts, so code without an
 * activity can reach it through getAppContext.
 */
package hr.galbelix.toolbox.Classes;

import android.app.Application;
import android.content.Context;

public class OverseasToolboxApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    /* Return application context for classes without an activity */
    public static Context getAppContext() {
        return context;
    }
}
