package com.elnono.spatial.exportimport.imports.geopackage

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.elnono.spatial.R
import com.elnono.spatial.sync.model.DriveAuthHelper
import com.elnono.spatial.utilities.PreferenceStore
import com.elnono.spatial.widgets.SlidingTabLayout

/**
 * Imports a GeoPackage from a remote source: Google Drive at tab 0, FTP or SFTP (by the isSFTP
 * preference) at tab 1. Each tab's fragment closes this activity when its download is done.
 */
class ImportGeopackageActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_tabs_pager)
        supportActionBar?.apply {
            setTitle(R.string.importGeopackage)
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }
        val viewPager = findViewById<ViewPager>(R.id.viewpager)
        viewPager.adapter = ImportPagerAdapter(supportFragmentManager)
        val tabs = findViewById<SlidingTabLayout>(R.id.sliding_tabs)
        tabs.setDistributeEvenly(true)
        tabs.setViewPager(viewPager)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The Drive sign-in request: once signed in, the Drive tab lists the folder anew.
        if (requestCode == DriveAuthHelper.REQUEST_CODE_SIGN_IN && resultCode == RESULT_OK) {
            recreate()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private inner class ImportPagerAdapter(fm: FragmentManager) :
        FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        override fun getCount(): Int = 2

        override fun getItem(position: Int): Fragment =
            if (position == 0) GoogleDriveImportFragment() else ImportGeopackageFTPFragment()

        override fun getPageTitle(position: Int): CharSequence =
            if (position == 0) "GDrive"
            else if (PreferenceStore.getBooleanPref(R.string.isSFTP, false)) "SFTP" else "FTP"
    }
}
