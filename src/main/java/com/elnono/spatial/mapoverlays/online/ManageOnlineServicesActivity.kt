/*
 * Shows five online-service list fragments as swipeable tabs. onCreate gives the ViewPager its
 * adapter, then attaches the pager to the SlidingTabLayout, which sends page changes back to this
 * activity. One ActionMode slot in the companion object is filled through setActionMode, finished
 * whenever another tab is selected, and cleared on destroy. Both the Up arrow and the home menu
 * item lead to back navigation.
 */
package com.elnono.spatial.mapoverlays.online

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.elnono.spatial.R
import com.elnono.spatial.mapoverlays.online.services.OnlineServicesFragment
import com.elnono.spatial.mapoverlays.online.wfs.WfsFragment
import com.elnono.spatial.mapoverlays.online.wms.WmsFragment
import com.elnono.spatial.mapoverlays.online.wmts.WmtsListFragment
import com.elnono.spatial.mapoverlays.online.xyz.XyzServicesFragment
import com.elnono.spatial.widgets.SlidingTabLayout

class ManageOnlineServicesActivity : AppCompatActivity(), ViewPager.OnPageChangeListener {
    private lateinit var tabLayout: SlidingTabLayout
    private lateinit var viewPager: ViewPager

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_tabs_pager)

        supportActionBar?.apply {
            setTitle(R.string.app_name_short)
            setSubtitle(R.string.wms_title)
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }

        // Get the ViewPager and set it's PagerAdapter so that it can display items
        viewPager = findViewById<View>(R.id.viewpager) as ViewPager
        viewPager.adapter = OnlinePagerAdapter(supportFragmentManager)

        // Give the SlidingTabLayout the ViewPager, this must be done AFTER the ViewPager has had
        // it's PagerAdapter set.
        tabLayout = findViewById<View>(R.id.sliding_tabs) as SlidingTabLayout
        tabLayout.setDistributeEvenly(true)
        tabLayout.setViewPager(viewPager)
        tabLayout.setOnPageChangeListener(this)
    }

    /**
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible page reach the resumed state,
     * while neighbouring pages that the pager keeps stay merely started.
     */
    inner class OnlinePagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        override fun getCount(): Int {
            // This count must match the five branches in getItem and the five titles in
            // getPageTitle.
            return 5
        }

        /**
         * A new fragment is built each time the pager asks for a position, and any position
         * outside 0 to 4 throws instead of returning one.
         */
        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> WmsFragment()
                1 -> WmtsListFragment()
                2 -> XyzServicesFragment()
                3 -> OnlineServicesFragment()
                4 -> WfsFragment()
                else -> throw NullPointerException()
            }
        }

        /**
         * Titles use the same indexes as getItem, so position 1 gives the fixed text WMTS, and an
         * index past 4 fails on the array access.
         */
        override fun getPageTitle(position: Int): CharSequence? {
            return arrayOf(resources.getString(R.string.wms_service),
                    "WMTS",
                    resources.getString(R.string.xyzServices),
                    resources.getString(R.string.ESRI_maps),
                    resources.getString(R.string.wfs_service))[position]
        }
    }

    override fun onNavigateUp(): Boolean {
        onBackPressed()
        return super.onNavigateUp()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Returning true consumes the toolbar home arrow so it acts as Back, and every other
            // item returns false.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> { }
        }
        return false
    }

    override fun onPageScrolled(arg0: Int, arg1: Float, arg2: Int) {

    }

    /**
     * Selecting any tab finishes the stored action mode, if there is one.
     */
    override fun onPageSelected(arg0: Int) {
        actionMode?.finish()
    }

    override fun onPageScrollStateChanged(arg0: Int) {

    }

    override fun onDestroy() {
        actionMode = null
        super.onDestroy()
    }

    companion object {
        /**
         * Held in the companion object, so it is shared across activity instances until replaced
         * or cleared when the activity is destroyed.
         */
        private var actionMode: ActionMode? = null

        /**
         * Replaces any stored mode, and passing null leaves onPageSelected nothing to finish.
         */
        fun setActionMode(mode: ActionMode?) {
            actionMode = mode
        }
    }
}
