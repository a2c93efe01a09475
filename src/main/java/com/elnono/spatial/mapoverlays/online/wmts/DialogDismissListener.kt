package com.elnono.spatial.mapoverlays.online.wmts

import android.content.DialogInterface

// simple dialog listener that just dismisses the dialog.
internal object DialogDismissListener : DialogInterface.OnClickListener {
    /**
     * A single shared instance that dismisses whichever dialog the click came from.
     */
    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
    }
}
