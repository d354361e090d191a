/*
 * Runs a guided workout screen that steps through a list of exercises one at a time. The exercise
 * ids and rep counts come either from the intent (mode 1, when training_mode is abs) or from a
 * per-day loader plus the saved results row (mode 0). A button press starts a whole-session
 * countdown and, after a five-second prep countdown, a per-exercise rep timer that swaps two
 * images and beeps once every four seconds. When a rep timer ends, progress is written to SQLite,
 * the index advances and a 30-second rest animation runs, and the end of that rest starts the next
 * prep countdown. Pausing, going back and lifecycle callbacks cancel these timers, and after the
 * last exercise the button opens an end screen, sometimes after an interstitial ad.
 */
package com.jaldarel.rallalix.training;

import model.Exercise;
import app.rallalix.util.AppUtils;
import app.rallalix.util.DatabaseHelper;
import app.rallalix.util.TrainingLoader;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import com.bumptech.glide.Glide;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.jaldarel.rallalix.R;
import com.jaldarel.rallalix.training_end.EndTrainingActivity;
import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.interstitial.InterstitialAd;
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * All state lives in fields that the timer and animator callbacks read and change directly, so
 * currentIndex, repsDone, restCount and totalTime must stay consistent across those callbacks.
 */
public class TrainingActivity extends AppCompatActivity {

    private LinearProgressIndicator progressIndicator;
    /**
     * A new animator is built by startRestProgress for each rest, and pauseWorkout and
     * onBackPressed cancel it.
     */
    private ValueAnimator progressAnimator;

    private TextView counterView;
    private TextView statusView;
    private TextView timerView;
    private TextView nameView;

    private Button actionButton;

    private ImageView exerciseImage;
    private ImageView secondaryImage;

    /**
     * True from the start of the rest animator until it ends or is cancelled, so pauseWorkout can
     * tell that a button press came during a rest.
     */
    private boolean animating;
    /**
     * Read from the sound_off preference; when it is true, no beep or rest sound is played
     * anywhere in the screen.
     */
    private boolean soundOff;

    private SharedPreferences prefs;
    private DatabaseHelper dbHelper;
    private SQLiteDatabase database;

    private int trainingDay;
    /**
     * 0 for a numbered training day stored in the results table, and 1 for the abs mode; it
     * selects the table saveProgress writes, the start position in computeInitialState and the
     * total that the end screen receives.
     */
    private int mode;

    /**
     * A 1-based position in exerciseIds and repCounts. After the last exercise it is one past the
     * list size, and the button handler treats that as the signal to leave for the end screen.
     */
    private int currentIndex = 1;
    /**
     * Rep count of the exercise on screen, replaced by showCurrentExercise; handleStepTick counts
     * repsDone up to it.
     */
    private int currentReps = 25;

    private Exercise model;

    /**
     * exerciseIds holds 1-based exercise ids that select the images and, minus one, index the name
     * and icon lists. repCounts is parallel to it.
     */
    private ArrayList exerciseIds;
    private ArrayList repCounts;
    private ArrayList exerciseNames;

    private CountDownTimer workoutTimer;
    private CountDownTimer repTimer;
    private CountDownTimer prepTimer;

    /**
     * Number of rests still to come. startRestProgress decrements it as each rest begins, and it
     * feeds the remaining-time sums in computeInitialState and pauseWorkout.
     */
    private int restCount;
    /**
     * Estimated remaining time in milliseconds: 4 s per rep plus restSeconds per rest, without the
     * 5 s prep countdowns, which callers add on top.
     */
    private int totalTime;
    private int percentDone;
    /**
     * Reps finished in the current exercise. It drops back to 0 when it reaches currentReps, and
     * pauseWorkout subtracts it from the reps still left.
     */
    private int repsDone;
    /**
     * totalReps is the running total written to the database: the day's results row in mode 0, or
     * today's results_abs row in mode 1. totalAbsReps counts only the reps finished in this
     * session in mode 0.
     */
    private int totalReps = 0;
    private int totalAbsReps = 0;
    /**
     * Steps left in the prep countdown. It starts at 4 and is put back to 4 each time a countdown
     * finishes.
     */
    private int countdownTicks = 4;
    /**
     * Chooses which store page openBannerAppPage opens; it comes from the banner preference, with
     * 1 as the default.
     */
    private int bannerIndex;
    /**
     * Text of the date column of today's results_abs row, which saveProgress uses to match that
     * row on update.
     */
    private String recordDate;

    /**
     * paused is set by the button handler and read by the rest animator's end listener. exiting is
     * set only by onBackPressed, and it stops the rest from starting a prep countdown and makes a
     * dismissed ad finish the activity.
     */
    private boolean paused;
    private boolean exiting;

    /**
     * Indexes into the two-image pair from getImageIds. The first image is shown between reps and
     * the second on each counted rep.
     */
    private final int stateIdle = 0x0;
    private final int stateActive = 0x1;

    private SoundPool soundPool;
    /**
     * The order is fixed by loadSounds: the sounds named by R.string.change and
     * R.string.rest_beep, then beep_1.wav and beep_2.wav.
     */
    private int[] soundIds;

    /**
     * Stays null until the loader delivers an ad, and is cleared again after a dismissal; every
     * path that shows it checks for null first.
     */
    private InterstitialAd interstitialAd = null;
    private InterstitialAdLoader adLoader = null;

    private MediaPlayer mediaPlayer;

    private final int restSeconds = 30;

    /**
     * Drives one rep cycle from the rep timer's 1 s ticks. The caller's counter starts at 1, so
     * the first tick passes 2, which counts a rep, shows the active image and plays sound 0. Tick
     * 4 shows the idle image, plays sound 1 and returns true so the caller resets to 0; ticks 1
     * and 3 do nothing. One rep therefore takes 4 ticks, which matches the 4 s per rep used for
     * timer lengths.
     */
    private boolean handleStepTick(int tick, int[] imageIds) {
        if (tick == 2) {
            repsDone += 1;
            // The counter shows reps left: with currentReps 20, the first rep shows 19 and the
            // twentieth shows 0 and resets repsDone.
            if (repsDone <= currentReps) {
                counterView.setText(Integer.toString(currentReps - repsDone));
                if (repsDone == currentReps)
                    repsDone = 0;
            }
            Glide.with(getApplicationContext())
                    .load(imageIds[stateActive])
                    .into(exerciseImage);
            if (!soundOff)
                soundPool.play(soundIds[0], 1.0f, 1.0f, 0, 0, 1.0f);
            return false;
        } else if (tick == 4) {
            Glide.with(getApplicationContext())
                    .load(imageIds[stateIdle])
                    .into(exerciseImage);
            if (!soundOff)
                soundPool.play(soundIds[1], 1.0f, 1.0f, 0, 0, 1.0f);
            return true;
        }
        return false;
    }

    /**
     * In mode 0 the end screen gets only this session's reps; in abs mode it gets the running
     * total for today from results_abs. The value is wrapped in a one-element array.
     */
    private int[] getTotalReps() {
        return new int[]{mode == 0 ? totalAbsReps : totalReps};
    }

    /**
     * Called from loadSounds and again whenever the player has been released (a cancelled rest or
     * onResume after onPause). MediaPlayer.create can return null, and every use of mediaPlayer
     * checks for null.
     */
    private void createMediaPlayer() {
        mediaPlayer = MediaPlayer.create(this, R.raw.rest_sound);
    }

    /**
     * Reads the results rows for trainingDay. The five exercise columns of each row go into the
     * returned list, and percentDone and totalReps are set from the row. readIntentState calls it
     * only for those two fields.
     */
    private ArrayList loadResults() {
        ArrayList results_list = new ArrayList();
        database = dbHelper.getWritableDatabase();

        // The where clause is built as text, e.g. day 3 gives "day = 3".
        Cursor cursor = database.query("results", null, "day = " + Integer.toString(trainingDay), null, null, null, null);
        if (cursor.moveToFirst()) {
            int results_1Column = cursor.getColumnIndex("exercise_1");
            int results_2Column = cursor.getColumnIndex("exercise_2");
            int results_3Column = cursor.getColumnIndex("exercise_3");
            int results_4Column = cursor.getColumnIndex("exercise_4");
            int results_5Column = cursor.getColumnIndex("exercise_5");
            int total_abs_rep_column = cursor.getColumnIndex("total_exercise_abs");
            int percent_column = cursor.getColumnIndex("percent_done");

            do {
                results_list.add(cursor.getInt(results_1Column));
                results_list.add(cursor.getInt(results_2Column));
                results_list.add(cursor.getInt(results_3Column));
                results_list.add(cursor.getInt(results_4Column));
                results_list.add(cursor.getInt(results_5Column));
                // With several rows for one day, the values from the last row are the ones kept.
                percentDone = cursor.getInt(percent_column);
                totalReps = cursor.getInt(total_abs_rep_column);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return results_list;
    }

    /**
     * Maps an exercise id from 1 to 21 to its pair of drawables; index 0 is the idle image and
     * index 1 the active image, matching stateIdle and stateActive.
     */
    private int[] getImageIds(int id) {
        switch (id) {
            case 1: {
                return new int[]{R.drawable.crunches_rep_1, R.drawable.crunches_rep_2};
            }
            case 2: {
                return new int[]{R.drawable.crunches_alterantely_rep_1, R.drawable.crunches_alternately_rep_2};
            }
            case 3: {
                return new int[]{R.drawable.crunches_another_rep_1, R.drawable.crunches_another_rep_2};
            }
            case 4: {
                return new int[]{R.drawable.crunches_bent_legs_rep_1, R.drawable.crunches_bent_legs_rep_2};
            }
            case 5: {
                return new int[]{R.drawable.walk_elbow_to_knee_rep_1, R.drawable.walk_elbow_to_knee_rep_2};
            }
            case 6: {
                return new int[]{R.drawable.roller_out_rep_1, R.drawable.roller_out_rep_2};
            }
            case 7: {
                return new int[]{R.drawable.raise_opposite_arm_and_leg_rep_1, R.drawable.raise_opposite_arm_and_leg_rep_2};
            }
            case 8: {
                return new int[]{R.drawable.swing_full_rep_1, R.drawable.swing_full_rep_2};
            }
            case 9: {
                return new int[]{R.drawable.scissor_slap_rep_1, R.drawable.scissor_slap_rep_2};
            }
            case 10: {
                return new int[]{R.drawable.lateral_raise_rep_1, R.drawable.lateral_raise_rep_2};
            }
            case 11: {
                return new int[]{R.drawable.bodyweight_row_rep_1, R.drawable.bodyweight_row_rep_2};
            }
            case 12: {
                return new int[]{R.drawable.backward_extension_rep_1, R.drawable.backward_extension_rep_2};
            }
            case 13: {
                return new int[]{R.drawable.knee_to_knee_rep_1, R.drawable.knee_to_knee_rep_2};
            }
            case 14: {
                return new int[]{R.drawable.heel_pull_rep_1, R.drawable.heel_pull_rep_2};
            }
            case 15: {
                return new int[]{R.drawable.sovietskiy_jerk_rep_1, R.drawable.sovietskiy_jerk_rep_2};
            }
            case 16: {
                return new int[]{R.drawable.tow_touches_rep_1, R.drawable.tow_touches_rep_2};
            }
            case 17: {
                return new int[]{R.drawable.tiger_crunches_rep_1, R.drawable.tiger_crunches_rep_2};
            }
            case 18: {
                return new int[]{R.drawable.two_to_one_rep_1, R.drawable.two_to_one_rep_2};
            }
            case 19: {
                return new int[]{R.drawable.plank_knees_rep_1, R.drawable.plank_knees_rep_2};
            }
            case 20: {
                return new int[]{R.drawable.drooping_rep_1, R.drawable.drooping_rep_2};
            }
            case 21: {
                return new int[]{R.drawable.bottom_up_rep_1, R.drawable.bottom_up_rep_2};
            }
            // Any id outside 1 to 21 falls back to the pair used for id 1.
            default: {
                return new int[]{R.drawable.crunches_rep_1, R.drawable.crunches_rep_2};
            }
        }
    }

    /**
     * Builds 21 display names whose position is exercise id minus one, so id 1 reads index 0.
     * showCurrentExercise indexes it this way.
     */
    private ArrayList loadExerciseNames() {
        ArrayList names = new ArrayList<>(Arrays.asList(
                getString(R.string.abs_exercise_1), getString(R.string.abs_exercise_2_2), getString(R.string.abs_exercise_2_alt_2),
                getString(R.string.abs_exercise_2_alt_3), getString(R.string.abs_exercise_2_alt_4), getString(R.string.abs_exercise_2_alt_5),
                getString(R.string.abs_exercise_2_alt_6), getString(R.string.abs_exercise_2_alt_7), getString(R.string.abs_exercise_2_alt_8),
                getString(R.string.abs_exercise_3_2), getString(R.string.abs_exercise_3_alt_2), getString(R.string.abs_exercise_3_alt_3),
                getString(R.string.abs_exercise_3_alt_4), getString(R.string.abs_exercise_3_alt_5), getString(R.string.abs_exercise_3_alt_6),
                getString(R.string.abs_exercise_3_alt_7), getString(R.string.abs_exercise_3_alt_8), getString(R.string.abs_exercise_3_alt_9),
                getString(R.string.abs_exercise_3_alt_10), getString(R.string.abs_exercise_3_alt_11), getString(R.string.abs_exercise_3_alt_12)));
        return names;
    }

    /**
     * Uses a second set of 21 name strings in the same id order, and returns only the exercises
     * from currentIndex to the end for the summary dialog.
     */
    private ArrayList getDayExerciseNames() {
        ArrayList names = new ArrayList<>(Arrays.asList(
                getString(R.string.abs_exercise_1_ru), getString(R.string.abs_exercise_2_ru), getString(R.string.abs_exercise_2_alt_2_ru),
                getString(R.string.abs_exercise_2_alt_3_ru), getString(R.string.abs_exercise_2_alt_4_ru), getString(R.string.abs_exercise_2_alt_5_ru),
                getString(R.string.abs_exercise_2_alt_6_ru), getString(R.string.abs_exercise_2_alt_7_ru), getString(R.string.abs_exercise_2_alt_8_ru),
                getString(R.string.abs_exercise_3_ru), getString(R.string.abs_exercise_3_alt_2_ru), getString(R.string.abs_exercise_3_alt_3_ru),
                getString(R.string.abs_exercise_3_alt_4_ru), getString(R.string.abs_exercise_3_alt_5_ru), getString(R.string.abs_exercise_3_alt_6_ru),
                getString(R.string.abs_exercise_3_alt_7_ru), getString(R.string.abs_exercise_3_alt_8_ru), getString(R.string.abs_exercise_3_alt_9_ru),
                getString(R.string.abs_exercise_3_alt_10_ru), getString(R.string.abs_exercise_3_alt_11_ru), getString(R.string.abs_exercise_3_alt_12_ru)));

        ArrayList results = new ArrayList();

        for (int i = currentIndex - 1; i < exerciseIds.size(); i++) {
            // Exercise ids are 1-based, so id 10 picks names.get(9).
            results.add(names.get((int) exerciseIds.get(i) - 1));
        }

        return results;
    }

    /**
     * Icon counterpart of getDayExerciseNames: same 21-entry id order, cut to the exercises from
     * currentIndex on.
     */
    private ArrayList getDayExerciseIcons() {
        List iconIds = Arrays.asList(
                R.drawable.ic_abs_exercise_1, R.drawable.ic_abs_exercise_icon_2, R.drawable.ic_abs_exercise_icon_2_alt_2,
                R.drawable.ic_abs_exercise_icon_2_alt_3, R.drawable.ic_abs_exercise_icon_2_alt_4, R.drawable.ic_abs_exercise_icon_2_alt_5,
                R.drawable.ic_abs_exercise_icon_2_alt_6, R.drawable.ic_abs_exercise_icon_2_alt_7, R.drawable.ic_abs_exercise_icon_2_alt_8,
                R.drawable.ic_abs_exercise_icon_3, R.drawable.ic_abs_exercise_icon_3_alt_2, R.drawable.ic_abs_exercise_icon_3_alt_3,
                R.drawable.ic_abs_exercise_icon_3_alt_4, R.drawable.ic_abs_exercise_icon_3_alt_5, R.drawable.ic_abs_exercise_icon_3_alt_6,
                R.drawable.ic_abs_exercise_icon_3_alt_7, R.drawable.ic_abs_exercise_icon_3_alt_8, R.drawable.ic_abs_exercise_icon_3_alt_9,
                R.drawable.ic_abs_exercise_icon_3_alt_10, R.drawable.ic_abs_exercise_icon_3_alt_11, R.drawable.ic_abs_exercise_icon_3_alt_12);

        ArrayList icons = new ArrayList<Integer>(iconIds);
        ArrayList results = new ArrayList();

        for (int i = currentIndex - 1; i < exerciseIds.size(); i++) {
            results.add(icons.get((int) exerciseIds.get(i) - 1));
        }

        return results;
    }

    /**
     * Scans every results_abs row and compares each stored date with today by year and day of year
     * in the device's default time zone. When a row is dated today, its count becomes totalReps
     * and its date text goes into recordDate. The result is true when any row matched.
     */
    private boolean hasTodayAbsRecord() {
        Cursor cursor = database.query("results_abs", null, null, null, null, null, null);
        Calendar today = Calendar.getInstance();
        Calendar recordCalendar = Calendar.getInstance();
        today.setTime(new Date());
        boolean result = false;

        if (cursor.moveToFirst()) {
            int date_column = cursor.getColumnIndex("date");
            int total_abs_reps_column = cursor.getColumnIndex("exercise_abs");

            do {
                // The date column holds epoch milliseconds, written as new Date().getTime() by
                // saveProgress.
                recordCalendar.setTime(new Date(cursor.getLong(date_column)));

                //if today is the same day as the day in the record
                if (today.get(Calendar.YEAR) == recordCalendar.get(Calendar.YEAR) &&
                        today.get(Calendar.DAY_OF_YEAR) == recordCalendar.get(Calendar.DAY_OF_YEAR)) {
                    recordDate = cursor.getString(date_column);
                    totalReps = cursor.getInt(total_abs_reps_column);
                    result = true;
                } else {
                    totalReps = 0;
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        return result;
    }

    /**
     * Starts the end screen with the rep total from getTotalReps and totalTime converted to
     * minutes.
     */
    private void openEndScreen() {
        int[] total_reps = getTotalReps();

        Intent intent = new Intent(TrainingActivity.this, EndTrainingActivity.class);
        intent.putExtra("total_exercise_abs", total_reps[0]);
        // Dividing by 60000f gives fractional minutes: 375000 ms becomes 6.25.
        intent.putExtra("total_time", totalTime / 60000f);
        startActivity(intent);
    }

    /**
     * Builds a SoundPool with media audio attributes, loads the four effects from the app's assets
     * and creates the rest-sound player. Ids are kept in soundIds in the order the play calls
     * expect.
     */
    private void loadSounds() {
        SoundPool.Builder spb = new SoundPool.Builder();
        // Up to 10 effects can play at the same time.
        spb.setMaxStreams(10);
        AudioAttributes.Builder attrb = new AudioAttributes.Builder();
        attrb.setUsage(AudioAttributes.USAGE_MEDIA);
        attrb.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
        spb.setAudioAttributes(attrb.build());
        soundPool = spb.build();

        AssetManager assetManager = getResources().getAssets();

        int change_id = 0;
        int last_beep_id = 0;
        int beep_1_id = 0;
        int beep_2_id = 0;

        // An IOException stops the loads that follow: their ids stay 0 and the rest-sound player
        // is not created.
        try {
            change_id = soundPool.load(assetManager.openFd(getString(R.string.change)), 1);
            last_beep_id = soundPool.load(assetManager.openFd(getString(R.string.rest_beep)), 1);
            beep_1_id = soundPool.load(assetManager.openFd("beep_1.wav"), 1);
            beep_2_id = soundPool.load(assetManager.openFd("beep_2.wav"), 1);

            createMediaPlayer();
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("APPTAG", e.toString());
        }

        soundIds = new int[]{change_id, last_beep_id, beep_1_id, beep_2_id};
    }

    /**
     * Requests one interstitial ad. On success the ad is kept in interstitialAd for the
     * end-of-workout and back paths.
     */
    private void loadInterstitialAd() {
        adLoader = new InterstitialAdLoader(this);
        adLoader.setAdLoadListener(new InterstitialAdLoadListener() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                TrainingActivity.this.interstitialAd = interstitialAd;
            }

            // A failed load leaves interstitialAd null, so those paths go straight to the end
            // screen or up navigation.
            @Override
            public void onAdFailedToLoad(@NonNull AdRequestError error) {

            }
        });
        if (adLoader != null) {
            final AdRequestConfiguration adRequestConfiguration = new AdRequestConfiguration.Builder("YOUR_AD_UNIT_ID").build();
            adLoader.loadAd(adRequestConfiguration);
        }
    }

    /**
     * Requires interstitialAd to be non-null. When the ad is dismissed or fails to show, the
     * listener is dropped, and then the activity either finishes (back pressed) or opens the end
     * screen.
     */
    private void showInterstitialAd() {
        interstitialAd.setAdEventListener(new InterstitialAdEventListener() {
            @Override
            public void onAdShown() {
            }

            @Override
            public void onAdFailedToShow(@NonNull AdError adError) {
                onAdDismissed();
            }

            @Override
            public void onAdDismissed() {
                if (interstitialAd != null) {
                    interstitialAd.setAdEventListener(null);
                    interstitialAd = null;
                }
                if (exiting) {
                    finish();
                } else {
                    openEndScreen();
                }
            }

            @Override
            public void onAdClicked() {
            }

            @Override
            public void onAdImpression(ImpressionData impressionData) {
            }
        });
        // show() only starts the display; leaving the screen happens in the listener set above.
        interstitialAd.show(this);
    }

    /**
     * Five-second lead-in before the reps. The 1000 ms ticks count countdownTicks down from 4 and
     * show 3, 2, 1, 0, with a different beep on the last step. The button stays disabled until
     * onFinish. onFinish restores countdownTicks to 4 for the next exercise. repMillis is only
     * passed on to the rep timer.
     */
    private void startPrepCountdown(final long repMillis) {
        counterView.setAlpha(0f);
        actionButton.setText(getString(R.string.restTimerTitle));
        // The button is restored only in onFinish, after the rep timer exists.
        actionButton.setEnabled(false);
        prepTimer = new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (countdownTicks >= 1) {
                    if (countdownTicks == 1 && !soundOff)
                        soundPool.play(soundIds[3], 1.0f, 1.0f, 0, 0, 1.0f);
                    else if (!soundOff)
                        soundPool.play(soundIds[2], 1.0f, 1.0f, 0, 0, 1.0f);
                    countdownTicks -= 1;
                    counterView.setAlpha(0f);
                    counterView.setText(Integer.toString(countdownTicks));
                    // Each new digit starts transparent and fades in over half a second.
                    counterView.animate().alpha(1f)
                            .setDuration(500);
                }
            }

            @Override
            public void onFinish() {
                startRepTimer(repMillis);
                actionButton.setEnabled(true);
                countdownTicks = 4;
            }
        }.start();
    }

    /**
     * Runs once per finished exercise, before currentIndex advances, so currentIndex - 1 is the
     * exercise just done. model.getRepetitions() is the same list that was assigned to repCounts
     * in readIntentState.
     */
    private void saveProgress() {
        if (mode == 0) {
            // Both totals grow by the finished exercise's reps. totalReps continues the day's
            // stored total that loadResults read, and totalAbsReps counts only this session.
            totalReps += model.getRepetitions().get(currentIndex - 1);
            totalAbsReps += model.getRepetitions().get(currentIndex - 1);
            ContentValues update_values = new ContentValues();
            // The column is chosen by position: finishing the third exercise writes its rep count
            // to exercise_3.
            update_values.put("exercise_" + Integer.toString(currentIndex), model.getRepetitions().get(currentIndex - 1));
            //updating the total reps value
            update_values.put("total_exercise_abs", totalReps);
            database.update("results", update_values, "day = " + Integer.toString(trainingDay), null);

            //updating exercise percent
            ContentValues update_percent_values = new ContentValues();
            // percent_done advances 20 per finished exercise, so the third writes 60. A day
            // already at 100 keeps 100 on a repeat run.
            if (percentDone != 100) {
                update_percent_values.put("percent_done", (currentIndex) * 20);
                database.update("results", update_percent_values, "day = " + Integer.toString(trainingDay), null);
            }
        } else {
            // When today's row exists, its count is reloaded into totalReps first, so the new reps
            // add to the stored value. Otherwise a new row is inserted with the current time as
            // its date.
            if (hasTodayAbsRecord()) {
                totalReps += model.getRepetitions().get(currentIndex - 1);
                ContentValues values = new ContentValues();
                values.put("exercise_abs", totalReps);
                database.update("results_abs", values, "date = " + recordDate, null);
            } else {
                totalReps += model.getRepetitions().get(currentIndex - 1);
                ContentValues values = new ContentValues();
                values.put("date", new Date().getTime());
                values.put("exercise_abs", totalReps);
                database.insert("results_abs", null, values);
            }
        }
    }

    /**
     * Loads the idle image, name, status and full rep count of the exercise at currentIndex. It
     * must run before a rep timer starts, because handleStepTick counts against currentReps.
     */
    private void showCurrentExercise() {
        int[] imageIds = getImageIds((int) exerciseIds.get(currentIndex - 1));

        Glide.with(getApplicationContext())
                .load(imageIds[stateIdle])
                .fitCenter()
                .into(exerciseImage);

        // The name is looked up by exercise id minus one, not by position in the day's list.
        nameView.setText((String) exerciseNames.get((((int) exerciseIds.get(currentIndex - 1)) - 1)));

        statusView.setText(getString(R.string.status_current_exercise) + " " + Integer.toString(currentIndex));

        if (exerciseIds != null) {
            currentReps = (int) repCounts.get(currentIndex - 1);
            counterView.setText(Integer.toString(currentReps));
        }
    }

    /**
     * Must run before initViews and computeInitialState, which read mode, percentDone, exerciseIds
     * and repCounts set here.
     */
    void readIntentState() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        bannerIndex = prefs.getInt("banner", 1);

        trainingDay = getIntent().getIntExtra("training_day", 0);

        //database initialization mode here
        dbHelper = DatabaseHelper.getInstance(this);
        database = dbHelper.getWritableDatabase();

        // The intent must carry training_mode; any value other than abs selects mode 0.
        if (getIntent().getStringExtra("training_mode").equals("abs")) {
            // Called for its side effect of seeding totalReps and recordDate from today's
            // results_abs row.
            hasTodayAbsRecord();
            model = (Exercise) getIntent().getSerializableExtra("training_model_abs");
            mode = 1;
        } else {
            loadResults();
            // The loader takes a 0-based day, so training day 1 loads entry 0.
            model = new TrainingLoader(this).loadExercise(trainingDay - 1);
            mode = 0;
        }

        exerciseIds = model.getExerciseIds();
        repCounts = model.getRepetitions();
        exerciseNames = loadExerciseNames();
        soundOff = prefs.getBoolean("sound_off", false);
    }

    /**
     * Stops the session and rep timers and recomputes totalTime from what is left, so a later
     * start continues with the right length.
     */
    void pauseWorkout() {
        actionButton.setText(getString(R.string.resumeTimerTitle));
        workoutTimer.cancel();
        workoutTimer = null;

        if (repTimer != null) {
            repTimer.cancel();
            repTimer = null;
        }

        int totalRepsLeft = 0;

        // Sums the reps from currentIndex to the last exercise. With counts 20, 25 and 30 left and
        // 5 reps done, totalRepsLeft is 70.
        for (int i = exerciseIds.size(); i >= currentIndex; i--) {
            totalRepsLeft += (int) repCounts.get(i - 1);
        }

        totalRepsLeft -= repsDone;

        // Continuing that example with restCount 2: (70 * 4 + 2 * 30) * 1000 = 340000 ms.
        totalTime = (totalRepsLeft * 4 + restCount * restSeconds) * 1000;

        // During a rest the press ends the rest early. Cancelling the animator runs its end
        // listener while paused is still true, so no countdown starts there. Then paused is
        // cleared and the session timer restarts, which begins the next prep countdown at once.
        if (animating) {
            progressAnimator.cancel();
            paused = false;
            startWorkoutTimer(totalTime + ((restCount + 1) * 5000));
        }
    }

    /**
     * Chooses the starting exercise and the number of rests, then sets totalTime from the reps
     * still to do. In mode 0, percentDone in steps of 20 resumes after the exercises already
     * saved.
     */
    void computeInitialState() {
        int tempRepCount = 0;

        if (mode == 0) {
            switch (percentDone) {
                case 0: {
                    currentIndex = 1;
                    restCount = 4;
                    break;
                }
                case 20: {
                    currentIndex = 2;
                    restCount = 3;
                    break;
                }
                case 40: {
                    currentIndex = 3;
                    restCount = 2;
                    break;
                }
                case 60: {
                    currentIndex = 4;
                    restCount = 1;
                    break;
                }
                case 80: {
                    currentIndex = 5;
                    restCount = 0;
                    break;
                }
                // A finished day (100) starts again from the first exercise with four rests.
                case 100: {
                    currentIndex = 1;
                    restCount = 4;
                    break;
                }
            }
        } else {
            currentIndex = 1;
            // In abs mode every exercise is done, and each one except the last is followed by a
            // rest.
            restCount = model.getRepetitions().size() - 1;
        }


        for (int i = repCounts.size(); i >= currentIndex; i--) {
            tempRepCount += (int) repCounts.get(i - 1);
        }

        // With percentDone 40 and the last three counts 20, 25 and 30, the sum is 75 and restCount
        // is 2, giving (300 + 60) * 1000 = 360000 ms.
        totalTime = (tempRepCount * 4 + restCount * restSeconds) * 1000;
    }

    /**
     * Shows the summary dialog for the exercises still to do, with every rep count and totalTime
     * in minutes. Any earlier dialog with the same tag is removed first.
     */
    void showSummaryDialog() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        ft.add(RestSummaryDialogFragment.newInstance(getDayExerciseNames(), getDayExerciseIcons(), repCounts, totalTime / 60000f), "dialog");
        // Commits even when the activity state has already been saved.
        ft.commitAllowingStateLoss();
    }

    /**
     * Runs the 30-second rest between exercises as a progress animation. Its listeners dim the
     * image, play the rest sound and, at the end, start the prep countdown for the exercise
     * already shown by showCurrentExercise.
     */
    public void startRestProgress() {
        statusView.setText(R.string.change_state);
        restCount -= 1;
        actionButton.setText(getString(R.string.pause_title));

        // Animates from 0 to 100 over restSeconds * 1000 ms and drives the progress indicator
        // directly.
        progressAnimator = ValueAnimator.ofInt(0, 100);
        progressAnimator.setDuration(1000 * restSeconds);
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animated setProgress overload exists only from API 24 on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    progressIndicator.setProgress(Integer.parseInt(animation.getAnimatedValue().toString()), true);
                else
                    progressIndicator.setProgress(Integer.parseInt(animation.getAnimatedValue().toString()));
            }
        });
        progressAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
                exerciseImage.setAlpha(0.4f);
                progressIndicator.setVisibility(View.VISIBLE);
                if (mediaPlayer != null && !soundOff) {
                    mediaPlayer.start();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                exerciseImage.setAlpha(1f);
                progressIndicator.setVisibility(View.INVISIBLE);

                // A rest that ended because of a pause or back navigation does not go on to a prep
                // countdown.
                if (!paused && !exiting) {
                    counterView.setVisibility(View.VISIBLE);
                    statusView.setText(getString(R.string.status_current_exercise) + " " + Integer.toString(currentIndex));
                    // The rep timer gets 4 s per rep: an exercise of 20 reps gets 80000 ms.
                    startPrepCountdown((int) repCounts.get(currentIndex - 1) * 4 * 1000);
                }

                // The rest sound is rewound so the next rest plays it from the start.
                if (mediaPlayer != null && !soundOff) {
                    mediaPlayer.seekTo(0);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // ValueAnimator.cancel() calls this and then onAnimationEnd, so the end listener's
                // paused and exiting checks decide whether a prep countdown still starts.
                animating = false;
                exerciseImage.setAlpha(1f);
                statusView.setText(getString(R.string.status_current_exercise) + " " + Integer.toString(currentIndex));
                progressIndicator.setVisibility(View.INVISIBLE);
                counterView.setVisibility(View.VISIBLE);
                if (mediaPlayer != null && !soundOff) {
                    // After stop() the player cannot simply be restarted, so it is released and a
                    // new one is created for the next rest.
                    if (mediaPlayer.isPlaying())
                        mediaPlayer.stop();
                    mediaPlayer.release();
                    createMediaPlayer();
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        progressAnimator.start();
    }

    /**
     * Toggles the rep timer: when none is running it starts one for the given length; otherwise it
     * cancels the timer and redraws the current exercise.
     */
    void startRepTimer(long millisInFuture) {
        if (repTimer == null) {
            final int[] imageIds = getImageIds((int) exerciseIds.get(currentIndex - 1));

            actionButton.setText(getString(R.string.restTimerTitle));
            repTimer = new CountDownTimer(millisInFuture, 1000) {
                // Starts at 1 so that the first tick hands 2 to handleStepTick and counts a rep
                // immediately.
                int tick = 1;

                @Override
                public void onTick(long millisUntilFinished) {
                    tick += 1;
                    if (handleStepTick(tick, imageIds))
                        tick = 0;
                }

                @Override
                public void onFinish() {
                    // Cleared first so that a later call starts a new timer instead of cancelling
                    // this one.
                    repTimer = null;

                    saveProgress();

                    // Advances to the next exercise; past the end of the list, the button handler
                    // opens the end screen.
                    currentIndex = currentIndex + 1;

                    if (currentIndex <= exerciseIds.size()) {
                        showCurrentExercise();

                        if (currentIndex <= exerciseIds.size() + 1) {
                            // The rest starts only when another exercise follows; after the last
                            // one the button offers the end screen instead.
                            startRestProgress();
                            counterView.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        actionButton.setText(getString(R.string.restartTitle));
                        timerView.setText("00 : 00");
                        return;
                    }
                }
            }.start();
        } else {
            repTimer.cancel();
            showCurrentExercise();
            repTimer = null;
        }
    }

    /**
     * Toggles the whole-session timer. Starting it also starts the prep countdown for the current
     * exercise, whose end then starts the rep timer.
     */
    void startWorkoutTimer(long millisInFuture) {
        if (workoutTimer == null) {
            // Only the reps still left count: 20 reps with 5 done gives 60 s.
            int time = ((int) repCounts.get(currentIndex - 1) - repsDone) * 4;
            startPrepCountdown(time * 1000);
            workoutTimer = new CountDownTimer(millisInFuture, 1000) {
                int tick = 1;

                @Override
                public void onTick(long millisUntilFinished) {
                    // Shows the minutes and the seconds within the minute: 125000 ms reads 02:05.
                    timerView.setText(String.format("%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
                            TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));
                    tick += 1;
                }

                @Override
                public void onFinish() {
                    // Cleared so that the next button press starts a new session timer.
                    workoutTimer = null;
                    actionButton.setText(getString(R.string.restartTitle));
                    timerView.setText("00 : 00");
                }
            }.start();
        } else {
            workoutTimer.cancel();
            workoutTimer = null;
        }
    }

    /**
     * Binds the views and the button handler, and loads the sounds. readIntentState must have run
     * first, because the handler reads exerciseIds.
     */
    void initViews() {
        Toolbar toolbar = findViewById(R.id.training_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        counterView = findViewById(R.id.main_counter);
        statusView = findViewById(R.id.training_status);
        timerView = findViewById(R.id.training_timer);
        nameView = findViewById(R.id.exercise_name);
        exerciseImage = findViewById(R.id.exercise_image);
        secondaryImage = findViewById(R.id.next_exercise_image);

        actionButton = findViewById(R.id.start_stop_button);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //show start or pause
                if (currentIndex <= exerciseIds.size()) {
                    // While a session timer exists and the workout is not paused, a press pauses;
                    // otherwise it starts or resumes.
                    if (!paused && workoutTimer != null) {
                        paused = true;
                        pauseWorkout();
                    } else {
                        paused = false;
                        // Adds 5 s for each prep countdown still to come, one per remaining
                        // exercise (restCount + 1): with 360000 ms and two rests, the timer gets
                        // 375000 ms.
                        startWorkoutTimer(totalTime + ((restCount + 1) * 5000));
                    }
                } else if (AppUtils.isRussian()) {
                    // When there are no exercises left, an ad is shown first only for the Russian
                    // locale without a purchase and only if one has loaded.
                    if (!AppUtils.isPurchased() && interstitialAd != null)
                        showInterstitialAd();
                    else
                        openEndScreen();
                } else
                    openEndScreen();
            }
        });

        progressIndicator = findViewById(R.id.training_progress);

        // The sound pool and rest player must exist before the first rest or countdown plays.
        loadSounds();
    }

    @Override
    public void onBackPressed() {
        // Set first so that the cancelled rest animator and any ad dismissal see it.
        exiting = true;

        if (workoutTimer != null) {
            workoutTimer.cancel();
            workoutTimer = null;
        }
        if (repTimer != null) {
            repTimer.cancel();
            repTimer = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (progressAnimator != null) {
            // Cancelling the animator runs its cancel and end listeners; exiting stops a new
            // countdown, and the null player skips the release there.
            progressAnimator.cancel();
        }
        if (AppUtils.isRussian()) {
            if (!AppUtils.isPurchased() && interstitialAd != null) {
                showInterstitialAd();
            } else {
                // Without an ad, the activity goes up to its parent at once.
                NavUtils.navigateUpFromSameTask(TrainingActivity.this);
            }
        } else {
            NavUtils.navigateUpFromSameTask(TrainingActivity.this);
        }
    }

    /**
     * Reads the intent and saved results, builds the views, works out where to start, shows the
     * first exercise and the summary, and loads an ad when one may be shown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_training);
        readIntentState();
        initViews();

        computeInitialState();
        showCurrentExercise();
        showSummaryDialog();

        if (!AppUtils.isPurchased() && AppUtils.isRussian())
            loadInterstitialAd();
        // Keeps the screen on while the timers run.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Frees the sound pool and any rest player that onPause or onBackPressed has not already
     * released.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (soundPool != null)
            soundPool.release();

        if (mediaPlayer != null)
            mediaPlayer.release();
    }

    /**
     * The toolbar's up arrow takes the same path as the back button, including the ad.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Pausing the activity cancels the timers but leaves their fields set. The button logic still
     * sees workoutTimer as non-null. The media player is released here and recreated in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (workoutTimer != null)
            workoutTimer.cancel();
        if (repTimer != null)
            repTimer.cancel();
        if (prepTimer != null)
            prepTimer.cancel();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Recreates the rest player that onPause released.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mediaPlayer == null)
            createMediaPlayer();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Opens a store page chosen by bannerIndex. Values other than 1 to 3 keep the default page,
     * and its View parameter matches the signature a layout onClick handler needs.
     */
    public void openBannerAppPage(View view) {
        String link = "market://details?id=com.example.loseweightin30days";

        switch (bannerIndex) {
            case 1: {
                link = "market://details?id=com.example.loseweightin30days";
                break;
            }
            case 2: {
                link = "market://details?id=com.example.buttandlegsworkout";
                break;
            }
            case 3: {
                link = "market://details?id=com.example.upperbodyworkouts";
                break;
            }
        }

        Uri uri = Uri.parse(link);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Unable to find market app", Toast.LENGTH_LONG).show();
        }
    }
}
