/*
 * Dismisses whichever dialog it is attached to, for any clicked button.
 */
package com.elnono.spatial.geopackages.layers

import android.content.DialogInterface

object CancelClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        dialogInterface.dismiss()
    }
}
