/*
 * One tutorial page, built from its index and the page count, which are kept in the fragment
 * arguments. Its text comes from the same string array the pager counts, indexed by page. A tap on
 * the page moves the host's pager one page on; the next button does the same or finishes on the
 * last page; skip finishes at once. page and isLastPage are read again from the arguments on each
 * access.
 */
package de.cyverix.app.tracking.tutorial

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import de.cyverix.app.R
import de.cyverix.app.audioexperience.AudioExperienceClickRouter
import de.cyverix.app.audioexperience.ClickHandlerRouter
import de.cyverix.app.map.SwitchClickListener

/** A page of the tracking tutorial */
class TutorialPagerFragment : Fragment() {

    companion object {
        private const val KEY_PAGE = "page"
        private const val KEY_PAGES = "pages"

        /**
         * Values go into arguments so they survive when the system recreates the fragment.
         */
        fun newInstance(page: Int, pages: Int) = TutorialPagerFragment().apply {
            arguments = Bundle().apply { putInt(KEY_PAGE, page); putInt(KEY_PAGES, pages) }
        }

        /** A tap on the page turns to the next one, as a swipe does */
        @JvmStatic
        fun onTutorialViewClick(fragment: TutorialPagerFragment, v: View) {
            // On the last page a tap does nothing; with 3 pages that is page 2, since isLastPage
            // compares with the count minus 1.
            if (!fragment.isLastPage) fragment.tutorial.pager.currentItem = fragment.page + 1
        }

        /** Turns to the next page; on the last one the tutorial is done */
        @JvmStatic
        fun onTutorialNextClick(fragment: TutorialPagerFragment, v: View) {
            if (fragment.isLastPage) fragment.tutorial.finishTutorial() else onTutorialViewClick(fragment, v)
        }

        @JvmStatic
        fun onTutorialSkipClick(fragment: TutorialPagerFragment, v: View) {
            fragment.tutorial.finishTutorial()
        }
    }

    /**
     * Requires the host to be a TutorialActivity; the cast throws otherwise.
     */
    private val tutorial: TutorialActivity
        get() = requireActivity() as TutorialActivity

    private val page: Int
        get() = requireArguments().getInt(KEY_PAGE)

    private val isLastPage: Boolean
        get() = page == requireArguments().getInt(KEY_PAGES) - 1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_tutorial_page, container, false)
        view.findViewById<TextView>(R.id.tutorial_text).text = resources.getStringArray(R.array.tutorial_pages)[page]
        view.setOnClickListener(SwitchClickListener(5, this))
        view.findViewById<View>(R.id.tutorial_next).setOnClickListener(AudioExperienceClickRouter(10, this))
        view.findViewById<View>(R.id.tutorial_skip).setOnClickListener(ClickHandlerRouter(11, this))
        return view
    }
}
