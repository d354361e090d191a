/*
 * Robolectric tests of the 30-day course: the course list, card taps, a workout day's timing and
 * stored results, the summary dialog, the exercise picture frames, rest days and the end screen.
 * Each test starts from the database returned by freshApp, and setPercent writes a day's
 * percent_done to set up partly done or finished days. The waits passed to idle add up the 5 s
 * countdown, 4 s per rep and 30 s rests, plus a few seconds of slack. Results are read back per
 * day and column with resultOfDay.
 */
package com.jaldarel.rallalix;

import static com.jaldarel.rallalix.TestSupport.freshApp;
import static com.jaldarel.rallalix.TestSupport.idle;
import static com.jaldarel.rallalix.TestSupport.layoutAll;
import static com.jaldarel.rallalix.TestSupport.resultOfDay;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jaldarel.rallalix.training.TrainingActivity;
import com.jaldarel.rallalix.training.TrainingRestActivity;
import com.jaldarel.rallalix.training_course.TrainingCourseActivity;
import com.jaldarel.rallalix.training_end.EndTrainingActivity;
import com.hookedonplay.decoviewlib.DecoView;
import com.jaldarel.rallalix.main_screen.MainActivity;
import com.natasa.progressviews.CircleProgressBar;

import app.rallalix.util.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class CourseTest {

    private DatabaseHelper db;

    @Before
    public void setUp() {
        db = freshApp();
    }

    /**
     * Updates only an existing results row for that day. If no row matches, SQLite changes nothing
     * and the day keeps its stored percent.
     */
    private void setPercent(int day, int percent) {
        ContentValues values = new ContentValues();
        values.put("percent_done", percent);
        db.getWritableDatabase().update("results", values, "day = ?", new String[]{Integer.toString(day)});
    }

    private TrainingCourseActivity openCourse() {
        TrainingCourseActivity course = Robolectric.buildActivity(TrainingCourseActivity.class).setup().get();
        // After layoutAll the recycler holds all 30 cards as children, as the first test asserts.
        // That lets card use a child index as the day position.
        layoutAll(course.findViewById(R.id.my_recycler_view));
        return course;
    }

    private View card(TrainingCourseActivity course, int position) {
        return ((RecyclerView) course.findViewById(R.id.my_recycler_view)).getChildAt(position);
    }

    /**
     * Returns the intent the tap started, or null if the card started nothing.
     */
    private Intent tapCard(TrainingCourseActivity course, int position) {
        card(course, position).performClick();
        return shadowOf(course).getNextStartedActivity();
    }

    /**
     * Builds the workout from the intent the course card sends, so its extras match real use.
     */
    private TrainingActivity openDay(int position) {
        Intent intent = tapCard(openCourse(), position);
        TrainingActivity training = Robolectric.buildActivity(TrainingActivity.class, intent).setup().get();
        idle(0.1);
        return training;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void courseShowsThirtyDaysWithMinutesRingsAndRestDays() {
        // Day 1 is partly done and shows its ring. Day 2 is done and shows the checkmark. Day 3 is
        // untouched. Both day 2 and day 3 hide the ring.
        setPercent(1, 40);
        setPercent(2, 100);
        TrainingCourseActivity course = openCourse();

        assertEquals(30, ((RecyclerView) course.findViewById(R.id.my_recycler_view)).getChildCount());
        assertEquals("Day 1", ((TextView) card(course, 0).findViewById(R.id.title)).getText().toString());
        // day 1 of training.json: 70 reps, (180 + 4 * 70) / 60 rounds to 8
        assertEquals("8 min", ((TextView) card(course, 0).findViewById(R.id.duration)).getText().toString());
        CircleProgressBar ring = card(course, 0).findViewById(R.id.card_progressbar);
        assertEquals(View.VISIBLE, ring.getVisibility());
        assertEquals(40, ring.getProgress());
        assertEquals("40%", ring.getText());

        ImageView doneIcon = card(course, 1).findViewById(R.id.icon);
        assertEquals(R.drawable.full_checkmark, shadowOf(doneIcon.getDrawable()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, card(course, 1).findViewById(R.id.card_progressbar).getVisibility());
        assertEquals(View.INVISIBLE, card(course, 2).findViewById(R.id.card_progressbar).getVisibility());

        // Positions 3, 7, 11, 15, 22 and 27 are days 4, 8, 12, 16, 23 and 28. They show the logo
        // and hide the duration.
        for (int rest : new int[]{3, 7, 11, 15, 22, 27}) {
            ImageView icon = card(course, rest).findViewById(R.id.icon);
            assertEquals(R.drawable.logo_transparent, shadowOf(icon.getDrawable()).getCreatedFromResId());
            assertEquals(View.INVISIBLE, card(course, rest).findViewById(R.id.duration).getVisibility());
        }
        // 140 of 3000
        assertEquals(4, ((ProgressBar) course.findViewById(R.id.progressbar)).getProgress());
    }

    @Test
    public void restCardsOpenTheRestDayAndOthersTheWorkout() {
        TrainingCourseActivity course = openCourse();
        for (int position = 0; position < 30; position++) {
            Intent intent = tapCard(course, position);
            boolean rest = position == 3 || position == 7 || position == 11 || position == 15
                    || position == 22 || position == 27;
            assertEquals((rest ? TrainingRestActivity.class : TrainingActivity.class).getName(),
                    intent.getComponent().getClassName());
            // Every card, rest or not, passes its day number as position plus 1.
            assertEquals(position + 1, intent.getIntExtra("training_day", 0));
        }
    }

    @Test
    public void workoutDayCountsRepsRestsPausesAndSavesEachExercise() {
        TrainingActivity training = openDay(0);
        // Opening a day shows the summary dialog under the tag "dialog", one row for each exercise
        // left.
        DialogFragment summary = (DialogFragment) training.getFragmentManager().findFragmentByTag("dialog");
        RecyclerView rows = layoutAll(summary.getView().findViewById(R.id.recyclerView));
        assertEquals(5, rows.getChildCount());
        assertEquals(training.getString(R.string.ex_a1),
                ((TextView) rows.getChildAt(0).findViewById(R.id.summary_name)).getText().toString());
        // First and last rows of day 1: 10 and 18 reps.
        assertEquals("10", ((TextView) rows.getChildAt(0).findViewById(R.id.summary_reps)).getText().toString());
        assertEquals("18", ((TextView) rows.getChildAt(4).findViewById(R.id.summary_reps)).getText().toString());
        // (70 reps * 4 s + 4 rests * 30 s) = 400 s
        assertEquals("Total: 7 min", ((TextView) summary.getView().findViewById(R.id.summary_time)).getText().toString());
        summary.getView().findViewById(R.id.cancel).performClick();
        idle(0.1);
        assertFalse(summary.isAdded());

        Button button = training.findViewById(R.id.start_stop_button);
        // The countdown takes 5 s, then a rep comes at once and every 4 s; timers may lag a little
        button.performClick();
        // The countdown ends at 5 s and the first rep comes at once, so at 7 s the counter shows
        // 9. By 15 s reps have come at 5, 9 and 13 s, leaving 7.
        idle(7);
        assertEquals("9", text(training, R.id.main_counter));
        idle(8);
        assertEquals("7", text(training, R.id.main_counter));

        button.performClick();         // pause
        assertEquals(training.getString(R.string.resumeTimerTitle), button.getText().toString());
        // Twenty seconds paused leave the counter unchanged.
        idle(20);
        assertEquals("7", text(training, R.id.main_counter));
        button.performClick();         // resume: countdown, then the 7 reps left
        idle(6 + 7 * 4 + 2);
        // Finishing exercise 1 stores its 10 reps. The day stands at 20 percent, one of five
        // exercises.
        assertEquals(10, resultOfDay(1, "exercise_1"));
        assertEquals(10, resultOfDay(1, "total_exercise_abs"));
        assertEquals(20, resultOfDay(1, "percent_done"));
        assertEquals(training.getString(R.string.change_state), text(training, R.id.training_status));

        idle(30 + 6 + 12 * 4 + 2);     // rest, countdown, exercise 2
        assertEquals(40, resultOfDay(1, "percent_done"));
        // 22 is 10 + 12 reps.
        assertEquals(22, resultOfDay(1, "total_exercise_abs"));

        // The last three exercises, each with a 30 s rest and a 6 s countdown, plus 8 s of slack.
        idle(3 * (30 + 6) + (14 + 16 + 18) * 4 + 8);
        assertEquals(100, resultOfDay(1, "percent_done"));
        // 70 is 10 + 12 + 14 + 16 + 18.
        assertEquals(70, resultOfDay(1, "total_exercise_abs"));
        assertEquals(18, resultOfDay(1, "exercise_5"));
        assertEquals(training.getString(R.string.restartTitle), button.getText().toString());

        // On a finished day the button opens the end screen with the day's total reps.
        button.performClick();
        Intent end = shadowOf(training).getNextStartedActivity();
        assertEquals(EndTrainingActivity.class.getName(), end.getComponent().getClassName());
        assertEquals(70, end.getIntExtra("total_exercise_abs", 0));
    }

    @Test
    public void dayAtTwentyPercentResumesAtExerciseTwo() {
        // At 20 percent one exercise is counted done, so the day opens at exercise 2 with its 12
        // reps.
        setPercent(1, 20);
        TrainingActivity training = openDay(0);
        assertEquals(training.getString(R.string.status_current_exercise) + " 2", text(training, R.id.training_status));
        assertEquals("12", text(training, R.id.main_counter));
        DialogFragment summary = (DialogFragment) training.getFragmentManager().findFragmentByTag("dialog");
        RecyclerView rows = layoutAll(summary.getView().findViewById(R.id.recyclerView));
        assertEquals(4, rows.getChildCount());
        // The summary lists only the four remaining rows. Its first row shows exercise 2's 12 reps
        // because RestSummaryAdapter reads counts from the end.
        assertEquals("12", ((TextView) rows.getChildAt(0).findViewById(R.id.summary_reps)).getText().toString());
        // (60 reps * 4 s + 3 rests * 30 s) = 330 s
        assertEquals("Total: 6 min", ((TextView) summary.getView().findViewById(R.id.summary_time)).getText().toString());
    }

    /**
     * Waits (up to 10 s) for Glide to put a new frame on the workout picture, moving the app's
     * clock by at most clockMillis, and tells whether it is the active frame: a triangle, whose
     * top corner is empty.
     */
    private static boolean nextFrameIsActive(TrainingActivity training, Drawable[] shown, int clockMillis)
            throws InterruptedException {
        ImageView image = training.findViewById(R.id.exercise_image);
        // Stops once the drawable differs from the last one seen, or after 500 passes, about 10 s
        // of real time.
        for (int wait = 0; wait < 500 && (image.getDrawable() == shown[0] || image.getDrawable() == null);
                wait++, clockMillis -= 10) {
            Thread.sleep(20);
            // The real sleep gives Glide's background decode time to finish. The app clock moves
            // 10 ms per pass until clockMillis is used up; after that idleFor(0) only runs tasks
            // already due.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(clockMillis > 0 ? 10 : 0));
        }
        // Keeps the frame just seen, so the next call waits for a different one.
        shown[0] = image.getDrawable();
        return Color.alpha(((BitmapDrawable) shown[0]).getBitmap().getPixel(0, 0)) == 0;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void repsSwapTheExerciseFrames() throws InterruptedException {
        TrainingActivity training = openDay(0);
        Drawable[] shown = {null};
        // Before start, the first frame is the inactive one.
        assertFalse(nextFrameIsActive(training, shown, 5000));
        training.findViewById(R.id.start_stop_button).performClick();
        idle(6.2);
        // At 6.2 s, just after the first rep, the active frame is up. Two seconds later the
        // picture has switched back.
        assertTrue(nextFrameIsActive(training, shown, 500));
        idle(2);
        assertFalse(nextFrameIsActive(training, shown, 500));
    }

    @Test
    public void repeatingAFinishedDayKeepsItAtHundredPercent() {
        setPercent(1, 100);
        TrainingActivity training = openDay(0);
        // A finished day opens at exercise 1 again.
        assertEquals("10", text(training, R.id.main_counter));
        training.findViewById(R.id.start_stop_button).performClick();
        // Countdown, 10 reps at 4 s each, and 2 s of slack.
        idle(6 + 40 + 2);
        assertEquals(10, resultOfDay(1, "exercise_1"));
        // Repeating the day keeps percent_done at 100.
        assertEquals(100, resultOfDay(1, "percent_done"));
    }

    @Test
    public void restDayIsStoredAsDoneAndTheCourseShowsTheCheckmark() {
        // The controller is kept so the test can later return to this same course instance through
        // its lifecycle.
        ActivityController<TrainingCourseActivity> opener = Robolectric.buildActivity(TrainingCourseActivity.class).setup();
        layoutAll(opener.get().findViewById(R.id.my_recycler_view));
        Intent intent = tapCard(opener.get(), 3);
        TrainingRestActivity rest = Robolectric.buildActivity(TrainingRestActivity.class, intent).setup().get();
        // Card 3 is day 4. Marking it done stores 100 for day 4.
        rest.findViewById(R.id.rest_done_button).performClick();

        assertEquals(100, resultOfDay(4, "percent_done"));
        Intent back = shadowOf(rest).getNextStartedActivity();
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);   // no second list
        // A course built from the intent sent back from the rest day already shows the checkmark.
        TrainingCourseActivity course = Robolectric.buildActivity(TrainingCourseActivity.class, back).setup().get();
        layoutAll(course.findViewById(R.id.my_recycler_view));
        ImageView icon = card(course, 3).findViewById(R.id.icon);
        assertEquals(R.drawable.full_checkmark, shadowOf(icon.getDrawable()).getCreatedFromResId());

        opener.pause().stop().restart().start().resume();   // back to the course it was opened from
        layoutAll(opener.get().findViewById(R.id.my_recycler_view));
        icon = card(opener.get(), 3).findViewById(R.id.icon);
        // The course that was paused and resumed also shows the checkmark, so it refreshes its
        // cards when it comes back.
        assertEquals(R.drawable.full_checkmark, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(3, ((ProgressBar) opener.get().findViewById(R.id.progressbar)).getProgress());
    }

    @Test
    public void endScreenFillsTheArcCountsUpAndFinishGoesHome() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EndTrainingActivity.class)
                .putExtra("total_exercise_abs", 70).putExtra("total_time", 6.5f);
        EndTrainingActivity end = Robolectric.buildActivity(EndTrainingActivity.class, intent).setup().get();
        DecoView arc = end.findViewById(R.id.dynamicArcView);
        // At 0.5 s the arc is partway and the counter is still empty. By 3 s the arc is full and
        // the counter shows the 70 reps.
        idle(0.5);
        assertTrue(arc.getSeries(0).getValue() > 0 && arc.getSeries(0).getValue() < 100);
        assertEquals("", text(end, R.id.animatedCounter));
        idle(2.5);
        assertEquals(100f, arc.getSeries(0).getValue(), 0f);
        assertEquals("70", text(end, R.id.animatedCounter));
        // Time comes from the total_time extra, 6.5.
        assertEquals("6.5 min", text(end, R.id.spentTime));
        assertEquals("82 kcal", text(end, R.id.spentCalories));
        // Both sides format with the JVM default locale, so the check holds in any locale.
        assertEquals(new SimpleDateFormat("EEE dd MMM").format(new Date()), text(end, R.id.dateText));

        // With isRemindMeAsked already true, Finish goes straight to MainActivity, with
        // after_training set.
        PreferenceManager.getDefaultSharedPreferences(end).edit().putBoolean("isRemindMeAsked", true).commit();
        end.findViewById(R.id.finish_button).performClick();
        Intent home = shadowOf(end).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("after_training", false));
    }
}
