/*
 * Feeds a RecyclerView from a list of leaderboard entries. RecyclerView calls onCreateViewHolder
 * to inflate a row and look up its views once, then onBindViewHolder for each visible position,
 * which fills rank, name and amount, loads the avatar with Glide, and styles the first three rows
 * with trophies and colours. The list is kept by reference, so whoever changes it must tell the
 * adapter; WinnerActivity fills it before setting the adapter.
 */
package com.pelvevik.trivia;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

//Set up Board item views, content presentation, and Views for the leaderboard
public class LeaderAdapter extends RecyclerView.Adapter {
    //Instance variables
    private List<LeaderboardEntry> items;
    /**
     * Used for Glide requests and colour lookups; WinnerActivity passes the application context.
     */
    private Context context;

    public LeaderAdapter(List<LeaderboardEntry> items, Context ctx) {
        this.items = items;
        context = ctx;
    }

    @Override
    public int getItemCount() {
        // The row count follows the list's current size on every call.
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createLeaderViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because onCreateViewHolder only ever creates LeaderViewHolder instances.
        bindLeader((LeaderViewHolder)viewHolder, position);
    }

    //Establish board item styles and content based on position and existing content
    public void bindLeader(final LeaderViewHolder viewHolder, final int position) {
        // RecyclerView passes a position from 0 to getItemCount() - 1.
        LeaderboardEntry leader = items.get(position);

        viewHolder.rank.setText(leader.rank());
        viewHolder.username.setText(leader.username());
        viewHolder.money.setText(leader.money());

        com.c.a.a.a_2.a();
        // An empty avatar URL falls back to a fixed remote blank image. In both branches the local
        // blank drawable shows until loading finishes, and dontAnimate sets the image without a
        // crossfade.
        if (!leader.avatarUrl().equals(""))
            Glide
                    .with(context)
                    .load(leader.avatarUrl())
                    .placeholder(R.drawable.blank_avatar)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .dontAnimate()
                    .into(viewHolder.avatar);
        else
            Glide
                    .with(context)
                    .load("https://triviaserver.example/images/blank_avatar.png")
                    .placeholder(R.drawable.blank_avatar)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .dontAnimate()
                    .into(viewHolder.avatar);

//  Display gold, silver, and bronze trophy for first 3 board positions
        if (position > 2) {
            // Rows from the fourth position on. Holders are recycled, so trophy visibility, rank
            // colour and background are reset here in case this row last showed a top-three entry.
            viewHolder.trophy.setVisibility(View.INVISIBLE);

            viewHolder.rank.setTextColor(ContextCompat.getColor(context, R.color.colorTextDefault));
            viewHolder.background.setBackgroundColor(ContextCompat.getColor(context, R.color.colorWhite));
        } else {
            // Only positions 0, 1 and 2 reach this branch, since adapter positions are never
            // negative. Each gets its own trophy image and background colour, and the rank text
            // turns white.
            viewHolder.trophy.setVisibility(View.VISIBLE);

            viewHolder.rank.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));

            if (position == 0) {
                // The drawable id is boxed to Integer so Glide loads it as a resource and not as a
                // URL string.
                Glide
                        .with(context)
                        .load(Integer.valueOf(R.drawable.trophy))
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .dontAnimate()
                        .into(viewHolder.trophy);

                viewHolder.background.setBackgroundColor(ContextCompat.getColor(context, R.color.win1));
            } else if (position == 1) {
                Glide
                        .with(context)
                        .load(Integer.valueOf(R.drawable.trophy2))
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .dontAnimate()
                        .into(viewHolder.trophy);

                viewHolder.background.setBackgroundColor(ContextCompat.getColor(context, R.color.win2));
            } else if (position == 2) {
                Glide
                        .with(context)
                        .load(Integer.valueOf(R.drawable.trophy3))
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .dontAnimate()
                        .into(viewHolder.trophy);

                viewHolder.background.setBackgroundColor(ContextCompat.getColor(context, R.color.win3));
            }
        }
        // This is written only when Constants.loggingEnabled is true.
        Logger.info("Trivia", "leader : "+position);
    }

    //Linkup elements on leader board
    public LeaderAdapter.LeaderViewHolder createLeaderViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself, while parent still
        // supplies layout params for the row's root.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.leader_item, parent, false);

        return new LeaderViewHolder(itemView);
    }

    //Link board item views
    public class LeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView rank;
        public TextView username;
        public TextView money;
        public ImageView trophy;
        public ImageView avatar;
        public RelativeLayout background;

        /**
         * Views are found once here, so binding does not search the view tree on each scroll.
         */
        public LeaderViewHolder(View v) {
            super(v);

            rank = v.findViewById(R.id.n);
            username = v.findViewById(R.id.username);
            money = v.findViewById(R.id.money);
            trophy = v.findViewById(R.id.trophy);
            avatar = (CircleImageView) v.findViewById(R.id.profilepic);
            background = v.findViewById(R.id.bgitem);
        }
    }
}
