/*
 * Routes view clicks to static handlers spread over several screens. The id given at construction
 * fixes which handler runs, and the stored target is cast to that handler's class and passed along
 * with the clicked view.
 */
package de.cyverix.app.audioexperience;

import android.view.View;

import de.cyverix.app.common.BaseActivity;
import de.cyverix.app.common.MeetingBaseActivity;
import de.cyverix.app.leaderboard.LeaderboardActivity;
import de.cyverix.app.map.MapHolderActivity;
import de.cyverix.app.selfie.SelfieActivity;
import de.cyverix.app.selfie.SelfiePreviewActivity;
import de.cyverix.app.selfie.SliderAdapter;
import de.cyverix.app.settings.DebugGeneralFragment;
import de.cyverix.app.settings.SettingsActivity;
import de.cyverix.app.tracking.LoginActivity;
import de.cyverix.app.tracking.tutorial.TutorialPagerFragment;

/**
 * Forwards clicks to the handler selected by {@link #id}.
 */
public final class ClickHandlerRouter implements View.OnClickListener {
    /**
     * Only 0 through 10 have their own branches; every other id, including negative ones, selects
     * the tutorial skip handler in the default branch.
     */
    public final int id;
    /**
     * Its runtime type has to match the cast in the branch chosen by id, otherwise the click
     * throws ClassCastException before any handler runs.
     */
    public final Object target;

    public ClickHandlerRouter(int id, Object target) {
        this.id = id;
        this.target = target;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The switch is evaluated on every click, but id is final, so a given instance always
        // dispatches to the same handler.
        switch (this.id) {
            case 0:
                AudioExperienceDialogFragment.onStopClick((AudioExperienceDialogFragment) target, view);
                return;
            case 1:
                BaseActivity.onAboutEntryClick((BaseActivity) target, view);
                return;
            case 2:
                MeetingBaseActivity.onHomeClick((MeetingBaseActivity) target, view);
                return;
            case 3:
                LeaderboardActivity.onLeaderboardItemClick((LeaderboardActivity) target, view);
                return;
            case 4:
                MapHolderActivity.onMapClick((MapHolderActivity) target, view);
                return;
            case 5:
                SelfieActivity.onSelfieClick((SelfieActivity) target, view);
                return;
            case 6:
                SelfiePreviewActivity.onSelfiePreviewClick((SelfiePreviewActivity) target, view);
                return;
            case 7:
                SliderAdapter.onSliderClick((SliderAdapter) target, view);
                return;
            case 8:
                DebugGeneralFragment.onDebugOptionClick((DebugGeneralFragment) target, view);
                return;
            case 9:
                SettingsActivity.onSettingsSaveClick((SettingsActivity) target, view);
                return;
            case 10:
                // The target is cast to AppCompatActivity here rather than to
                // LoginActivity, so for id 10 the target must be of that type.
                LoginActivity.onLoginDialogClick((androidx.appcompat.app.AppCompatActivity) target, view);
                return;
            default:
                // Catches every id without its own case, so an out-of-range id ends here and needs
                // a TutorialPagerFragment target.
                TutorialPagerFragment.onTutorialSkipClick((TutorialPagerFragment) target, view);
                return;
        }
    }
}
