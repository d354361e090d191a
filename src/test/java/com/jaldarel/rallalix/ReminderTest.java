/*
 * Tests the daily reminder, started from the drawer and from the end-of-training screen. It covers
 * the notification permission request, the detour to exact-alarm settings, the time picker, the
 * single exact alarm that gets scheduled, and the notification posted when that alarm fires. Each
 * test starts from a fresh app and a MainActivity whose controller is kept, so a test can pause
 * and resume it. The steps run in a fixed order: menu item, permission answer, optional return
 * from settings, then the picker. Each step has its own helper that answers it.
 */
package com.jaldarel.rallalix;

import static com.jaldarel.rallalix.TestSupport.freshApp;
import static com.jaldarel.rallalix.TestSupport.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;
import com.jaldarel.rallalix.main_screen.MainActivity;
import com.jaldarel.rallalix.training_end.EndTrainingActivity;

import app.rallalix.util.ReminderHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    /**
     * The one permission the reminder flow is expected to ask for, kept as an array to compare
     * against and to grant.
     */
    private static final String[] NOTIFICATIONS = {Manifest.permission.POST_NOTIFICATIONS};
    private Context app;
    private AlarmManager alarms;
    private SharedPreferences prefs;
    /**
     * Kept so a test can pause and resume the activity, which is how a return from the settings
     * screen is reproduced.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() {
        freshApp();
        app = RuntimeEnvironment.getApplication();
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    /**
     * Fires the item through the drawer's menu itself instead of calling the activity's selection
     * handler directly.
     */
    private void drawerItem(int id) {
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(id, 0);
        idle(0.1);
    }

    /**
     * Checks that the activity asked for exactly POST_NOTIFICATIONS, and grants it in the shadow
     * app on GRANTED so later permission checks agree. The result is then delivered by hand with
     * request code 101.
     */
    private void answerPermission(Activity activity, int result) {
        assertArrayEquals(NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(NOTIFICATIONS);
        }
        activity.onRequestPermissionsResult(101, NOTIFICATIONS, new int[]{result});
        idle(0.1);
    }

    /**
     * The picker must already be showing; updateTime sets the chosen time and its positive button
     * confirms it.
     */
    private void pickTime(int hour, int minute) {
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0.1);
    }

    /**
     * Today at hour:minute, with seconds and milliseconds left at their current values; it returns
     * a double to suit assertEquals with a tolerance.
     */
    private static double expectedTrigger(int hour, int minute) {
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, minute);
        return at.getTimeInMillis();
    }

    @Test
    public void reminderAsksPermissionsThenSetsAnExactAlarmThatPostsTheNotification() {
        // With exact alarms not allowed, granting the permission leads to
        // ACTION_REQUEST_SCHEDULE_EXACT_ALARM for this package, and no picker opens yet.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        drawerItem(R.id.reminder);
        answerPermission(main, PackageManager.PERMISSION_GRANTED);
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, settings.getAction());
        assertEquals("package:com.jaldarel.rallalix", settings.getDataString());
        assertNull(ShadowDialog.getLatestDialog());

        // Allowing exact alarms and then pausing and resuming matches a return from settings, and
        // the picker must show afterwards.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        controller.pause().resume();
        idle(0.1);
        Calendar now = Calendar.getInstance();
        // One hour ahead, wrapped at midnight: at 23:xx this picks 0, which is already past for
        // today.
        int hour = (now.get(Calendar.HOUR_OF_DAY) + 1) % 24;
        pickTime(hour, 30);

        List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(1, scheduled.size());
        // A time already past today is expected a day later; for example, 0:30 picked at 23:10
        // triggers tomorrow.
        double expected = expectedTrigger(hour, 30);
        if (expected < System.currentTimeMillis()) {
            expected += AlarmManager.INTERVAL_DAY;
        }
        assertEquals(expected, scheduled.get(0).triggerAtTime, 1000);
        // Scheduling also stores isReminderAdded and shows the reminder_added snackbar.
        assertTrue(prefs.getBoolean("isReminderAdded", false));
        TextView snackbar = main.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(main.getString(R.string.reminder_added), snackbar.getText().toString());

        // Firing the alarm must post exactly one notification on ReminderHelper.CHANNEL_ID, a
        // high-importance channel. It is titled notification_title, and its tap intent opens
        // MainActivity.
        shadowOf(alarms).fireAlarm(scheduled.get(0));
        idle(0.1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(ReminderHelper.CHANNEL_ID, posted.get(0).getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                notifications.getNotificationChannel(ReminderHelper.CHANNEL_ID).getImportance());
        assertEquals(app.getString(R.string.notification_title),
                posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent opens = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void aSecondReminderReplacesTheFirstAndAPastTimeMovesToTomorrow() {
        // Granted up front, so no permission request comes between the two picks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        drawerItem(R.id.reminder);
        pickTime(23, 59);
        // The second pick replaces the first alarm, leaving only one scheduled.
        drawerItem(R.id.reminder);
        pickTime(0, 0);

        List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(1, scheduled.size());
        // midnight has passed today, so the reminder is for tomorrow's midnight
        assertEquals(expectedTrigger(0, 0) + AlarmManager.INTERVAL_DAY, scheduled.get(0).triggerAtTime, 1000);
    }

    @Test
    public void deniedPermissionOpensNoPicker() {
        // The permission is never granted, and a DENIED answer must open no picker, start no
        // exact-alarm settings screen and schedule nothing.
        drawerItem(R.id.reminder);
        answerPermission(main, PackageManager.PERMISSION_DENIED);
        assertNull(ShadowDialog.getLatestDialog());
        // Checks every started intent, not only the first.
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertFalse(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM.equals(started.getAction()));
        }
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void removingTheReminderCancelsTheAlarmOnlyWhenConfirmed() {
        // Schedules directly through ReminderHelper, so the removal has an alarm to cancel and an
        // isReminderAdded flag to clear.
        ReminderHelper.scheduleReminder(main, Calendar.getInstance());
        drawerItem(R.id.exclude_reminder);
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(2131886398), confirm.getTitleView().getText().toString());
        assertEquals(main.getString(2131886173), confirm.getContentView().getText().toString());
        // NEGATIVE keeps both the alarm and the flag. POSITIVE cancels the alarm and writes false,
        // which the default of true proves.
        confirm.getActionButton(DialogAction.NEGATIVE).performClick();
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertTrue(prefs.getBoolean("isReminderAdded", false));

        drawerItem(R.id.exclude_reminder);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertFalse(prefs.getBoolean("isReminderAdded", true));
    }

    @Test
    public void endScreenAsksAboutTheReminderOnceAndYesLeadsToThePicker() {
        // The end screen is given 30 abs reps. Its finish button asks about a reminder and marks
        // isRemindMeAsked true as it asks.
        Intent intent = new Intent(app, EndTrainingActivity.class).putExtra("total_exercise_abs", 30);
        EndTrainingActivity end = Robolectric.buildActivity(EndTrainingActivity.class, intent).setup().get();
        end.findViewById(R.id.finish_button).performClick();
        MaterialDialog question = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(end.getString(R.string.remind_me_later), question.getContentView().getText().toString());
        assertTrue(prefs.getBoolean("isRemindMeAsked", false));
        // NO closes the question and starts nothing.
        question.getActionButton(DialogAction.NEGATIVE).performClick();
        idle(0.1);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(end).getNextStartedActivity());

        // A new screen and a cleared isRemindMeAsked flag are both needed for the question to
        // appear again. YES then leads through the permission request to the picker, and 7:15
        // schedules one alarm.
        end = Robolectric.buildActivity(EndTrainingActivity.class, intent).setup().get();
        prefs.edit().putBoolean("isRemindMeAsked", false).commit();
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        end.findViewById(R.id.finish_button).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        answerPermission(end, PackageManager.PERMISSION_GRANTED);
        pickTime(7, 15);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
    }
}
