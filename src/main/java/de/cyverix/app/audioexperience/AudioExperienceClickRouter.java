/*
 * Lets one listener class serve many click handlers. Each instance pairs a numeric id with a
 * target object. A click casts the target to the type that id expects and calls that type's static
 * handler with the target and the clicked view.
 */
package de.cyverix.app.audioexperience;

import android.view.View;

import de.cyverix.app.common.BaseActivity;
import de.cyverix.app.common.MeetingBaseActivity;
import de.cyverix.app.common.dialogfragments.PushSettingsDialogFragment;
import de.cyverix.app.favorites.FavoritesActivity;
import de.cyverix.app.leaderboard.LeaderboardActivity;
import de.cyverix.app.settings.DebugGeneralFragment;
import de.cyverix.app.settings.SettingsActivity;
import de.cyverix.app.tracking.LoginActivity;
import de.cyverix.app.tracking.LoginRelayActivity;
import de.cyverix.app.tracking.tutorial.TutorialPagerFragment;
import de.cyverix.app.tracking.widget.CountdownDialogFragment;

/**
 * Forwards clicks to the handler selected by {@link #id}.
 */
public final class AudioExperienceClickRouter implements View.OnClickListener {
    /**
     * Chooses the branch in onClick: ids 0 to 10 each select one handler, and any other value,
     * negatives included, falls to the default branch.
     */
    public final int id;
    /**
     * Must be an instance of the class used in the branch for id, or the cast in onClick throws
     * ClassCastException on click.
     */
    public final Object target;

    public AudioExperienceClickRouter(int id, Object target) {
        this.id = id;
        this.target = target;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Each branch returns right after its handler, so exactly one handler runs per click.
        switch (this.id) {
            case 0:
                AudioExperienceDialogFragment.onPlayClick((AudioExperienceDialogFragment) target, view);
                return;
            case 1:
                BaseActivity.onSettingsEntryClick((BaseActivity) target, view);
                return;
            case 2:
                MeetingBaseActivity.onRemoveFromMyMeetingsClick((MeetingBaseActivity) target, view);
                return;
            case 3:
                PushSettingsDialogFragment.SelectionItem.onSelectionItemClick((PushSettingsDialogFragment.SelectionItem) target, view);
                return;
            case 4:
                FavoritesActivity.onFavoritesClick((FavoritesActivity) target, view);
                return;
            case 5:
                LeaderboardActivity.onLeaderboardClick((LeaderboardActivity) target, view);
                return;
            case 6:
                DebugGeneralFragment.onDebugClick((DebugGeneralFragment) target, view);
                return;
            case 7:
                SettingsActivity.onSettingsClick((SettingsActivity) target, view);
                return;
            case 8:
                LoginActivity.onLoginClick((LoginActivity) target, view);
                return;
            case 9:
                LoginRelayActivity.onLoginRelayClick((LoginRelayActivity) target, view);
                return;
            case 10:
                TutorialPagerFragment.onTutorialNextClick((TutorialPagerFragment) target, view);
                return;
            default:
                // Reached for any id above 10 or below 0, so a wrong id lands here and fails the
                // cast unless the target is a CountdownDialogFragment.
                CountdownDialogFragment.onCountdownClick((CountdownDialogFragment) target, view);
                return;
        }
    }
}
