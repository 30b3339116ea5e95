/*
 * Shows one square swatch per frame colour in the preview's horizontal list. A tap sets the
 * activity's frameColor to that colour and redraws the framed photo. Each swatch carries its
 * adapter position in its tag, which onSliderClick uses as the index into frames.
 */
package de.cyverix.app.selfie

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import de.cyverix.app.audioexperience.ClickHandlerRouter

/** The frames to choose from, one colour swatch each */
class SliderAdapter(private val activity: SelfiePreviewActivity, private val frames: List<Int>) :
    RecyclerView.Adapter<SliderAdapter.FrameHolder>() {

    companion object {
        /** Puts the photo into the frame tapped */
        @JvmStatic
        fun onSliderClick(adapter: SliderAdapter, v: View) {
            // The tag is the Int position set in onBindViewHolder.
            adapter.activity.frameColor = adapter.frames[v.tag as Int]
            adapter.activity.showFramed()
        }
    }

    class FrameHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FrameHolder {
        /**
         * 48 dp in pixels, e.g. 144 px at density 3, with a quarter of that (36 px) as the end
         * margin.
         */
        val size = (48 * parent.resources.displayMetrics.density).toInt()
        return FrameHolder(View(parent.context).apply { layoutParams = ViewGroup.MarginLayoutParams(size, size).apply { marginEnd = size / 4 } })
    }

    override fun onBindViewHolder(holder: FrameHolder, position: Int) {
        holder.itemView.setBackgroundColor(frames[position])
        // The tag is reset on each bind, so a recycled view points at its new position.
        holder.itemView.tag = position
        holder.itemView.setOnClickListener(ClickHandlerRouter(7, this))
    }

    override fun getItemCount() = frames.size
}
