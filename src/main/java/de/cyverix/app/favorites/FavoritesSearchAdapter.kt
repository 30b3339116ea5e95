/*
 * Binds participant search results into cards with a toggleable favourite icon, and pages in
 * further results as the user nears the end of the list. Each bind detaches the favourites
 * observer the recycled holder kept, may request the next page, and styles the card from the event
 * config. It then registers a new observer on the view model's favourite ids that swaps the icon
 * asset whenever that list changes. updateList clears all favourites observers before the list is
 * replaced, and the companion's static handlers toggle a favourite or open the map by position.
 */
package de.cyverix.app.favorites

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.squareup.picasso.Picasso
import de.cyverix.app.common.AppConstants
import de.cyverix.app.common.AppUtils
import de.cyverix.app.common.SimpleTarget
import de.cyverix.app.common.data.FavoriteData

class FavoritesSearchAdapter(activity:FavoritesActivity, participants:List<FavoriteData>)
    :FavoritesBaseAdapter(activity, participants)
{
    companion object
    {
        /** Toggles the participant's favourite state */
        @JvmStatic
        fun onItemButtonClick(adapter: FavoritesSearchAdapter, position: Int, v: View)
        {
            // A missing favourites list counts as not favourite, so the click adds it.
            if (adapter.activity.viewModel.favoriteIds.value?.contains(adapter.participants[position].participantId) == true)
                adapter.removeFavorite(position)
            else
                adapter.addFavorite(position)
        }

        /** Opens the participant's map */
        @JvmStatic
        fun onItemClick(adapter: FavoritesSearchAdapter, position: Int, v: View)
        {
            adapter.initMap(position)
        }
    }

    override fun updateList(update: List<FavoriteData>)
    {
        // Observers from earlier binds are cleared first so none stays attached for rows of the
        // replaced list.
        activity.viewModel.removeFavoritesObservers()
        super.updateList(update)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int)
    {
        val participant = participants[position]

        holder.favoritesObserver?.let { activity.viewModel.favoriteIds.removeObserver(it) }
        holder.participantId = participant.participantId

        //
        // If we are near the end of the list, load more.
        //
        val remaining = activity.viewModel.countParticipations - activity.viewModel.nextResultIndex
        if (position == (itemCount - 6) && remaining > 0)
        {
            activity.initParticipantSearch(activity.viewModel.nextResultIndex)
        }

        //
        // Set colors and layout
        //

        val events = activity.meetingConfig?.global?.events ?: return
        val event = events[participant.eventKey] ?: return
        val colorText = event.getColor(7, Color.BLACK)
        val colorPrimary = event.getColor(6, Color.WHITE)

        //
        // Title
        //
        holder.name.setTextColor(colorText)
        participant.displayName?.let { holder.name.text = it }

        //
        // Card
        //
        holder.cardView.setCardBackgroundColor(colorPrimary)
        // The position is captured at bind time.
        holder.cardView.setOnClickListener(AdapterPositionClickListener(this, position, 0))

        //
        // Left image
        //
        holder.imgLeft.participantId = participant.participantId
        holder.imgLeft.eventKey = participant.eventKey
        // Initials and progress are cleared because this card shows a favourite icon instead of a
        // progress circle.
        holder.imgLeft.initials = ""
        holder.imgLeft.progress = 0F
        // The logged-in user's own entry gets no favourite icon; INVISIBLE keeps its space in the
        // layout.
        holder.imgLeft.visibility = if (participant.participantId == activity.loginId) View.INVISIBLE else View.VISIBLE
        holder.donate.visibility = View.GONE

        //
        // Update the favorite icon whenever the favorite ids change.
        //
        val favoritesObserver = Observer<List<String>> { favoriteIds ->
            val url:String

            // Only the asset depends on membership: the active icon for favourites, the plain one
            // otherwise; the click listener is the same in both cases.
            if (favoriteIds.contains(participant.participantId))
            {
                holder.imgLeft.setOnClickListener(AdapterItemClickListener(position, 0, this))
                url = AppUtils.getImageUrl(event.getAssetUrl("imgFavoriteActive"))
            }
            else
            {
                holder.imgLeft.setOnClickListener(AdapterItemClickListener(position, 0, this))
                url = AppUtils.getImageUrl(event.getAssetUrl("imgFavorite"))
            }

            if (!url.isBlank())
            {
                val target = object:SimpleTarget(url, holder.imgLeft)
                {
                    override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom)
                    {
                        holder.imgLeft.background = BitmapDrawable(activity.resources, bitmap)
                    }
                }
                // The tag keeps the Picasso target, which Picasso holds weakly, reachable until
                // its bitmap loads.
                holder.imgLeft.tag = target
                Picasso.with(activity)
                    .load(url)
                    .noPlaceholder()
                    .into(target)
            }
        }

        // Register the same observer instance with the view model.
        activity.viewModel.favoriteIds.observe(holder.itemView.context as LifecycleOwner, favoritesObserver)
        activity.viewModel.addFavoritesObserver(favoritesObserver)
        // Kept so the next bind detaches it before observing again.
        holder.favoritesObserver = favoritesObserver

        //
        // Set the club, hide the other views.
        //
        holder.club.setTextColor(colorText)
        holder.club.text = participant.club
        holder.club.visibility = View.VISIBLE

        // Time is removed from the layout, while split is only hidden and keeps its space.
        holder.time.visibility = View.GONE

        holder.split.visibility = View.INVISIBLE

        //
        // Event
        //
        holder.event.text = event.name ?: ""
        holder.event.setPadding(AppConstants.UI.EVENT_LABEL_PADDING, 0, AppConstants.UI.EVENT_LABEL_PADDING, 0)
        holder.event.setTextColor(event.getColor(11, Color.WHITE))
        holder.event.background = AppUtils.getEventLabelBackground(
            event.getColor(9, Color.BLUE),
            event.eventLabelCornerRadius,
            event.getColor(10, Color.DKGRAY),
            event.eventLabelBorderWidth
        )
    }
}
