/*
 * Shows a non-cancelable dialog telling the user that the licensed device ID differs from the
 * current one, with both IDs placed into the message. Confirming hands both IDs to
 * LicenceReset.resetDeviceId inside a LicenseStatus with status value 2. Either button then
 * dismisses the dialog and finishes the host activity. Both IDs arrive only through the arguments
 * bundle built by newInstance.
 */
package com.elnono.spatial.utilities.licence

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.elnono.spatial.R

class LicenceResetDialog : DialogFragment() {
    private var dialog: AlertDialog? = null
    private var activity: FragmentActivity? = null
    private var dialogView: View? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        isCancelable = false
        activity = getActivity()
        val builder = AlertDialog.Builder(activity)

        dialogView = View.inflate(activity, R.layout.licence_reset_request, null)

        val uniqueDeviceId = arguments?.getString("uniqueDeviceId")
        val oldDeviceId = arguments?.getString("oldDeviceId")
        builder.setView(dialogView)
        builder.setTitle(R.string.resetLicenceNow)
        builder.setCancelable(false)

        builder.setPositiveButton(R.string.resetLicenceNow,
                DialogInterface.OnClickListener { dialog, id ->
                    LicenceReset.resetDeviceId(requireActivity().applicationContext, LicenseStatus(uniqueDeviceId, oldDeviceId, 2))
                    dialog.dismiss()
                    activity!!.finish()
                })

        builder.setNegativeButton(R.string.txt_cancel,
                DialogInterface.OnClickListener { dialog, id ->
                    dialog.dismiss()
                    activity!!.finish()
                })


        val noLicenceInfo : TextView = dialogView!!.findViewById(R.id.noLicenceInfo)

        // Every {0} becomes the old ID and every {1} the new one, so with old "A1" and new "B2",
        // "{0} vs {1}" reads "A1 vs B2". Both arguments must be present or the !! throws.
        val descriptionString = getActivity()?.getString(R.string.licenceDeviceIDDoesNotMatch)?.replace("{0}",oldDeviceId!!)?.replace("{1}", uniqueDeviceId!!)
        noLicenceInfo.text = descriptionString



        // Create the AlertDialog object and return it
        dialog = builder.create()
        return dialog as AlertDialog
    }


    companion object Factory {
        fun newInstance(deviceId: String, oldDeviceId: String): LicenceResetDialog {
            return LicenceResetDialog().apply {
                arguments = Bundle().apply{
                    putString("uniqueDeviceId", deviceId)
                    putString("oldDeviceId", oldDeviceId)
                }
            }
        }

    }
}
