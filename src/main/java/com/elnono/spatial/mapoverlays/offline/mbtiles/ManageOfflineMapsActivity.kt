/*
 * Hosts OfflineMapsFragment in one container under an action bar with an up button. It also
 * manages the object that BillingHelper.getOrCreate returns, which is kept in
 * MapitApp.accessors.layerCache. onCreate creates that object ahead of time only when
 * Config.enabled is false. onChoice creates it on demand if it is still null and then starts a
 * subscription purchase with it. Both the up arrow and the home menu item go to onBackPressed.
 */
package com.elnono.spatial.mapoverlays.offline.mbtiles

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.Fragment
import com.elnono.spatial.MapitApp
import com.elnono.spatial.R
import com.elnono.spatial.config.BillingHelper
import com.elnono.spatial.config.Config
import com.elnono.spatial.config.SupportConfirmDialog

class ManageOfflineMapsActivity : AppCompatActivity(), SupportConfirmDialog.Listener  {
    companion object {
        /**
         * Ignores the given action mode, including null.
         */
        fun handleActionMode(actionMode: ActionMode?) {
            // Nothing to do here.
        }
    }
    /**
     * Only action 1 starts a purchase, and any other value is ignored. The cache can still be null
     * here when Config.enabled was true in onCreate, so it is created first.
     */
    override fun onChoice(inAppPurchaseId: Int, action: Int) {
        if (action == 1) {
            if (MapitApp.accessors.layerCache != null) {
                MapitApp.accessors.layerCache!!.purchaseSubscription(this, inAppPurchaseId)
            } else {
                MapitApp.accessors.layerCache = BillingHelper.getOrCreate(application)
                MapitApp.accessors.layerCache!!.purchaseSubscription(this, inAppPurchaseId)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_fragments)

        // Set up the action bar.
        val toolbar = supportActionBar
        // The action bar is null when the theme provides none, and then the title, subtitle and up
        // button are skipped.
        if (toolbar != null) {
            toolbar.setTitle(R.string.app_name_short)
            toolbar.setSubtitle(R.string.offlineMapsMapBox)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)  // show back button

            supportActionBar?.setDisplayShowHomeEnabled(true)
        }

        // Instantiate OfflineMapsFragment for host.
        val fragment: Fragment = OfflineMapsFragment()

        // Add the fragment to the FrameLayout container.
        this.supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, fragment).commit()

        // An existing instance is reused rather than replaced.
        if (!Config.enabled) {
            if (MapitApp.accessors.layerCache == null) {
                MapitApp.accessors.layerCache = BillingHelper.getOrCreate(application)
            }
        }
    }

    /**
     * Runs onBackPressed and then the default up navigation as well.
     */
    override fun onNavigateUp(): Boolean {
        this.onBackPressed()
        return super.onNavigateUp()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Respond to the action bar's Up/Home button
                this.onBackPressed()
                true
            }
            else -> {
                false
            }
        }
    }

    /**
     * Adds no items, but returning true still lets the menu be shown.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }
}
