/*
 * Hosts the style screens: it sets the title and the Up button, and places a StylesListFragment in
 * fragmentContainer only on first creation, leaving restored fragments alone after recreation.
 */
package com.elnono.spatial.geopackages.styles

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.elnono.spatial.R

class ManageStylesActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragments)
        supportActionBar!!.let {
            it.setTitle(R.string.manageStyles)
            it.setDisplayHomeAsUpEnabled(true);
            it.setDisplayShowHomeEnabled(true);
        }
        val editStylesFragment=StylesListFragment.Factory.create()
        if (savedInstanceState == null) supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, editStylesFragment).commit()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Routing Up through back pops an open AddStyleFragment off the back stack before the
        // activity itself finishes.
        onBackPressed()

        return super.onSupportNavigateUp()

    }
}
