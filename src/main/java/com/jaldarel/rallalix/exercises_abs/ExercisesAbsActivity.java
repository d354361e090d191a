/*
 * Lets the user pick abs exercises from a fixed list of 21, set repetitions for each, and start or
 * save a workout from that selection. Names, descriptions and images are loaded into parallel
 * lists that the adapter shows, and the adapter reports taps back through onExerciseToggled and
 * onRepsChanged, which keep trainingModel's ID and repetition lists in step. The start button
 * opens a dialog that either starts TrainingActivity directly or first saves the selection as a
 * named custom training in the database. Going back, opening saved trainings and starting a
 * workout can each be preceded by an interstitial ad, with pendingAction recording which of the
 * three to run once the ad closes.
 */
package com.jaldarel.rallalix.exercises_abs;

import app.rallalix.util.AppUtils;
import app.rallalix.util.DatabaseHelper;
import model.Exercise;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.jaldarel.rallalix.R;
import com.jaldarel.rallalix.training.TrainingActivity;
import com.jaldarel.rallalix.training_saved.TrainingSavedActivity;
import com.jaldarel.rallalix.utils.AnimatedRecyclerView;
import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.interstitial.InterstitialAd;
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ExercisesAbsActivity
        extends AppCompatActivity
        implements ExercisesAdapter.ExerciseActionListener {

    private AnimatedRecyclerView exercisesRecycler;
    private ExercisesAdapter adapter;

    /**
     * Parallel lists indexed by adapter position 0..20; the adapter always shows 21 rows, so each
     * list needs 21 entries in the same order.
     */
    private ArrayList exerciseNames;
    private ArrayList exerciseDescriptions;
    private ArrayList exerciseImages;
    /**
     * Image of the exercise most recently added to the selection; removing exercises does not
     * reset it, and it is stored with a saved custom training.
     */
    private int selectedImageRes;
    /**
     * Holds the current selection as two parallel lists: exercise IDs in the order they were
     * selected, and the repetition count at the same index.
     */
    private Exercise trainingModel;

    private SharedPreferences preferences;

    private InterstitialAd interstitialAd = null;
    private InterstitialAdLoader adLoader = null;
    private int trainingType = 1;
    /**
     * Adapter positions start at 0 but exercise IDs start at 1, so position 4 maps to ID 5.
     */
    private int idOffset = 1;
    /**
     * Set before an ad is shown so that onAdDismissed knows whether to go back, open saved
     * trainings or start the workout.
     */
    private int pendingAction;  // See actions below
    private final int backAction = 0;
    private final int savedAction = 1;
    private final int trainingAction = 2;

    private boolean adShown = false;  // whether an ad was shown before opening saved trainings

    private void loadExerciseData() {
        List exerNames = Arrays.asList(
                getString(R.string.ex_a1),
                getString(R.string.ex_a2),
                getString(R.string.ex_a3),
                getString(R.string.ex_a4),
                getString(R.string.ex_a5),
                getString(R.string.ex_a6),
                getString(R.string.ex_a7),
                getString(R.string.ex_a8),
                getString(R.string.ex_a9),
                getString(R.string.ex_a10),
                getString(R.string.ex_a11),
                getString(R.string.ex_a12),
                getString(R.string.ex_a13),
                getString(R.string.ex_a14),
                getString(R.string.ex_a15),
                getString(R.string.ex_a16),
                getString(R.string.ex_a17),
                getString(R.string.ex_a18),
                getString(R.string.ex_a19),
                getString(R.string.ex_a20),
                getString(R.string.ex_a21)
        );
        // Copied into an ArrayList because Arrays.asList returns a fixed-size list.
        exerciseNames = new ArrayList(exerNames);

        List exerDescriptions = Arrays.asList(
                getString(R.string.ex_a1_desc),
                getString(R.string.ex_a2_desc),
                getString(R.string.ex_a3_desc),
                getString(R.string.ex_a4_desc),
                getString(R.string.ex_a5_desc),
                getString(R.string.ex_a6_desc),
                getString(R.string.ex_a7_desc),
                getString(R.string.ex_a8_desc),
                getString(R.string.ex_a9_desc),
                getString(R.string.ex_a10_desc),
                getString(R.string.ex_a11_desc),
                getString(R.string.ex_a12_desc),
                getString(R.string.ex_a13_desc),
                getString(R.string.ex_a14_desc),
                getString(R.string.ex_a15_desc),
                getString(R.string.ex_a16_desc),
                getString(R.string.ex_a17_desc),
                getString(R.string.ex_a18_desc),
                getString(R.string.ex_a19_desc),
                getString(R.string.ex_a20_desc),
                getString(R.string.ex_a21_desc)
        );
        exerciseDescriptions = new ArrayList(exerDescriptions);

        List exerImages = Arrays.asList(
                R.drawable.ex_a1,
                R.drawable.ex_a2,
                R.drawable.ex_a3,
                R.drawable.ex_a4,
                R.drawable.ex_a5,
                R.drawable.ex_a6,
                R.drawable.ex_a7,
                R.drawable.ex_a8,
                R.drawable.ex_a9,
                R.drawable.ex_a10,
                R.drawable.ex_a11,
                R.drawable.ex_a12,
                R.drawable.ex_a13,
                R.drawable.ex_a14,
                R.drawable.ex_a15,
                R.drawable.ex_a16,
                R.drawable.ex_a17,
                R.drawable.ex_a18,
                R.drawable.ex_a19,
                R.drawable.ex_a20,
                R.drawable.ex_a21
        );
        exerciseImages = new ArrayList(exerImages);

        // Both lists start empty; onExerciseToggled and onRepsChanged fill them, so they must
        // exist before the first tap.
        trainingModel = new Exercise();
        trainingModel.setExerciseIds(new ArrayList());
        trainingModel.setRepetitions(new ArrayList());

        // Read later by showCustomNameDialog for the custom training counter.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
    }

    private void setupViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");  // Don't show the default toolbar name
        CollapsingToolbarLayout collapsingToolbar = findViewById(R.id.collapsing_toolbar);
        collapsingToolbar.setTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        exercisesRecycler = findViewById(R.id.exercises_recycler);

        FloatingActionButton startTrainingBtn = findViewById(R.id.fab_start_training);
        startTrainingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The options dialog opens only when at least one exercise is selected; otherwise
                // a snackbar asks the user to select one.
                if (trainingModel.getExerciseIds().size() > 0) {
                    showStartOptionsDialog();
                } else {
                    Snackbar.make(view, getString(R.string.select_at_least_one), Snackbar.LENGTH_LONG).show();
                }
            }
        });

        // Lets the window draw behind transparent status and navigation bars.
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(android.R.color.transparent));
        window.setNavigationBarColor(getResources().getColor(android.R.color.transparent));
    }


    private void showAdThenStartTraining() {
        // Set first so that, if an ad is shown, onAdDismissed starts the workout. An ad appears
        // only when AppUtils reports Russian, nothing is purchased and an ad has loaded; in every
        // other case the workout starts at once.
        pendingAction = trainingAction;
        if (AppUtils.isRussian())  {
            if (!AppUtils.isPurchased() && (interstitialAd != null)) {
                showInterstitialAd();
            } else {
                startTraining();
            }
        } else {
            // Start workout without ad
            startTraining();
        }
    }


    private void loadInterstitialAd() {

        // Runs only from onCreate, so at most one ad is loaded per activity instance. A failed
        // load leaves interstitialAd null, which makes every caller skip the ad.
        adLoader = new InterstitialAdLoader(this);
        adLoader.setAdLoadListener(new InterstitialAdLoadListener() {
            @Override
            public void onAdLoaded(InterstitialAd interstitial) {
                interstitialAd = interstitial;
            }

            @Override
            public void onAdFailedToLoad(AdRequestError error) {
            }
        });

        if (adLoader != null) {
            final AdRequestConfiguration adRequestConfiguration =
                    new AdRequestConfiguration.Builder("YOUR_AD_UNIT_ID").build();
            adLoader.loadAd(adRequestConfiguration);
        }

    }

    private void saveCustomTraining(String name) {
        // Saves the selection as Gson JSON of trainingModel, together with the name, trainingType
        // and selectedImageRes, as it stands at the moment of saving.
        Gson gson = new Gson();

        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(this);
        databaseHelper.createCustomTrainingsTable();
        databaseHelper.insertCustomTraining(name, trainingType, selectedImageRes,
                gson.toJson(trainingModel));
    }


    /**
     * Callers must check that interstitialAd is non-null first. The follow-up action runs from
     * onAdDismissed, which an ad that fails to show calls too, so the pending action always runs.
     */
    private void showInterstitialAd() {
        interstitialAd.setAdEventListener(new InterstitialAdEventListener() {
            @Override
            public void onAdShown() {
            }

            @Override
            public void onAdFailedToShow(AdError adError) {
                onAdDismissed();
            }

            @Override
            public void onAdDismissed() {
                // Clean resources after Ad dismissed
                if (interstitialAd != null) {
                    // Clearing interstitialAd makes later actions in this activity skip the ad,
                    // because no new ad is loaded after onCreate.
                    interstitialAd.setAdEventListener(null);
                    interstitialAd = null;
                }
                switch (pendingAction) {
                    case backAction:
                        NavUtils.navigateUpFromSameTask(ExercisesAbsActivity.this);
                        break;
                    case savedAction:
                        openSavedTrainings();
                        break;
                    case trainingAction:
                        startTraining();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onAdClicked() {
            }

            @Override
            public void onAdImpression(ImpressionData impressionData) {
            }
        });
        interstitialAd.show(this);
    }

    private void startTraining() {
        // Hands trainingModel to TrainingActivity with the mode set to abs; this putExtra overload
        // needs Exercise to be Parcelable or Serializable.
        Intent startTraining = new Intent(this, TrainingActivity.class);
        startTraining.putExtra("training_mode", "abs");
        startTraining.putExtra("training_model_abs", trainingModel);
        startActivity(startTraining);
    }


    @Override
    public void onRepsChanged(int exPosition, int repsDelta) {
        // Finds the exercise's slot in the selection by its ID and adds the delta there. Example:
        // position 4 gives ID 5; with IDs [5, 2] and repetitions [12, 15], a delta of +1 turns 12
        // into 13. The adapter shows the counter buttons only for selected rows, so the ID is
        // expected to be in the list.
        int exID = exPosition + idOffset;
        int reps = trainingModel.getRepetitions().get(trainingModel.getExerciseIds().indexOf(exID));
        trainingModel.getRepetitions().set(trainingModel.getExerciseIds().indexOf(exID), reps + repsDelta);
    }


    public void openSavedTrainings() {
        Intent savedTrainingsIntent = new Intent(this, TrainingSavedActivity.class);
        // TrainingSavedActivity receives, as is_ad_showed, whether an ad preceded it.
        savedTrainingsIntent.putExtra("is_ad_showed", adShown);
        startActivity(savedTrainingsIntent);
    }

    @Override
    public void onExerciseToggled(int exercisePosition, int defaultReps) {
        // Selecting appends the ID and its count to the end of both lists, and deselecting deletes
        // the same index from both. Repetitions are removed first because the index comes from the
        // ID list, which would no longer contain the ID once it was removed. Example: with IDs [5,
        // 2] and repetitions [12, 15], toggling position 1 (ID 2) leaves [5] and [12].
        int exID = exercisePosition + idOffset;
        if (trainingModel.getExerciseIds().contains(exID)) {
            trainingModel.getRepetitions().remove(trainingModel.getExerciseIds().indexOf(exID));
            trainingModel.getExerciseIds().remove(trainingModel.getExerciseIds().indexOf(exID));
        } else {
            trainingModel.getExerciseIds().add(exID);
            trainingModel.getRepetitions().add(defaultReps);
            selectedImageRes = (int) exerciseImages.get(exercisePosition);
        }
    }


    @Override
    public void onBackPressed() {
        // Recorded before a possible ad so that onAdDismissed navigates up.
        pendingAction = backAction;
        if (AppUtils.isRussian()) {
            if (!AppUtils.isPurchased() && interstitialAd != null) {
                showInterstitialAd();
            } else {
                NavUtils.navigateUpFromSameTask(this);
            }
        } else {
            NavUtils.navigateUpFromSameTask(this);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exercises_abs);
        // setupViews must run first because it looks up exercisesRecycler, and loadExerciseData
        // must run before the adapter is built because it fills the lists passed to it.
        setupViews();

        loadExerciseData();
        exercisesRecycler.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        exercisesRecycler.setLayoutManager(layoutManager);
        adapter = new ExercisesAdapter(this, exerciseNames, exerciseImages, exerciseDescriptions);
        exercisesRecycler.setAdapter(adapter);
        // This activity becomes the adapter's listener and receives changes to the selection and
        // to the repetition counts.
        adapter.setListener(this);

        // An ad is requested only when it could be shown; otherwise interstitialAd stays null and
        // each ad check falls through.
        if (!AppUtils.isPurchased() && AppUtils.isRussian()) {
            loadInterstitialAd();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow takes the same ad-then-navigate path as the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    public void onSavedTrainingsClicked(View view) {
        if (AppUtils.isRussian()) {
            if (!AppUtils.isPurchased() && (interstitialAd != null)) {
                pendingAction = savedAction;
                showInterstitialAd();
                // adShown is set after show() returns; the saved trainings screen is opened later,
                // from onAdDismissed.
                adShown = true;
            } else {
                openSavedTrainings();
            }
        } else {
            openSavedTrainings();
        }
    }


    public void showStartOptionsDialog() {

        // Positive starts the workout without saving, neutral asks for a name, saves and then
        // starts, and negative only closes the dialog.
        new MaterialDialog.Builder(this)
                .title(R.string.start_options)
                .titleColorRes(R.color.textColorPrimary)
                .positiveText(R.string.start_without_saving)
                .positiveColorRes(R.color.text_color_secondary)
                .neutralText(R.string.custom_name)
                .neutralColorRes(R.color.textColorPrimary)
                .negativeText(R.string.cancel)
                .negativeColorRes(R.color.textColorPrimary)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        showAdThenStartTraining();
                    }
                })
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        showCustomNameDialog();
                    }
                })
                .show();
    }


    public void showCustomNameDialog() {
        new MaterialDialog.Builder(this)
                .title(R.string.title_custom_training)
                .positiveText(R.string.save_training)
                .negativeText(R.string.cancel)
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input("", "", new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        // A name that is not empty is saved as typed. An empty one gets a numbered
                        // default: with a stored counter of 0, the name is the
                        // custom_training_name string followed by " 1", and the stored counter
                        // becomes 1.
                        if (!input.toString().equals("")) {
                            saveCustomTraining(input.toString());
                        } else {
                            // Custom training counter for use in the custom training name
                            int counter = preferences.getInt("custom_training_counter", 0);
                            counter += 1;
                            saveCustomTraining(getString(R.string.custom_training_name) + " " + Integer.toString(counter));
                            // The counter is written only after the save, and only for unnamed
                            // trainings, so typed names do not advance the numbering.
                            preferences.edit().putInt("custom_training_counter", counter).apply();
                        }
                        // In both naming branches the training is saved before the workout starts.
                        showAdThenStartTraining();
                    }
                }).show();
    }
}
