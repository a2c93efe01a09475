/*
 * Renders Dropbox file metadata as list rows, each with the file name and, when the
 * client-modified time is set, that time formatted as "yyyy-MM-dd HH:mm:ss" in the UK locale. A
 * recycled row view is reused, otherwise the layout is inflated. Any exception while filling the
 * date is printed, and the row is still returned with its name.
 */
package com.elnono.spatial.exportimport.imports.attributes

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.dropbox.core.v2.files.FileMetadata
import com.elnono.spatial.R
import java.text.SimpleDateFormat
import java.util.Locale

class DropboxFileAdapter(private val context: Context, private val layoutResId: Int, private val files: ArrayList<FileMetadata>) :
    ArrayAdapter<FileMetadata?>(context, layoutResId, files as List<FileMetadata?>) {
    /**
     * Reads the same list handed to the superclass, so the index must lie within it; an index out
     * of range throws.
     */
    override fun getItem(i: Int): FileMetadata? {
        return files[i]
    }

    override fun getView(i: Int, view: View?, viewGroup: ViewGroup): View {
        val filesListItemView = view ?: View.inflate(context, layoutResId, null)

        val file = getItem(i)
        if (file != null) {
            val textView = filesListItemView.findViewById<TextView>(R.id.text1)
            textView?.text = file.name
            try {
                val modifiedAt = file.clientModified
                // Only this branch fills the date view and makes it visible; a null time leaves
                // the view as it is.
                if (modifiedAt != null) {
                    val textView2 = filesListItemView.findViewById<TextView>(R.id.dateField)
                    if (textView2 != null) {
                        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK)
                        val netDate = modifiedAt
                        textView2.text = sdf.format(netDate)
                        textView2.visibility = View.VISIBLE
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        return filesListItemView
    }
}
