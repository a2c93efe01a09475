/*
 * Shows local files as list rows, each with the file name and its last-modified time, converted by
 * AppUtils.timestampToDate and formatted as "yyyy-MM-dd HH:mm:ss" in the UK locale. A recycled row
 * view is reused when the list passes one back. A failure while filling the date is printed, and
 * the row keeps its name.
 */
package com.elnono.spatial.exportimport.imports.attributes

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.elnono.spatial.R
import com.elnono.spatial.utilities.AppUtils
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

class LocalFileAdapter(private val context: Context, private val layoutResId: Int, private val files: ArrayList<File>) :
    ArrayAdapter<File?>(context, layoutResId, files as List<File?>) {
    override fun getItem(i: Int): File? {
        return files[i]
    }

    override fun getView(i: Int, view: View?, viewGroup: ViewGroup): View {
        val filesListItemView = view ?: View.inflate(context, layoutResId, null)

        // Unlike the date view, text1 is used below without a null check, so the row layout has to
        // contain it.
        val textView = filesListItemView.findViewById<TextView>(R.id.text1)

        val file = getItem(i)

        if (file != null) {
            textView.text = file.name
            try {
                val textView2 = filesListItemView.findViewById<View>(R.id.dateField) as TextView?
                if (textView2 != null) {
                    val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK)
                    // File.lastModified gives milliseconds since the epoch, or 0 when the file is
                    // missing or cannot be read, and 0 still formats as a date.
                    val netDate = AppUtils.timestampToDate(file.lastModified())
                    textView2.text = sdf.format(netDate)
                    textView2.visibility = View.VISIBLE
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        return filesListItemView
    }
}
