/*
 * Lists .json files from local storage and imports the one the user taps. onCreateView fills the
 * shared files list through loadLocalFiles, wraps it in a LocalFileAdapter and wires list taps to
 * record the selected file and reveal the import button. That button passes the file to
 * ImportFileTask; an empty list shows a message with clickable links instead.
 */
package com.elnono.spatial.exportimport.imports.attributes

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView.OnItemClickListener
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.elnono.spatial.R
import com.elnono.spatial.utilities.MapUtils
import com.getbase.floatingactionbutton.FloatingActionButton
import java.io.File
import java.io.IOException

class LocalFileImportFragment : Fragment() {
    private var adapter: LocalFileAdapter? = null
    private var rootView: View? = null
    private var selectedFile: File? = null
    private var listView: ListView? = null
    private var selectedView: View? = null
    private var importButton: FloatingActionButton? = null
    /**
     * Shared with the adapter built in onCreateView; loadLocalFiles appends to it without clearing
     * it first.
     */
    private val files = ArrayList<File>()

    private fun loadLocalFiles() {
        // On the first call from onCreateView the adapter is still null, so this is skipped.
        if (adapter != null && listView != null) {
            adapter!!.clear()
            listView!!.invalidateViews()
        }
        try {
            val storage = MapUtils.getStorageFiles()
            if (storage!!.isNotEmpty()) {
                for (file in storage) {
                    val fileName = file.name
                    // Case-sensitive suffix test without a dot: "map.json" and "map.geojson"
                    // match, "MAP.JSON" does not.
                    if (fileName.endsWith("json")) {
                        files.add(file)
                    }
                }
            }
        } catch (ex: IOException) {
            // A storage read failure is printed and leaves whatever was collected so far.
            ex.printStackTrace()
        }
    }

    private fun importSelectedFile() {
        val fileName = selectedFile!!.name
        // Repeats the suffix test before ImportFileTask, here with false as its third argument.
        if (fileName.endsWith("json")) {
            ImportFileTask(activity!!, selectedFile!!, false).execute()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.activity_import_values, container, false)
        // Create the ListView
        listView = rootView!!.findViewById(R.id.listView)
        val emptyText = rootView!!.findViewById<TextView>(android.R.id.empty)
        // The empty view shows the HTML message; LinkMovementMethod makes its links clickable.
        listView!!.emptyView = emptyText
        val msg = resources.getString(R.string.txt_import_no_files_AS)
        emptyText.text = MapUtils.fromHtmlText(msg)
        emptyText.movementMethod = LinkMovementMethod.getInstance()
        emptyText.linksClickable = true

        // List local storage files
        loadLocalFiles()
        // Create and populate adapter with items
        adapter = LocalFileAdapter(activity!!, R.layout.simple_list_item_date, files)
        // The scan above must run first so the adapter starts with the found files.
        listView!!.adapter = adapter
        importButton = rootView!!.findViewById(R.id.importList)
        importButton!!.setOnClickListener { importSelectedFile() }
        // Add onclick listener for when an item is selected to import
        listView!!.onItemClickListener = OnItemClickListener { _, view, position, _ ->
            selectedFile = adapter!!.getItem(position)
            // The import waits for the button this reveals.
            view.isSelected = true
            selectedView = view
            if (selectedView != null) {
                importButton!!.visibility = View.VISIBLE
            }
        }
        return rootView
    }
}
