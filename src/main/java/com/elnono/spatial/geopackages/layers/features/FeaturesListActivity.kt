/*
 * Hosts FeaturesListFragment for one layer. onCreate reads the LayerInfo from the "bundle" extra
 * under LAYER_INFO, titles the action bar with the table name, and puts the fragment into
 * R.id.fragmentContainer. The starting intent must carry that bundle, since both lookups are
 * force-unwrapped.
 */
package com.elnono.spatial.geopackages.layers.features

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.elnono.spatial.R
import com.elnono.spatial.geo.models.LayerInfo

class FeaturesListActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragments)

        val b = intent.extras!!.getBundle("bundle")
        val layerInfo = b!!.getSerializable("LAYER_INFO") as LayerInfo

        val supportActionBar = supportActionBar
        if (supportActionBar != null) {
            supportActionBar.setTitle(R.string.featuresList)
            supportActionBar.subtitle = layerInfo.tableName
            supportActionBar.setDisplayHomeAsUpEnabled(true)
            supportActionBar.setDisplayShowHomeEnabled(true)
        }
        val newFrag = FeaturesListFragment.newInstance(layerInfo)
        this.supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, newFrag)
            .commit()

    }

    /**
     * Up in the action bar is routed through onBackPressed, so it leaves this screen the same way
     * Back does.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }
}
