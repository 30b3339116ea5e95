/*
 * Shows a paged list of leaders for one event and split, filtered by sex and age group, with a row
 * of choice buttons for each filter. The loads form a chain: loadAgeGroups rebuilds the age-group
 * row and hands on to loadSplits, which rebuilds the split row, keeps or replaces splitKey and
 * calls loadLeaders(0). Each choice button carries its kind and value in its tag.
 * onLeaderboardItemClick re-enters the chain at the step that the changed filter affects.
 */
package de.cyverix.app.leaderboard

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import de.cyverix.app.R
import de.cyverix.app.audioexperience.AudioExperienceClickRouter
import de.cyverix.app.audioexperience.ClickHandlerRouter
import de.cyverix.app.common.MeetingBaseActivity
import de.cyverix.app.common.widget.MikaButton
import de.cyverix.app.leaderboard.dom.Leader
import de.cyverix.app.leaderboard.task.api.AgeGroupAsyncTask
import de.cyverix.app.leaderboard.task.api.EventSplitsAsyncTask
import de.cyverix.app.leaderboard.task.api.LeaderAsyncTask

/**
 * The leaders of a split of an event, by sex and age group, a page at a time.
 */
class LeaderboardActivity : MeetingBaseActivity() {

    companion object {
        private const val PAGE_LENGTH = 20
        private const val KIND_EVENT = "event"
        private const val KIND_SEX = "sex"
        private const val KIND_AGE_GROUP = "ageGroup"
        private const val KIND_SPLIT = "split"

        /** Loads the next page of leaders */
        @JvmStatic
        fun onLeaderboardClick(activity: LeaderboardActivity, v: View) {
            // The count already loaded is the next offset: after one page of 20, the next call
            // asks for offset 20.
            activity.loadLeaders(activity.leaders.size)
        }

        /** Applies the choice that the view stands for (its tag: kind and value) and loads again */
        @JvmStatic
        fun onLeaderboardItemClick(activity: LeaderboardActivity, v: View) {
            // The tag is the Pair that choiceButton set; a null value stands for the button
            // meaning all.
            val (kind, value) = v.tag as Pair<*, *>
            when (kind) {
                KIND_EVENT -> {
                    // Age groups belong to an event, so the old choice is dropped before the new
                    // event's groups load; the sex filter is kept.
                    activity.eventKey = value as String?
                    activity.ageGroupKey = null
                    activity.loadAgeGroups()
                }
                KIND_SEX -> {
                    activity.sex = value as String?
                    activity.loadSplits()
                }
                KIND_AGE_GROUP -> {
                    activity.ageGroupKey = value as String?
                    activity.loadSplits()
                }
                KIND_SPLIT -> {
                    // Only the leaders depend on the split, so the list restarts at offset 0.
                    activity.splitKey = value as String?
                    activity.loadLeaders(0)
                }
            }
        }
    }

    private var eventKey: String? = null
    private var sex: String? = null
    private var ageGroupKey: String? = null
    private var splitKey: String? = null
    /**
     * Pages loaded so far, in order; its size is the offset of the next page, and a result for
     * offset 0 replaces it.
     */
    private val leaders = mutableListOf<Leader>()
    private lateinit var adapter: LeaderboardListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val module = moduleName?.let { meetingConfig?.getModuleByName(it) } ?: return
        initNavigationDrawer(R.layout.activity_leaderboard)
        findViewById<TextView>(R.id.leaderboard_title).text = getI18nString(module.captionTile, moduleName ?: "")

        adapter = LeaderboardListAdapter(this)
        findViewById<RecyclerView>(R.id.leaderboard_list).apply {
            layoutManager = LinearLayoutManager(this@LeaderboardActivity)
            adapter = this@LeaderboardActivity.adapter
        }
        findViewById<View>(R.id.leaderboard_more).setOnClickListener(AudioExperienceClickRouter(5, this))

        // Null keys and keys starting with an underscore, such as "_x", are left out, so key!!
        // below always has a value.
        val events = meetingConfig?.global?.events.orEmpty().filterKeys { it != null && !it.startsWith("_") }
        val eventRow = findViewById<LinearLayout>(R.id.leaderboard_events)
        events.forEach { (key, event) -> eventRow.addView(choiceButton(KIND_EVENT, key, event.name ?: key!!)) }
        val sexRow = findViewById<LinearLayout>(R.id.leaderboard_sexes)
        // null stands for all; "M" and "W" are passed to the leader and split tasks as the sex
        // filter.
        sexRow.addView(choiceButton(KIND_SEX, null, getString(R.string.sex_all)))
        sexRow.addView(choiceButton(KIND_SEX, "M", getString(R.string.sex_men)))
        sexRow.addView(choiceButton(KIND_SEX, "W", getString(R.string.sex_women)))

        // With no events, eventKey stays null and the age-group task gets an empty event list.
        eventKey = events.keys.firstOrNull()
        loadAgeGroups()
    }

    private fun choiceButton(kind: String, value: String?, title: String) = MikaButton(this).apply {
        text = title
        tag = Pair(kind, value)
        setOnClickListener(ClickHandlerRouter(3, this@LeaderboardActivity))
    }

    private fun loadAgeGroups() {
        val row = findViewById<LinearLayout>(R.id.leaderboard_age_groups)
        // The row is rebuilt on every load and starts with the button for all age groups.
        row.removeAllViews()
        row.addView(choiceButton(KIND_AGE_GROUP, null, getString(R.string.sex_all)))
        // The first callback adds a button for each age group, labelled with its key when it has
        // no name; the second callback calls loadSplits.
        AgeGroupAsyncTask(this, meetingId, listOfNotNull(eventKey),
            { ageGroups -> ageGroups.forEach { row.addView(choiceButton(KIND_AGE_GROUP, it.key, it.name ?: it.key)) } },
            { loadSplits() }
        ).execute()
    }

    private fun loadSplits() {
        EventSplitsAsyncTask(this) { splitConfigs ->
            val row = findViewById<LinearLayout>(R.id.leaderboard_splits)
            row.removeAllViews()
            // After the row is rebuilt, splitKey is kept or replaced: with "10km" chosen and new
            // splits "5km" and "finish", it becomes "finish"; with no splits, it becomes null.
            splitConfigs.forEach { row.addView(choiceButton(KIND_SPLIT, it.key, it.name ?: it.key)) }
            // the chosen split stays while the filter still has times there, else the last one
            splitKey = splitConfigs.firstOrNull { it.key == splitKey }?.key ?: splitConfigs.lastOrNull()?.key
            loadLeaders(0)
        }.execute(meetingId, eventKey, sex, ageGroupKey)
    }

    private fun loadLeaders(offset: Int) {
        // The callback keeps the offset it was started with, so a result for offset 0 replaces the
        // list and any other offset appends to it.
        LeaderAsyncTask(this) { page ->
            if (offset == 0) leaders.clear()
            // A null page adds nothing.
            page?.leaders?.let { leaders.addAll(it) }
            // The adapter gets a copy, so later appends do not change the list it holds.
            adapter.updateData(leaders.toList())
            // More stays visible while fewer than total leaders are loaded: with a total of 45,
            // pages of 20, 20 and 5 hide it after the third load; a null page hides it too.
            findViewById<View>(R.id.leaderboard_more).visibility =
                if (page != null && leaders.size < page.total) View.VISIBLE else View.GONE
        }.execute(meetingId, eventKey, splitKey, sex, ageGroupKey, offset.toString(), PAGE_LENGTH.toString())
    }
}
