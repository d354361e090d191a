/*
 * Shows the 21 exercise rows and keeps per-row state that the activity does not: whether each row
 * is selected and its repetition count, which starts at 12. A tap on a row toggles its selection
 * and tells the listener; taps on the plus and minus buttons change the row's count and report the
 * delta, so the listener's own counts stay in step with the adapter's. Each bind reads these
 * lists, and the counter is visible only on selected rows.
 */
package com.jaldarel.rallalix.exercises_abs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jaldarel.rallalix.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ExercisesAdapter
        extends RecyclerView.Adapter {

    /**
     * Positions are adapter positions 0..20; the adapter reports a delta of +1 or -1.
     */
    public interface ExerciseActionListener {
        void onRepsChanged(int position, int delta);
        void onExerciseToggled(int position, int defaultReps);
    }

    private ExerciseActionListener listener;
    private Context context;
    private ArrayList exerciseNames;
    private ArrayList exerciseImages;
    private ArrayList exerciseDescriptions;
    /**
     * Repetition counts per position. They are kept when a row is deselected, so a reselected row
     * gets back its last count.
     */
    private ArrayList repetitions;
    /**
     * Selection flags per position, one for each entry in exerciseNames.
     */
    private ArrayList checked;

    public ExercisesAdapter(Context context, ArrayList exerciseNames,
                            ArrayList exerciseImages, ArrayList exerciseDescriptions) {

        // 21 defaults of 12, one per row, matching getItemCount.
        Integer[] defaultRepsArray = {12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12};
        List defaultRepsList = Arrays.asList(defaultRepsArray);
        repetitions = new ArrayList(defaultRepsList);

        this.context = context;
        this.exerciseNames = exerciseNames;
        this.exerciseImages = exerciseImages;
        this.exerciseDescriptions = exerciseDescriptions;
        checked = new ArrayList();
        for (int i = 0; i < exerciseNames.size(); i++) {
            checked.add(false);
        }
    }


    @Override
    public ExerciseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.item_exercise_abs, parent, false);
        return new ExerciseViewHolder(view);
    }


    public void bindItem(final ExerciseViewHolder holder, final int position) {
        // Recycling is turned off for each holder, so a row's view is not reused for another
        // position.
        holder.setIsRecyclable(false);
        holder.name.setText((CharSequence) exerciseNames.get(position));
        holder.description.setText((CharSequence) exerciseDescriptions.get(position));
        holder.image.setImageResource((int) exerciseImages.get(position));
        if ((boolean) checked.get(position)) {
            // Show reps counter for selected exercise
            holder.counterLayout.setVisibility(View.VISIBLE);
            holder.counterText.setText(String.format(context.getString(R.string.one_number_placeholder), repetitions.get(position)));
        } else {
            // INVISIBLE, unlike GONE, keeps the counter's space in the layout.
            holder.counterLayout.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ExerciseViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        // Fixed at 21, so the name, description and image lists must hold at least 21 entries.
        return 21;
    }


    public void setListener(ExerciseActionListener listener) {
        this.listener = listener;
    }


    /**
     * RecyclerView holder
     */
    public class ExerciseViewHolder
            extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        ImageView image;
        TextView name, description;
        RelativeLayout counterLayout;
        Button minusButton;
        Button plusButton;
        TextView counterText;

        public ExerciseViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.img_exercise);
            name = view.findViewById(R.id.text_exercise_name);
            description = view.findViewById(R.id.text_exercise_description);
            counterLayout = view.findViewById(R.id.reps_counter_layout);
            minusButton = view.findViewById(R.id.button_remove_rep);
            minusButton.setOnClickListener(this);
            plusButton = view.findViewById(R.id.button_add_rep);
            plusButton.setOnClickListener(this);
            counterText = view.findViewById(R.id.text_reps_counter);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // All three click targets share this handler and are told apart by view ID; each
            // branch needs a listener and a valid adapter position.
            if (view.getId() == plusButton.getId()) {
                if ((listener != null) && (getAdapterPosition() != RecyclerView.NO_POSITION)) {
                    int reps = (int) repetitions.get(getAdapterPosition());
                    reps += 1;
                    repetitions.set(getAdapterPosition(), reps);
                    listener.onRepsChanged(getAdapterPosition(), 1);
                    counterText.setText(String.format(context.getString(R.string.one_number_placeholder), reps));
                }
            } else if (view.getId() == minusButton.getId()) {
                if ((listener != null) && (getAdapterPosition() != RecyclerView.NO_POSITION)) {
                    int reps = (int) repetitions.get(getAdapterPosition());
                    // The count never drops below 1: at 1, minus changes nothing and reports
                    // nothing.
                    if (reps > 1) {
                        reps -= 1;
                        repetitions.set(getAdapterPosition(), reps);
                        listener.onRepsChanged(getAdapterPosition(), -1);
                        counterText.setText(String.format(context.getString(R.string.one_number_placeholder), reps));
                    }
                }
            } else {
                // The whole item
                if ((listener != null) && (getAdapterPosition() != RecyclerView.NO_POSITION)) {
                    // The listener is told before the flag flips and receives the row's current
                    // count, so a reselected row brings its earlier count back into the training.
                    listener.onExerciseToggled(getAdapterPosition(),
                            (int) repetitions.get(getAdapterPosition()));

                    if (!(boolean) checked.get(getAdapterPosition())) {
                        checked.set(getAdapterPosition(), true);
                    } else {
                        checked.set(getAdapterPosition(), false);
                    }
                    // Rebinding every row shows or hides the counter on the toggled row.
                    notifyDataSetChanged();
                }
            }
        }
    }
}
