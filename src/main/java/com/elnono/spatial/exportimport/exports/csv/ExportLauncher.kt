/*
 * Starts an export of the selected layer by filling in the ExportObject and running an ExportTask
 * with it.
 */
package com.elnono.spatial.exportimport.exports.csv

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.elnono.spatial.exportimport.exports.ExportObject
import com.elnono.spatial.exportimport.exports.ExportTask
import com.elnono.spatial.geo.models.LayerInfo

object ExportLauncher {
    /**
     * Dismisses the dialog before anything else.
     */
    fun startExport(activity: Activity, eo: ExportObject, dialog: AlertDialog?, selectedLayer: LayerInfo) {
        dialog?.dismiss()
        // Both fields are filled in before the task is created and started.
        eo.packagePrefix = activity.packageName
        eo.sourceName = selectedLayer.tableName
        val exportTask = ExportTask(activity, eo)
        exportTask.execute()
    }
}
