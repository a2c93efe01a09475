/*
 * Hosts a two-tab pager, with geopackages on page 0 and layers on page 1. A "TABID" extra chooses
 * the starting tab. Page events arrive through the tab strip: each change ends any open action
 * mode, records the page in the companion, and updates the action bar subtitle. The activity
 * finishes on resume when MapActivity reports a pending action or sockets are active. It also
 * handles the Drive sign-in result and starts a subscription purchase when the support dialog
 * reports choice 1.
 */
package com.elnono.spatial.geopackages

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.elnono.spatial.MapActivity
import com.elnono.spatial.MapitApp
import com.elnono.spatial.R
import com.elnono.spatial.config.BillingHelper
import com.elnono.spatial.config.Config
import com.elnono.spatial.config.SupportConfirmDialog
import com.elnono.spatial.sync.model.DriveAuthHelper
import com.elnono.spatial.geopackages.layers.LayerListFragment
import com.elnono.spatial.widgets.SlidingTabLayout

class ManageGeopackagesActivity : AppCompatActivity(), ViewPager.OnPageChangeListener,
   SupportConfirmDialog.Listener {

   private var viewPager: ViewPager? = null
   private var tabLayout: SlidingTabLayout? = null

   override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      setContentView(R.layout.fragment_tabs_pager)
      val actionBar = supportActionBar
      actionBar?.subtitle = getString(R.string.geopackages)
      val supportActionBar = supportActionBar
      if (supportActionBar != null) {
         supportActionBar.setDisplayHomeAsUpEnabled(true)
      }

      val sa = supportActionBar
      sa?.setDisplayShowHomeEnabled(true)
      // The layout must contain both the viewpager and sliding_tabs views, or these casts and the
      // !! calls below fail.
      viewPager = findViewById<View>(R.id.viewpager) as ViewPager
      viewPager!!.adapter = GeopackagePagerAdapter(supportFragmentManager)
      tabLayout = findViewById<View>(R.id.sliding_tabs) as SlidingTabLayout
      tabLayout!!.setDistributeEvenly(true)
      tabLayout!!.setViewPager(viewPager)
      // Page-change callbacks are registered on the tab strip, not the pager, so this activity
      // receives them through the strip.
      tabLayout!!.setOnPageChangeListener(this)
      val intent = intent
      if (intent.extras != null) {
         // A missing extras bundle or a missing key leaves the pager on its first page.
         if (intent.extras!!.containsKey("TABID")) {
            val getPos = intent?.extras?.getInt("TABID")
            if (viewPager != null) {
               viewPager!!.currentItem = getPos!!
            }
         }
      }

      // The billing helper is created here only when Config.enabled is false and no helper has
      // been cached in MapitApp yet.
      if (!Config.enabled) {

         val accessors = MapitApp
         if (accessors.layerCache == null) {
            accessors.layerCache =
               BillingHelper.getOrCreate(application)

         }
      }
   }

   override fun onCreateOptionsMenu(menu: Menu): Boolean {
      return true
   }

   override fun onBackPressed() {
      // Back first pops pushed fragments one at a time, and leaves the activity only when the back
      // stack is empty.
      if (supportFragmentManager.backStackEntryCount == 0) {
         super.onBackPressed()
      } else {
         supportFragmentManager.popBackStack()
      }
   }

   override fun onOptionsItemSelected(item: MenuItem): Boolean {
      when (item.itemId) {
         // The action-bar home arrow behaves exactly like the back key.
         android.R.id.home -> {
            onBackPressed()
            return true
         }

         else -> {
            // Returning false for any other item leaves it to the default menu handling.
            return false
         }
      }
   }

   override fun onResume() {
      super.onResume()
      // Both exit checks run on every resume, so returning to this screen while either condition
      // holds closes it at once.
      if (MapActivity.pendingAction() != null) {
         finish()
      }

      val accessors = MapitApp
      if (accessors.socketsActive) {
         finish()
      }
   }

   override fun onPageScrolled(
      position: Int,
      positionOffset: Float,
      positionOffsetPixels: Int
   ) {
   }

   override fun onPageSelected(pageId: Int) {
      // Ending the action mode here keeps a selection mode started on one tab from staying open
      // after switching to the other.
      if (currentActionMode != null) {
         currentActionMode!!.finish()
      }
      // The page index is kept in a static with a private setter, so other code can read it but
      // only this activity changes it.
      ManageGeopackagesActivity.currentPage = pageId
      if (pageId == 0) {
         val actionBar = supportActionBar
         actionBar?.subtitle = getString(R.string.geopackages)

      }
      if (pageId == 1) {
         val actionBar = supportActionBar
         actionBar?.subtitle = getString(R.string.layers)

      }
   }

   override fun onPageScrollStateChanged(state: Int) {}//Do nothing

   override fun onDestroy() {
      // Clearing the static reference keeps an action mode from outliving the activity that owned
      // it.
      currentActionMode = null
      super.onDestroy()
   }

   override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
      super.onActivityResult(requestCode, resultCode, resultData)
      when (requestCode) {
         // The Drive sign-in request; only RESULT_OK goes on, and a null result there
         // throws.
         DriveAuthHelper.REQUEST_CODE_SIGN_IN -> {
            Log.i("Acme Maps GDRIVE", "Sign in request code")
            if (resultCode == RESULT_OK) {
               Log.e("Acme Maps GDRIVE", "Signed in successfully.")
               handleSignInResult(resultData!!)
            }
         }
      }
   }

   private fun handleSignInResult(result: Intent) {
      // On success, the Drive service is initialised for this activity; a failure is only logged,
      // by SignInFailureListener.
      GoogleSignIn.getSignedInAccountFromIntent(result)
	     .addOnSuccessListener { googleAccount ->

		     Log.e("GDRIVE", "Signed in as " +
			     googleAccount.email
		     )

		     DriveAuthHelper().initDriveService(this@ManageGeopackagesActivity)
		     Log.d(
			     "GDRIVE",
			     "handleSignInResult: ${MapitApp}.driveServiceHelper"
		     )
	     }
	     .addOnFailureListener(SignInFailureListener)
   }

   inner class GeopackagePagerAdapter(fragmentManager: FragmentManager) :
      FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
      override fun getCount(): Int {
         // getItem and getPageTitle both assume indices 0 and 1. Any other index throws, through
         // fragment!! or through the array access.
         return 2
      }

      override fun getItem(i: Int): Fragment {
         var fragment: Fragment? = null
         when (i) {
            0 -> {
               fragment = GeopackagesFragment()

            }
            1 -> {
               fragment = LayerListFragment()

            }
         }

         return fragment!!
      }

      override fun getPageTitle(i: Int): CharSequence? {
         val resources = arrayOf<String>(
            this@ManageGeopackagesActivity.resources.getString(R.string.geopackages),
            this@ManageGeopackagesActivity.resources.getString(R.string.layers)
         )
         return resources[i]
      }
   }

   override fun onChoice(confirmId: Int, which: Int) {
      // Only choice 1 starts a purchase, and confirmId is passed through unchanged; every other
      // choice is ignored.
      if (which == 1) {
         val mapitApp = MapitApp
         val c = mapitApp.layerCache
         if (c != null) {
            c.purchaseSubscription(this, confirmId)
         } else {
            // If onCreate skipped the helper or it was never cached, it is created here and
            // stored, so later choices reuse it.
            mapitApp.layerCache = BillingHelper.getOrCreate(application)
            mapitApp.layerCache!!.purchaseSubscription(this, confirmId)
         }
      }
   }

   companion object {

      /**
       * Static accessor pair for the shared action mode, readable and settable without an activity
       * instance.
       */
      fun getActionMode(): ActionMode? {
         return currentActionMode
      }

      fun setActionMode(m: ActionMode?) {
         this.currentActionMode = m
      }

      var currentPage: Int = 0
         private set

      /**
       * Held in the companion, so a single value is shared by every instance. onPageSelected
       * finishes it and onDestroy clears it.
       */
      var currentActionMode: ActionMode? = null
   }
}
