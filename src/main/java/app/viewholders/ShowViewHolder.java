/*
 * Caches the views of one show row so the adapter can bind them. The accessors drop the get prefix
 * and return the live views, so anything set through them stays when the holder is reused for
 * another show.
 */
package app.viewholders;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brimenia.myaccount.R;

/**
 * One show of the shows list (layout show_item): its date block, two rows of badges, its title
 * and location, and its three action buttons. The adapter passes its activity, which the holder
 * does not need.
 */
public class ShowViewHolder extends RecyclerView.ViewHolder {
    private TextView month, day, dates, title, location;
    /**
     * The badge rows are separate layouts, so each can be filled or hidden on its own.
     */
    private LinearLayout firstRow, secondRow;
    /**
     * No listeners are set here; each bind must set all three, or a reused row keeps the handlers
     * of the previous show.
     */
    private Button directionsButton, showUrlButton, addToCalendarButton;

    public ShowViewHolder(Activity activity, @NonNull View itemView) {
        super(itemView);

        // For an id absent from the inflated layout findViewById gives null, and that accessor
        // then returns null too.
        month = itemView.findViewById(R.id.month);
        day = itemView.findViewById(R.id.day);
        dates = itemView.findViewById(R.id.dates);
        firstRow = itemView.findViewById(R.id.first_row);
        secondRow = itemView.findViewById(R.id.second_row);
        title = itemView.findViewById(R.id.title);
        location = itemView.findViewById(R.id.location);
        directionsButton = itemView.findViewById(R.id.directions_button);
        showUrlButton = itemView.findViewById(R.id.show_url_button);
        addToCalendarButton = itemView.findViewById(R.id.add_to_calendar_button);
    }

    public TextView month() { return month; }

    public TextView day() { return day; }

    public TextView dates() { return dates; }

    public LinearLayout firstRow() { return firstRow; }

    public LinearLayout secondRow() { return secondRow; }

    public TextView title() { return title; }

    public TextView location() { return location; }

    public Button directionsButton() { return directionsButton; }

    public Button showUrlButton() { return showUrlButton; }

    public Button addToCalendarButton() { return addToCalendarButton; }
}
