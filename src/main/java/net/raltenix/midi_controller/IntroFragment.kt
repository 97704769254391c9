package net.raltenix.midi_controller

import android.graphics.Color
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import kotlinx.android.synthetic.main.fragment_intro.*
import net.raltenix.midi_controller.utils.FragmentsUtils

/**
 * Intro fragment class displaying the one-time informative starting screens
 */
class IntroFragment : Fragment() {
    // main activity
    private var mainActivity: MainActivity? = null

    /**
     * Page order follows this array; the last entry is the only page that shows the Start button
     * and hides Next.
     */
    private var layouts: IntArray = intArrayOf()
    private var myViewPagerAdapter: MyViewPagerAdapter? = null
    /**
     * Holds one entry per layout once initDots runs; empty before that.
     */
    private var dots: Array<TextView?> = Array(0){null}
    private var currentPage = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // make instance copy of main activity
        mainActivity = activity as MainActivity
        // get layouts
        layouts = intArrayOf(R.layout.fragment_intro_slide_welcome,
            R.layout.fragment_intro_slide_requirement,
            R.layout.fragment_intro_slide_usb,
            R.layout.fragment_intro_slide_bluetooth)
        // set status bar transparent
        changeStatusBarColor()
        // prepare view pager adapter
        myViewPagerAdapter = MyViewPagerAdapter()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_intro, container, false)
    }

    /**
     * Adapter, listeners and dots are rebuilt on every resume. currentPage lives only in a field,
     * not in the saved Bundle, so it restores the page after the view is recreated but not after
     * the process is recreated.
     */
    override fun onResume() {
        super.onResume()

        // init inputs
        initInputViews()
        // init view pager
        initViewPager()
        // initialize dots
        initDots()
        // set current active page (restore it, if the view was recreated)
        viewPager.setCurrentItem(currentPage)
    }

    /**
     * Initialize input views of the fragment
     */
    private fun initInputViews() {
        startButton.setOnClickListener {
            // start button, hide intro
            showStartFragment(disableInPreference = true)
        }
        skipDebugButton.setOnClickListener {
            // skip and do not disable in preference (in case of debug)
            showStartFragment(disableInPreference = false)
        }
        previousButton.setOnClickListener {
            val previousItem = getPreviousItem()

            // if possible, set it as current item (as there is no previous element, return -1)
            if (previousItem >= 0) {
                viewPager.currentItem = previousItem
            }
        }
        nextButton.setOnClickListener {
            val nextItem = getNextItem()

            // if the next item is viable, set it as current page
            if (nextItem < layouts.size) {
                viewPager.currentItem = nextItem
            }
            // otherwise, press the "Start" button
            else {
                // Reached when Next is pressed on the last page. For example, with 4 layouts, page
                // 3 gives nextItem 4, so the intro finishes here and is disabled, just like
                // pressing Start.
                showStartFragment(disableInPreference = true)
            }
        }
        // refresh
        refreshInputViews()
    }

    /**
     * Refresh input views visibility based on the current state of the fragment
     */
    private fun refreshInputViews() {
        // Next button only visible until the last page
        nextButton.visibility = if(currentPage == layouts.size -1) View.GONE else View.VISIBLE
        // Start button visible only in last page
        startButton.visibility = if (currentPage == layouts.size -1) View.VISIBLE else View.GONE
        // Previous button visible after the first page
        previousButton.visibility = if (currentPage >= 1) View.VISIBLE else View.GONE
    }

    /**
     * Initialize view pager
     */
    private fun initViewPager() {
        // The adapter reads layouts, so onCreate must have filled it before this runs.
        viewPager.adapter = myViewPagerAdapter

        // on view pager page scrolled listener (the one of the previous resume is cleared first)
        viewPager.clearOnPageChangeListeners()
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // left empty (we need only the page selection state)
            }

            // This is the only place currentPage changes, so dots and buttons always follow the
            // page the pager reports.
            override fun onPageSelected(position: Int) {
                // update current page
                currentPage = position
                // refresh dot indicator
                refreshDots()
                // refresh button visibility
                refreshInputViews()
            }

            override fun onPageScrollStateChanged(state: Int) {
                // left empty (we need only the page selection state)
            }
        })
    }

    /**
     * Calculate the next pages position after the current one
     */
    private fun getNextItem(): Int {
        // Can return layouts.size on the last page; callers must bound-check before using it.
        return viewPager.currentItem + 1
    }

    /**
     * Calculate the previous pages position before the current one
     */
    private fun getPreviousItem(): Int {
        // Returns -1 on the first page, which the Previous handler ignores.
        return viewPager.currentItem - 1
    }

    /**
     * Init dot layout
     */
    private fun initDots() {
        // initialize dots (dot indicator maps the same relations to the actual pages)
        dots = arrayOfNulls(layouts.size)

        // remove previously created dots
        dotsLayout?.removeAllViews()

        // create dots to indicate page state
        for (i in dots.indices) {
            // create TextView dynamically
            dots[i] = TextView(mainActivity)
            // Renders a bullet character from its HTML entity.
            dots[i]?.text = Html.fromHtml("&#8226;")
            dots[i]?.textSize = 35F
            // add to the dots layout
            dotsLayout?.addView(dots[i])
        }

        // refresh dots
        refreshDots()
    }

    /**
     * Refresh the dots based on the current selected page
     */
    private fun refreshDots() {
        // go through all dots and reset them to the default state
        for (i in dots.indices) {
            // Passing a null theme resolves the color without theme attributes.
            dots[i]?.setTextColor(resources.getColor(R.color.textDefault, null))
        }

        // set current page to be active (if it exists)
        if (!dots.isEmpty()) {
            // currentPage comes only from pager positions (0 until layouts.size), so it indexes
            // inside dots; the isEmpty check covers an empty layouts array.
            dots[currentPage]?.setTextColor(resources.getColor(R.color.accent, null))
        }

    }

    /**
     * Switch to a transparent status bar
     */
    private fun changeStatusBarColor() {
        // make the status bar transparent
        val window = mainActivity?.window

        // statusBarColor only takes effect with this flag set. The change is made on the activity
        // window, so it stays after the intro is removed.
        window?.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window?.statusBarColor = Color.TRANSPARENT
    }

    /**
     * Open starter fragment and if needed, change preference that this screen is not shown anymore
     *
     * @param disableInPreference whether we need to permanently disable showing this fragment in
     *                            the preferences
     */
    private fun showStartFragment(disableInPreference: Boolean) {
        mainActivity?.let {
            // The start fragment is shown before this fragment removes itself, using the activity
            // captured in onCreate.
            FragmentsUtils.showActivityStartFragment(it, false)

            // remove intro fragment
            activity?.supportFragmentManager
                ?.beginTransaction()
                ?.remove(this)
                ?.commit()


            // if the flag is set, change value in preference
            if (disableInPreference) {
                // Only Start/finish writes false under this key; the debug skip leaves it, so the
                // intro appears again on the next launch.
                val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
                // disable in preferences
                prefs?.edit()?.putBoolean(mainActivity?.getString(R.string.prefs_show_intro_screen), false)?.apply()
            }
        }
    }

    // view pager adapter inflating the intro slides
    inner class MyViewPagerAdapter: PagerAdapter() {
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // PagerAdapter requires the adapter to add the page itself, so inflate without
            // attaching and then add it. The view doubles as the page key checked in
            // isViewFromObject.
            val view = LayoutInflater.from(container.context).inflate(layouts[position], container, false)
            container.addView(view)
            return view
        }

        override fun getCount(): Int {
            return layouts.size
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            // The object is the view returned by instantiateItem.
            val view: View = `object` as View
            container.removeView(view)
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view == `object`
        }
    }

    companion object {
        // tag
        const val TAG = "intro_fragment"

        fun newInstance(): IntroFragment {
            return IntroFragment()
        }
    }
}
