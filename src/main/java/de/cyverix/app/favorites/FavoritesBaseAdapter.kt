/*
 * Base RecyclerView adapter for the favorites list. It inflates list_item_favorite rows into
 * ItemViewHolder, keeps the participants list that positions index into, and turns row actions
 * into calls on the owning FavoritesActivity. Binding is left to subclasses. updateList clears the
 * view model's split-result observers before it swaps the list and redraws every row.
 */
package de.cyverix.app.favorites

import android.annotation.SuppressLint
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView

import de.cyverix.app.R
import de.cyverix.app.common.AppConstants
import de.cyverix.app.common.AppUtils
import de.cyverix.app.common.data.FavoriteData
import de.cyverix.app.common.dom.I18N
import de.cyverix.app.common.dom.SplitResultData
import de.cyverix.app.common.widget.InitialsButton
import de.cyverix.app.common.widget.MikaTextView
import de.cyverix.app.map.MapHolderActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

abstract class FavoritesBaseAdapter(
    val activity: FavoritesActivity,
    var participants: List<FavoriteData>
) : RecyclerView.Adapter<FavoritesBaseAdapter.ItemViewHolder>() {

    class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val cardView: CardView = view.findViewById(R.id.list_item_fav_list_card)
        val imgLeft: InitialsButton = view.findViewById(R.id.list_item_fav_list_img_left)
        val name: MikaTextView = view.findViewById(R.id.list_item_fav_list_name)
        val club: MikaTextView = view.findViewById(R.id.list_item_fav_list_club)
        val time: MikaTextView = view.findViewById(R.id.list_item_fav_list_time)
        val gps: ImageView = view.findViewById(R.id.list_item_fav_list_gps)
        val donate: MikaTextView = view.findViewById(R.id.list_item_fav_list_donate)
        val split: MikaTextView = view.findViewById(R.id.list_item_fav_list_split)
        val event: MikaTextView = view.findViewById(R.id.list_item_fav_list_event)

        var participantId: String = ""
        // The observers of the current binding, removed when the holder is bound again
        var splitResultObserver: Observer<SplitResultData?>? = null
        var favoritesObserver: Observer<List<String>>? = null
    }

    @SuppressLint("NotifyDataSetChanged")
    open fun updateList(update: List<FavoriteData>) {
        // Drops the split-result observers of the old rows before the full rebind that
        // notifyDataSetChanged triggers.
        activity.viewModel.removeSplitResultObservers()

        participants = update

        notifyDataSetChanged()
    }

    override fun getItemCount() = participants.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val adapterLayout = LayoutInflater.from(parent.context).inflate(R.layout.list_item_favorite, parent, false)

        return ItemViewHolder(adapterLayout)
    }

    /**
     * position must be a valid index into participants, otherwise this throws IndexOutOfBoundsException.
     */
    fun removeFavorite(position: Int) {
        activity.removeFavoriteAndShowOverlay(participants[position])
    }

    fun addFavorite(position: Int) {
        // Falls back to 25 when the meeting config or its global section is missing.
        val maxFavorites = activity.meetingConfig?.global?.maxFavorites ?: 25
        // Adds only someone other than the logged-in user, and only while the count is below the
        // limit: with a limit of 25, 24 favorites allow one more and 25 show the toast. A
        // favoriteIds value that is not loaded counts as limit + 1, so the add is refused.
        if (participants[position].participantId != activity.loginId && (activity.viewModel.favoriteIds.value?.size ?: (maxFavorites + 1)) < maxFavorites) {
            activity.addFavorite(participants[position])
        } else {
            // Show the max-favorites toast
            CoroutineScope(Dispatchers.Main).launch {
                Toast.makeText(
                    activity,
                    AppUtils.formatString(activity.getI18nString(I18N.Key.FAVORITES_MESSAGE_CONTENT_MAX_FAVOURITES), maxFavorites),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Position variant for row actions. The position must index the current participants list.
     */
    fun initMap(position: Int) {
        initMap(participants[position].participantId)
    }

    fun initMap(participantId: String) {
        // Split data for the participant is requested before the map opens. The map activity gets
        // only the participant id as an intent extra.
        activity.mikaApplication.requestSplitCalls(participantId)

        val startMapIntent = Intent(activity, MapHolderActivity::class.java)
        startMapIntent.putExtra(AppConstants.INTENT_KEY_PARTICIPANT_ID, participantId)
        activity.startActivity(startMapIntent)
    }
}
