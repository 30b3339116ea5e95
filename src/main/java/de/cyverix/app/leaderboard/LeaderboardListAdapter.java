/*
 * Shows leaders in a RecyclerView: updateData swaps in a list and refreshes all rows, and
 * onBindViewHolder fills each row's name, split time and difference, colored by the leader's
 * event. Each row shows its 1-based rank on a round button whose background, like the right-hand
 * arrow, is loaded with Picasso from asset URLs. The rank button and the row's center area share
 * one click listener, and openParticipantMap requests the participant's split data and opens the
 * map for that participant.
 */
package de.cyverix.app.leaderboard;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.util.StringUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import de.cyverix.app.R;
import de.cyverix.app.common.AppConstants;
import de.cyverix.app.common.AppUtils;
import de.cyverix.app.common.SimpleTarget;
import de.cyverix.app.common.dom.Event;
import de.cyverix.app.common.LabelClickListener;
import de.cyverix.app.common.widget.InitialsButton;
import de.cyverix.app.leaderboard.dom.Leader;
import de.cyverix.app.map.MapHolderActivity;

import java.util.List;

public class LeaderboardListAdapter extends RecyclerView.Adapter<LeaderboardListAdapter.ViewHolder> {

    // region ---------- inner classes
    public static final class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Root of the row; each getter below looks its child up here on first use and caches it,
         * so later binds of a recycled holder skip findViewById.
         */
        private View view;
        private ImageView arrow;
        private LinearLayoutCompat contentWrapper;
        private TextView split;
        private TextView name;
        private TextView time;
        private InitialsButton initialsButton;

        public ViewHolder(View itemView) {
            super(itemView);
            this.view = itemView;
        }

        public ImageView getArrow() {
            if (this.arrow == null) {
                this.arrow = view.findViewById(R.id.list_item_leaderboardimg_right);
            }

            return this.arrow;
        }

        public LinearLayoutCompat getContentWrapper() {
            if (this.contentWrapper == null) {
                this.contentWrapper = view.findViewById(R.id.list_item_leaderboard_center);
            }

            return this.contentWrapper;
        }

        public InitialsButton getInitialsButton() {
            if (this.initialsButton == null) {
                this.initialsButton = view.findViewById(R.id.list_item_leaderboardimg_left);
            }

            return this.initialsButton;
        }

        public TextView getName() {
            if (this.name == null) {
                this.name = view.findViewById(R.id.list_item_leaderboard_name);
            }

            return this.name;
        }

        public TextView getSplitDiff() {
            if (this.split == null) {
                this.split = view.findViewById(R.id.list_item_leaderboard_split_diff);
            }

            return this.split;
        }

        public TextView getSplitTime() {
            if (this.time == null) {
                this.time = view.findViewById(R.id.list_item_leaderboard_split_time);
            }

            return this.time;
        }
    }
    // endregion

    // region ---------- constants
    private final String TAG = "MIKA-PRL-1782-LeaderboardListAdapter";
    // endregion

    // region ---------- fields
    private LeaderboardActivity activity;
    // endregion

    // region ---------- fields
    private List<Leader> leaderList;
    // endregion

    // region ---------- constructors
    public LeaderboardListAdapter(LeaderboardActivity activity) {
        // The activity supplies the meeting config, module name, resources and application used
        // while binding and navigating.
        this.activity = activity;
    }
    // endregion

    // region Event Handlers

    public static void onLeaderClick(LeaderboardListAdapter adapter, Leader leader, View view) {
        // Static so it can be called with the adapter passed explicitly; it only delegates to the
        // private navigation method.
        adapter.openParticipantMap(leader, view);
    }
    // endregion

    // region Methods

    private Leader getItem(int position) {
        // Returns null while no list has been set; onBindViewHolder checks for that. A position
        // outside an existing list still throws from List.get.
        if (leaderList != null) {
            return leaderList.get(position);
        }

        return null;
    }

    private void openParticipantMap(Leader leader, View view) {
        // Asks the application to request split data for this participant, then starts the map
        // screen with the same id as an intent extra.
        activity.getMikaApplication().requestSplitCalls(leader.getIdParticipant());

        Intent newIntent = new Intent(activity, MapHolderActivity.class);
        newIntent.putExtra(AppConstants.INTENT_KEY_PARTICIPANT_ID, leader.getIdParticipant());
        activity.startActivity(newIntent);
    }

    @Override
    public int getItemCount() {
        if (leaderList != null) {
            return leaderList.size();
        }

        return 0;
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they identify slots rather than leaders.
        return position;
    }

    public void updateData(List<Leader> updatedData) {
        leaderList = updatedData;
        // Rebinds every visible row since no per-item change is reported; passing null empties the
        // list because getItemCount then returns 0.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Leader leader = getItem(position);
        // Returning early leaves a recycled holder showing whatever it was last bound with.
        if (leader == null) {
            Log.w(TAG, "No Leader object at position: " + position);
            return;
        }

        holder.getName().setText(leader.getDisplayName());
        holder.getName().setTypeface(holder.getName().getTypeface(), Typeface.BOLD);

        // The event is looked up by the leader's event key in the global events map; without a
        // match only the bold name text is set for this row.
        Event event = activity.getMeetingConfig().getGlobal().getEvents().get(leader.getEventKey());
        if (event != null) {
            // Three event colors are read: the one at 2 for the rank text, 8 for the split time
            // and 7 for the name.
            int initialsColor = event.getColor(2, Color.WHITE);
            int splitTimeColor = event.getColor(8, Color.BLACK);
            int nameColor = event.getColor(7, Color.BLACK);

            holder.getName().setTextColor(nameColor);
            holder.getSplitTime().setTextColor(splitTimeColor);
            holder.getSplitTime().setText(leader.getSplitTime());
            holder.getSplitDiff().setText(leader.getSplitDiff());

            // One listener instance, built with index 1, this adapter and the leader, serves both
            // the content area and the rank button.
            LabelClickListener labelOnClickListener = new LabelClickListener(1, this, leader);

            holder.getContentWrapper().setOnClickListener(labelOnClickListener);

            final InitialsButton imgLeft = holder.getInitialsButton();

            imgLeft.setParticipantId(leader.getIdParticipant());
            // Rank text is the 1-based position, e.g. position 0 shows "1" and position 9 shows
            // "10".
            imgLeft.setInitials("" + (position + 1));
            imgLeft.setEventKey(leader.getEventKey());
            imgLeft.setTextColor(initialsColor);

            // set background
            String bgUrl = event.getAssetUrl("imgCircleList");
            String imgUrl = AppUtils.getImageUrl(bgUrl);
            // When the resolved URL is blank no load starts, so the button keeps its previous
            // background.
            if (!StringUtils.isBlank(imgUrl)) {
                SimpleTarget target = new SimpleTarget(imgUrl, imgLeft) {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        imgLeft.setBackground(new BitmapDrawable(activity.getResources(), bitmap));
                    }
                };

                // Picasso holds targets only weakly, so this tag is what keeps the target alive
                // until the bitmap arrives; a later bind on the same button replaces it.
                imgLeft.setTag(target); // avoid garbage collection
                RequestCreator requestCreator = Picasso.with(activity).load(imgUrl);
                requestCreator.noPlaceholder();
                requestCreator.into(target);
            }

            // click listener
            imgLeft.setOnClickListener(labelOnClickListener);

            // icon right
            String iconUrl = activity.getMeetingConfig().getModuleByName(activity.getModuleName()).getAssetUrl("imgArrowRight");
            // The arrow URL comes from the current module's assets, not the event, so it is the
            // same for every row.
            imgUrl = AppUtils.getImageUrl(iconUrl);
            RequestCreator requestCreator = Picasso.with(activity).load(imgUrl);
            requestCreator.noPlaceholder();
            // Loading straight into the ImageView lets Picasso cancel an earlier request still
            // pending for this recycled view.
            requestCreator.into(holder.getArrow());
        } else {
            Log.w(TAG, "Could not find Event for EventKey: " + leader.getEventKey());
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating against the parent with attachToRoot false applies the parent's layout params
        // while leaving attachment to RecyclerView.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_leaderboard, parent, false);
        return new ViewHolder(view);
    }

    // endregion
}
