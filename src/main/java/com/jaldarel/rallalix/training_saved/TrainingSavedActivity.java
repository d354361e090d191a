/*
 * Reads every row of custom_trainings_config into three parallel lists: names, previews and
 * configurations. The inner SavedAdapter reads those lists straight from the activity, so
 * loadSavedTrainings must run before the adapter is set, and again after any delete. A tap parses
 * the row's JSON into an Exercise and keeps it in pendingTraining. If an interstitial has loaded,
 * it is shown first, and openTraining runs once it is dismissed or fails to show. Otherwise
 * openTraining runs at once and starts TrainingActivity in abs mode with that Exercise.
 */
package com.jaldarel.rallalix.training_saved;

import app.rallalix.util.AppUtils;
import app.rallalix.util.DatabaseHelper;
import model.Exercise;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.jaldarel.rallalix.R;
import com.jaldarel.rallalix.training.TrainingActivity;
import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.interstitial.InterstitialAd;
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader;

import java.util.ArrayList;

/**
 * The custom trainings saved on the exercises screen (custom_trainings_config): name and preview of
 * each. A tap starts one the way the exercises screen does; the delete button removes it. When no
 * ad was shown on the way here ("is_ad_showed"), one may be shown before the training starts.
 */
public class TrainingSavedActivity extends AppCompatActivity {

    private DatabaseHelper dbHelper;
    private RecyclerView savedRecycler;
    /**
     * Parallel to previews and configurations: index i of each list is row i of the cursor.
     */
    private ArrayList names = new ArrayList<String>();
    private ArrayList previews = new ArrayList<Integer>();
    private ArrayList configurations = new ArrayList<String>();
    /**
     * Stays null until the loader reports success, and is set back to null after the ad is
     * dismissed, so each loaded ad is shown at most once.
     */
    private InterstitialAd interstitialAd = null;
    /**
     * Holds the tapped training while the ad is on screen, so openTraining can send it when the ad
     * ends.
     */
    private Exercise pendingTraining;

    /**
     * Clears before reading, so calling it again after a delete rebuilds the lists rather than
     * appending duplicates.
     */
    private void loadSavedTrainings() {
        names.clear();
        previews.clear();
        configurations.clear();
        Cursor cursor = dbHelper.getReadableDatabase().query("custom_trainings_config",
                null, null, null, null, null, null);
        // An empty table makes moveToFirst false. The lists then stay empty and the screen shows
        // no rows.
        if (cursor.moveToFirst()) {
            int nameIndex = cursor.getColumnIndex("name");
            int previewIndex = cursor.getColumnIndex("preview");
            int configIndex = cursor.getColumnIndex("configuration");
            do {
                names.add(cursor.getString(nameIndex));
                previews.add(cursor.getInt(previewIndex));
                configurations.add(cursor.getString(configIndex));
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Asynchronous. If the load fails, or a tap comes before it finishes, interstitialAd is still
     * null and startTraining opens the training directly.
     */
    private void loadInterstitialAd() {
        InterstitialAdLoader adLoader = new InterstitialAdLoader(this);
        adLoader.setAdLoadListener(new InterstitialAdLoadListener() {
            @Override
            public void onAdLoaded(InterstitialAd interstitial) {
                interstitialAd = interstitial;
            }

            @Override
            public void onAdFailedToLoad(AdRequestError error) {
            }
        });
        adLoader.loadAd(new AdRequestConfiguration.Builder("YOUR_AD_UNIT_ID").build());
    }

    private void startTraining(int position) {
        // Gson fills exerciseIds and repetitions from the stored JSON. For example,
        // {"exerciseIds":[1],"repetitions":[12]} gives one exercise of 12 reps.
        pendingTraining = new Gson().fromJson((String) configurations.get(position), Exercise.class);
        // The same purchase and locale checks as in onCreate are made again here, so a loaded ad
        // is only shown while they still hold.
        if (AppUtils.isRussian() && !AppUtils.isPurchased() && interstitialAd != null) {
            interstitialAd.setAdEventListener(new InterstitialAdEventListener() {
                @Override
                public void onAdShown() {
                }

                @Override
                public void onAdFailedToShow(AdError adError) {
                    // Sends a failed show down the dismiss path, so the training still opens when
                    // the ad cannot be displayed.
                    onAdDismissed();
                }

                @Override
                public void onAdDismissed() {
                    // Detaches the listener and drops the ad before leaving, so a second tap opens
                    // the training without another ad.
                    interstitialAd.setAdEventListener(null);
                    interstitialAd = null;
                    openTraining();
                }

                @Override
                public void onAdClicked() {
                }

                @Override
                public void onAdImpression(ImpressionData impressionData) {
                }
            });
            interstitialAd.show(this);
        } else {
            openTraining();
        }
    }

    private void openTraining() {
        Intent startTraining = new Intent(this, TrainingActivity.class);
        // The "abs" mode tells TrainingActivity to take its exercises from the training_model_abs
        // extra. Exercise is Serializable, so it travels as a serializable extra.
        startTraining.putExtra("training_mode", "abs");
        startTraining.putExtra("training_model_abs", pendingTraining);
        startActivity(startTraining);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_training_saved);
        Toolbar toolbar = findViewById(R.id.saved_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.saved_trainings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        dbHelper = DatabaseHelper.getInstance(this);
        loadSavedTrainings();
        savedRecycler = findViewById(R.id.saved_recycler);
        savedRecycler.setLayoutManager(new LinearLayoutManager(this));
        savedRecycler.setAdapter(new SavedAdapter());

        // A missing extra counts as no ad shown, so a caller that omits it lets the screen request
        // one.
        boolean adShowed = getIntent().getBooleanExtra("is_ad_showed", false);
        if (!adShowed && !AppUtils.isPurchased() && AppUtils.isRussian()) {
            loadInterstitialAd();
        }
    }

    class SavedAdapter extends RecyclerView.Adapter<SavedAdapter.SavedHolder> {

        @Override
        public SavedHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SavedHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_saved_training, parent, false));
        }

        @Override
        public void onBindViewHolder(SavedHolder holder, int position) {
            holder.name.setText((String) names.get(position));
            holder.preview.setImageResource((int) previews.get(position));
        }

        @Override
        public int getItemCount() {
            return names.size();
        }

        class SavedHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            TextView name;
            ImageView preview;
            Button delete;

            SavedHolder(View view) {
                super(view);
                name = view.findViewById(R.id.saved_name);
                preview = view.findViewById(R.id.saved_preview);
                delete = view.findViewById(R.id.saved_delete);
                delete.setOnClickListener(this);
                view.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // NO_POSITION occurs while the adapter is being refreshed, for example just after
                // a delete. The click is then ignored instead of indexing the lists.
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                if (view == delete) {
                    // Deletes by name and then reloads the whole table. notifyDataSetChanged
                    // redraws every row, because positions after the removed one shift.
                    dbHelper.deleteCustomTraining((String) names.get(position));
                    loadSavedTrainings();
                    notifyDataSetChanged();
                } else {
                    startTraining(position);
                }
            }
        }
    }
}
