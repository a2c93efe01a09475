/*
 * Shows a sale dialog with an image, plus a text banner in one case, built from the arguments that
 * newInstance stores. The positive button acts by dialogId. For the started code it reports
 * confirmId back to the hosting activity through ConfirmCallerBillingDialog. For the finished code
 * it opens a store page, and if that fails it opens a web page instead. newInstance writes the
 * same id under both "confirmid" and "dialogId", so the two values always match. The host activity
 * must implement the callback interface, because onCreateDialog casts it.
 */
package com.elnono.spatial.projectpoint

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.elnono.spatial.R
import com.elnono.spatial.billing.BillingDialogFragment
import com.elnono.spatial.utilities.RequestCodes

/**
 * Sale dialog box
 */
class SaleDialogFragment : DialogFragment() {
    /**
     * Assigned in onCreateDialog, which runs before any button can be clicked, so the positive
     * listener can dereference it.
     */
    private var callback: BillingDialogFragment.ConfirmCallerBillingDialog? = null
    private var dialogId = 0
    private var confirmId = 0
    private val negativeListener: DialogInterface.OnClickListener =
        DialogInterface.OnClickListener { dialog: DialogInterface, id: Int ->
            dialog.dismiss()
        }
    private val positiveListener: DialogInterface.OnClickListener =
        object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, id: Int) {
                if (dialogId == RequestCodes.getCodeStarted())
                {
                    // Passes result 1 with confirmId, for example id 7 gives DialogResult(7, 1).
                    callback!!.DialogResult(confirmId, 1)

                    dialog.dismiss()
                }
                if (dialogId == RequestCodes.getCodeFinished())
                {
                    val viewIntent = Intent(
                        "android.intent.action.VIEW",
                        Uri.parse("market://details?id=" + "com.example.ntripclient")
                    )
                    // When no app handles the market: scheme, startActivity throws. The fallback
                    // retries with an https store URL, and runCatching swallows any second
                    // failure.
                    try {
                        startActivity(viewIntent)
                    } catch (e: Exception) {
                        viewIntent.data =
                            Uri.parse("https://play.google.com/store/apps/details?id=" + "com.example.ntripclient")
                        // No store app: open the store page in a browser instead
                        runCatching { startActivity(viewIntent) }
                    }
                    dialog.dismiss()
                }
            }
        }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // getInt returns 0 for a missing key, so the !! throws only when arguments is null.
        dialogId = arguments?.getInt("dialogId")!!
        confirmId = arguments?.getInt("confirmid")!!
        val saleStr = arguments?.getString("saleText")
        val builder = AlertDialog.Builder(activity!!)
        val  view = activity?.layoutInflater?.inflate(R.layout.sale_dialog, LinearLayout(activity), false)
        // Throws ClassCastException if the hosting activity does not implement
        // ConfirmCallerBillingDialog.
        callback = activity as BillingDialogFragment.ConfirmCallerBillingDialog
        val image = view?.findViewById<View>(R.id.Image) as ImageView
        // Only the finished code shows the banner and text. LinkMovementMethod makes any links in
        // saleText clickable.
        if (dialogId == RequestCodes.getCodeFinished()) {
            image.setBackgroundResource(R.drawable.ntrip_banner)
            val desTv =
                view!!.findViewById<View>(R.id.ntripTv) as TextView
            desTv.text = saleStr
            desTv.movementMethod = LinkMovementMethod.getInstance()
            desTv.visibility = View.VISIBLE
        }
        builder.setView(view)
        builder.setPositiveButton(R.string.getItNow,positiveListener)
        builder.setNegativeButton(R.string.close,negativeListener)

        // Create the AlertDialog object and return it
        return builder.create()
    }

    companion object {
        /**
         * The id is stored as both confirmid and dialogId. The title and expireText are stored but
         * not read in onCreateDialog.
         */
        fun newInstance(
            title: Int,
            id: Int,
            saleText: String,
            expireText: String
        ): SaleDialogFragment {
            val frag = SaleDialogFragment()
            val args = Bundle()
            args.putInt("title", title)
            args.putInt("confirmid", id)
            args.putString("saleText", saleText)
            args.putString("expireText", expireText)
            args.putInt("dialogId", id)
            frag.arguments = args
            return frag
        }
    }
}
