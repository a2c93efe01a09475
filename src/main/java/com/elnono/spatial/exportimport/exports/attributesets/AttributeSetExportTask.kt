/*
 * Exports one attribute set as a pretty-printed JSON file, then either reports the file path or
 * passes the file on to a further export. doInBackground reads the set, its fields and each
 * field's values from GeoPackageStore, builds the JSON and writes it to a dated file. It returns 1
 * on success and 0 otherwise, leaving the outcome in the message and outputFile fields.
 * onPostExecute reads those fields on the UI thread after the background step has finished.
 */
package com.elnono.spatial.exportimport.exports.attributesets

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.widget.Toast


import com.elnono.spatial.R
import com.elnono.spatial.exportimport.exports.ExportObject
import com.elnono.spatial.exportimport.exports.ExportTask
import com.elnono.spatial.geopackages.GeoPackageStore
import com.elnono.spatial.utilities.MapUtils

import java.io.File
import java.io.FileOutputStream

import org.json.JSONArray
import org.json.JSONObject

class AttributeSetExportTask(private var exportObject: ExportObject, private val activity: Activity, private val attributeSetId: Long) :
    AsyncTask<Void, Int, Int>() {

    /**
     * Starts as the generic export error and may be replaced by the background step; it is shown
     * only when the result is 0 or for a local export.
     */
    private var message: String = activity.resources.getString(R.string.exportError)
    /**
     * Stays null until the dated file is created, so a failure before that point leaves nothing to
     * hand on.
     */
    private var outputFile: File? = null

    override fun doInBackground(vararg params: Void): Int? {
        val attributeSet = GeoPackageStore.getAttributeSet(attributeSetId)
        val fields = GeoPackageStore.getAttributeSetFields(attributeSetId)

        val outputFileName = MapUtils.sanitizeFileName(attributeSet!!.name)

        val fieldCount = fields.size
        // A set with no fields writes no file and returns 0, with the not-valid message.
        if (fieldCount == 0) {
            message = activity.resources.getString(R.string.importAttributeSetNotValid)
        } else {
            try {
                val jObj = JSONObject()
                jObj.put("name", attributeSet.name)
                jObj.put("description", attributeSet.description)

                val jArr = JSONArray()

                for (field in fields) {
                    val jObjField = JSONObject()
                    jObjField.put("name", field.fieldName)
                    jObjField.put("dataType", field.dataType)

                    // BARCODE fields carry only a name and data type, with no default value and no
                    // values list.
                    if (field.dataType != "BARCODE") {
                        jObjField.put("defaultValue", field.defaultValue)

                        val values = GeoPackageStore.getAttributeSetValues(field.id)

                        val jArrVal = JSONArray()
                        for (value in values!!) {
                            jArrVal.put(value.value)
                        }
                        jObjField.put("values", jArrVal)
                    }

                    jArr.put(jObjField)
                }

                jObj.put("fields", jArr)

                // Indents each nesting level by four spaces.
                val prettyPrint = jObj.toString(4)

                outputFile = MapUtils.createDatedFile(outputFileName, "json", true)

                val outputStream = FileOutputStream(outputFile)
                // use closes the stream even if the write throws; that exception lands in the
                // catch below and gives 0.
                outputStream.use { it.write(prettyPrint.toByteArray()) }

                activity.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(outputFile)))

                return 1
            } catch (e: Exception) {
                e.printStackTrace()

                message = activity.resources.getString(R.string.importAttributeSetNotValid)
                return 0
            }
        }

        return 0
    }

    override fun onPostExecute(result: Int?) {
        // A local val lets the var property be smart-cast to non-null below.
        val outputFile = outputFile

        when {
            result == 1 ->
                if(outputFile != null) {
                    // These formats hand the exported attribute set on to the full export task
                    if(exportObject.destination != ExportObject.DEST_SHARE && exportObject.destination != ExportObject.DEST_DROPBOX &&
                        exportObject.destination != ExportObject.DEST_FTP && exportObject.destination != ExportObject.DEST_GOOGLE_DRIVE) {

                        message = activity.getString(R.string.attributeSetExported) + "\n" + outputFile.path
                        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
                    } else {
                        // ExportTask picks up the JSON file from exportObject.
                        exportObject.outputFile = outputFile
                        ExportTask(activity, exportObject).execute()
                    }
                }
            result == 0 ->
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
        }
    }

}
