/*
 * Reads the bundled training.json asset, parses it with Gson into a TrainingConfig and returns
 * either the values of the first 30 exercises or one exercise by index. Each call reads and parses
 * the whole file again, and a read failure makes either method return null.
 */
package app.rallalix.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import model.Exercise;
import model.TrainingConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class TrainingLoader {

    private Context context;
    private SharedPreferences prefs;
    public TrainingLoader(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Index 0 of the result comes from the first exercise, so day n is at index n-1. With fewer
     * than 30 exercises get throws IndexOutOfBoundsException, which is not caught here; only
     * IOException leads to null.
     */
    public ArrayList loadTrainingValues() {
        ArrayList trainingValues = new ArrayList();
        com.google.gson.Gson gson = new com.google.gson.Gson();
        try {
            InputStream inputStream = context.getAssets().open("training.json");
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            String json = new String(buffer, "UTF-8");

            TrainingConfig trainingConfig = gson.fromJson(json,
                    TrainingConfig.class);
            List<Exercise> exercise = trainingConfig.getExercises();
            int day = 0;
            while (day < 30) {
                trainingValues.add(exercise.get(day).getValue());
                day++;
            }
            return trainingValues;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * day is a zero-based index into the exercises with no range check, so an index past the end
     * throws instead of returning null.
     */
    public Exercise loadExercise(int day) {
        com.google.gson.Gson gson = new com.google.gson.Gson();
        try {
            InputStream inputStream = context.getAssets().open("training.json");
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            String json = new String(buffer, "UTF-8");

            TrainingConfig trainingConfig = gson.fromJson(json,
                    TrainingConfig.class);
            List<Exercise> exercise = trainingConfig.getExercises();
            return exercise.get(day);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
