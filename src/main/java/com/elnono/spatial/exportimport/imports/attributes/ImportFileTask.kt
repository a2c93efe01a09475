/*
 * Reads a JSON attribute set file on a background thread and stores its set, fields and values
 * through GeoPackageStore. It then shows a toast on the UI thread for the 1 or 0 result. setName
 * carries the created set's name from doInBackground to onPostExecute.
 */
package com.elnono.spatial.exportimport.imports.attributes

import android.app.Activity
import android.os.AsyncTask
import android.widget.Toast
import com.elnono.spatial.R
import com.elnono.spatial.geo.models.AttributeSet
import com.elnono.spatial.geo.models.AttributeSetField
import com.elnono.spatial.geo.models.AttributeSetValue
import com.elnono.spatial.geopackages.GeoPackageStore
import org.json.JSONObject
import java.io.File

/**
 * Imports an attribute set file (the JSON that AttributeSetExportTask writes: name, description
 * and fields with dataType, defaultValue and values) into the active GeoPackage as a new set.
 * A downloaded copy (deleteSource) is removed afterwards. Returns 1 on success, 0 otherwise.
 */
class ImportFileTask(private val activity: Activity, private val file: File, private val deleteSource: Boolean) :
    AsyncTask<Void, Void, Int>() {

    /**
     * Set only after the set is created, and shown only on success. AsyncTask runs onPostExecute
     * after doInBackground has finished.
     */
    private var setName = ""

    override fun doInBackground(vararg params: Void): Int {
        try {
            // The whole file is read as UTF-8. A missing file or malformed JSON throws, which the
            // catch turns into 0.
            val json = JSONObject(file.readText(Charsets.UTF_8))
            val name = json.optString("name", "")
            val fields = json.optJSONArray("fields")
            // A set without a name or without fields is not a valid attribute set file.
            if (name.isEmpty() || fields == null || fields.length() == 0) return 0
            val set = GeoPackageStore.createAttributeSet(AttributeSet(name = name, description = json.optString("description", "")))
            // A negative id is treated as a failed insert, so no fields are written.
            if (set.id < 0) return 0
            setName = set.name
            for (i in 0 until fields.length()) {
                val jsonField = fields.getJSONObject(i)
                // getString throws when a field has no name, ending the import with 0. The set and
                // any rows already created stay in the package.
                val field = AttributeSetField(
                    attributeSetId = set.id,
                    fieldName = jsonField.getString("name"),
                    dataType = jsonField.optString("dataType", AttributeSetField.FIELD_TYPE_TEXT)
                )
                // The isNull check matters because optString on an explicit JSON null gives the
                // text "null"; here it becomes an empty default instead.
                field.defaultValue = if (jsonField.isNull("defaultValue")) "" else jsonField.optString("defaultValue", "")
                // The field is stored before its values, and each value row carries field.id.
                GeoPackageStore.createField(field)
                // A field with no values array just moves on to the next field.
                val values = jsonField.optJSONArray("values") ?: continue
                for (v in 0 until values.length()) {
                    val value = values.optString(v, "")
                    GeoPackageStore.createValue(
                        AttributeSetValue(
                            attributeSetId = set.id,
                            fieldId = field.id,
                            value = value,
                            isDefault = value.isNotEmpty() && value == field.defaultValue
                        )
                    )
                }
            }
            return 1
        } catch (e: Exception) {
            e.printStackTrace()
            return 0
        } finally {
            // Runs after success, after the early returns of 0, and after a caught exception
            // alike. So a downloaded copy is removed whatever the outcome.
            if (deleteSource) file.delete()
        }
    }

    override fun onPostExecute(result: Int) {
        if (result == 1) {
            // On success the toast shows the imported set's name on a second line.
            Toast.makeText(activity, activity.getString(R.string.attributeSetImported) + "\n" + setName, Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(activity, R.string.importAttributeSetNotValid, Toast.LENGTH_LONG).show()
        }
    }
}
