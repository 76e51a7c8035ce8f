/*
 * Static helpers that let the tests and AppStart wait for the app and read its dialogs. Time
 * passes in 50 ms steps, each a real sleep plus an advance of the paused main looper. Background
 * threads progress during the sleep, and posted main-thread work becomes due on the looper.
 * Dialogs are read from ShadowDialog's list of shown dialogs.
 */
package hr.galbelix.toolbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/* What the tests and the start read off the screen, with the main looper run as time passes */
public final class Screen {

    /* Runs the main looper as time passes until done holds, for 20 s at most; says whether it holds */
    public static boolean runUntil(BooleanSupplier done) throws InterruptedException {
        // 400 steps of 50 ms give the 20 s; done is checked after each step, so at least one step
        // always runs.
        for (int i = 0; i < 400; i++) {
            step();
            if (done.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /* Waits until the background work queued so far (AsyncTask's serial executor) is done */
    public static void drain() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The latch counts down only after every runnable queued before it on the same executor.
        // await gives up after 30 s, and its false result is ignored.
        AsyncTask.execute(done::countDown);
        done.await(30, TimeUnit.SECONDS);
    }

    /* Lets 50 ms pass, on the main looper's clock too */
    public static void step() throws InterruptedException {
        // The real sleep gives background threads time, and idleFor then moves the looper clock on
        // so delayed posts become due.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /* Presses the dialog's OK; says whether the app then called System.exit, which is stopped here */
    public static boolean pressOk(AlertDialog dialog) {
        SecurityManager previous = System.getSecurityManager();
        // checkPermission allows everything so that only exit is intercepted; checkExit throws,
        // which unwinds out of performClick or idle.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("System.exit(" + status + ")");
            }
        });
        try {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // idle runs whatever the click posted, so an exit made there is also caught.
            shadowOf(Looper.getMainLooper()).idle();
            return false;
        } catch (SecurityException exit) {
            return true;
        } finally {
            // The previous manager is restored on every path, including the caught exit.
            System.setSecurityManager(previous);
        }
    }

    /* The alert dialog on top, the progress indicator left out; null when none shows */
    public static AlertDialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            // ProgressDialog extends AlertDialog, hence the extra check; walking from the end
            // finds the most recently shown dialog still on screen.
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /* Whether a progress indicator still shows */
    public static boolean progressShows() {
        return ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog && dialog.isShowing());
    }

    /* "title: message" of the dialog on top, or null */
    public static String dialogText() {
        AlertDialog dialog = dialog();
        return dialog == null ? null : shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
    }
}
