/*
 * Runs a layer file import off the UI thread. onPreExecute shows a progress dialog, and
 * doInBackground picks a reader by importType and stores the resulting collection and a feature
 * count in fields. onPostExecute then passes that count to onImportFinished on the UI thread.
 * There the dialog is closed and the source file is optionally deleted. A positive count hands the
 * collection to ImportTask, while 0, -1 and -2 each show a different toast.
 */
package com.elnono.spatial.exportimport.imports.layers

import android.app.Activity
import android.app.ProgressDialog
import android.os.AsyncTask
import android.widget.Toast
import com.elnono.nativebridge.Shp2geojson
import com.elnono.spatial.R
import com.elnono.spatial.geo.models.LayerInfo
import com.elnono.spatial.utilities.MapUtils
import mil.nga.sf.geojson.FeatureCollection
import java.io.File

class LayerImportTask : AsyncTask<Void, Void, Int> {

    /**
     * Selects the reader in doInBackground; a value with no branch leaves featureCount at 0.
     */
    private val importType: Int

    /**
     * Passed unchanged to ImportTask.
     */
    private val saveToDb: Boolean
    /**
     * Null means a new layer is created after a successful read.
     */
    private var layerInfo: LayerInfo? = null
    private var progressDialog: ProgressDialog? = null
    private var sourceFile: File? = null
    private var activity: Activity? = null

    private var featureCount: Int = 0//-1 == error //0 == null //> 0 count
    private var deleteSource: Boolean = false
    /**
     * Written in doInBackground and read in onImportFinished, which runs after it on the UI
     * thread.
     */
    private var collection: FeatureCollection? = null

     constructor( c: Activity, layerInfo: LayerInfo?, importType: Int, sourceFile: File?, deleteSource: Boolean, saveToDb: Boolean) {
        this.activity = c
        this.layerInfo = layerInfo
        this.importType = importType
        this.sourceFile = sourceFile
        this.deleteSource = deleteSource
        this.saveToDb = saveToDb
    }

    /**
     * A null collection and an empty one both count as -1, so an empty file shows the error toast
     * rather than importNull. Branches that call numFeatures directly give 0 for an empty
     * collection instead.
     */
    private fun countFeatures(collection: FeatureCollection?) {
        if (collection != null) {
            if (collection.features!!.size > 0)
                featureCount = collection.numFeatures()
            else
                featureCount = -1
        } else
            featureCount = -1
    }

    override fun onPreExecute() {
        progressDialog = ProgressDialog(activity)
        // Not cancelable, so the user waits until onImportFinished cancels it.
        progressDialog!!.setCancelable(false)
        progressDialog!!.setTitle(activity!!.resources.getText(R.string.txt_import_file))
        progressDialog!!.setMessage(activity!!.resources.getText(R.string.gettingFeaturesToImport))
        progressDialog!!.isIndeterminate = false
        progressDialog!!.show()
    }

    /**
     * For types 1, 2, 4, 5, 10 and 14, an exception sets featureCount to -1, which gives the
     * importError toast. An unlisted type leaves featureCount at 0, which gives the importNull toast.
     */
    override fun doInBackground(vararg voids: Void): Int? {
        when (importType) {
            1 -> {
                try {
                    collection = CsvLayerImporter.readFile(sourceFile!!)
                    countFeatures(collection)
                } catch (e: Exception) {
                    e.printStackTrace()
                    featureCount = -1
                }

            }

            2 -> {
                try {
                    collection = KmlImporter.parseFile(sourceFile!!)
                    countFeatures(collection)
                } catch (e: Exception) {
                    e.printStackTrace()
                    featureCount = -1
                }

            }

            // A .json file (6) is read as GeoJSON, the one JSON format the readers handle.
            3, 6 -> {
                try {
                    collection = GeoJsonImporter.readFile(sourceFile!!)
                    // A null collection throws here and lands in the catch as -1, while an empty
                    // one gives 0 and the importNull toast.
                    featureCount = collection!!.numFeatures()
                } catch (e: Exception) {
                    featureCount = -1
                }

            }

            4 -> {
                try {
                    collection = DxfReader.readFile(sourceFile!!)
                    countFeatures(collection)
                } catch (e: Exception) {
                    e.printStackTrace()
                    featureCount = -1
                }

            }

            5 -> {
                try {
                    collection = GpxLayerImporter.readGpx(sourceFile!!)
                    countFeatures(collection)
                } catch (e: Exception) {
                    e.printStackTrace()
                    featureCount = -1
                }

            }

            9 -> {
                try {
                    // The native converter's result is turned into a string and parsed by the same
                    // GeoJSON reader as types 3 and 6.
                    val geojsonObject = Shp2geojson.getGeoJsonLayer(sourceFile!!.path)
                    collection = GeoJsonImporter.readString(geojsonObject.toString())
                    featureCount = collection!!.numFeatures()
                } catch (e: Exception) {
                    featureCount = -1
                }

            }

            10 -> {
                try {
                    collection = WhitespacePointImporter.importFile(sourceFile!!)
                    countFeatures(collection)
                } catch (e: Exception) {
                    e.printStackTrace()
                    featureCount = -1
                }

            }

            14 -> {
                try {
                    collection = TabPointImporter.importFile(sourceFile!!)
                    countFeatures(collection)
                } catch (e: Exception) {
                    e.printStackTrace()
                    featureCount = -1
                }

            }
        }//end switch

        return featureCount
    }

    override fun onPostExecute(result: Int) {
        onImportFinished(result)
    }

    private fun onImportFinished(featureCount: Int?) {
        // Runs for every result, so the dialog closes even on failure.
        progressDialog!!.cancel()

        // Deletion happens before the result is checked, so the source is removed even when the
        // import failed. Only its name is used afterward, and the name does not need the file on
        // disk.
        if (deleteSource)
            sourceFile?.delete()

        if (featureCount != null && featureCount > 0) {
            if (layerInfo == null) //creating a new layer
            {
                layerInfo = LayerInfo()
                // The new layer's table name is derived from the source file's name by
                // MapUtils.baseFileName.
                layerInfo!!.tableName = MapUtils.baseFileName(sourceFile!!.name)
            }
            // Saving continues in ImportTask, which receives the collection read in
            // doInBackground.
            ImportTask(activity, layerInfo, saveToDb, collection).execute()
        }

        if (featureCount != null && featureCount == 0) {
            var msg = activity!!.getString(R.string.importNull)
            // Clears the {0} placeholder, so the message names no file.
            msg = msg.replace("{0}", "")
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
        }

        if (featureCount != null && featureCount == -1) {
            Toast.makeText(activity, R.string.importError,
                    Toast.LENGTH_SHORT).show()
        }

        if (featureCount != null && featureCount == -2) {
            Toast.makeText(activity, R.string.importErrorCRS,
                    Toast.LENGTH_SHORT).show()
        }

    }

}
