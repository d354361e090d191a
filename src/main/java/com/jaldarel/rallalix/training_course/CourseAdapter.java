/*
 * Binds the 30 rows of the training course list, one card per day, from a list of percent-done
 * values and a list of exercise counts, both read by row position. Each bind picks one of three
 * looks: a finished day with a checkmark, a rest day with the logo and no duration, or a regular
 * day with its progress ring and estimated minutes. Clicks go through the view holder to the
 * listener set with setOnItemClickListener, which receives the row position.
 */
package com.jaldarel.rallalix.training_course;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.natasa.progressviews.CircleProgressBar;
import com.jaldarel.rallalix.R;

import java.util.ArrayList;

public class CourseAdapter extends RecyclerView.Adapter {
    private Context context;
    private ArrayList progressList;
    private ArrayList exerciseCounts;
    private OnItemClickListener listener;
    private int highlightColor;

    public CourseAdapter(Context context, ArrayList list, ArrayList exerciseCounts) {
        this.context = context;
        progressList = list;
        this.exerciseCounts = exerciseCounts;
    }

    @Override
    public CourseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new View
        View cardView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.my_training_card, parent, false);
        CourseViewHolder evh = new CourseViewHolder(cardView);
        highlightColor = context.getResources().getColor(R.color.colorAccent);
        return evh;
    }

    public void bindItem(CourseViewHolder holder, int position) {
        // bindItem only hides views and never shows them again, so a reused holder would carry
        // hidden parts into another row; turning off recycling avoids that.
        holder.setIsRecyclable(false);
        // Titles are 1-based: position 0 reads as the training_day text followed by 1.
        holder.title.setText(context.getString(R.string.training_day) + " " + Integer.toString(position + 1));
        holder.progressBar.setTextColor(context.getResources().getColor(R.color.colorPrimaryText));
        holder.progressBar.setText(progressList.get(position) + "%");
        holder.progressBar.setTextSize(34);
        // Entries must be Integers for these casts to unbox, and both lists need at least 30
        // entries because positions run up to 29.
        holder.progressBar.setProgress((int) progressList.get(position));

        if ((int) progressList.get(position) == 0)
            holder.progressBar.setVisibility(View.INVISIBLE);

        // Estimated minutes are 180 seconds plus 4 per exercise, divided by 60 and rounded: 30
        // exercises give 300 / 60 = 5, and 20 give 260 / 60 = 4.33, shown as 4.
        float minutesOfExercise = Math.round((180 + 4 * (int) exerciseCounts.get(position)) / 60f);
        holder.duration.setText(String.format(context.getString(R.string.mins), (int)minutesOfExercise));

        // A finished day is checked first, so a rest day at 100 percent gets the checkmark and
        // keeps its duration and badge visible.
        if ((int) progressList.get(position) == 100){
            holder.progressBar.setVisibility(View.INVISIBLE);
            holder.icon.setImageResource(R.drawable.full_checkmark);
        }

        else if(position == 3 || position == 7 || position == 11 || position == 15 || position == 22 || position == 27) {
            holder.progressBar.setVisibility(View.INVISIBLE);
            holder.duration.setVisibility(View.INVISIBLE);
            holder.badge.setVisibility(View.INVISIBLE);
            holder.icon.setImageResource(R.drawable.logo_transparent);

        }

    }

    public void setOnItemClickListener(OnItemClickListener clickListener) {
        listener = clickListener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((CourseViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        // Fixed at 30 days whatever the list sizes, which is why both lists must cover every
        // position.
        return 30;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public class CourseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        CircleProgressBar progressBar;
        ImageView icon;
        TextView title;
        TextView duration;
        ImageView badge;

        public CourseViewHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.card_progressbar);
            icon = itemView.findViewById(R.id.icon);
            title = itemView.findViewById(R.id.title);
            duration = itemView.findViewById(R.id.duration);
            badge = itemView.findViewById(R.id.daybadge);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // The listener field is read at click time, so a listener set after the holder was
                // created still receives clicks.
                listener.onItemClick(getAdapterPosition());
            }
        }
    }
}
