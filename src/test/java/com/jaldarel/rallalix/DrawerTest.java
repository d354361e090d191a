/*
 * Drives the main screen's navigation drawer and the rate prompt under Robolectric, then checks
 * what each action leaves in the database, the preferences, dialogs, toasts and started intents.
 * Each test starts from freshApp, whose returned DatabaseHelper is kept for direct SQL, and reads
 * the "apprater" preferences that hold the rate prompt's first-launch time, launch count and stop
 * flag. openMain builds MainActivity with or without the after_training extra, and drawerItem
 * feeds one menu item to the activity's selection handler. The resulting dialog is then found
 * through ShadowDialog and its buttons are pressed. The sound test runs a real course workout
 * twice and counts the sounds played by reading the SoundPool shadow through reflection.
 */
package com.jaldarel.rallalix;

import static com.jaldarel.rallalix.TestSupport.freshApp;
import static com.jaldarel.rallalix.TestSupport.idle;
import static com.jaldarel.rallalix.TestSupport.resultOfDay;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.SoundPool;
import android.net.Uri;
import android.view.MenuItem;

import androidx.appcompat.widget.SwitchCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;
import com.jaldarel.rallalix.main_screen.MainActivity;
import com.jaldarel.rallalix.training.TrainingActivity;

import app.rallalix.util.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /**
     * Kept so tests can seed and read the results tables directly, without going through any
     * screen.
     */
    private DatabaseHelper db;
    /**
     * The rate prompt's own preference store, separate from the default preferences that hold
     * sound_off.
     */
    private SharedPreferences rater;

    @Before
    public void setUp() {
        db = freshApp();
        rater = RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0);
    }

    /**
     * afterTraining becomes the after_training extra; the rater tests show the prompt only on
     * launches where it is true.
     */
    private static MainActivity openMain(boolean afterTraining) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("after_training", afterTraining);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle(0.1);
        return main;
    }

    /**
     * Calls onNavigationItemSelected directly instead of clicking in the drawer, so the drawer
     * never has to be opened; the item is returned for callers that want it.
     */
    private static MenuItem drawerItem(MainActivity main, int id) {
        MenuItem item = ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().findItem(id);
        main.onNavigationItemSelected(item);
        idle(0.1);
        return item;
    }

    /** Lets a market app answer market links, as one on a phone would. */
    static void installMarket() {
        // With checkActivities(true) in force, an intent that no activity resolves cannot be
        // started; this entry makes the market details intent resolvable, so it has to match the
        // intent the app sends.
        ResolveInfo market = new ResolveInfo();
        market.activityInfo = new ActivityInfo();
        market.activityInfo.packageName = "com.example.market";
        market.activityInfo.name = "Market";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.jaldarel.rallalix")), market);
    }

    @Test
    public void resetZeroesProgressOnlyWhenConfirmed() {
        // Seeds day 1 as fully done with 70 abs reps and adds one results_abs row, so the reset
        // has something to zero.
        ContentValues done = new ContentValues();
        done.put("percent_done", 100);
        done.put("total_exercise_abs", 70);
        db.getWritableDatabase().update("results", done, "day = 1", null);
        ContentValues abs = new ContentValues();
        abs.put("date", 1L);
        abs.put("exercise_abs", 12);
        db.getWritableDatabase().insert("results_abs", null, abs);
        // The launch date is written before the launch and again after it, so the final check that
        // it moved past 5 can only pass because of the confirmed reset, not because of the launch.
        rater.edit().putLong("date_first_launch", 5L).commit();
        MainActivity main = openMain(false);
        rater.edit().putLong("date_first_launch", 5L).commit();

        // First pass: the confirm dialog's title and text come from raw resource ids, and NEGATIVE
        // must leave day 1 at 100.
        drawerItem(main, R.id.reset_rating);
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(2131886177), confirm.getTitleView().getText().toString());
        assertEquals(main.getString(2131886176), confirm.getContentView().getText().toString());
        confirm.getActionButton(DialogAction.NEGATIVE).performClick();
        assertEquals(100, resultOfDay(1, "percent_done"));

        // Second pass: POSITIVE zeroes both columns of day 1, empties results_abs and moves the
        // rate prompt's first-launch time past 5.
        drawerItem(main, R.id.reset_rating);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        idle(0.1);
        assertEquals(0, resultOfDay(1, "percent_done"));
        assertEquals(0, resultOfDay(1, "total_exercise_abs"));
        assertEquals(0, db.getReadableDatabase().rawQuery("SELECT * FROM results_abs", null).getCount());
        assertTrue(rater.getLong("date_first_launch", 0) > 5L);
    }

    /**
     * Runs a course workout for day 1 and returns how many sounds the SoundPool shadow recorded.
     * It reads the private soundPool field and the shadow's playedSounds list by name, so renaming
     * either one breaks this helper. idle(6 + 8) is how long the workout runs before counting.
     */
    private static int soundsPlayedInAWorkout() {
        Intent intent = new Intent().putExtra("training_mode", "course").putExtra("training_day", 1);
        TrainingActivity training = Robolectric.buildActivity(TrainingActivity.class, intent).setup().get();
        training.findViewById(R.id.start_stop_button).performClick();
        idle(6 + 8);
        SoundPool pool = ReflectionHelpers.getField(training, "soundPool");
        List<?> played = ReflectionHelpers.getField(shadowOf(pool), "playedSounds");
        return played.size();
    }

    @Test
    public void soundSwitchMutesTheWorkout() {
        // The baseline must be above zero, or the later zero would prove nothing.
        assertTrue(soundsPlayedInAWorkout() > 0);
        MainActivity main = openMain(false);
        MenuItem pause = ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().findItem(R.id.pause);
        // The switch sits in the action view of the pause item, not in the menu item itself.
        SwitchCompat soundSwitch = pause.getActionView().findViewById(R.id.drawer_switch);
        soundSwitch.performClick();
        SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(main);
        // Clicking writes sound_off to the default preferences, and the next workout then plays no
        // sound at all.
        assertTrue(prefs.getBoolean("sound_off", false));
        assertEquals(0, soundsPlayedInAWorkout());
        soundSwitch.performClick();
        // A default of true proves that the second click wrote false, rather than leaving the key
        // absent.
        assertFalse(prefs.getBoolean("sound_off", true));
    }

    @Test
    public void shareSendsFeedbackMailThroughAChooser() {
        MainActivity main = openMain(false);
        drawerItem(main, R.id.share);
        // The app wraps its ACTION_SEND in a chooser. The mail intent is the chooser's
        // EXTRA_INTENT, with exactly one recipient and a subject taken from a raw resource id.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"feedback@nimbusstudio.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(main.getString(2131886397), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void rateOpensTheMarketOrToastsWithoutOne() {
        // Makes any unresolvable start fail, so the first rate tap, made with no market installed,
        // ends in the toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        MainActivity main = openMain(false);
        drawerItem(main, R.id.rate_app);
        assertEquals("Unable to find market app", ShadowToast.getTextOfLatestToast());

        // Once a market resolves, the same tap starts the market details link instead.
        installMarket();
        drawerItem(main, R.id.rate_app);
        assertEquals("market://details?id=com.jaldarel.rallalix",
                shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void raterWaitsForASecondLaunchADayLaterAfterAWorkout() {
        // Two after-training launches on the first day both stay silent.
        openMain(true);                                   // first launch
        assertNull(ShadowDialog.getLatestDialog());
        openMain(true);                                   // second, the same day
        assertNull(ShadowDialog.getLatestDialog());
        // Moves the first launch back 24 hours (86400000 ms) plus one second, so the next launch
        // comes more than a day later; a launch without the extra still shows nothing.
        rater.edit().putLong("date_first_launch", System.currentTimeMillis() - 86400000L - 1000).commit();
        openMain(false);                                  // not after a workout
        assertNull(ShadowDialog.getLatestDialog());

        MainActivity main = openMain(true);
        // The fourth launch, a day later and after a workout, shows the prompt. NEUTRAL (later)
        // keeps the prompt alive and restarts the day count from now, checked to within one
        // second.
        MaterialDialog rate = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(2131886120), rate.getTitleView().getText().toString());
        rate.getActionButton(DialogAction.NEUTRAL).performClick();      // later
        assertFalse(rater.getBoolean("dontshowagain", false));
        assertTrue(rater.getLong("date_first_launch", 0) > System.currentTimeMillis() - 1000);

        // A first-launch time of 1 is far enough back to show the prompt at once. POSITIVE sets
        // dontshowagain and opens the store's web page instead of the market scheme.
        rater.edit().putLong("date_first_launch", 1L).commit();
        main = openMain(true);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(rater.getBoolean("dontshowagain", false));
        assertEquals("https://play.google.com/store/apps/details?id=com.jaldarel.rallalix",
                shadowOf(main).getNextStartedActivity().getDataString());
        // The shadow's latest dialog must be cleared here, or the earlier prompt would still be
        // returned and the null check could never pass.
        ShadowDialog.reset();
        openMain(true);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void raterNoStopsItForGood() {
        // A launch count of 3 and a first-launch time of 1 make the very first after-training
        // launch show the prompt. NEGATIVE sets dontshowagain just as POSITIVE does, so the next
        // launch stays silent.
        rater.edit().putLong("launch_count", 3).putLong("date_first_launch", 1L).commit();
        openMain(true);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(rater.getBoolean("dontshowagain", false));
        ShadowDialog.reset();
        openMain(true);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
