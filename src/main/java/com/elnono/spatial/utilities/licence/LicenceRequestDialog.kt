/*
 * Shows a non-cancelable licence request dialog where the user picks one of two licence types and
 * sees this device's ID. From there they can email a licence request, scan a QR code, or cancel.
 * Each spinner choice goes to LicenceManager through onItemSelected, and the email button builds
 * its message from that same LicenceManager. The device ID reaches the dialog only through the
 * arguments bundle that newInstance sets.
 */
package com.elnono.spatial.utilities.licence

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.elnono.spatial.MapitApp
import com.elnono.spatial.R
import com.elnono.spatial.barcode.BarcodeCaptureActivity
import com.elnono.spatial.utilities.Licensing.LicenceManager

class LicenceRequestDialog : DialogFragment(), AdapterView.OnItemSelectedListener {
  private var dialog: AlertDialog? = null
  private var activity: FragmentActivity? = null
  private var dialogView: View? = null

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    // Both isCancelable and the builder's setCancelable are false, so back presses and outside
    // taps cannot close the dialog without a button choice.
    isCancelable = false
    activity = getActivity()
    val builder = AlertDialog.Builder(activity)

    dialogView = View.inflate(activity, R.layout.licence_request_types, null)


    val data = arrayListOf<String>()
    data.add(getString(R.string.L_licenceType_1a))
    data.add(getString(R.string.L_licenceType_2a))
    // List order fixes the position given to onItemSelected: 0 for the first type string, 1 for
    // the second.
    val adapter = ArrayAdapter(activity!!.applicationContext, android.R.layout.simple_spinner_item, data)
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    val spinner = dialogView!!.findViewById<View>(R.id.licenceTypeSpinner) as Spinner
    spinner.adapter = adapter
    spinner.onItemSelectedListener = this

    builder.setView(dialogView)
    builder.setTitle(R.string.requestLicenceNow)
    builder.setCancelable(false)

    // The scanner is started from the map activity held by MapitApp, not from this fragment's
    // host, with BARCODE_ACTION set to 2.
    dialogView?.findViewById<Button>(R.id.activateButtonQR)?.setOnClickListener {
      dialog?.dismiss()
      val a = MapitApp.accessors
      val intent = Intent(a.mapActivity, BarcodeCaptureActivity::class.java)
      intent.putExtra("BARCODE_ACTION", 2)
      a.mapActivity?.startActivity(intent)
    }


    builder.setPositiveButton(R.string.requestLicenceNow,
            DialogInterface.OnClickListener { dialog, id ->
              startActivity(Intent.createChooser(LicenceManager.instance.createLicenceEmail(requireActivity().applicationContext), "Send mail using..."))
              dialog.dismiss()
              // After the chooser is launched, the host activity is finished, as the cancel button
              // also does.
              activity!!.finish()
            })

    builder.setNegativeButton(R.string.txt_cancel,
            DialogInterface.OnClickListener { dialog, id ->
              dialog.dismiss()
              activity!!.finish()
            })

    val noLicenceInfo : TextView = dialogView!!.findViewById(R.id.noLicenceInfo)
    // This local shadows the activity field from here on, while the button lambdas above still
    // refer to the field.
    val activity = MapitApp.accessors.mapActivity!!
    noLicenceInfo.text = activity.getString(R.string.notActive)


    val uniqueDeviceId = arguments?.getString("uniqueDeviceId")
    val deviceId : TextView = dialogView!!.findViewById(R.id.deviceId)
    deviceId.text = uniqueDeviceId
    // Create the AlertDialog object and return it
    dialog = builder.create()
    // Keeping the dialog in the field lets the QR click listener dismiss it, since that listener
    // only runs after this assignment.
    return dialog as AlertDialog
  }

  override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
    LicenceManager.instance.setLicenceType(position)
  }

  override fun onNothingSelected(parent: AdapterView<*>?) {
  }


  companion object Factory {
    fun newInstance(deviceId: String): LicenceRequestDialog {
      return LicenceRequestDialog().apply {
        arguments = Bundle().apply{
          putString("uniqueDeviceId", deviceId)
        }
      }
    }
  }
}
