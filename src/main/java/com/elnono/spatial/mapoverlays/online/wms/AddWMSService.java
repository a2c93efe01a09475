/*
 * Lets the user pick layers of a WMS service and stores them as a GetMap request. onCreate reads
 * the service definition from the launching intent and decrypts any stored credentials. onResume
 * starts a WmsCapabilitiesTask unless capabilities are already held. setService, showCapabilities
 * and showError are the public entry points for that result: showCapabilities fills a multi-choice
 * list with named layers and pre-checks those in the stored LAYERS parameter. saveService turns
 * the checked layers, the CRS and the version into URL parameters, inserts or updates the
 * definition and closes the screen.
 */
package com.elnono.spatial.mapoverlays.online.wms;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.elnono.spatial.R;
import com.elnono.spatial.geo.capabilities.Layer;
import com.elnono.spatial.geo.capabilities.LayerGroup;
import com.elnono.spatial.geo.capabilities.WmsService;
import com.elnono.spatial.geopackages.GeoPackageStore;
import com.elnono.spatial.tiles.ServiceDefinition;
import com.elnono.spatial.utilities.AesCrypto;
import com.elnono.spatial.utilities.IconProvider;
import com.elnono.spatial.utilities.MapUtils;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Adds a WMS service (ACTION 0) or edits a stored one (ACTION 1): loads the capabilities of the
 * service in the "ADD_WMS" bundle, lists its named layers and stores the checked ones as one
 * GetMap request of service type 100.
 */
public class AddWMSService extends AppCompatActivity {
    /**
     * Replaced from the intent's JSON in onCreate; this default instance stays when the bundle is
     * missing or the JSON fails to parse.
     */
    private ServiceDefinition definition = new ServiceDefinition();
    /**
     * True only when the bundle carries ACTION 1; it decides between update and insert and whether
     * the stored name is kept.
     */
    private boolean editing;
    private WmsService service;
    private Button infoButton;
    private Button saveButton;
    private ListView layerListView;
    /**
     * Named layers in list order: index i here matches list position i, which saveService relies
     * on when it reads the checked positions.
     */
    private final ArrayList<Layer> layers = new ArrayList<>();
    /**
     * Stays empty unless the security key splits into exactly two parts.
     */
    private String userName = "";
    private String password = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getBundleExtra("ADD_WMS");
        if (bundle != null) {
            try {
                definition = new ServiceDefinition(new JSONObject(bundle.getString("SERVICE_DEFINITION")));
            } catch (Exception e) {
                e.printStackTrace();
            }
            editing = bundle.getInt("ACTION", 0) == 1;
        }
        // the security key holds the encrypted user name and password, separated by "$$$"
        String[] tokens = definition.getSecurityKey().split("\\$\\$\\$");
        // Any other token count, such as no key or extra separators, leaves both credentials
        // empty.
        if (tokens.length == 2) {
            userName = AesCrypto.decryptString(tokens[0], MapUtils.Companion.getPublicKey());
            password = AesCrypto.decryptString(tokens[1], MapUtils.Companion.getPublicKey());
        }

        setContentView(R.layout.add_wms);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.app_name_short);
            actionBar.setSubtitle(R.string.add_wms);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public boolean onNavigateUp() {
        onBackPressed();
        return super.onNavigateUp();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Views are looked up again on every resume, which is safe because setContentView ran in
        // onCreate.
        infoButton = (Button) findViewById(R.id.wms_info);
        infoButton.setCompoundDrawablesWithIntrinsicBounds(IconProvider.INSTANCE.getInfoIcon(this), null, null, null);
        infoButton.setOnClickListener(v -> showInfo());

        saveButton = (Button) findViewById(R.id.wms_save);
        saveButton.setCompoundDrawablesWithIntrinsicBounds(IconProvider.INSTANCE.getSaveIcon(this), null, null, null);
        saveButton.setOnClickListener(v -> saveService());

        TextView urlView = (TextView) findViewById(R.id.wms_url);
        urlView.setText(definition.getBaseUrl());

        layerListView = (ListView) findViewById(R.id.layerslistView);

        // the capabilities are loaded once; later resumes reuse them
        if (service == null) {
            String url = definition.getBaseUrl();
            // Makes sure the URL handed to the task already has a query separator.
            if (!url.contains("?")) {
                url += "?";
            }
            new WmsCapabilitiesTask(this, url, userName, password, "").execute();
        } else if (layerListView.getAdapter() == null || layerListView.getAdapter().isEmpty()) {
            showCapabilities();
        }
    }

    /**
     * Stores the loaded capabilities; showCapabilities and showInfo do nothing while this is null.
     */
    public void setService(WmsService service) {
        this.service = service;
    }

    public void showCapabilities() {
        // The error is hidden and both buttons are shown even when service is null; the method
        // then returns before touching the list.
        findViewById(R.id.wms_error).setVisibility(View.GONE);
        infoButton.setVisibility(View.VISIBLE);
        saveButton.setVisibility(View.VISIBLE);
        if (service == null) {
            return;
        }
        infoButton.setText(service.getServiceTitle());
        ((TextView) findViewById(R.id.wms_description)).setText(service.getServiceAbstract());

        layers.clear();
        ArrayList<String> titles = new ArrayList<>();
        // layers and titles are filled in step, so adapter positions match indexes in layers.
        for (LayerGroup group : service.getLayers()) {
            for (Layer layer : group.getLayers()) {
                // only named layers can be requested
                if (layer.getName().length() > 0) {
                    layers.add(layer);
                    // Shows the layer's title, or its name when the title is empty.
                    titles.add(layer.getTitle().length() > 0 ? layer.getTitle() : layer.getName());
                }
            }
        }
        layerListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        layerListView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, titles));
        // an edited service starts with its stored layers checked
        String stored = layersOf(definition.getUrlParameters());
        for (int i = 0; i < layers.size(); i++) {
            // Commas on both sides force whole-name matches: stored "a,bc" becomes ",a,bc,", which
            // contains ",a," but not ",b,".
            layerListView.setItemChecked(i, (("," + stored + ",").contains("," + layers.get(i).getName() + ",")));
        }
        ((TextView) findViewById(R.id.wms_debuginfo)).setText(service.getServiceName() + " " + service.getVersion());
    }

    public void showError(String error) {
        TextView errorView = (TextView) findViewById(R.id.wms_error);
        errorView.setVisibility(View.VISIBLE);
        errorView.setText(error);
        saveButton.setVisibility(View.GONE);
    }

    private void showInfo() {
        if (service != null) {
            WmsInfoDialog.newInstance(service, 0, false).show(getFragmentManager(), "WMS_INFO");
        }
    }

    /**
     * Returns the value of the first parameter named LAYERS in any letter case; 7 is the length of
     * "LAYERS=". Example: "VERSION=1.3.0&LAYERS=roads,rivers" gives "roads,rivers", and a string
     * with no such parameter gives "".
     */
    private static String layersOf(String urlParameters) {
        for (String parameter : urlParameters.split("&")) {
            if (parameter.toUpperCase().startsWith("LAYERS=")) {
                return parameter.substring(7);
            }
        }
        return "";
    }

    private void saveService() {
        StringBuilder names = new StringBuilder();
        StringBuilder styles = new StringBuilder();
        // Checked positions index straight into layers, because the adapter was built from the
        // same loop.
        SparseBooleanArray checked = layerListView.getCheckedItemPositions();
        for (int i = 0; i < layers.size(); i++) {
            if (checked != null && checked.get(i)) {
                // A comma goes before every layer except the first, in both builders, so two
                // layers give names "a,b" and styles ",".
                if (names.length() > 0) {
                    names.append(',');
                    // one (default) style entry per layer
                    styles.append(',');
                }
                names.append(layers.get(i).getName());
            }
        }
        if (names.length() == 0) {
            showError(getString(R.string.wfs_select_layer));
            // showError hides the save button, so it is shown again to let the user check a layer
            // and retry.
            saveButton.setVisibility(View.VISIBLE);
            return;
        }
        // the capabilities task keeps the chosen CRS in getVersion() and the WMS version in
        // getServiceName()
        int srid = 3857;
        String crs = service.getVersion();
        // Examples: "EPSG:4326 " gives 4326 after trimming, "CRS:84" gives 4326, and any other
        // value keeps Web Mercator 3857.
        if (crs.startsWith("EPSG:")) {
            srid = Integer.parseInt(crs.substring(5).trim());
        } else if (crs.equals("CRS:84")) {
            srid = 4326;
        }
        String version = service.getServiceName();
        // WMS 1.3.0 names the projection parameter CRS, and earlier versions name it SRS.
        String crsKey = version.equals("1.3.0") ? "CRS" : "SRS";

        definition.setServiceType(100);
        // An edited service keeps its stored name unless that name is empty.
        if (!editing || definition.getName().length() == 0) {
            definition.setName(service.getServiceTitle());
        }
        definition.setServiceVersion(version);
        definition.setSrsId(srid);
        // The four %f placeholders for bbox are kept as text in the stored parameters, and WIDTH
        // and HEIGHT fix the tiles at 256 pixels.
        definition.setUrlParameters("VERSION=" + version + "&REQUEST=GetMap&" + crsKey + "=EPSG:" + srid
                + "&bbox=%f,%f,%f,%f&WIDTH=256&HEIGHT=256&LAYERS=" + names + "&STYLES=" + styles + "&FORMAT=image/png&TRANSPARENT=TRUE");
        if (editing) {
            GeoPackageStore.updateOnlineService(definition);
        } else {
            GeoPackageStore.insertOnlineService(definition);
        }
        finish();
    }
}
