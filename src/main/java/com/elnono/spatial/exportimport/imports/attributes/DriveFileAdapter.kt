package com.elnono.spatial.exportimport.imports.attributes

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.elnono.spatial.R
import com.elnono.spatial.sync.model.SyncRecord
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Rows for Drive records. The label is the record's url, the same value the fragment tests for the
 * .json extension; the updated time is shown when set.
 */
class DriveFileAdapter(private val context: Context, private val layoutResId: Int, private val files: ArrayList<SyncRecord>) :
    ArrayAdapter<SyncRecord?>(context, layoutResId, files as List<SyncRecord?>) {
    override fun getItem(i: Int): SyncRecord? {
        return files[i]
    }

    override fun getView(position: Int, view: View?, viewGroup: ViewGroup): View {
        val resView = view ?: View.inflate(context, layoutResId, null)
        val item = getItem(position)
        if (item != null) {
            val textView = resView.findViewById<TextView>(R.id.text1)
            textView?.setText(item.url)
            resView.findViewById<TextView>(R.id.dateField)?.text = ""
            try {
                item.updated?.let {

                    val textView2 = resView.findViewById<TextView>(R.id.dateField)
                    if (textView2 != null) {
                        // parse(String) reads from the start and ignores any trailing text, so
                        // fractional seconds or a zone suffix after the seconds do not cause a
                        // failure.
                        val oldFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.UK)
                        val newFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK)
                        // A string that does not begin in this pattern throws. The catch then
                        // leaves the date view empty.
                        val netDate = oldFormat.parse(item.updated.toString())
                        textView2.text = newFormat.format(netDate)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        return resView
    }
}
