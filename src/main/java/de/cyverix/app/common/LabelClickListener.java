package de.cyverix.app.common;

import android.view.View;

import de.cyverix.app.leaderboard.LeaderboardListAdapter;
import de.cyverix.app.leaderboard.dom.Leader;

/**
 * Click on a label of a list row: kind 1 is a leaderboard row, whose owner is the adapter and
 * whose argument is the row's leader.
 */
public final class LabelClickListener implements View.OnClickListener {
    public final int kind;
    public final Object owner;
    public final Object argument;

    public LabelClickListener(int kind, Object owner, Object argument) {
        this.kind = kind;
        this.owner = owner;
        this.argument = argument;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 1:
                LeaderboardListAdapter.onLeaderClick((LeaderboardListAdapter) this.owner, (Leader) this.argument, view);
                return;
            default:
                throw new UnsupportedOperationException("Unknown label kind: " + this.kind);
        }
    }
}
