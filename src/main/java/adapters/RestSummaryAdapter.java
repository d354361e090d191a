/*
 * Binds the exercises still to do into item_rest_summary rows. The three lists are held by
 * reference, not copied, so they must stay in step with the caller. Row count comes from names, so
 * icons needs at least that many entries, and counts needs at least as many as names.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jaldarel.rallalix.R;

import java.util.ArrayList;

/**
 * Rows of the workout summary: icon, name and reps of each exercise still to do. Names and icons
 * hold the remaining exercises only, counts the whole day, so the counts are read from their end.
 */
public class RestSummaryAdapter extends RecyclerView.Adapter<RestSummaryAdapter.RowHolder> {

    private Context context;
    private ArrayList names;
    private ArrayList icons;
    private ArrayList counts;

    public RestSummaryAdapter(Context context, ArrayList names, ArrayList icons, ArrayList counts) {
        this.context = context;
        this.names = names;
        this.icons = icons;
        this.counts = counts;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(R.layout.item_rest_summary, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        holder.icon.setImageResource((int) icons.get(position));
        holder.name.setText((String) names.get(position));
        // Because counts is read from its end, the index is never negative while counts is at
        // least as long as names. For example, counts [10,12,14,16,18] with four names left gives
        // row 0 the index 5 - 4 + 0 = 1, so it shows 12.
        holder.reps.setText(String.format(context.getString(R.string.one_number_placeholder),
                counts.get(counts.size() - names.size() + position)));
    }

    @Override
    public int getItemCount() {
        return names.size();
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name;
        TextView reps;

        RowHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.summary_icon);
            name = view.findViewById(R.id.summary_name);
            reps = view.findViewById(R.id.summary_reps);
        }
    }
}
