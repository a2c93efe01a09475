package com.elnono.spatial.mapoverlays.online.wmts

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.elnono.spatial.R
import com.elnono.spatial.geopackages.GeoPackageStore
import com.elnono.spatial.tiles.ServiceDefinition
import com.elnono.spatial.utilities.AesCrypto
import com.elnono.spatial.utilities.IconProvider
import com.elnono.spatial.utilities.MapUtils
import org.json.JSONObject

class AddWMTSService : AppCompatActivity() {
    private var wmsInfoButton: Button? = null
    private var saveButton: Button? = null
    private var layersListView: ListView? = null
    private var serviceDefinition: ServiceDefinition? = null
    private var serviceInfo: ServiceInfo? = null
    private var selectedLayer: WmtsLayer? = null
    private var userName = ""
    private var password = ""
    private val layerTitles = ArrayList<String?>()
    private val infoClickListener = EmptyClickListener
    private val saveClickListener = View.OnClickListener { saveService() }

    private object EmptyClickListener : View.OnClickListener {
        override fun onClick(v: View?) {}
    }

    private fun populateLayerList() {
        val layers = serviceInfo!!.layers
        for (layer in layers) {
            layerTitles.add(layer.title)
        }
        val layerNames = ArrayAdapter<String?>(
            this,
            android.R.layout.simple_list_item_single_choice,
            layerTitles
        )
        layersListView!!.choiceMode = ListView.CHOICE_MODE_SINGLE
        layersListView!!.adapter = layerNames

        val nSize = layers.size
        for (i in 0 until nSize) {
            layersListView!!.setItemChecked(i, false)
        }
    }

    private fun saveService() {
        if (selectedLayer == null) return
        val sDef = ServiceDefinition()
        sDef.layerTitle = selectedLayer!!.title
        sDef.serviceType = 108
        sDef.version = serviceInfo!!.version
        sDef.serviceName = serviceInfo!!.name
        sDef.securityKey = serviceDefinition!!.securityKey

        // record the template and the matrix set definition
        var url = selectedLayer!!.resourceTemplate
        if (url.contains("{Style}")) {
            url = url.replace("{Style}", selectedLayer!!.defaultStyle)
        }
        if (url.contains("{TileMatrixSet}")) {
            url = url.replace("{TileMatrixSet}", serviceInfo!!.url)
        }

        // the tile provider of type 108 reads the template from the URL parameters
        sDef.urlParameters = url
        GeoPackageStore.insertOnlineService(sDef)

        this.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val sdOBj = intent.getBundleExtra("ADD_WMTS")
        if (sdOBj != null) {
            val sServiceDef = sdOBj.getString("SERVICE_DEFINITION")

            try {
                val oServiceDef = JSONObject(sServiceDef!!)
                serviceDefinition = ServiceDefinition(oServiceDef)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // the security key holds the encrypted user name and password, separated by "$$$"
        val ekey = serviceDefinition!!.securityKey
        if (ekey != null && !ekey.isEmpty()) {
            val tokenArray = ekey.split("\$\$\$").toTypedArray()
            if (tokenArray.size == 2) {
                userName = AesCrypto.decryptString(tokenArray[0], MapUtils.getPublicKey())
                password = AesCrypto.decryptString(tokenArray[1], MapUtils.getPublicKey())
            }
        }

        setContentView(R.layout.add_wms)

        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setTitle(R.string.app_name_short)
            actionBar.setSubtitle(R.string.wmts_service_add)
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowHomeEnabled(true)
        }
    }

    override fun onNavigateUp(): Boolean {
        onBackPressed()
        return super.onNavigateUp()
    }

    public override fun onResume() {
        super.onResume()

        val wmsDebugView = findViewById<TextView>(R.id.wms_debuginfo)

        wmsInfoButton = findViewById<Button>(R.id.wms_info)

        val infoIcon = IconProvider.getInfoIcon(this)
        wmsInfoButton!!.setCompoundDrawablesWithIntrinsicBounds(infoIcon, null, null, null)
        wmsInfoButton!!.setOnClickListener(infoClickListener)

        saveButton = findViewById<Button>(R.id.wms_save)
        saveButton!!.setText(R.string.wmts_add_selected)
        val saveIcon = IconProvider.getSaveIcon(this)
        saveButton!!.setCompoundDrawablesWithIntrinsicBounds(saveIcon, null, null, null)
        saveButton!!.setOnClickListener(saveClickListener)

        val urlView = findViewById<TextView>(R.id.wms_url)
        urlView.text = ((this.resources.getString(R.string.wfs_service_add_URL)
            + ": " + System.getProperty("line.separator")
            + serviceDefinition!!.baseUrl))
        urlView.visibility = View.GONE

        layersListView = findViewById<ListView>(R.id.layerslistView)
        layersListView!!.onItemClickListener =
            AdapterView.OnItemClickListener { adapterView: AdapterView<*>?, view: View?, i: Int, l: Long ->
                selectedLayer = serviceInfo!!.layers[i]
            }
        if (serviceInfo == null) {
            val si = ServiceInfo()
            si.name = serviceDefinition!!.baseUrl
            val loader = CapabilitiesLoader(this, si, userName, password)
            loader.execute()
        } else {
            val adapter: ListAdapter = layersListView!!.adapter
            if (adapter.isEmpty) {
                showLayerList()
            }
        }
    }

    fun showLayerList() {
        val errorView = findViewById<TextView>(R.id.wms_error)
        errorView.visibility = View.GONE

        val descView = findViewById<TextView>(R.id.wms_description)
        wmsInfoButton!!.visibility = View.GONE
        saveButton!!.visibility = View.VISIBLE

        if (serviceDefinition != null) {
            descView.setText(R.string.wmts_setLayer)
            populateLayerList()
        }
    }

    fun showError(error: String?) {
        val errorView = findViewById<TextView>(R.id.wms_error)
        errorView.visibility = View.VISIBLE
        errorView.text = error
    }

    fun setServiceInfo(serviceInfo: ServiceInfo?) {
        this.serviceInfo = serviceInfo
    }
}
