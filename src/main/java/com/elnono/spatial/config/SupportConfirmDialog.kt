/*
 * Same dialog as ConfirmDialog, built on the androidx DialogFragment and appcompat AlertDialog so
 * it can be hosted by support-library activities. A host creates it through newInstance, must
 * implement Listener before attaching, and receives the confirmId with 1 for OK or 0 for Cancel.
 * The argument keys written in newInstance must match those read in onCreateDialog.
 */
package com.elnono.spatial.config

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.elnono.spatial.R

class SupportConfirmDialog : DialogFragment() {

    interface Listener {
        /**
         * Called once per button press with the confirmId from newInstance.
         */
        fun onChoice(confirmId: Int, choice: Int)
    }

    private var listener: Listener? = null
    private var confirmId = 0

    override fun onAttach(activity: Context) {
        super.onAttach(activity)
        // A host that does not implement Listener makes the cast throw, rethrown here with the
        // host's name in the message.
        try {
            listener = activity as Listener?
        } catch (e: ClassCastException) {
            throw ClassCastException(activity.toString() + " must implement " + Listener::class.java.simpleName)
        }

    }
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Disabling cancel keeps the dialog open until a button is pressed, so the host always
        // receives a choice.
        setCancelable(false)
        confirmId = arguments!!.getInt("confirmid")
        val title = arguments!!.getInt("title")
        val text = arguments!!.getInt("text")
        val textStr = arguments!!.getString("text_str")
        val moreInfo = arguments!!.getString("moreInfo")
        val imv = arguments!!.getInt("image")
        val activity = activity!!
        val textColor = ContextCompat.getColor(activity, R.color.textColorPrimaryInverse)
        val alertDialogBuilder = AlertDialog.Builder(activity)
        val binding = View.inflate(activity, R.layout.billing_fragment, null)
        val messageStrV = binding.findViewById<TextView>(R.id.InfoText)
        messageStrV.setTextColor(textColor)
        // When text is -1 the message comes from text_str, which newInstance always sets to an
        // empty string; any other value is a string resource, with a non-empty moreInfo appended
        // after the more label.
        if (text != -1) {
            var message = resources.getString(text)
            if (moreInfo!!.isNotEmpty())
                message += "\n\n" + resources.getString(R.string.more) + ":\n" + moreInfo + "\n\n"
            val messageStr = SpannableString(message)
            // Web and email addresses become clickable; LinkMovementMethod dispatches the taps.
            Linkify.addLinks(messageStr, Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES)
            messageStrV.text = messageStr
            messageStrV.movementMethod = LinkMovementMethod.getInstance()
        } else {
            val messageStr = SpannableString(textStr)
            Linkify.addLinks(messageStr, Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES)
            messageStrV.text = messageStr
            messageStrV.movementMethod = LinkMovementMethod.getInstance()
        }
        val imageView = binding.findViewById<ImageView>(R.id.Image)
        // Without an image argument getInt yields 0 and the image view is removed from the layout.
        if (imv > 0) {
            val dr = ContextCompat.getDrawable(activity, imv) as BitmapDrawable
            imageView.setImageBitmap(dr.bitmap)
        } else {
            imageView.visibility = View.GONE
        }
        alertDialogBuilder.setView(binding)
        alertDialogBuilder.setTitle(title)
        val positiveListener = DialogInterface.OnClickListener { _, _ ->
            dismiss()
            listener!!.onChoice(confirmId, 1)
        }
        val negativeListener = DialogInterface.OnClickListener { _, _ ->
            dismiss()
            listener!!.onChoice(confirmId, 0)
        }
        alertDialogBuilder.setPositiveButton(R.string.txt_ok, positiveListener)
        alertDialogBuilder.setNegativeButton(R.string.cancel, negativeListener)
        return alertDialogBuilder.create()
    }
    companion object {

        /**
         * Arguments go into a Bundle so they survive the fragment being recreated.
         */
        fun newInstance(title: Int,
                        text: Int,
                        image: Int,
                        confirmId: Int,
                        moreInfo: String): SupportConfirmDialog {
            val frag = SupportConfirmDialog()
            val args = Bundle()
            args.putInt("title", title)
            args.putInt("confirmid", confirmId)
            args.putInt("text", text)
            args.putString("text_str", "")
            args.putString("moreInfo", moreInfo)
            if (image > 0)
                args.putInt("image", image)
            frag.arguments = args


            return frag
        }
    }

}
