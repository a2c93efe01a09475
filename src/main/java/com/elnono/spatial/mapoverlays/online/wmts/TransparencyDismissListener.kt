package com.elnono.spatial.mapoverlays.online.wmts

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

// simple dialog listener that just dismisses the dialog.
internal class TransparencyDismissListener(private val dialog: AlertDialog) : DialogInterface.OnClickListener {
    /**
     * Dismisses the dialog passed to the constructor, not the one given in the click.
     */
    override fun onClick(di: DialogInterface, i: Int) {
        dialog.dismiss()
    }
}
