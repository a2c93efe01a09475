/*
 * Searches for a place by text and moves the map to it. onStart shows a progress dialog. process
 * sends the first argument, URL-encoded as q, in an HTTP GET to the address in a string resource,
 * and returns the whole body, or an empty string on any exception. onResult dismisses the dialog
 * and parses a bounding box from that text. If none is found, a toast names the query; otherwise
 * GPS centering is switched off, the camera is fitted to the box, and the search view loses focus
 * and hides the keyboard.
 */
package com.elnono.spatial.mapstyles

import android.content.Context
import android.util.Log
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import com.google.android.gms.maps.CameraUpdateFactory
import com.elnono.spatial.MapActivity
import com.elnono.spatial.MapitApp
import com.elnono.spatial.R
import com.elnono.spatial.utilities.AppUtils
import com.elnono.spatial.utilities.MapUtils
import com.elnono.spatial.utilities.tasks.BackgroundTask
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class GeocodeTask(private val searchView: SearchView) : BackgroundTask<String?, String?>() {
    private val activity: MapActivity

    private var progressDialog: AlertDialog? = null
    private var lastQuery: String? = null

    init {
        // Throws if no map activity is registered when the task is built.
        this.activity = MapitApp.accessors.mapActivity!!
    }

    override fun onStart() {
        super.onStart()
        progressDialog = MapUtils.Companion.createProgressDialog(
            activity,
            R.string.calling_ws,
            activity.resources.getText(R.string.searching_for).toString(),
            true
        )!!.also { it.show() }
    }

    override fun process(vararg strings: String?): String {
        try {
            // Only the first argument is used, and it is kept for the failure message in onResult.
            lastQuery = strings[0]

            // The query is appended directly after q=, so the resource text must end where a query
            // parameter can follow.
            val url = URL(
                activity.getText(R.string.mapquest_nominatim)
                    .toString() + "q=" + URLEncoder.encode(lastQuery, "utf-8")
            )
            val connection = url.openConnection() as HttpURLConnection
            try {
                connection.doOutput = false

                // Reading the response code sends the request. For an error status, reading
                // inputStream below throws, and the outer catch returns an empty string.
                val responseCode = connection.responseCode
                Log.i("Info", "\nSending 'GET' request to URL : $url")
                Log.i("Info", "Response Code : $responseCode")

                val `in` = BufferedReader(
                    InputStreamReader(connection.inputStream)
                )
                val response = StringBuffer()
                try {
                    // Lines are joined without separators, so a body with the two lines a and b
                    // becomes ab.
                    var inputLine = `in`.readLine()

                    while (inputLine != null) {
                        response.append(inputLine)
                        inputLine = `in`.readLine()
                    }
                } finally {
                    `in`.close()
                }
                val sServerResponse = response.toString()
                Log.e("RESPONSE", sServerResponse)

                return sServerResponse
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return ""
        }
    }

    override fun onResult(result: String?) {
        super.onResult(result)
        if (progressDialog != null) progressDialog!!.dismiss()

        val bounds = AppUtils.parseBoundingBox(result)

        if (bounds == null) {
            val msg: String =
                activity.getText(R.string.cannot_find).toString() + " " + lastQuery
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
        } else {
            activity.centerOnGps = false
            val ma = MapitApp.accessors.mapActivity
            if (ma != null) {
                val map = ma.googleMap
                // Fits the box with 50 pixels of padding, and nothing moves if the map is not
                // ready.
                if (map != null) map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50))
            }

            searchView.clearFocus()

            val systemService =
                activity.getSystemService(Context.INPUT_METHOD_SERVICE)
            val inputMethodManager = systemService as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(searchView.windowToken, 0)
        }
    }

    /**
     * Sets the text named in the failure toast, though process overwrites it with its own
     * argument.
     */
    fun setLastQuery(query: String) {
        lastQuery = query
    }
}
