/*
 * Binds favourite participants into list cards. Each card is styled from its event's config
 * colours and assets, and its time, split, event label and progress come from split-result data
 * that may arrive later. onBindViewHolder first detaches the observer that a recycled holder left
 * on its previous participant, then sets the static fields and starts the circle-image load. It
 * then registers one Observer both on the LiveData and with the view model. The holder keeps that
 * observer and the new participant id so the next bind can detach it.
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
import de.cyverix.app.common.dom.I18N
import de.cyverix.app.common.dom.SplitResultData

class FavoritesListAdapter(activity:FavoritesActivity, participants:List<FavoriteData>)
    :FavoritesBaseAdapter(activity, participants)
{
    override fun onBindViewHolder(holder: ItemViewHolder, position: Int)
    {
        val participant = participants[position]

        // This must run before participantId is reassigned, because it uses the id the recycled
        // holder showed last; otherwise the old observer would keep writing into this row.
        holder.splitResultObserver?.let { activity.viewModel.getSplitResultData(holder.participantId).removeObserver(it) }
        holder.participantId = participant.participantId

        //
        // Set colors
        //

        val events = activity.meetingConfig?.global?.events ?: return
        // With no meeting config or no event for this key, binding stops here; the holder keeps
        // the new participantId but its views keep whatever the last bind set.
        val event = events[participant.eventKey] ?: return
        // Colour slots are looked up by number in the event, each with a fallback used when the
        // event does not define it.
        val colorText = event.getColor(7, Color.BLACK)
        val colorPrimary = event.getColor(6, Color.WHITE)
        val colorAccent = event.getColor(15, Color.WHITE)

        //
        // Title
        //
        holder.name.setTextColor(colorText)
        participant.displayName?.let { holder.name.text = it }

        //
        // Card
        //
        holder.cardView.setCardBackgroundColor(colorPrimary)
        // The listener captures the participant id, not the adapter position.
        holder.cardView.setOnClickListener { initMap(participant.participantId) }

        //
        // Left image
        //
        holder.imgLeft.participantId = participant.participantId
        holder.imgLeft.eventKey = participant.eventKey
        holder.imgLeft.initials = participant.displayNameShort
        holder.imgLeft.setTextColor(colorAccent)
        holder.imgLeft.setProgressColor(colorAccent)

        val url = AppUtils.getImageUrl(event.getAssetUrl("imgCircleList"))
        // A blank URL skips loading, so any background set by an earlier bind remains.
        if (!url.isBlank())
        {
            val target = object:SimpleTarget(url, holder.imgLeft)
            {
                override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom)
                {
                    holder.imgLeft.background = BitmapDrawable(activity.resources, bitmap)
                }
            }
            // Picasso holds targets weakly, so storing the target in the tag keeps it reachable
            // until the bitmap arrives.
            holder.imgLeft.tag = target
            Picasso.with(activity)
                .load(url)
                .noPlaceholder()
                .into(target)
        }

        //
        // Display
        //
        holder.club.visibility = View.GONE

        //
        // Time and split are null but the SplitResultData can be loaded asynchronously
        // so we need to add observers to update them as soon as it is available.
        //

        holder.time.setTextColor(colorText)
        holder.time.visibility = View.VISIBLE

        holder.split.setTextColor(event.getColor(8, Color.DKGRAY))
        holder.split.visibility = View.VISIBLE

        // Runs for each emitted value, including null; with null, time and split become empty and
        // progress starts from 0.0 km.
        val observer = Observer<SplitResultData?> { splitResultData ->

            // Update fields
            // If the display name is not set from the favorites, use the one in the results.
            if (holder.name.text == null || holder.name.text.isBlank())
                // A name from the favourite wins; the result's display name only fills a blank
                // title, and a null result keeps the current text.
                holder.name.text = splitResultData?.displayName ?: holder.name.text
            if (holder.event.text == null || holder.event.text.isBlank())
                holder.event.text = splitResultData?.eventTitle
            holder.event.visibility = if (holder.event.text == null || holder.event.text.isBlank()) View.GONE else View.VISIBLE
            holder.time.text = splitResultData?.lastTimedSplit?.timeStr ?: ""
            holder.split.text = splitResultData?.lastTimedSplit?.name ?: ""

            // Update the progress circle.
            val kmCurrent = (splitResultData?.calculateCurrentEstimatedKm() ?: 0.0)
            val kmMax = AppUtils.calculateTrackLengthKM(splitResultData?.toSplitResult())
            holder.imgLeft.setProgress(kmCurrent, kmMax)

            //
            // Donate Button
            //
            if ("com.example.skirace" == "com.example.cycling")
            {
                if (!splitResultData?.additionalFields?.get(0).isNullOrBlank())
                {
                    val defaultEvent = events["_default"]
                    val gradientStart = defaultEvent?.getColor(22, Color.RED) ?: Color.RED
                    val gradientEnd = defaultEvent?.getColor(23, Color.RED) ?: Color.RED
                    holder.donate.background = AppUtils.getRoundBackground(
                        event.getColor(22, gradientStart),
                        event.getColor(23, gradientEnd)
                    )
                    val defaultTextColor = defaultEvent?.getColor(24, Color.WHITE) ?: Color.WHITE
                    holder.donate.setTextColor(event.getColor(24, defaultTextColor))
                    holder.donate.text = activity.getI18nString(I18N.Key.GLOBAL_LABEL_DONATE)
                    holder.donate.setPadding(AppConstants.UI.EVENT_LABEL_PADDING, 0, AppConstants.UI.EVENT_LABEL_PADDING, 0)
                    holder.donate.visibility = View.VISIBLE
                }
                else
                    holder.donate.visibility = View.GONE
            }
            else
                holder.donate.visibility = View.GONE
        }

        // The item view's context has to be a LifecycleOwner or this cast throws; the observer is
        // then tied to that owner's lifecycle.
        activity.viewModel.getSplitResultData(participant.participantId).observe(holder.itemView.context as LifecycleOwner, observer)
        // Register the same observer instance with the view model.
        activity.viewModel.addSplitResultObserver(participant.participantId, observer)
        // Stored so the next bind of this holder can detach it before observing another
        // participant.
        holder.splitResultObserver = observer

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
