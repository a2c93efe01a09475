package com.elnono.spatial.exportimport.exports.csv

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.elnono.spatial.MapitApp
import com.elnono.spatial.exportimport.exports.ExportObject
import com.elnono.spatial.exportimport.exports.ExportTask
import com.elnono.spatial.geo.models.LayerInfo

object ExportLauncher {
    /**
     * Dismisses the dialog before anything else. Throws if isSocketsEnabled or its packageName is
     * null, and the export never starts.
     */
    fun startExport(activity: Activity, eo: ExportObject, dialog: AlertDialog?, selectedLayer: LayerInfo) {
        dialog?.dismiss()
        val packageName = MapitApp.accessors.isSocketsEnabled?.packageName
        eo.packagePrefix = packageName!!
        eo.sourceName = selectedLayer.tableName
        val exportTask = ExportTask(activity, eo)
        exportTask.execute()
    }
}
