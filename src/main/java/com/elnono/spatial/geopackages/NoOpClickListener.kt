/*
 * A dialog click listener that ignores the click; CreateGeopackageDialog later replaces it on its
 * OK button.
 */
package com.elnono.spatial.geopackages

import android.content.DialogInterface

internal object NoOpClickListener : DialogInterface.OnClickListener {
   override fun onClick(dialog: DialogInterface, which: Int) {
      //Do nothing
   }
}
