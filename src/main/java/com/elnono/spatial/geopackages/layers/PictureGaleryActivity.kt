/*
 * Shows the image files whose paths arrive in the "ITEMS" extra in a swipeable pager. currentIndex
 * follows the visible page through the adapter's change listener. The delete action removes the
 * current file from disk and its media records for "TABLE_NAME", then closes the screen.
 */
package com.elnono.spatial.geopackages.layers

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import com.elnono.spatial.R
import com.elnono.spatial.media.MediaManager
import com.elnono.spatial.utilities.AppUtils
import com.elnono.spatial.widgets.touchgalery.GalleryWidget.FileGalleryAdapter
import com.elnono.spatial.widgets.touchgalery.GalleryWidget.GalleryPagerAdapter
import com.elnono.spatial.widgets.touchgalery.GalleryWidget.GalleryViewPager
import androidx.appcompat.app.AppCompatActivity
import java.io.File

class PictureGaleryActivity : AppCompatActivity() {

    private var pager: GalleryViewPager? = null

    private var pageLabel: TextView? = null

    private var items:ArrayList<String>? = null
    private var tableName:String? = ""


    /**
     * Updated by onItemChange and used by the delete action; it stays 0 until the adapter reports
     * a page change.
     */
    private var currentIndex:Int = 0

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.picture_galery, menu)

        val updateItem = menu.findItem(R.id.delete)
        updateItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        return super.onCreateOptionsMenu(menu)
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.delete -> {

                // The file is deleted first, then the media records matching this table and path,
                // then the list entry, and finally the activity closes.
                AppUtils.deleteRecursively(File(items!![currentIndex]))

                MediaManager.deleteMediaBySource(tableName,items!![currentIndex])

                items?.removeAt(currentIndex)

                finish()

                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.galery_activity)

        items = intent.getStringArrayListExtra("ITEMS")
        tableName = intent.getStringExtra("TABLE_NAME")

        pageLabel = findViewById<View>(R.id.label) as TextView

        var bar = supportActionBar

        if (bar != null)
        {
            bar?.setTitle(R.string.pictureGallery)
            bar?.setDisplayHomeAsUpEnabled(true)
            bar?.setDisplayShowHomeEnabled(true)
        }

        // The listener sets the label to the full path and the subtitle to a 1-based position, for
        // example "3/5" for position 2 of five items.
        val galery = FileGalleryAdapter(this,items)

        // Update the label and the subtitle when the page changes
        galery.setOnItemChangeListener(object : GalleryPagerAdapter.OnItemChangeListener {
            override fun onItemChange(position: Int) {
                pageLabel!!.setText(items!![position])
                currentIndex = position
                bar!!.setSubtitle("${(currentIndex + 1)}/${(items!!.size)}")
            }
        })

        pager = findViewById<GalleryViewPager>(R.id.viewer)

        pager!!.isInTouchMode
        pager!!.setFocusable(false)
        // Keeps up to three pages on each side of the current page loaded, so nearby images do not
        // reload when swiped back into view.
        pager!!.setOffscreenPageLimit(3)


        // Set the adapter to the pager
        pager!!.setAdapter(galery)
    }


    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }
}
