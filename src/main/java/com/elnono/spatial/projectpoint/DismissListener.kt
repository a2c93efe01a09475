/*
 * A shared, stateless click listener that dismisses whichever dialog raised the click.
 */
package com.elnono.spatial.projectpoint

import android.content.DialogInterface

object DismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
