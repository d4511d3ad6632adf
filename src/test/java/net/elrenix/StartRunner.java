package net.elrenix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.yanzhenjie.permission.bridge.BridgeActivity;
import com.yanzhenjie.permission.bridge.BridgeService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the app the way a phone does (the manifest's launcher intent, the Application first),
 * lets its startup work finish and prints the texts each window shows. Not a test: run it with
 * mvn -q test-compile && mvn -q -f app.xml exec:java@start
 */
@RunWith(RobolectricTestRunner.class)
public class StartRunner {

    public static void main(String[] args) throws Exception {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        server.StandInServer.ensureStarted();
        Result result = new JUnitCore().run(StartRunner.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Starts the launcher activity and lets the main thread run for the given milliseconds. */
    public static Activity launch(long settleMillis) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = track(Robolectric.buildActivity(cls, intent)).setup().get();
        settle(settleMillis);
        return activity;
    }

    private static final List<ActivityController<?>> started = new ArrayList<>();

    /** Remembers a started activity, so that close ends it. */
    public static <T extends Activity> ActivityController<T> track(ActivityController<T> controller) {
        started.add(controller);
        return controller;
    }

    /** Ends the activities started so far, as leaving the app does. */
    public static void close() {
        for (ActivityController<?> controller : started) {
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        started.clear();
    }

    /** Runs the main thread's work, including what worker threads post to it, for a while. */
    public static void settle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread's work until done holds, for five seconds at the most, and asserts it. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The texts and descriptions of the visible views of every window, one window a block. */
    public static String visibleTexts() {
        StringBuilder sb = new StringBuilder();
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        for (String name : global.getViewRootNames()) {
            View root = global.getRootView(name);
            if (root == null || !root.isShown()) continue;
            sb.append("== window ").append(name.substring(0, name.lastIndexOf('/'))).append('\n');
            collect(root, sb);
        }
        return sb.toString();
    }

    /** Views on screen only: a pager's other pages are laid out beside it, off screen. */
    private static void collect(View view, StringBuilder sb) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        if (text != null && text.length() > 0) {
            sb.append(text).append('\n');
        } else if (!(view instanceof ViewGroup) && view.getContentDescription() != null
                && view.getContentDescription().length() > 0) {
            sb.append('[').append(view.getContentDescription()).append("]\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), sb);
        }
    }

    /** Chooses an item of the popup menu shown last. */
    public static void choose(String title) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView menu = find(popup.getContentView(), ListView.class);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (menu.getAdapter().getItem(i).toString().equals(title)) menu.performItemClick(null, i, i);
        }
    }

    public static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Does the phone's part for AndPermission: binding its bridge service gives the service's binder. */
    public static void connectPermissionBridge() {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app.getPackageName() + ".andpermission.bridge").setPackage(app.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, BridgeService.class), Robolectric.setupService(BridgeService.class).onBind(bind));
    }

    /** Starts the permission screen the app asked for last, and the user grants or denies all it asks. */
    public static void answerPermissions(boolean grant) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Activity bridge = track(Robolectric.buildActivity(BridgeActivity.class, shadowOf(app).getNextStartedActivity())).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(bridge).getLastRequestedPermission();
        shadowOf(app).getNextStartedActivity(); // the system's permission screen
        int[] results = new int[asked.requestedPermissions.length];
        if (grant) shadowOf(app).grantPermissions(asked.requestedPermissions);
        else Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        bridge.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        settle(300);
    }

    @Test
    public void start() throws Exception {
        launch(1500);
        System.out.print(visibleTexts());
    }
}
