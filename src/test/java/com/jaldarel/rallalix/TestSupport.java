package com.jaldarel.rallalix;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityClient;
import android.app.ActivityTaskManager;
import android.app.IActivityClientController;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.RemoteException;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.rallalix.util.DatabaseHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Shared steps of the tests. */
final class TestSupport {

    private TestSupport() {
    }

    /**
     * The database helper is a singleton: each test gets one on its own application and database.
     * Animations follow the clock that idle() moves, as on a device. Material's snackbar queue is a
     * singleton too: a snackbar left current by an earlier test would hold back every later one.
     */
    static DatabaseHelper freshApp() {
        ShadowChoreographer.setPaused(true);
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(TestSupport.class.getClassLoader(),
                "com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
        return DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Lays the list out tall enough for every row to be attached. */
    static RecyclerView layoutAll(View list) {
        RecyclerView recycler = (RecyclerView) list;
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 20000);
        return recycler;
    }

    /** Moves the clock in small steps, so that each timer reads the time it runs at. */
    static void idle(double seconds) {
        for (long step = 0; step < seconds * 10; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static IActivityClientController system;

    /**
     * The host answers no up navigation (Activity.navigateUpTo); this records the intents the
     * activities navigate up to, and passes every other call on. Undone by stopRecordingUp().
     */
    static List<Intent> recordUp() {
        final List<Intent> ups = new ArrayList<>();
        IActivityClientController recorder = (IActivityClientController) Proxy.newProxyInstance(
                IActivityClientController.class.getClassLoader(), new Class<?>[]{IActivityClientController.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("navigateUpTo")) {
                        ups.add((Intent) args[1]);
                        return true;
                    }
                    try {
                        return method.invoke(system, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
        try {
            system = ActivityTaskManager.getService().getActivityClientController();
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
        ActivityClient.setActivityClientController(recorder);
        return ups;
    }

    static void stopRecordingUp() {
        ActivityClient.setActivityClientController(system);
    }

    static int resultOfDay(int day, String column) {
        Cursor cursor = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("SELECT " + column + " FROM results WHERE day = ?", new String[]{Integer.toString(day)});
        cursor.moveToFirst();
        int value = cursor.getInt(0);
        cursor.close();
        return value;
    }
}
