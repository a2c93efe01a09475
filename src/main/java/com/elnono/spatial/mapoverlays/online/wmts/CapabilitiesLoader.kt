/*
 * Loads a WMTS capabilities document in the background and turns it into the layer list kept on
 * serviceInfo, with a progress dialog shown in onPreExecute and closed in onPostExecute.
 * doInBackground fetches serviceInfo.name, sending Basic authentication only when both credentials
 * were given, and requires version 1.0.0. It then looks for the Google-Maps-compatible well-known
 * scale set and stores that tile matrix set's identifier in serviceInfo.url. parseLayerList keeps
 * only layers that link to that set and have a tile template. onPostExecute reports the outcome to
 * the activity through success and errorMessage.
 */
package com.elnono.spatial.mapoverlays.online.wmts

import android.app.ProgressDialog
import android.content.DialogInterface
import android.os.AsyncTask
import android.util.Base64
import com.elnono.spatial.R
import java.net.HttpURLConnection
import java.net.URL
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.NodeList

class CapabilitiesLoader  (private val activity: AddWMTSService, private val serviceInfo: ServiceInfo, username: String?, password: String?) :
    AsyncTask<String?, Void?, Boolean>() {
    private lateinit var progressDialog: ProgressDialog
    /**
     * Set only by parseCapabilities; onPostExecute needs both this and the returned result before
     * it shows layers.
     */
    private var success = false
    /**
     * Stays empty for network and parse failures, so onPostExecute falls back to the generic
     * connect error.
     */
    private var errorMessage: String = ""
    /**
     * Both stay empty unless init received two non-empty credentials, which selects the anonymous
     * request path.
     */
    private var username: String = ""
    private var password: String = ""
    private val owsNamespace: String = "http://www.opengis.net/ows/1.1"
    /**
     * Cancelling the dialog cancels the task, and AsyncTask then skips onPostExecute.
     */
    private val cancelListener: DialogInterface.OnCancelListener =
        DialogInterface.OnCancelListener { cancel(true) }

    /**
     * Stops at the first element whose text matches the URN, ignoring case, and stores the first
     * ows:Identifier under its parent as the matched set. Node type 1 is the DOM element node
     * type.
     */
    private fun applyGoogleMapsIdentifier(list: NodeList): Boolean {
        for (i in 0 until list.length) {
            val item = list.item(i)
            if (item.nodeType.toInt() == 1) {
                val element = item as Element
                if (element.textContent.equals(
                        "urn:ogc:def:wkss:ogc:1.0:googlemapscompatible",
                        ignoreCase = true
                    )
                ) {
                    val element2 = element.parentNode as Element
                    val elementsByTagNameNS = element2.getElementsByTagNameNS(
                        owsNamespace,
                        "Identifier"
                    ).item(0) as Element
                    serviceInfo.url = elementsByTagNameNS.textContent
                    return true
                }
            }
        }
        return false
    }

    /**
     * Each field is read in its own try, so a missing part leaves that field at its default
     * without dropping the layer. Fields are filled in order, and the template fallback relies on
     * identifier being read first.
     */
    private fun parseLayerList(list: NodeList): ArrayList<WmtsLayer> {
        val arrayList: ArrayList<WmtsLayer> = ArrayList<WmtsLayer>()
        var i = 0
        while (i < list.length) {
            val item = list.item(i)
            if (item.nodeType.toInt() == 1) {
                val element = item as Element
                val wmtsLayer = WmtsLayer()
                try {
                    wmtsLayer.title =
                        element.getElementsByTagNameNS(owsNamespace, "Title").item(0).textContent
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                try {
                    val element2 = element.getElementsByTagNameNS(
                        owsNamespace,
                        "WGS84BoundingBox"
                    ).item(0) as Element
                    val element3 = element2.getElementsByTagNameNS(
                        owsNamespace,
                        "LowerCorner"
                    ).item(0) as Element
                    val element4 = element2.getElementsByTagNameNS(
                        owsNamespace,
                        "UpperCorner"
                    ).item(0) as Element
                    val split =
                        element3.textContent.split("\\s".toRegex(), limit = 0).toTypedArray()
                    val split2 =
                        element4.textContent.split("\\s".toRegex(), limit = 0).toTypedArray()
                    // WGS84 corners arrive as "lon lat" and are stored as lat,lon pairs:
                    // LowerCorner "-10 35" and UpperCorner "5 45" become "35,-10,45,5".
                    wmtsLayer.boundingBox = split[1] + "," + split[0] + "," + split2[1] + "," + split2[0]
                } catch (e: Exception) {
                    wmtsLayer.boundingBox = ""
                }
                try {
                    wmtsLayer.identifier =
                        element.getElementsByTagNameNS(owsNamespace, "Identifier").item(0).textContent
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                try {
                    // Only the first ResourceURL counts. If it exists but has no template
                    // attribute, the template stays empty and the layer is later filtered out.
                    val element5 = element.getElementsByTagName("ResourceURL").item(0) as Element
                    if (element5.hasAttribute("template")) {
                        val attribute = element5.getAttribute("template")
                        wmtsLayer.resourceTemplate = attribute
                    }
                } catch (e: Exception) {
                    // No ResourceURL: build a KVP GetTile template from the service address
                    if (wmtsLayer.identifier.length > 0) {
                        val str = serviceInfo.name
                        val indexOf = serviceInfo.name.indexOf("?")
                        wmtsLayer.resourceTemplate =
                            (if (indexOf >= 0) str.substring(0, indexOf) else str) + "?SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&LAYER=" + wmtsLayer.identifier + "&STYLE={Style}&FORMAT=image/png&TILEMATRIXSET={TileMatrixSet}&TILEMATRIX={TileMatrix}&TILEROW={TileRow}&TILECOL={TileCol}"
                    }
                }
                try {
                    val elementsByTagName = element.getElementsByTagName("Style")
                    var i2 = 0
                    while (true) {
                        if (i2 >= elementsByTagName.length) {
                            break
                        }
                        val element6 = elementsByTagName.item(i2) as Element
                        // Only the presence of isDefault is checked, not its value, and a later
                        // marked Style overwrites an earlier one.
                        if (element6.hasAttribute("isDefault")) {
                            wmtsLayer.defaultStyle =
                                element6.getElementsByTagNameNS(owsNamespace, "Identifier")
                                    .item(0).textContent
                        }
                        i2++
                    }
                } catch (e: Exception) {
                    wmtsLayer.defaultStyle = ""
                }
                try {
                    // These are the layer's TileMatrixSet link entries, compared by text with the
                    // identifier applyGoogleMapsIdentifier stored in serviceInfo.url. A layer
                    // linking the same set twice is added twice.
                    val elementsByTagName2 = element.getElementsByTagName("TileMatrixSet")
                    for (i3 in 0 until elementsByTagName2.length) {
                        if (serviceInfo.url == elementsByTagName2.item(i3).textContent && wmtsLayer.resourceTemplate.length > 0) {
                            arrayList.add(wmtsLayer)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            i++
        }
        return arrayList
    }

    /**
     * Returns true even when no layer qualifies. The stored message is then never shown, because
     * onPostExecute takes the success branch first. A missing Contents element throws to the
     * caller's catch.
     */
    private fun parseCapabilities(document: Document): Boolean {
        val layers = parseLayerList(
            (document.getElementsByTagName("Contents").item(0) as Element)
                .getElementsByTagName("Layer")
        )
        serviceInfo.layers = layers
        if (layers.size == 0) {
            errorMessage = activity.getString(R.string.wfs_no_WGS84Layers)
        }
        return true
    }

    /**
     * The vararg is ignored; the address comes from serviceInfo.name.
     */
    override fun doInBackground(vararg strings: String?): Boolean {
        var result = false
        var newDocument: Document?
        try {
            val newInstance = DocumentBuilderFactory.newInstance()
            // Namespace awareness is required for every getElementsByTagNameNS lookup against
            // owsNamespace.
            newInstance.setNamespaceAware(true)
            // Keep remote documents from pulling in external entities; parsers without these features stay as they are
            try {
                newInstance.setFeature("http://xml.org/sax/features/external-general-entities", false)
                newInstance.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            } catch (e: Exception) {
            }
            val newDocumentBuilder = newInstance.newDocumentBuilder()
            // Credentials are sent as an "Authorization: Basic" header carrying Base64 of
            // "username:password" without line wrapping, with 30-second connect and read timeouts.
            if (username.length > 0 && password.length > 0) {
                val httpRequest = URL(serviceInfo.name).openConnection() as HttpURLConnection
                httpRequest.setRequestProperty(
                    "Authorization", "Basic " + String(
                        Base64.encode(
                            (username + ":" + password).toByteArray(),
                            Base64.NO_WRAP
                        )
                    )
                )
                httpRequest.connectTimeout = 30000
                httpRequest.readTimeout = 30000
                httpRequest.instanceFollowRedirects = true
                try {
                    newDocument = httpRequest.inputStream.use { newDocumentBuilder.parse(it) }
                } finally {
                    httpRequest.disconnect()
                }
            } else {
                // The anonymous path opens the URL with default connection settings and no
                // timeouts set here.
                newDocument = URL(serviceInfo.name).openStream().use { newDocumentBuilder.parse(it) }
            }
            if (newDocument != null) {
                val documentElement = newDocument.documentElement
                // A missing ServiceTypeVersion throws to the outer catch, returning false with no
                // message, so the generic connect error appears.
                serviceInfo.version =
                    (documentElement.getElementsByTagNameNS(
                        owsNamespace,
                        "ServiceTypeVersion"
                    ).item(0) as Element).textContent
                // Any version text other than exactly "1.0.0" is rejected.
                if (serviceInfo.version.equals("1.0.0")) {
                    val elementsByTagName = documentElement.getElementsByTagName("WellKnownScaleSet")
                    // Failures while matching the scale set or parsing layers are swallowed,
                    // leaving result false.
                    try {
                        if (applyGoogleMapsIdentifier(elementsByTagName)) {
                            success = parseCapabilities(newDocument)
                            result = success
                        } else {
                            errorMessage = activity.getString(R.string.wmts_service_notCompatible)
                        }
                    } catch (e: Exception) {
                    }
                } else {
                    errorMessage = activity.getString(R.string.wfs_error_version)
                }
            }
            return result
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * Runs on the UI thread. bool!! is only evaluated once success is true.
     */
    override fun onPostExecute(bool: Boolean?) {
        super.onPostExecute(bool)
        progressDialog.cancel()
        if (success && bool!!)  {
            activity.setServiceInfo(serviceInfo)
            activity.showLayerList()
        } else if (errorMessage.length > 0) {
            activity.showError(errorMessage)
        } else {
            activity.showError(activity.resources.getString(R.string.connect_error))
        }
    }

    /**
     * Initializes the lateinit progressDialog that onPostExecute cancels. The dialog is
     * indeterminate and can be cancelled by the user.
     */
    override fun onPreExecute() {
        progressDialog = ProgressDialog.show(
            activity,
            activity.resources.getText(R.string.wmts_add),
            activity.resources.getText(R.string.wmts_service_connecting),
            true
        )
        progressDialog.setCancelable(true)
        progressDialog.setOnCancelListener(cancelListener)
    }

    /**
     * Runs after the property initializers, so these assignments are not overwritten by the empty
     * defaults.
     */
    init {
        if (!username.isNullOrEmpty() && !password.isNullOrEmpty()) {
            this.username = username
            this.password = password
        }
    }
}
