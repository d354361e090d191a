/*
 * Robolectric tests of the ad gate and of up and back navigation across the exercises, saved
 * trainings, results, workout and end screens. Each test starts from TestSupport.freshApp and
 * records up-navigation intents in ups. The tests switch between three setups: Russian and
 * unpurchased, Russian and purchased, and German and unpurchased. FailingAd is put into an
 * activity's interstitialAd field by reflection, which drives the failed-to-show path without
 * loading a real ad.
 */
package com.jaldarel.rallalix;

import static com.jaldarel.rallalix.TestSupport.freshApp;
import static com.jaldarel.rallalix.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Button;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jaldarel.rallalix.exercises_abs.ExercisesAbsActivity;
import com.jaldarel.rallalix.main_screen.MainActivity;
import com.jaldarel.rallalix.results.ResultsActivity;
import com.jaldarel.rallalix.training.TrainingActivity;
import com.jaldarel.rallalix.training_end.EndTrainingActivity;
import com.jaldarel.rallalix.training_saved.TrainingSavedActivity;
import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.interstitial.InterstitialAd;
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener;

import app.rallalix.util.DatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AdsAndNavigationTest {

    /**
     * JUnit creates a new instance for each test method, so this captures the default locale
     * before every test. restore needs it because Locale.setDefault is JVM-wide and would
     * otherwise leak into later tests.
     */
    private final Locale locale = Locale.getDefault();
    private List<Intent> ups;

    @Before
    public void setUp() {
        freshApp();
        ups = TestSupport.recordUp();
    }

    @After
    public void restore() {
        Locale.setDefault(locale);
        TestSupport.stopRecordingUp();
    }

    /**
     * Sets the JVM default locale to ru-RU and stores the purchase flag under isPurchased. commit
     * writes synchronously, so the next activity built sees the value.
     */
    private static void russian(boolean purchased) {
        Locale.setDefault(new Locale("ru", "RU"));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("isPurchased", purchased).commit();
    }

    private void assertWentUpTo(Class<?> parent) {
        // Demands exactly one up navigation. remove(0) empties the list again for the next check
        // in the same test.
        assertEquals(1, ups.size());
        assertEquals(parent.getName(), ups.remove(0).getComponent().getClassName());
    }

    private static TrainingActivity openWorkout() {
        // Course day 2, opened with the same extras the course list sends.
        Intent intent = new Intent().putExtra("training_mode", "course").putExtra("training_day", 2);
        return Robolectric.buildActivity(TrainingActivity.class, intent).setup().get();
    }

    private static ExercisesAbsActivity openExercises() {
        return Robolectric.buildActivity(ExercisesAbsActivity.class).setup().get();
    }

    /** Saved trainings, reached without an ad on the way, holding one training of exercise 1. */
    private static TrainingSavedActivity openSavedWithOneTraining() {
        // The configuration JSON parses to one exercise, id 1, with 12 reps.
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).insertCustomTraining("Mine", 1,
                R.drawable.ex_a1, "{\"exerciseIds\":[1],\"repetitions\":[12]}");
        // is_ad_showed false lets onCreate request an interstitial when the locale and purchase
        // checks allow it.
        return Robolectric.buildActivity(TrainingSavedActivity.class,
                new Intent().putExtra("is_ad_showed", false)).setup().get();
    }

    @Test
    public void upAndBackGoToTheParentOfEachScreen() {
        ExercisesAbsActivity exercises = openExercises();
        exercises.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertWentUpTo(MainActivity.class);

        ResultsActivity results = Robolectric.buildActivity(ResultsActivity.class).setup().get();
        results.onBackPressed();
        assertWentUpTo(MainActivity.class);

        TrainingActivity training = openWorkout();
        training.findViewById(R.id.start_stop_button).performClick();
        idle(8);
        training.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertWentUpTo(MainActivity.class);
        String counter = ((android.widget.TextView) training.findViewById(R.id.main_counter)).getText().toString();
        idle(10);                      // its timers are stopped
        assertEquals(counter, ((android.widget.TextView) training.findViewById(R.id.main_counter)).getText().toString());
    }

    @Test
    public void bannerOpensTheChosenAppOrToastsWithoutAMarket() {
        // With checkActivities on, Robolectric throws ActivityNotFoundException when no activity
        // matches an intent. The banner's no-market branch therefore runs and shows the toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        TrainingActivity training = openWorkout();
        training.findViewById(R.id.banner).performClick();
        assertEquals("Unable to find market app", ShadowToast.getTextOfLatestToast());

        // Set before a new workout is built, so the new screen uses the stored banner value 2.
        PreferenceManager.getDefaultSharedPreferences(training).edit().putInt("banner", 2).commit();
        training = openWorkout();
        String link = "market://details?id=com.example.buttandlegsworkout";
        ResolveInfo market = new ResolveInfo();
        market.activityInfo = new ActivityInfo();
        market.activityInfo.packageName = "com.example.market";
        market.activityInfo.name = "Market";
        // Resolves only this exact ACTION_VIEW intent with the market link, so the launch succeeds
        // and the started intent carries that link.
        shadowOf(training.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), market);
        training.findViewById(R.id.banner).performClick();
        assertEquals(link, shadowOf(training).getNextStartedActivity().getDataString());
    }

    @Test
    public void inRussianTheAdComesFirstAndThePendingActionRunsAfterIt() {
        russian(false);
        ExercisesAbsActivity exercises = openExercises();
        // In Russian and unpurchased, leaving for the saved trainings marks is_ad_showed true, so
        // that screen does not request a second ad.
        exercises.findViewById(R.id.saved_trainings_button).performClick();
        idle(0.1);
        Intent saved = shadowOf(exercises).getNextStartedActivity();
        assertEquals(TrainingSavedActivity.class.getName(), saved.getComponent().getClassName());
        assertTrue(saved.getBooleanExtra("is_ad_showed", false));

        TrainingSavedActivity savedScreen = openSavedWithOneTraining();
        // Taps the only saved row. Whether or not an ad loaded, the training has to start.
        TestSupport.layoutAll(savedScreen.findViewById(R.id.saved_recycler)).getChildAt(0).performClick();
        idle(0.1);
        assertEquals(TrainingActivity.class.getName(),
                shadowOf(savedScreen).getNextStartedActivity().getComponent().getClassName());

        exercises = openExercises();
        // Selects the first exercise, taps the start button and confirms the dialog. The training
        // must start once the ad step is over.
        TestSupport.layoutAll(exercises.findViewById(R.id.exercises_recycler)).getChildAt(0).performClick();
        exercises.findViewById(R.id.fab_start_training).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        idle(0.1);
        assertEquals(TrainingActivity.class.getName(),
                shadowOf(exercises).getNextStartedActivity().getComponent().getClassName());
        // Back from the exercises still goes up to the main screen after the ad step.
        exercises.onBackPressed();
        idle(0.1);
        assertWentUpTo(MainActivity.class);

        ResultsActivity results = Robolectric.buildActivity(ResultsActivity.class).setup().get();
        results.onBackPressed();
        idle(0.1);
        assertWentUpTo(MainActivity.class);

        TrainingActivity training = openWorkout();
        training.onBackPressed();      // after the ad the workout just closes
        idle(0.1);
        assertTrue(training.isFinishing());
        // Nothing was recorded as up navigation: the workout finished itself instead.
        assertTrue(ups.isEmpty());

        // Sets day 2 to 80 percent, four of its five exercises, so the workout opens at its last
        // exercise.
        ContentValues fourDone = new ContentValues();
        fourDone.put("percent_done", 80);
        DatabaseHelper.getInstance(training).getWritableDatabase().update("results", fourDone, "day = 2", null);
        training = openWorkout();      // the last exercise: 19 reps
        Button button = training.findViewById(R.id.start_stop_button);
        button.performClick();
        // Allows 6 s for the countdown, 19 reps at 4 s each, and 2 s of slack. The button then
        // shows the end action, and clicking it leads to EndTrainingActivity.
        idle(6 + 19 * 4 + 2);
        button.performClick();
        idle(0.1);
        assertEquals(EndTrainingActivity.class.getName(),
                shadowOf(training).getNextStartedActivity().getComponent().getClassName());

        Intent endIntent = new Intent().putExtra("total_exercise_abs", 10);
        EndTrainingActivity end = Robolectric.buildActivity(EndTrainingActivity.class, endIntent).setup().get();
        end.onBackPressed();
        idle(0.1);
        // Back on the end screen starts MainActivity, not an up navigation, with after_training
        // set.
        Intent home = shadowOf(end).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("after_training", false));
    }

    /** A loaded ad that the SDK then fails to show. */
    private static final class FailingAd extends InterstitialAd {
        private InterstitialAdEventListener listener;

        @Override
        public void setAdEventListener(InterstitialAdEventListener listener) {
            this.listener = listener;
        }

        @Override
        public void show(Activity activity) {
            listener.onAdFailedToShow(new AdError());
        }
    }

    /**
     * Reflection writes the private field named interstitialAd, so each activity passed in must
     * declare a field of that name.
     */
    private static <T extends Activity> T withFailingAd(T activity) {
        ReflectionHelpers.setField(activity, "interstitialAd", new FailingAd());
        return activity;
    }

    @Test
    public void anAdThatFailsToShowStillLetsTheActionRun() {
        russian(false);
        ExercisesAbsActivity exercises = withFailingAd(openExercises());
        exercises.findViewById(R.id.saved_trainings_button).performClick();
        assertEquals(TrainingSavedActivity.class.getName(),
                shadowOf(exercises).getNextStartedActivity().getComponent().getClassName());
        // A new FailingAd is set before the back press, so the back path also meets an ad that
        // fails.
        withFailingAd(exercises).onBackPressed();
        assertWentUpTo(MainActivity.class);

        // With an ad already present, startTraining shows it. The failure goes through
        // onAdDismissed, which clears the ad and calls openTraining.
        TrainingSavedActivity savedScreen = withFailingAd(openSavedWithOneTraining());
        TestSupport.layoutAll(savedScreen.findViewById(R.id.saved_recycler)).getChildAt(0).performClick();
        assertEquals(TrainingActivity.class.getName(),
                shadowOf(savedScreen).getNextStartedActivity().getComponent().getClassName());

        withFailingAd(Robolectric.buildActivity(ResultsActivity.class).setup().get()).onBackPressed();
        assertWentUpTo(MainActivity.class);

        TrainingActivity training = withFailingAd(openWorkout());
        training.onBackPressed();
        // A failed ad on the workout still lets back close it.
        assertTrue(training.isFinishing());

        EndTrainingActivity end = withFailingAd(Robolectric.buildActivity(EndTrainingActivity.class,
                new Intent().putExtra("total_exercise_abs", 10)).setup().get());
        end.onBackPressed();
        // The end screen's back reaches MainActivity after the failed ad as well.
        assertEquals(MainActivity.class.getName(), shadowOf(end).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void purchasedOrOtherLocalesSkipTheAd() {
        // Purchased in Russian: no ad is counted as shown, and back on the workout goes up to the
        // main screen instead of finishing as in the unpurchased case.
        russian(true);
        ExercisesAbsActivity exercises = openExercises();
        exercises.findViewById(R.id.saved_trainings_button).performClick();
        assertFalse(shadowOf(exercises).getNextStartedActivity().getBooleanExtra("is_ad_showed", true));
        TrainingActivity training = openWorkout();
        training.onBackPressed();
        assertWentUpTo(MainActivity.class);

        // A German locale without a purchase also leaves is_ad_showed false.
        Locale.setDefault(Locale.GERMANY);
        PreferenceManager.getDefaultSharedPreferences(exercises).edit().putBoolean("isPurchased", false).commit();
        exercises = openExercises();
        exercises.findViewById(R.id.saved_trainings_button).performClick();
        assertFalse(shadowOf(exercises).getNextStartedActivity().getBooleanExtra("is_ad_showed", true));
    }
}
