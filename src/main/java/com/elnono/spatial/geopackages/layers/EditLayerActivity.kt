/*
 * Hosts EditLayerFragment, passing it the "bundle" extra from the launching intent as its
 * arguments. It also answers SupportConfirmDialog by starting a subscription purchase through a
 * shared BillingHelper on MapitApp.accessors, creating that helper first if it is missing.
 */
package com.elnono.spatial.geopackages.layers

import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.elnono.spatial.MapitApp
import com.elnono.spatial.R
import com.elnono.spatial.config.BillingHelper
import com.elnono.spatial.config.Config
import com.elnono.spatial.config.SupportConfirmDialog

class EditLayerActivity : AppCompatActivity(), SupportConfirmDialog.Listener {
    /**
     * Only confirmAction 1 starts a purchase, using confirmId as the subscription identifier; any
     * other value is ignored.
     */
    override fun onChoice(confirmId: Int, confirmAction: Int) {
        if (confirmAction == 1)
        {
            if (MapitApp.accessors.billingHelper!= null)
            {
                MapitApp.accessors.billingHelper!!.purchaseSubscription(this,confirmId)
            }
            else
            {
                MapitApp.accessors.billingHelper = BillingHelper.getOrCreate(application)
                MapitApp.accessors.billingHelper!!.purchaseSubscription(this,confirmId)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragments)

        val args = intent.getBundleExtra("bundle")

        val editLayer = EditLayerFragment()
        editLayer.setArguments(args)

        supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, editLayer).commit()

        // The billing helper is created here only when Config.enabled is false and no helper is
        // stored yet.
        if (!Config.enabled && MapitApp.accessors.billingHelper== null)
        {
            MapitApp.accessors.billingHelper = BillingHelper.getOrCreate(application)
        }

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }
}
