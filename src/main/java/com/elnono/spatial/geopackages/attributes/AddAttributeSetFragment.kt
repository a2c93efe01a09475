/*
 * Shows a dialog that collects a name and a description for a new attribute set, stores it through
 * DbFunctions and then announces it through the accessor held by AttributeHub. newInstance puts
 * the title resource id into the arguments. onCreateDialog inflates the form, keeps its two
 * EditText views in fields and builds the dialog. The save listener reads those fields later. Once
 * the dialog is shown, the save button's click is rerouted so that an empty name leaves the dialog
 * open with a toast, while a non-empty name saves, notifies and dismisses.
 */
package com.elnono.spatial.geopackages.attributes

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.elnono.spatial.R
import com.elnono.spatial.geo.models.AttributeSet
import com.elnono.spatial.geopackages.GeoPackageStore as DbFunctions
import com.elnono.spatial.session.AttributeHub

class AddAttributeSetFragment : DialogFragment() {
    /**
     * Both edit fields are set in onCreateDialog and read with !! by positiveListener, so the
     * listener must only run after the dialog has been created.
     */
    private var nameEdit: EditText? = null
    private var descEdit: EditText? = null
    public override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val title = arguments?.getInt("title")
        val activity: Activity = getActivity()!!
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)

        val inflater: LayoutInflater = activity.layoutInflater
        val contentView = inflater.inflate(R.layout.add_attribute_set, LinearLayout(activity), false)

        nameEdit=contentView.findViewById(R.id.name)
        descEdit=contentView.findViewById(R.id.desc)

        builder.setView(contentView)
            .setTitle(title!!)
            .setPositiveButton(resources.getString(R.string.txt_save), positiveListener)
            .setNegativeButton(resources.getString(R.string.txt_cancel), negativeListener)
        val dialog = builder.create()
        // AlertDialog dismisses itself after a button's listener returns. Replacing the positive
        // button's click handler once the dialog is shown lets positiveListener alone decide
        // whether to dismiss, so the dialog stays open when the name is empty.
        dialog.setOnShowListener {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE)
            }
        }
        return dialog
    }

    private object DismissListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    private val negativeListener: DialogInterface.OnClickListener = DismissListener

    private val positiveListener: DialogInterface.OnClickListener = object : DialogInterface.OnClickListener {
        override fun onClick(p_dialog: DialogInterface, p_which: Int) {
            val name=nameEdit!!.text.toString()
            val desc=descEdit!!.text.toString()

            // Only the name is checked. An empty description is passed on as an empty string. The
            // set is stored before the accessor is notified of it.
            if(nameEdit!!.text.toString().isNotEmpty()) {
                val set: AttributeSet = AttributeSet()
                set.name=(name)
                set.description=(desc)
                DbFunctions.createAttributeSet(set)
                val accessor = AttributeHub.accessor.instance
                accessor.notifyAttributeSet(set)
                p_dialog.dismiss()
            }else{
                Toast.makeText(
                    getActivity(),
                    R.string.pm_Name_Error,
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    companion object Factory {
        /**
         * pTitle must be a string resource id, because onCreateDialog reads it back with getInt
         * and passes it to setTitle.
         */
        fun newInstance(pTitle: Int, pConfirmId: Int): AddAttributeSetFragment {
            val f = AddAttributeSetFragment()
            val args = Bundle()
            args.putInt("title", pTitle)
            args.putInt("confirmid", pConfirmId)
            f.arguments = args
            return f
        }
    }


}
