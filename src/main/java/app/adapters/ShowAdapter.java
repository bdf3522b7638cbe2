/*
 * Shows a list of shows, each row with its dates, badges, title and location, plus buttons for
 * directions, the show's web page and adding the show to the device calendar. Binding parses the
 * server's UTC timestamps, lays out badges in up to two rows, and wires the three buttons with the
 * bound position. The calendar button first records the tapped index, then goes through
 * checkCalendarPermission, which asks for WRITE_CALENDAR through the fragment. The callback calls
 * addToCalendar right away only when the permission is already granted.
 */
package app.adapters;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import androidx.browser.customtabs.CustomTabsIntent;

import app.callbacks.PermissionCallback;
import app.viewholders.ShowViewHolder;

import com.brimenia.myaccount.R;
import com.brimenia.myaccount.helpers.AppHelper;
import com.brimenia.myaccount.helpers.EventLogger;
import com.brimenia.myaccount.helpers.CustomTabsHelper;
import com.brimenia.myaccount.models.home.ShowModel;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Adapter that lists shows with their dates, badges, directions, link and calendar actions
 */
public class ShowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Holds the caller's list itself; the constructor replaces this initial empty list.
     */
    private List<ShowModel> shows = new ArrayList<>();
    private Activity activity;
    /**
     * The permission request and the rationale check go through this fragment, so the permission
     * result is delivered to that fragment.
     */
    private Fragment fragment;
    /**
     * Index of the last show whose calendar button was tapped; it is 0 until a tap happens.
     */
    private int selectedIndex = 0;

    public ShowAdapter(Fragment fragment, Activity activity, List<ShowModel> shows) {
        this.shows = shows;
        this.activity = activity;
        this.fragment = fragment;
    }

    private void openDirections(int position, View view) {
        EventLogger.logEvent("ShowsAdapter", "show_directions");
        // Opens the directions URL with ACTION_VIEW, letting the system choose an app that handles
        // it.
        Intent openDirections = new Intent(Intent.ACTION_VIEW, Uri.parse(this.shows.get(position).getDirectionsUrl()));
        this.activity.startActivity(openDirections);
    }

    /**
     * Logs the tap, then opens the show's web page through CustomTabsHelper using the primary color.
     */
    private void openShowUrl(int position, View view) {
        EventLogger.logEvent("ShowsAdapter", "show_url");
        final int backgroundColor = this.activity.getResources().getColor(R.color.colorPrimary);

        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setToolbarColor(backgroundColor);
        builder.setShowTitle(true);

        CustomTabsHelper.openCustomTab(this.activity, builder.build(), Uri.parse(this.shows.get(position).getShowUrl()), null);
    }

    private void onCalendarPermissionGranted(int index, int requestCode) {
        this.addToCalendar(index);
    }

    /**
     * The index is stored before the check because the callback runs only when the permission is
     * already granted. After a permission prompt or the settings dialog, getSelectedIndex is the
     * only record of which show was tapped.
     */
    private void requestCalendarPermission(int index, View view) {
        this.selectedIndex = index;
        this.checkCalendarPermission(this.activity, 99, requestCode -> onCalendarPermissionGranted(index, requestCode));
    }

    public void addToCalendar(int index) {
        // The server timestamps end in a literal Z, which the pattern quotes instead of parsing it
        // as a zone. The zone is therefore set to UTC explicitly; without it the time would be
        // read in the device's zone.
        SimpleDateFormat serverDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        serverDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date parsedStartDate = serverDateFormat.parse(this.shows.get(index).getStartDate());
            Date parsedEndDate = serverDateFormat.parse(this.shows.get(index).getEndDate());

            Intent addToCalendarIntent = new Intent(Intent.ACTION_EDIT);
            addToCalendarIntent.setType("vnd.android.cursor.item/event");
            addToCalendarIntent.putExtra("title", this.shows.get(index).getTitle());
            // Begin and end are passed as epoch milliseconds, and the event is marked all-day.
            addToCalendarIntent.putExtra("beginTime", parsedStartDate.getTime());
            addToCalendarIntent.putExtra("endTime", parsedEndDate.getTime());
            addToCalendarIntent.putExtra("allDay", true);
            addToCalendarIntent.putExtra("eventLocation", String.format(this.activity.getString(R.string.show_location), this.shows.get(index).getLocation(), this.shows.get(index).getCity(), this.shows.get(index).getState()));
            this.activity.startActivity(addToCalendarIntent);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public int getSelectedIndex() { return this.selectedIndex; }

    /**
     * Runs the callback only when WRITE_CALENDAR is already granted. If it is denied and the
     * fragment says a rationale should be shown, a dialog that can't be cancelled offers to open
     * this app's settings page. Otherwise the fragment requests the permission with the given
     * request code, and the outcome arrives in the fragment's permission result handler, not in
     * the callback.
     */
    public void checkCalendarPermission(@NonNull final Activity activity, final int requestCode, PermissionCallback callback) {
        // check if we have the permission
        if(ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_DENIED) {
            if(this.fragment.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_CALENDAR)) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                alertDialog
                    .setTitle(activity.getString(R.string.permission_request_title))
                    .setMessage(activity.getString(R.string.calendar_permission_denied_message))
                    .setPositiveButton(activity.getString(R.string.permission_enable), (dialog, which) -> {
                        // We need to open up settings so the user can enable the permission
                        Intent openPermissionSettings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
                        // NEW_TASK lets the settings screen start in its own task.
                        openPermissionSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(openPermissionSettings);
                    })
                    .setNegativeButton(activity.getString(R.string.close), (dialog, which) -> {})
                    .setCancelable(false)
                    .create()
                    .show();
            }
            else {
                // We need to ask for permission
                this.fragment.requestPermissions(new String[]{ Manifest.permission.WRITE_CALENDAR }, requestCode);
            }
        }
        else if(ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            callback.onPermissionGranted(requestCode);
        }
    }

    // region RecyclerView Methods
    // -----------------------------------------------------------------------------------------------------------

    @Override
    public int getItemCount() {
        return this.shows.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // Show start and end dates
        SimpleDateFormat serverDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        // This parses the same UTC timestamps as addToCalendar. The display formats below use the
        // device's default zone and locale, so the day shown can differ from the UTC date.
        serverDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Formats
        SimpleDateFormat startDateFormat = new SimpleDateFormat("EEEE, MMMM dd", Locale.getDefault());
        // The start date supplies the abbreviated month and the two-digit day for the date tile.
        // The dates line joins the start, as weekday, month and day, with the end in the locale's
        // full date style.
        SimpleDateFormat monthFormat = new SimpleDateFormat("MMM", Locale.getDefault());
        SimpleDateFormat dayFormat = new SimpleDateFormat("dd", Locale.getDefault());

        try {
            Date parsedStartDate = serverDateFormat.parse(this.shows.get(position).getStartDate());
            Date parsedEndDate = serverDateFormat.parse(this.shows.get(position).getEndDate());

            ((ShowViewHolder) holder).month().setText(monthFormat.format(parsedStartDate));
            ((ShowViewHolder) holder).day().setText(dayFormat.format(parsedStartDate));
            ((ShowViewHolder) holder).dates().setText(String.format(this.activity.getString(R.string.show_dates), startDateFormat.format(parsedStartDate), DateFormat.getDateInstance(DateFormat.FULL).format(parsedEndDate)));
        }
        catch (ParseException pe) {
            // On a parse failure the three date views are not set for this bind, and the rest of
            // the row is still filled.
            pe.printStackTrace();
        }

        // badges, two per row
        ((ShowViewHolder) holder).firstRow().removeAllViewsInLayout();
        ((ShowViewHolder) holder).secondRow().removeAllViewsInLayout();
        ((ShowViewHolder) holder).secondRow().setVisibility(View.GONE);
        // Both rows were emptied and the second hidden above because holders are reused. Empty
        // strings are skipped, the first two badges fill the first row, and once it holds two,
        // every further badge goes to the second row, which is shown at that point. For example,
        // ["free tickets", "", "on-site grading", "submissions only"] puts the red and teal labels
        // on the first row and the green one on the second.
        for(int x = 0; x < this.shows.get(position).getBadgeList().size(); x++) {
            if(!this.shows.get(position).getBadgeList().get(x).equals("")) {
                LinearLayout row = ((ShowViewHolder)holder).firstRow();
                if(row.getChildCount() == 2) {
                    ((ShowViewHolder)holder).secondRow().setVisibility(View.VISIBLE);
                    row = ((ShowViewHolder)holder).secondRow();
                }

                // The color is chosen from the exact lowercase text before the label is
                // upper-cased, so any other spelling or case falls to blue.
                switch (this.shows.get(position).getBadgeList().get(x)) {
                    case "no on-site grading":
                        row.addView(AppHelper.createLabelView(this.activity, this.shows.get(position).getBadgeList().get(x).toUpperCase(), 11, this.activity.getResources().getDrawable(R.drawable.orange_rounded_corners)));
                        break;
                    case "on-site grading":
                    case "on-site coin grading":
                        row.addView(AppHelper.createLabelView(this.activity, this.shows.get(position).getBadgeList().get(x).toUpperCase(), 11, this.activity.getResources().getDrawable(R.drawable.teal_rounded_corners)));
                        break;
                    case "free tickets":
                    case "get free tickets":
                        row.addView(AppHelper.createLabelView(this.activity, this.shows.get(position).getBadgeList().get(x).toUpperCase(), 11, this.activity.getResources().getDrawable(R.drawable.red_rounded_corners)));
                        break;
                    case "submissions only":
                    case "submission accepted":
                        row.addView(AppHelper.createLabelView(this.activity, this.shows.get(position).getBadgeList().get(x).toUpperCase(), 11, this.activity.getResources().getDrawable(R.drawable.green_rounded_corners)));
                        break;
                    default:
                        row.addView(AppHelper.createLabelView(this.activity, this.shows.get(position).getBadgeList().get(x).toUpperCase(), 11, this.activity.getResources().getDrawable(R.drawable.blue_rounded_corners)));
                        break;
                }
            }
        }

        ((ShowViewHolder)holder).title().setText(this.shows.get(position).getTitle());
        // This uses the same location format as the calendar event's location.
        String fullLocation = String.format(this.activity.getString(R.string.show_location), this.shows.get(position).getLocation(), this.shows.get(position).getCity(), this.shows.get(position).getState());
        ((ShowViewHolder)holder).location().setText(fullLocation);
        ((ShowViewHolder)holder).directionsButton().setOnClickListener(view -> this.openDirections(position, view));
        ((ShowViewHolder)holder).showUrlButton().setOnClickListener(view -> this.openShowUrl(position, view));
        ((ShowViewHolder)holder).addToCalendarButton().setOnClickListener(view -> this.requestCalendarPermission(position, view));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.show_item, viewGroup, false);

        // The view holder gets the activity as well as the inflated view.
        return new ShowViewHolder(this.activity, view);
    }

    // -----------------------------------------------------------------------------------------------------------
}
