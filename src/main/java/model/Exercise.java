package model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A training: exercise ids (1 to 21) and the repetitions of each, as two parallel lists. A course
 * day from training.json also carries its total reps as value. Read and written by Gson, and sent
 * between screens as an intent extra.
 */
public class Exercise implements Serializable {

    private ArrayList<Integer> exerciseIds;
    private ArrayList<Integer> repetitions;
    private int value;

    public ArrayList<Integer> getExerciseIds() {
        return exerciseIds;
    }

    public void setExerciseIds(ArrayList<Integer> exerciseIds) {
        this.exerciseIds = exerciseIds;
    }

    public ArrayList<Integer> getRepetitions() {
        return repetitions;
    }

    public void setRepetitions(ArrayList<Integer> repetitions) {
        this.repetitions = repetitions;
    }

    public int getValue() {
        return value;
    }
}
