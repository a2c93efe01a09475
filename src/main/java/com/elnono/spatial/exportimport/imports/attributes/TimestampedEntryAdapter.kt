/*
 * Lists NamedDescription entries by name and reads each entry's description as a date in the
 * layout java.util.Date.toString produces, reformatting it as "yyyy-MM-dd HH:mm:ss". The list may
 * hold null entries, and their rows come back without any text set here. A failed parse is caught
 * and printed, leaving the date blank and the name in place.
 */
package com.elnono.spatial.exportimport.imports.attributes

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.elnono.spatial.R
import com.elnono.spatial.model.NamedDescription
import java.text.SimpleDateFormat
import java.util.Locale

class TimestampedEntryAdapter(private val  context: Context, private val layoutResId: Int, private val files: ArrayList<NamedDescription?>) :
    ArrayAdapter<NamedDescription?>(context, layoutResId, files as List<NamedDescription?>) {
    override fun getItem(i: Int): NamedDescription? {
        return files[i]
    }

    override fun getView(i: Int, view: View?, viewGroup: ViewGroup): View {
        // Reuses the row view the list passes back and inflates the layout only when there is
        // none.
        val filesListItemView = view ?: View.inflate(context, layoutResId, null)
        val item = getItem(i)
        if (item != null) {
            val textView = filesListItemView.findViewById<TextView>(R.id.text1)
            textView?.setText(item.name)
            try {
                val textView2 = filesListItemView.findViewById<View>(R.id.dateField) as TextView?
                if (textView2 != null) {
                    // Locale.UK keeps the English day and month abbreviations parsing whatever the
                    // device language. The zone named in the string is applied on parse, and
                    // newFormat prints in the device's default zone, so the shown clock time can
                    // differ from the stored one.
                    val oldFormat = SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.UK)
                    val newFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK)
                    // A null or unparseable description throws. The catch below then leaves the
                    // date text empty and keeps the name.
                    textView2.text = ""
                    val netDate = oldFormat.parse(item.description)
                    textView2.text = newFormat.format(netDate)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        return filesListItemView
    }
}
