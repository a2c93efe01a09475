/*
 * Lets the user pick one layer of a WFS service and save it as an overlay. onCreate reads the
 * service URL from the intent. onResume binds the views and, while no catalog is set, runs
 * GetCapabilitiesTask with this activity. Tapping a row sets selectedLayer. The save button starts
 * WfsGeometryTypeTask, whose onPostExecute calls saveSelectedLayer with the detected geometry
 * code, which stores the layer and closes the screen.
 */
package com.elnono.spatial.mapoverlays.online.wfs;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.elnono.spatial.R;
import com.elnono.spatial.geo.WFS.WFSCatalog;
import com.elnono.spatial.geo.WFS.WFSLayerInfo;
import com.elnono.spatial.geopackages.GeoPackageStore;
import com.elnono.spatial.utilities.IconProvider;

import java.util.ArrayList;

public class AddWFSService extends AppCompatActivity {
	private WFSCatalog service;
	private Button infoButton;
	private Button saveButton;
	private String serviceUrl;
	private TextView debugView;
	private ListView layerListView;
	private ArrayList<String> layerNames = new ArrayList<>();
	/**
	 * Stays null until a row is tapped.
	 */
	WFSLayerInfo selectedLayer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		extras.getString("WFS_LAYER_NAME");

		// The URL given to the capabilities request and shown in the hidden URL text.
		serviceUrl = extras.getString("WFS_SERVICE_URL");

		setContentView(R.layout.add_wms);

		ActionBar titleBar = getSupportActionBar();

		if (titleBar != null) {
			titleBar.setTitle(R.string.app_name_short);
			titleBar.setSubtitle(R.string.wfs_service_add);
			titleBar.setDisplayHomeAsUpEnabled(true);
			titleBar.setDisplayShowHomeEnabled(true);
		}

	}//end

	@Override
	public boolean onNavigateUp() {
		onBackPressed();
		return super.onNavigateUp();
	}

	private View.OnClickListener infoClickListener = new View.OnClickListener() {
		public void onClick(View v) {
		}
	};

	private View.OnClickListener saveClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The geometry type has to be known before insertion, so saving first goes through the
			// network probe. The layer is stored only when that task calls saveSelectedLayer.
			probeGeometryType();
		}
	};

	@Override
	public void onResume() {
		super.onResume();

		debugView = (TextView) findViewById(R.id.wms_debuginfo);

		infoButton = (Button) findViewById(R.id.wms_info);
		infoButton.setOnClickListener(infoClickListener);

		IconProvider iconProvider = IconProvider.INSTANCE;
		Drawable icon = iconProvider.getInfoIcon(this);
		infoButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

		saveButton = (Button) findViewById(R.id.wms_save);
		saveButton.setText(R.string.wfs_add_selected);

		Drawable saveIcon = iconProvider.getSaveIcon(this);
		saveButton.setCompoundDrawablesWithIntrinsicBounds(saveIcon, null, null, null);
		saveButton.setOnClickListener(saveClickListener);

		TextView txtUrl = (TextView) findViewById(R.id.wms_url);
		txtUrl.setText(getString(R.string.wfs_service_add_URL) + ": " + System.getProperty("line.separator") + serviceUrl);
		txtUrl.setVisibility(View.GONE);

		layerListView = (ListView) findViewById(R.id.layerslistView);
		layerListView.setOnItemClickListener((parent, view, position, id) -> onLayerItemClick(parent, view, position, id));

		// Views are re-bound on every resume, but the catalog is requested only while service is
		// null. Later resumes reuse it and rebuild the list only if it is empty.
		if (service == null) {

			WFSCatalog wfsService = new WFSCatalog();
			wfsService.setServiceUrl(serviceUrl);
			GetCapabilitiesTask task = new GetCapabilitiesTask(this, wfsService);
			task.execute();
		} else {
			if (layerListView.getAdapter().isEmpty())
				showServiceInfo();
		}

	}//end resume

	private void onLayerItemClick(AdapterView<?> adapterView, View view, int i, long l) {
		// Index i matches service.getLayers() because populateLayerList adds the labels in the
		// same order.
		selectedLayer = service.getLayers().get(i);
	}

	private void populateLayerList() {
		ArrayList<WFSLayerInfo> layers = service.getLayers();

		for (WFSLayerInfo layer : layers) {
			layerNames.add(layer.getLabel());
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, layerNames);
		// Single choice, so at most one row shows as checked.
		layerListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		layerListView.setAdapter(adapter);

		// Starts with every row unchecked, matching selectedLayer being null.
		for (int i = 0; i < layers.size(); i++) {
			layerListView.setItemChecked(i, false);
		}
	}//end populateLayerList

	private void probeGeometryType() {
		WfsGeometryTypeTask task = new WfsGeometryTypeTask(this, selectedLayer);
		task.execute();
	}

	public void saveSelectedLayer(int geomType) {
		// With no selection nothing is stored, but the activity still finishes.
		if (selectedLayer != null) {
			selectedLayer.setGeometryType(geomType);
			GeoPackageStore.insertWfsLayer(selectedLayer);
		}

		finish();

	}//end saveSelectedLayer

	/**
	 * Shows the given error message in the error text view.
	 */
	public void showError(String error) {
		TextView errorView = (TextView) findViewById(R.id.wms_error);
		errorView.setVisibility(View.VISIBLE);
		errorView.setText(error);
	}//end

	/**
	 * Hides any earlier error, reveals both buttons, and, when a catalog is set, shows its title
	 * and fills the layer list.
	 */
	public void showServiceInfo() {
		TextView errorView = (TextView) findViewById(R.id.wms_error);
		errorView.setVisibility(View.GONE);

		TextView description = (TextView) findViewById(R.id.wms_description);

		infoButton.setVisibility(View.VISIBLE);
		saveButton.setVisibility(View.VISIBLE);

		if (service != null) {
			infoButton.setText(service.getTitle());
			description.setText(R.string.wfs_select_layer);

			populateLayerList();
		}

		debugView.setText(service.getDescription());

	}//end

	public void setService(WFSCatalog theService) {
		this.service = theService;
	}

}//end class
