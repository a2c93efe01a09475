/*
 * Shows an alert with a title, linkified text and an optional drawable image, all passed as
 * resource ids in fragment arguments. newInstance packs the ids, onCreateDialog reads them back,
 * and the OK button closes the dialog through DismissListener.
 */
package com.elnono.spatial.projectpoint

import android.app.AlertDialog
import android.app.Dialog
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.elnono.spatial.R

class ImageDialog : DialogFragment() {
    
    companion object Factory {
        fun newInstance(title: Int, text: Int, image: Int): ImageDialog {
            val dialog = ImageDialog()
            val args = Bundle()
            args.putInt("title", title)
            args.putInt("text", text)
            // The text_str value is read only when text is -1.
            args.putString("text_str", "")
            // The image key is stored only for positive ids. When it is absent, getInt returns 0,
            // and that later hides the image.
            if (image > 0) {
                args.putInt("image", image)
            }
            dialog.arguments = args
            return dialog
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val identify = arguments!!.getInt("title")
        val text = arguments!!.getInt("text")
        val text_str = arguments!!.getString("text_str")
        val imageId = arguments!!.getInt("image")
        val view = View.inflate(activity, R.layout.image_dialog, null)
        val builder = AlertDialog.Builder(activity)
        builder.setView(view)
        builder.setTitle(identify)

        // set the message
        val info = view.findViewById<View>(R.id.InfoText) as TextView
        // A text id of -1 selects the string argument instead of a resource. In both cases web and
        // email addresses become tappable links through LinkMovementMethod.
        if (text != -1) {
            val sinfo = SpannableString(resources.getString(text))
            Linkify.addLinks(sinfo, Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES)
            info.text = sinfo
            info.movementMethod = LinkMovementMethod.getInstance()
        } else {
            val sinfo = SpannableString(text_str!!)
            Linkify.addLinks(sinfo, Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES)
            info.text = sinfo
            info.movementMethod = LinkMovementMethod.getInstance()
        }

        // Show image
        val image = view.findViewById<ImageView>(R.id.Image)
        // For example, newInstance(t, x, 0) stores no image, so imageId reads 0 and the ImageView
        // is set to GONE and takes no space.
        if (imageId > 0) {
            val bitmap  = ContextCompat.getDrawable(activity!!, imageId) as BitmapDrawable?
            image.setImageBitmap(bitmap!!.bitmap)
        } else {
            image.visibility = View.GONE
        }
        builder.setPositiveButton(resources.getString(R.string.txt_ok), DismissListener)
        val dialog = builder.create()
        return dialog
    }
}
