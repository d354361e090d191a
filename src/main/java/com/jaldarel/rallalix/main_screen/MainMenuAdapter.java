/*
 * Feeds the main screen's list with exactly two fixed rows, filling each row's icon, title,
 * subtitle and action label from resources according to its position. Row taps are passed on as a
 * position to one ItemClickListener, which MainActivity registers.
 */
package com.jaldarel.rallalix.main_screen;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jaldarel.rallalix.R;

public class MainMenuAdapter extends RecyclerView.Adapter {

    /**
     * Stays null until setItemClickListener is called, and taps are ignored until then.
     */
    private ItemClickListener listener;
    /**
     * The constructor's context, used in bindItem to resolve strings.
     */
    private Context context;

    public void setItemClickListener(ItemClickListener itemClickListener){
        listener = itemClickListener;
    }

    /**
     * Looks up the four views once per row and makes the whole row clickable, not only the action
     * label.
     */
    public class MenuViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView icon;
        TextView title;
        TextView subtitle;
        TextView actionButton;

        public MenuViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.menu_item_icon);
            title = itemView.findViewById(R.id.menu_item_title);
            subtitle = itemView.findViewById(R.id.menu_item_subtitle);
            actionButton = itemView.findViewById(R.id.menu_action_button);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (listener != null){
                // Reports the holder's current adapter position, which MainActivity maps to a
                // screen.
                listener.onItemClick(getAdapterPosition());
            }
        }
    }

    public interface ItemClickListener{
        void onItemClick(int position);
    }

    public MainMenuAdapter(Context context){ // constructor
        this.context = context;
    }

    @Override
    public MenuViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {  //инфлэйтит разметку
        Context context = viewGroup.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View itemView = inflater.inflate(R.layout.menu_item, viewGroup, false);

        MenuViewHolder holder = new MenuViewHolder(itemView);
        return holder;
    }

    public void bindItem(MenuViewHolder holder, int position){
        // Reuse is turned off because case 0 never sets the action label's text. A holder reused
        // from row 1 for row 0 would otherwise keep row 1's label.
        holder.setIsRecyclable(false);  //отключить переиспользование

        switch(position){
            case 0:
                holder.title.setText(context.getString(R.string.attack_timer));
                holder.subtitle.setText(context.getString(R.string.attack_timer_desc));
                holder.icon.setImageResource(R.drawable.timer_icon);
                holder.actionButton.setBackgroundResource(R.drawable.rounded_greeb_button);
                break;
            case 1:
                holder.title.setText(context.getString(R.string.abs_exercises));
                holder.subtitle.setText(context.getString(R.string.abs_exercises_desc));
                holder.icon.setImageResource(R.drawable.posters);
                holder.actionButton.setBackgroundResource(R.drawable.rounded_red_button);
                holder.actionButton.setText(context.getString(R.string.exercises_list));
                break;
        }
    }

    @Override     //биндинг
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The adapter is declared with a raw type, so a cast is needed. It holds because
        // onCreateViewHolder only creates MenuViewHolder.
        MenuViewHolder holder = (MenuViewHolder) viewHolder;
        bindItem(holder, position);
    }

    @Override
    public int getItemCount() {
        // This must match the cases in bindItem and in MainActivity.onItemClick.
        return 2;
    }
}
