/*
 * Builds a yes/no alert whose message and integer key are passed in fragment arguments by
 * newInstance. On Yes the key goes to the hosting activity's onConfirmed, while No only closes the
 * dialog.
 */
package com.elnono.spatial.projectpoint

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.elnono.spatial.R
import com.elnono.spatial.utilities.IconProvider

/**
 * Yes/no confirmation dialog that reports the confirmed key to the hosting activity
 */
class ConfirmYesNoDialog : DialogFragment() {

    private var listener: YesNoListener? = null


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The hosting activity must implement YesNoListener, otherwise this cast throws
        // ClassCastException when the dialog is created.
        listener = activity as YesNoListener

        val dialogView = View.inflate(context,R.layout.dialog_yes_no,null)
        val message = dialogView.findViewById<View>(R.id.confirm_dialog_message) as TextView
        message.text = arguments?.getCharSequence("message")
        // These values are read from the arguments Bundle rather than from fields, so they survive
        // when the fragment is recreated.
        val confirmKey = arguments?.getInt("confirm_key")

        val activity = this.activity as AppCompatActivity

        return AlertDialog.Builder(activity)
            .setIcon(IconProvider.getDialogIcon(activity))
            .setTitle(R.string.generic_confirm_title)
            .setView(dialogView)
            .setPositiveButton(R.string.yes) { _: DialogInterface, _: Int ->
                listener!!.onConfirmed(confirmKey!!)
            }
            .setNegativeButton(R.string.txt_no, null)
            .create()
    }

    /**
     * Implemented by the hosting activity to receive the confirmed key
     */
    interface YesNoListener {
        /**
         * Receives the key that was given to newInstance, so one activity can tell several
         * confirmations apart.
         */
        fun onConfirmed(confirmKey: Int)
    }

    companion object Factory {
        fun newInstance(
            message: CharSequence,
            confirmKey: Int) : ConfirmYesNoDialog {

            // For example, newInstance("Delete point?", 3) shows that text and, on Yes, calls
            // onConfirmed(3).
            return ConfirmYesNoDialog().apply {
                arguments = Bundle().apply {
                    putCharSequence("message", message)
                    putInt("confirm_key", confirmKey)
                }
            }
        }
    }
}
