/*
 * Dismisses whichever dialog's button it is attached to; one stateless instance serves every
 * dialog.
 */
package com.elnono.spatial.mapoverlays.online.xyz

import android.content.DialogInterface

object DismissDialogListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
    }
}
