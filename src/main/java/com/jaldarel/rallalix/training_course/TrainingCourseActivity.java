/*
 * Shows the training course as a list of 30 days under an overall progress bar. Percent-done
 * values come from the database into dayProgress, which the adapter shares, and per-day exercise
 * counts come from the training loader. Tapping a day opens either the rest screen or the workout
 * screen with its 1-based day number. When the user comes back, onResume reloads progress,
 * recomputes the bar and redraws the list, so finished days show their new state.
 */
package com.jaldarel.rallalix.training_course;

import app.rallalix.util.AppUtils;
import app.rallalix.util.DatabaseHelper;
import app.rallalix.util.TrainingLoader;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.jaldarel.rallalix.R;
import com.jaldarel.rallalix.training.TrainingActivity;
import com.jaldarel.rallalix.training.TrainingRestActivity;
import com.jaldarel.rallalix.utils.AnimatedRecyclerView;

import java.util.ArrayList;

public class TrainingCourseActivity extends AppCompatActivity implements CourseAdapter.OnItemClickListener{

    private ArrayList dayProgress = new ArrayList();
    private ArrayList dayCounts = new ArrayList();
    private DatabaseHelper dbHelper;
    /**
     * 3000 is the total when each of the 30 days is at 100 percent.
     */
    private int maxProgress = 3000, totalProgress = 0;

    private AnimatedRecyclerView recyclerView;
    private ProgressBar progressBar;
    private CourseAdapter adapter;

    private void loadProgress(){
        // Filled in place: the adapter keeps this list.
        dayProgress.clear();
        dayProgress.addAll(dbHelper.getPercentDone());
        totalProgress = 0;
        for(int i = 0; i < dayProgress.size(); i++){
            // Each entry is cast to int, so the database must supply Integers.
            totalProgress += (int) dayProgress.get(i);
        }
    }

    private void updateProgressBar(){
        // Integer math truncates: 4 finished days give 100 * 400 / 3000 = 13.
        progressBar.setProgress(100 * totalProgress / maxProgress);
    }

    @Override
    public void onItemClick(int position) {
        Intent intent;
        // These zero-based rest-day positions are the same set CourseAdapter draws as rest cards;
        // position 3 is sent on as day 4.
        if(position == 3 || position == 7 || position == 11 || position == 15 || position == 22 || position == 27){
            //rest day
            intent = new Intent(TrainingCourseActivity.this, TrainingRestActivity.class);
        }else {
            intent = new Intent(TrainingCourseActivity.this, TrainingActivity.class);
            // Only the workout screen gets a mode; the rest screen reads the day alone.
            intent.putExtra("training_mode", "course");
        }
        intent.putExtra("training_day", position+1);
        startActivity(intent);
    }

    void initData() {
        dbHelper = DatabaseHelper.getInstance(this);
        TrainingLoader tl = new TrainingLoader(this);
        // Replaces the empty list from the declaration, so this must run before the adapter is
        // built with dayCounts.
        dayCounts = tl.loadTrainingValues();
    }

    void setupViews(){
        Toolbar myToolbar = findViewById(R.id.my_toolbar3);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setTitle("");
        CollapsingToolbarLayout collapsingToolbarLayout =  findViewById(R.id.collapsing_toolbar);
        collapsingToolbarLayout.setTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        recyclerView = findViewById(R.id.my_recycler_view);
        progressBar = findViewById(R.id.progressbar);

        Window window = getWindow();
        // This flag is needed for the status and navigation bar colors set next to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(android.R.color.transparent));
        window.setNavigationBarColor(getResources().getColor(android.R.color.transparent));
    }

    @Override
    public void onBackPressed() {
        AppUtils.logMessage("Back");
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_training);

        // Order matters: setupViews finds progressBar and initData sets dbHelper, and the two
        // calls after them use both.
        setupViews();
        initData();
        loadProgress();
        updateProgressBar();

        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new CourseAdapter(TrainingCourseActivity.this, dayProgress, dayCounts);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Progress may have changed on the screens opened from here (a workout or a rest day).
        loadProgress();
        updateProgressBar();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
