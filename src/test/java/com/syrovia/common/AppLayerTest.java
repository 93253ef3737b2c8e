/*
 * Robolectric tests of the app-level helpers: lifecycle visibility notices, the saved language,
 * the crash report on clipboard and toast, toasts from non-main threads, dialogs, view lookups and
 * permission requests. The application object and its static state last for the whole process, so
 * tests reset what they rely on. Time passes only through idle, which runs the main looper on the
 * fake clock.
 */
package com.syrovia.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrovia.view.DzAlertDialog;
import com.syrovia.view.DzView;
import com.syrovia.view.DzWindow;
import com.syrovia.view.ViewFinder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The application and view helpers, wired as the manifest's Application class wires them. */
@RunWith(RobolectricTestRunner.class)
public class AppLayerTest {
    /**
     * Runs main-looper tasks that fall due within ms of fake time.
     */
    static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /**
     * Sets the ActivityManager task list to one task with a top activity, or to none, so anything
     * reading running tasks sees the app as shown or hidden.
     */
    static void foreground(boolean shown) {
        android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();
        task.topActivity = new android.content.ComponentName(RuntimeEnvironment.getApplication(), Activity.class);
        shadowOf((android.app.ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(shown ? List.of(task) : List.of());
    }

    @Test
    public void registeredHandlersHearVisibilityChanges() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof DzApplication);
        idle(3500); // the start-up checks
        // an earlier test's application kept this process's registration, checks and state
        ReflectionHelpers.setStaticField(DzApplication.class, "lifecycleRegistered", false);
        // Reset so this test starts from Hidden and the first notice is the change to Visible.
        DzApplication.checkCount = 0;
        DzApplication.visibility = DzApplication.Visibility.Hidden;
        final List<Object> heard = new CopyOnWriteArrayList<>();
        // Records only what == 2 messages and returns true so they count as handled.
        DzApplication.registerHandler(new Handler(Looper.getMainLooper(), msg -> {
            if (msg.what == 2) heard.add(msg.obj);
            return true;
        }));
        // Set before the activity starts so the check after it finds the app in front.
        foreground(true);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // Gives the delayed visibility check time to run.
        idle(1500);
        assertEquals(DzApplication.Visibility.Visible, DzApplication.getVisibility());
        foreground(false);
        activity.pause().stop();
        idle(1500);
        // Exactly two notices, in order, show one message per change.
        assertEquals(List.of(DzApplication.Visibility.Visible, DzApplication.Visibility.Hidden), heard);
    }

    @Test
    public void theSavedLanguageIsApplied() {
        // Clearing the singleton makes onCreate read the preference just written.
        ReflectionHelpers.setStaticField(PrefConfig.class, "instance", null);
        DzApplication app = (DzApplication) RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the value is stored before onCreate runs.
        app.getSharedPreferences("DzPrefConfig", Context.MODE_PRIVATE).edit().putString("dz_language", "traditional_chinese").commit();
        app.onCreate();
        assertEquals("TW", app.getResources().getConfiguration().locale.getCountry());
        // The upper-case value still selects Chinese, so the stored language name is matched
        // without regard to case.
        app.getSharedPreferences("DzPrefConfig", Context.MODE_PRIVATE).edit().putString("dz_language", "SIMPLIFIED_CHINESE").commit();
        app.onCreate();
        assertEquals("CN", app.getResources().getConfiguration().locale.getCountry());
    }

    @Test
    public void crashHandlerReportsTheRootCause() throws Exception {
        Thread thread = new Thread("worker");
        // The cause is nested inside "outer" so the report has to follow the cause chain.
        new DzCrashHandler(true, false).uncaughtException(thread,
                new RuntimeException("outer", new IllegalStateException("the root cause")));
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // The report is read from the clipboard, where the handler leaves it.
        String report = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(report, report.contains("IllegalStateException: the root cause"));
        assertTrue(report, report.contains("Thread[worker"));
        // Requires a report of more than one line.
        assertTrue(report, report.contains("\n"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("the root cause"));
    }

    @Test
    public void toastsShowFromAWorkerThread() throws Exception {
        WorkThread worker = new WorkThread() {
        };
        // start must succeed before anything is posted.
        assertTrue(worker.start(0));
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        worker.post(() -> {
            DzToast.makeToast("from a worker");
            done.countDown();
        });
        // Waits up to 5 s for the posted task to run on the worker.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        worker.quit();
        // The toast is checked only after the main looper runs.
        idle(10);
        assertEquals("from a worker", ShadowToast.getTextOfLatestToast());
        // a thread without a Looper hands the toast to the main thread
        Thread plain = new Thread(() -> DzToast.makeToast("from a plain thread"));
        plain.start();
        plain.join();
        // The handed-over toast is shown only once the main looper runs.
        idle(10);
        assertEquals("from a plain thread", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dialogsShowTheirButtonsAndAutoCommit() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Integer> clicked = new CopyOnWriteArrayList<>();
        DialogInterface.OnClickListener listener = (d, which) -> clicked.add(which);
        AlertDialog yesNo = DzAlertDialog.showYesNo(activity, "Title", "Message", listener, listener);
        assertEquals("Yes", yesNo.getButton(DzAlertDialog.BUTTON_YES).getText().toString());
        assertEquals("No", yesNo.getButton(DzAlertDialog.BUTTON_NO).getText().toString());
        yesNo.dismiss();

        // The last numeric argument, 3, starts a countdown on OK, the default button.
        AlertDialog okCancel = DzAlertDialog.showOKCancel(activity, null, "Go on?", DzAlertDialog.BUTTON_OK, 3, listener, listener);
        assertEquals("Cancel", okCancel.getButton(DzAlertDialog.BUTTON_CANCEL).getText().toString());
        idle(10);
        // The label shows the seconds left, and no click has happened yet.
        assertEquals("OK (3)", okCancel.getButton(DzAlertDialog.BUTTON_OK).getText().toString());
        assertTrue(clicked.isEmpty());
        // After about 3.2 s the countdown ends and clicks OK by itself, once, with which equal to
        // BUTTON_OK.
        idle(3200);
        assertEquals(List.of(DzAlertDialog.BUTTON_OK), clicked);
    }

    @Test
    public void windowAndViewLookupsFindTheActivityAndItsViews() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        TextView text = new TextView(activity);
        // An explicit id so findViewById can locate this view.
        text.setId(7);
        root.addView(text);
        activity.setContentView(root);
        assertSame(activity, DzWindow.getActiveActivity());
        assertSame(text, ViewFinder.findView(activity.getWindow().getDecorView(), TextView.class));
        assertSame(text, DzView.findViewById(activity, 7));
        assertSame(root, DzView.findParent(text, LinearLayout.class));
    }

    @Test
    public void permissionsThatAreMissingAreRequested() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A missing permission gives false and starts a request for it.
        assertFalse(DzPermission.checkPermission(activity, Manifest.permission.CAMERA, "camera"));
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        idle(10);
        // The toast names the permission by the description passed in.
        assertEquals("Requesting the permission: camera", ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Once granted, the same check returns true.
        assertTrue(DzPermission.checkPermission(activity, Manifest.permission.CAMERA, "camera"));
    }
}
