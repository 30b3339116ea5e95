/*
 * Handles horizontal swipes on favorites list rows. A left swipe opens the map for the row, and a
 * right swipe adds the row's participant to the favorites or removes it. While a row is dragged,
 * onChildDraw paints a colored background and an icon behind it. It chooses the add or delete icon
 * by checking favoriteIds in the view model, the same check onSwiped uses to choose between
 * addFavorite and removeFavorite. Every view holder is cast to
 * FavoritesBaseAdapter.ItemViewHolder.
 */
package de.cyverix.app.favorites

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.ItemTouchHelper.LEFT
import androidx.recyclerview.widget.ItemTouchHelper.RIGHT
import androidx.recyclerview.widget.RecyclerView

import de.cyverix.app.R
import de.cyverix.app.common.AppUtils
import de.cyverix.app.common.dom.FavoritesModule

/**
 * Passing 0 as drag directions turns off reordering, and RIGHT or LEFT lets rows be swiped both
 * ways unless getSwipeDirs narrows it.
 */
class FavoritesSwipeCallback(private val adapter: FavoritesBaseAdapter?,
                             private val resources: Resources,
                             private val module: FavoritesModule,
                             private val viewModel: FavoritesViewModel,
                             private val maxDX: Float
) : ItemTouchHelper.SimpleCallback(0, RIGHT or LEFT) {

    /**
     * Kept between draw calls, so frames drawn after the finger lifts reuse the last chosen icon
     * and bounds.
     */
    var drawable: Drawable? = null
    val background = ColorDrawable(Color.GRAY)

    override fun getSwipeDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        val participantId = (viewHolder as FavoritesBaseAdapter.ItemViewHolder).participantId

        // the logged-in participant can only be swiped towards the map
        return if (participantId == viewModel.loginId) {
            // Leaving out RIGHT means onSwiped never adds or removes this participant as a
            // favorite.
            LEFT
        } else {
            super.getSwipeDirs(recyclerView, viewHolder)
        }
    }

    override fun onChildDraw(
        c: Canvas,
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean
    ) {

        // Colors and icons are only chosen while the user is dragging; during the settle animation
        // the previous choice is redrawn.
        if (isCurrentlyActive) {
            val vh = viewHolder as FavoritesBaseAdapter.ItemViewHolder
            background.setBounds(viewHolder.itemView.left,
                viewHolder.itemView.top,
                viewHolder.itemView.right,
                viewHolder.itemView.bottom)

            // A negative dX is a leftward drag, so the icon is placed at the right edge, inset 15
            // dp from the right, top and bottom. Its width is 51 − 15 = 36 dp.
            if (dX < 0) {
                val color = module.getColor(99, Color.parseColor("#00318A"))
                background.apply { setColor(color) }
                drawable = ResourcesCompat.getDrawable(this.resources, R.drawable.ic_baseline_map_24, null)
                drawable?.apply { setTint(module.getColor(99, Color.WHITE)) }
                drawable?.bounds = Rect(
                    viewHolder.itemView.right - AppUtils.convertDpToPixel(51),
                    viewHolder.itemView.top + AppUtils.convertDpToPixel(15),
                    viewHolder.itemView.right - AppUtils.convertDpToPixel(15),
                    viewHolder.itemView.bottom - AppUtils.convertDpToPixel(15))

            } else if (dX > 0) {
                val favoritesValue = viewModel.favoriteIds.value

                // A null favorites value counts as not a favorite, so the add icon is shown.
                if ((favoritesValue != null) && (favoritesValue.contains(vh.participantId))) {
                    val color = module.getColor(99, Color.parseColor("#FF332C"))
                    background.apply { setColor(color) }
                    drawable = ResourcesCompat.getDrawable(this.resources, R.drawable.ic_baseline_delete_24, null)
                    drawable?.apply { setTint(module.getColor(99, Color.WHITE)) }

                } else {
                    val color = module.getColor(99, Color.parseColor("#48B442"))
                    background.apply { setColor(color) }
                    drawable = ResourcesCompat.getDrawable(this.resources, R.drawable.ic_baseline_add_24, null)
                    drawable?.apply { setTint(module.getColor(99, Color.WHITE)) }
                }
                drawable?.setTint(Color.WHITE)
                drawable?.bounds = Rect(viewHolder.itemView.left + AppUtils.convertDpToPixel(15),
                    viewHolder.itemView.top + AppUtils.convertDpToPixel(15),
                    viewHolder.itemView.left + AppUtils.convertDpToPixel(51),
                    viewHolder.itemView.bottom - AppUtils.convertDpToPixel(15))
            }
        }

        // Drawn before super translates and draws the item view, so the sliding row uncovers the
        // background and icon.
        background.draw(c)
        drawable?.draw(c)
        
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }
    
    /**
     * Returning false rejects every move.
     */
    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean = false
    
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {

        // Rebinds the swiped row so it shows again in place instead of staying swiped out.
        adapter?.notifyItemChanged(viewHolder.absoluteAdapterPosition)
        
        val vh = viewHolder as FavoritesBaseAdapter.ItemViewHolder

        if (direction == RIGHT) {
            // Rows with a blank participant id change no favorites.
            if (vh.participantId.isNotBlank()) {
                val favoritesValue = viewModel.favoriteIds.value

                // Uses the same test as onChildDraw, so the action taken matches the icon the user
                // saw.
                if ((favoritesValue != null) && (favoritesValue.contains(vh.participantId))) {
                    adapter?.removeFavorite(vh.absoluteAdapterPosition)
                } else {
                    adapter?.addFavorite(vh.absoluteAdapterPosition)
                }
            }
        }

        if (direction == LEFT) {
            // Any left swipe opens the map, including on the logged-in participant's row.
            adapter?.initMap(vh.absoluteAdapterPosition)
        }
    }
}
