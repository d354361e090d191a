package model;

import java.util.List;

/**
 * The 30-day course as Gson reads it from assets/training.json: one Exercise per day.
 */
public class TrainingConfig {

    private List<Exercise> exercises;

    public List<Exercise> getExercises() {
        return exercises;
    }
}
