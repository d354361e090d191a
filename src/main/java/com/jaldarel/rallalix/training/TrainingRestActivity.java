/*
 * Shows a rest day of the training course and marks it finished. onCreate sets up the toolbar,
 * opens the shared database and reads from the launching intent which day this is.
 * updateProgressInDB then sets that day's row in results to 100 percent and returns to the course
 * list.
 */
package com.jaldarel.rallalix.training;

import app.rallalix.util.DatabaseHelper;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jaldarel.rallalix.R;
import com.jaldarel.rallalix.training_course.TrainingCourseActivity;

public class TrainingRestActivity extends AppCompatActivity {

    private SQLiteDatabase db;
    private DatabaseHelper dbHelper;
    int day;


    private void setupToolbar(){
        Toolbar myToolbar = findViewById(R.id.my_toolbar2);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    void loadState(){
        dbHelper = DatabaseHelper.getInstance(this);
        db = dbHelper.getWritableDatabase();
        Intent i = getIntent();
        // Days are 1-based as sent by the course list; a missing extra gives 0, so the later
        // update targets day 0.
        day = i.getIntExtra("training_day", 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_training_rest);

        setupToolbar();
        loadState();

    }

    /**
     * Takes a View so it can serve as a click handler; db and day must already be set by
     * loadState.
     */
    public void updateProgressInDB(View view){
        ContentValues cv = new ContentValues();
        int percentDone = 100;
        cv.put("percent_done", percentDone);

        // Only rows whose day equals this day change; a value of 100 makes the course list draw a
        // checkmark for that day.
        db.update("results", cv, "day = " + Integer.toString(day), null);

        // Goes back to the course list after the update, clearing this screen off the stack; the
        // list reloads progress in its onResume, so the rest day shows as complete.
        Intent intent = new Intent(TrainingRestActivity.this, TrainingCourseActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

    }
}
