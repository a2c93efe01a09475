/*
 * Shows a dialog that asks for a name and creates a geopackage with it. onCreateDialog builds the
 * OK button with a do-nothing listener. onResume then replaces that button's own click handler, so
 * the dialog closes only after validation passes. On success, the store creates the package, the
 * dialog is dismissed, and the shared geopackage listeners are notified.
 */
package com.elnono.spatial.geopackages

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.elnono.spatial.R

class CreateGeopackageDialog : DialogFragment() {
    private var nameEditText: EditText? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialogView = View.inflate(context, R.layout.add_geopackage_dialog, null)
        nameEditText = dialogView.findViewById(R.id.editName)
        val builder = AlertDialog.Builder(activity)
        builder.setView(dialogView)
        builder.setTitle(R.string.createGeopackage)
        builder.setPositiveButton(this@CreateGeopackageDialog.resources.getString(R.string.txt_ok),
                NoOpClickListener
            )
            .setNegativeButton(this@CreateGeopackageDialog.resources.getString(R.string.txt_cancel),
                DismissClickListener
            )
        val dialog = builder.create()
        return dialog
    }

    override fun onResume() {
        super.onResume()
        // The cast has no fallback: if no dialog exists at this point, the !! on the next line
        // throws.
        val alertDialog = dialog as AlertDialog?
        alertDialog!!.getButton(AlertDialog.BUTTON_POSITIVE).setText(R.string.txt_ok)
        val okButton = alertDialog.getButton(
            AlertDialog.BUTTON_POSITIVE
        )
        // Setting the listener on the button itself bypasses the dialog's automatic dismiss, so an
        // invalid name leaves the dialog open for correction.
        okButton.setOnClickListener {
            if (validateName()) {
                GeoPackageStore.createGeoPackage(nameEditText?.text.toString())
                alertDialog.dismiss()
                // Listeners are told only after the package has been created and the dialog
                // closed.
                GeopackageListeners.getInstance().notifyComplete()
            }
        }
    }

    private fun validateName(): Boolean {
        when {
            // Only a truly empty name is rejected, so a name made only of spaces, such as "  ",
            // passes as it is.
            nameEditText?.text.toString().isEmpty() -> {
                Toast.makeText(requireContext(), R.string.pm_Name_Error, Toast.LENGTH_LONG)
                    .show()
                return false
            }
            else -> {
                return true
            }
        }
    }

    companion object {
        /**
         * The fragment gets an empty arguments bundle; the dialog reads nothing from it.
         */
        fun create(): CreateGeopackageDialog {
            val dialog =
                CreateGeopackageDialog()
            val args = Bundle()
            dialog.arguments = args
            return dialog
        }
    }
}
