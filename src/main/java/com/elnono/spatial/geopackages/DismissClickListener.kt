/*
 * A dialog click listener that just dismisses the dialog that was clicked.
 */
package com.elnono.spatial.geopackages

import android.content.DialogInterface

internal object DismissClickListener : DialogInterface.OnClickListener {
   override fun onClick(dialog: DialogInterface, which: Int) {
      dialog.dismiss()
   }
}
