package com.elnono.spatial.geopackages.attributes

import android.os.Bundle
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import com.elnono.spatial.R

class ManageAttributesActivity : AppCompatActivity() {
    /** Called when the activity is first created.  */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragments)
        // Requires a theme that supplies an action bar; without one this throws.
        val actionBar: ActionBar = supportActionBar!!
        actionBar.setTitle(R.string.drawer_manageAttributes)
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setDisplayShowHomeEnabled(true)

        // This runs only on first creation; after recreation the restored fragment in the container
        // is kept.
        if (savedInstanceState == null) {
            val f1: ManageAttributesFragment=ManageAttributesFragment.newInstance()
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.fragmentContainer, f1).commit()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }
}
