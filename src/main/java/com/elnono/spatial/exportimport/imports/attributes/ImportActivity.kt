/*
 * Shows four import fragments in a ViewPager under a sliding tab strip, with evenly spread tabs
 * and an action bar title and subtitle. The pager adapter builds the fragment and title for each
 * position. Up navigation just finishes the activity.
 */
package com.elnono.spatial.exportimport.imports.attributes

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.elnono.spatial.R
import com.elnono.spatial.utilities.PreferenceStore
import com.elnono.spatial.widgets.SlidingTabLayout

/**
 * Imports an attribute set file from one of four sources, one tab each: device storage, FTP/SFTP,
 * Dropbox and Google Drive. Started from the attribute sets screen.
 */
class ImportActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_tabs_pager)
        val viewPager = findViewById<ViewPager>(R.id.viewpager)
        viewPager.adapter = ImportPagerAdapter(supportFragmentManager)
        val slidingTabLayout = findViewById<SlidingTabLayout>(R.id.sliding_tabs)
        slidingTabLayout.setDistributeEvenly(true)
        slidingTabLayout.setViewPager(viewPager)
        // Skipped when the theme provides no action bar; the pager still works without it.
        supportActionBar?.let {
            it.setTitle(R.string.txt_import_file)
            it.setSubtitle(R.string.importAttributeSet)
            it.setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /**
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible tab's fragment reach the resumed
     * state; the others stay started.
     */
    private inner class ImportPagerAdapter(fm: FragmentManager) :
        FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        /**
         * This count must match the branches below. Position 3, and any larger one, falls to the
         * else branch, which is Google Drive.
         */
        override fun getCount(): Int = 4

        /**
         * A new fragment is made on each call. FragmentPagerAdapter calls getItem only when no
         * fragment exists yet for that position.
         */
        override fun getItem(position: Int): Fragment = when (position) {
            0 -> LocalFileImportFragment()
            1 -> ImportAttributeSftpFragment()
            2 -> DropboxImportFragment()
            else -> GoogleDriveImportFragment()
        }

        override fun getPageTitle(position: Int): CharSequence = when (position) {
            0 -> getString(R.string.deviceMemory)
            // The preference is read whenever the title is asked for, so the tab text follows the
            // current isSFTP setting.
            1 -> if (PreferenceStore.getBooleanPref(R.string.isSFTP, false)) "SFTP" else "FTP"
            2 -> "Dropbox"
            else -> "GDrive"
        }
    }
}
