/*
 * Tests the abs exercise picker: selecting rows, changing repetition counts, starting a workout
 * from the selection, saving a selection as a named custom training in custom_trainings_config,
 * and opening saved trainings from their own screen. Each test gets a fresh database and a newly
 * set-up ExercisesAbsActivity. Rows are addressed by list position, and the assertions show that
 * position p holds exercise id p + 1. The start button opens a dialog: POSITIVE starts
 * TrainingActivity in abs mode without saving, NEUTRAL asks for a name and saves before starting,
 * and NEGATIVE starts nothing. startedModel takes the Exercise model out of the started intent.
 */
package com.jaldarel.rallalix;

import static com.jaldarel.rallalix.TestSupport.freshApp;
import static com.jaldarel.rallalix.TestSupport.idle;
import static com.jaldarel.rallalix.TestSupport.layoutAll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.jaldarel.rallalix.exercises_abs.ExercisesAbsActivity;
import com.jaldarel.rallalix.training.TrainingActivity;
import com.jaldarel.rallalix.training_saved.TrainingSavedActivity;

import app.rallalix.util.DatabaseHelper;
import model.Exercise;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ExercisesTest {

    private DatabaseHelper db;
    /**
     * Rebuilt in setUp for every test, so selections never carry over from one test to the next.
     */
    private ExercisesAbsActivity exercises;

    @Before
    public void setUp() {
        db = freshApp();
        exercises = Robolectric.buildActivity(ExercisesAbsActivity.class).setup().get();
    }

    /** Rows are not recycled, so each change makes new views: lay out again and look them up. */
    private View row(int position) {
        // The position is used as a child index, which matches the adapter position only because
        // all 21 rows are children after layout.
        return layoutAll(exercises.findViewById(R.id.exercises_recycler)).getChildAt(position);
    }

    private String counter(int position) {
        return ((TextView) row(position).findViewById(R.id.text_reps_counter)).getText().toString();
    }

    /**
     * viewId 0 taps the whole row, which toggles its selection; any other id taps that view inside
     * the row, such as the add or remove rep button.
     */
    private void tap(int position, int viewId) {
        View row = row(position);
        (viewId == 0 ? row : row.findViewById(viewId)).performClick();
    }

    /**
     * Meaningful only with at least one exercise selected, since with none the start button shows
     * a snackbar and no dialog.
     */
    private MaterialDialog pressStart() {
        exercises.findViewById(R.id.fab_start_training).performClick();
        idle(0.1);
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Consumes the next started intent from the given activity and checks that it targets
     * TrainingActivity in abs mode; the model travels as a Serializable under training_model_abs.
     */
    private Exercise startedModel(android.app.Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(TrainingActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("abs", intent.getStringExtra("training_mode"));
        return (Exercise) intent.getSerializableExtra("training_model_abs");
    }

    /**
     * Ordered by rowid so rows come back in save order; columns 0 to 3 are the name, type, preview
     * and configuration JSON.
     */
    private Cursor saved() {
        return db.getReadableDatabase().rawQuery(
                "SELECT name, type, preview, configuration FROM custom_trainings_config ORDER BY rowid", null);
    }

    /**
     * Selects the given positions in order, then saves through NEUTRAL and the name dialog's
     * POSITIVE. Saving also starts the workout, so tests that later check started intents first
     * clear them with clearNextStartedActivities.
     */
    private void saveUnder(String name, int... positions) {
        for (int position : positions) {
            tap(position, 0);
        }
        pressStart().getActionButton(DialogAction.NEUTRAL).performClick();
        idle(0.1);
        MaterialDialog nameDialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        nameDialog.getInputEditText().setText(name);
        nameDialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle(0.1);
    }

    @Test
    public void listShowsTwentyOneExercisesAndTapsSelectAndChangeReps() {
        RecyclerView list = layoutAll(exercises.findViewById(R.id.exercises_recycler));
        // All 21 rows exist as children after layout, with position 20 the last exercise, and each
        // row's counter stays invisible until that row is selected.
        assertEquals(21, list.getChildCount());
        assertEquals(exercises.getString(R.string.ex_a21),
                ((TextView) row(20).findViewById(R.id.text_exercise_name)).getText().toString());
        assertEquals(exercises.getString(R.string.ex_a1_desc),
                ((TextView) row(0).findViewById(R.id.text_exercise_description)).getText().toString());
        assertEquals(R.drawable.ex_a5, shadowOf(((ImageView) row(4).findViewById(R.id.img_exercise))
                .getDrawable()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.reps_counter_layout).getVisibility());

        // Selecting a row shows a counter that starts at 12; the add button raises it to 13, and
        // tapping the row again hides the counter.
        tap(0, 0);
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.reps_counter_layout).getVisibility());
        assertEquals("12", counter(0));
        tap(0, R.id.button_add_rep);
        assertEquals("13", counter(0));
        tap(0, 0);
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.reps_counter_layout).getVisibility());
    }

    @Test
    public void repsNeverGoBelowOne() {
        // Starting from 12, fifteen removals would reach -3, but the count stops at 1 and the
        // started model carries that 1.
        tap(2, 0);
        for (int i = 0; i < 15; i++) {
            tap(2, R.id.button_remove_rep);
        }
        assertEquals("1", counter(2));
        pressStart().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(Arrays.asList(1), startedModel(exercises).getRepetitions());
    }

    @Test
    public void startWithNothingSelectedOnlyShowsTheSnackbar() {
        exercises.findViewById(R.id.fab_start_training).performClick();
        idle(0.5);
        TextView snackbar = exercises.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(exercises.getString(R.string.select_at_least_one), snackbar.getText().toString());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(exercises).getNextStartedActivity());
    }

    @Test
    public void startWithoutSavingRunsTheChosenOrderAndAddsToTodaysRow() {
        // Position 2 (exercise 3) is picked first and raised to 13, then position 0 (exercise 1)
        // at 12. The model therefore lists ids 3, 1 with reps 13, 12, which is selection order,
        // not list order.
        tap(2, 0);
        tap(2, R.id.button_add_rep);
        tap(0, 0);
        pressStart().getActionButton(DialogAction.POSITIVE).performClick();
        Exercise model = startedModel(exercises);
        assertEquals(Arrays.asList(3, 1), model.getExerciseIds());
        assertEquals(Arrays.asList(13, 12), model.getRepetitions());
        // POSITIVE starts without saving, so the config table stays empty.
        Cursor none = saved();
        assertEquals(0, none.getCount());
        none.close();

        // The model then runs in a real TrainingActivity to check what a finished exercise
        // records.
        Intent intent = new Intent(exercises, TrainingActivity.class)
                .putExtra("training_mode", "abs").putExtra("training_model_abs", model);
        TrainingActivity training = Robolectric.buildActivity(TrainingActivity.class, intent).setup().get();
        training.findViewById(R.id.start_stop_button).performClick();
        // After the first exercise the single results_abs row holds 13. After the rest and the
        // second exercise, that same row holds 25 = 13 + 12, not a second row of 12.
        idle(6 + 13 * 4 + 2);
        assertEquals(Arrays.asList(13), absResults());
        idle(30 + 6 + 12 * 4 + 4);
        assertEquals(Arrays.asList(25), absResults());
    }

    /**
     * Collects every exercise_abs value in results_abs, in the order the table returns them.
     */
    private java.util.List<Integer> absResults() {
        Cursor cursor = db.getReadableDatabase().rawQuery("SELECT exercise_abs FROM results_abs", null);
        java.util.List<Integer> reps = new java.util.ArrayList<>();
        while (cursor.moveToNext()) {
            reps.add(cursor.getInt(0));
        }
        cursor.close();
        return reps;
    }

    @Test
    public void reselectingKeepsTheLastCountAndGoesToTheEnd() {
        // Exercise 6 is raised from 12 to 14 and deselected, exercise 2 is selected, then 6 is
        // selected again. It comes back at 14, not 12, and moves behind 2, giving ids 2, 6 and
        // reps 12, 14.
        tap(5, 0);
        tap(5, R.id.button_add_rep);
        tap(5, R.id.button_add_rep);
        tap(5, 0);                     // deselect at 14
        tap(1, 0);
        tap(5, 0);                     // back, after exercise 2
        assertEquals("14", counter(5));
        pressStart().getActionButton(DialogAction.POSITIVE).performClick();
        Exercise model = startedModel(exercises);
        assertEquals(Arrays.asList(2, 6), model.getExerciseIds());
        assertEquals(Arrays.asList(12, 14), model.getRepetitions());
    }

    @Test
    public void customNameSavesTheTrainingThenStartsIt() {
        // Positions 4 then 1 save ids 5, 2 at 12 reps each under the given name with type 1. The
        // stored preview is exercise 2's drawable, and the configuration column holds the model as
        // Gson JSON.
        saveUnder("Morning", 4, 1);
        Cursor cursor = saved();
        cursor.moveToFirst();
        assertEquals("Morning", cursor.getString(0));
        assertEquals(1, cursor.getInt(1));
        assertEquals(R.drawable.ex_a2, cursor.getInt(2));
        Exercise stored = new Gson().fromJson(cursor.getString(3), Exercise.class);
        cursor.close();
        assertEquals(Arrays.asList(5, 2), stored.getExerciseIds());
        assertEquals(Arrays.asList(12, 12), stored.getRepetitions());
        // Saving also started the workout, in the same order.
        assertEquals(Arrays.asList(5, 2), startedModel(exercises).getExerciseIds());
    }

    @Test
    public void emptyNamesCountUpAndCancelSavesNothing() {
        // Empty names get the custom_training_name string plus a running number, 1 then 2.
        // Position 0 is deselected between the saves, so the second training holds only exercise
        // 2.
        saveUnder("", 0);
        tap(0, 0);
        saveUnder("", 1);
        Cursor cursor = saved();
        cursor.moveToFirst();
        assertEquals(exercises.getString(R.string.custom_training_name) + " 1", cursor.getString(0));
        cursor.moveToNext();
        assertEquals(exercises.getString(R.string.custom_training_name) + " 2", cursor.getString(0));
        cursor.close();
        // Drops the intents the two saves started, so the final null check sees only what the
        // cancel path does.
        shadowOf(exercises).clearNextStartedActivities();

        // Cancel path: NEUTRAL opens the name dialog, that dialog's NEGATIVE drops the save, and a
        // fresh start dialog's NEGATIVE closes it. The table keeps its two rows and nothing
        // starts.
        tap(3, 0);
        MaterialDialog options = pressStart();
        options.getActionButton(DialogAction.NEUTRAL).performClick();
        idle(0.1);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        pressStart().getActionButton(DialogAction.NEGATIVE).performClick();
        assertEquals(2, saved().getCount());
        assertNull(shadowOf(exercises).getNextStartedActivity());
    }

    @Test
    public void savedTrainingsListStartAndDeleteOnlyTheChosenOne() {
        // Morning holds ids 5, 2; deselecting positions 4 and 1 then leaves Evening holding
        // exercise 8 alone.
        saveUnder("Morning", 4, 1);
        tap(4, 0);
        tap(1, 0);
        saveUnder("Evening", 7);
        shadowOf(exercises).clearNextStartedActivities();

        // The saved-trainings button opens TrainingSavedActivity with is_ad_showed false, which
        // the default of true would fail, and that same intent builds the screen.
        exercises.findViewById(R.id.saved_trainings_button).performClick();
        Intent intent = shadowOf(exercises).getNextStartedActivity();
        assertEquals(TrainingSavedActivity.class.getName(), intent.getComponent().getClassName());
        assertFalse(intent.getBooleanExtra("is_ad_showed", true));
        TrainingSavedActivity savedScreen = Robolectric.buildActivity(TrainingSavedActivity.class, intent).setup().get();
        RecyclerView list = layoutAll(savedScreen.findViewById(R.id.saved_recycler));
        // Rows follow save order, so Evening is row 1, shown with exercise 8's drawable as its
        // preview.
        assertEquals(2, list.getChildCount());
        assertEquals("Evening", ((TextView) list.getChildAt(1).findViewById(R.id.saved_name)).getText().toString());
        assertEquals(R.drawable.ex_a8, shadowOf(((ImageView) list.getChildAt(1).findViewById(R.id.saved_preview))
                .getDrawable()).getCreatedFromResId());

        // Tapping a row starts that training's own model, exercise 8 at 12 reps.
        list.getChildAt(1).performClick();
        Exercise model = startedModel(savedScreen);
        assertEquals(Arrays.asList(8), model.getExerciseIds());
        assertEquals(Arrays.asList(12), model.getRepetitions());

        // Deleting row 0 removes Morning from both the list and the table; the list is laid out
        // again because its rows are rebuilt.
        list.getChildAt(0).findViewById(R.id.saved_delete).performClick();
        list = layoutAll(savedScreen.findViewById(R.id.saved_recycler));
        assertEquals(1, list.getChildCount());
        assertEquals("Evening", ((TextView) list.getChildAt(0).findViewById(R.id.saved_name)).getText().toString());
        Cursor cursor = saved();
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("Evening", cursor.getString(0));
        cursor.close();
    }
}
