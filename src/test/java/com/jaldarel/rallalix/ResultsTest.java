/*
 * Robolectric tests of the results screen, which read back workouts that the tests themselves
 * record. Each test starts from a new database. It records workouts by running the training screen
 * on the paused clock. It then reaches the results screen through the main screen's navigation
 * menu. The assertions check what the two line charts, the calendar and the month label show:
 * first after one course workout and one abs workout, then with no rows at all.
 */
package com.jaldarel.rallalix;

import static com.jaldarel.rallalix.TestSupport.freshApp;
import static com.jaldarel.rallalix.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.google.android.material.navigation.NavigationView;
import com.jaldarel.rallalix.main_screen.MainActivity;
import com.jaldarel.rallalix.results.ResultsActivity;
import com.jaldarel.rallalix.training.TrainingActivity;

import model.Exercise;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.LineChartView;

@RunWith(RobolectricTestRunner.class)
public class ResultsTest {

    @Before
    public void setUp() {
        // Without this reset, rows stored by an earlier test would reach the charts here, because
        // the database helper outlives a single test.
        freshApp();
    }

    private ResultsActivity openResults() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.graphs, 0);
        // Robolectric records the started intent instead of launching it, so the test launches it
        // itself on the next line.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(ResultsActivity.class, intent).setup().get();
    }

    private static void finishFirstExercise(Intent intent, int reps) {
        TrainingActivity training = Robolectric.buildActivity(TrainingActivity.class, intent).setup().get();
        training.findViewById(R.id.start_stop_button).performClick();
        // For 12 reps this moves the clock 6 + 48 + 2 = 56 seconds, in 560 steps of 100 ms, so
        // that the training screen's timers run and the result is stored.
        idle(6 + reps * 4 + 2);
    }

    private static List<PointValue> points(ResultsActivity results, int chartId) {
        LineChartData data = ((LineChartView) results.findViewById(chartId)).getLineChartData();
        // Only the first line of each chart is read, so these tests see only the points of that
        // line.
        return data.getLines().get(0).getValues();
    }

    private static float top(ResultsActivity results, int chartId) {
        // The upper y bound the chart was given, not the largest point value.
        return ((LineChartView) results.findViewById(chartId)).getMaximumViewport().top;
    }

    private static String monthLabel(ResultsActivity results) {
        return ((TextView) results.findViewById(R.id.month_label_tv)).getText().toString();
    }

    @Test
    public void chartsAndCalendarShowWhatTheWorkoutsStored() {
        // A course workout on day 3 with 12 reps. The assertions below expect it at x = 2 with y =
        // 12.
        finishFirstExercise(new Intent().putExtra("training_mode", "course").putExtra("training_day", 3), 12);
        Exercise abs = new Exercise();
        abs.setExerciseIds(new ArrayList<>(Arrays.asList(4)));
        abs.setRepetitions(new ArrayList<>(Arrays.asList(9)));
        // The abs workout gets its own one-exercise model, so only exercise id 4 is done, with 9
        // reps.
        finishFirstExercise(new Intent().putExtra("training_mode", "abs").putExtra("training_model_abs", abs), 9);

        ResultsActivity results = openResults();
        List<PointValue> course = points(results, R.id.weight_chart);
        assertEquals(1, course.size());         // days without reps are left out
        assertEquals(2f, course.get(0).getX(), 0f);
        assertEquals(12f, course.get(0).getY(), 0f);

        List<PointValue> dated = points(results, R.id.exercise_chart);
        assertEquals(1, dated.size());
        assertEquals(9f, dated.get(0).getY(), 0f);
        LineChartData data = ((LineChartView) results.findViewById(R.id.exercise_chart)).getLineChartData();
        // Both workouts are stored today, so the one point on the dated chart is labelled with
        // today's day and month.
        assertEquals(new SimpleDateFormat("dd.MM").format(new Date()),
                new String(data.getAxisXBottom().getValues().get(0).getLabelAsChars()));
        // With a highest point of 9, the chart is expected to reach 14. The empty test below
        // expects 5.
        assertEquals(14f, top(results, R.id.exercise_chart), 0f);

        CompactCalendarView calendar = results.findViewById(R.id.calendar);
        // Two workouts were finished today, yet the calendar is expected to show a single event
        // for the day.
        assertEquals(1, calendar.getEvents(new Date()).size());
        assertEquals(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(new Date()), monthLabel(results));
    }

    @Test
    public void withNoRowsTheChartsAreEmptyWithATopOfFive() {
        // No workout is recorded here, so the database holds only what the new helper creates.
        ResultsActivity results = openResults();
        assertTrue(points(results, R.id.weight_chart).isEmpty());
        assertTrue(points(results, R.id.exercise_chart).isEmpty());
        assertEquals(5f, top(results, R.id.exercise_chart), 0f);
        assertTrue(((CompactCalendarView) results.findViewById(R.id.calendar)).getEvents(new Date()).isEmpty());
        assertEquals(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(new Date()), monthLabel(results));
    }
}
