/*
 * Lists the stored WFS layers and lets the user add, edit, hide, delete and reorder them.
 * refreshList reloads the layers from GeoPackageStore into a new adapter. It also wires a click
 * listener that opens a contextual action mode for the tapped layer, and a touch listener that
 * drags a selected row and writes the list order back as z-index. onCreate registers the fragment
 * with ServiceRegistry and MapEventHub so outside changes trigger a reload, and onZoomToExtent
 * moves the map to an extent and closes the activity. selectedLayer and selectedView are shared
 * between the list listeners and the action mode callbacks.
 */
package com.elnono.spatial.mapoverlays.online.wfs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.elnono.spatial.MapActivity;
import com.elnono.spatial.R;
import com.elnono.spatial.geo.WFS.WFSLayerInfo;
import com.elnono.spatial.geo.capabilities.ServiceRegistry;
import com.elnono.spatial.geo.capabilities.WmsService;
import com.elnono.spatial.geopackages.GeoPackageStore;
import com.elnono.spatial.mapoverlays.online.AddServiceDialog;
import com.elnono.spatial.mapoverlays.online.ManageOnlineServicesActivity;
import com.elnono.spatial.session.MapEventHub;
import com.elnono.spatial.utilities.IconProvider;
import com.getbase.floatingactionbutton.AddFloatingActionButton;

import java.util.ArrayList;

@SuppressLint("ClickableViewAccessibility")
public class WfsFragment extends Fragment  implements ServiceRegistry.OverlayListener, MapEventHub.ActionListener {
    /**
     * Activity captured in onCreate and used for dialogs and toasts.
     */
    private Context context;
    private ListView listView;
    private WFSLayersListAdapter adapter;
    /**
     * Replaced on every refreshList call. The touch listener reorders this same list the adapter
     * shows.
     */
    private ArrayList<WFSLayerInfo> layers = new ArrayList<>();
    private AddFloatingActionButton addButton;
    private ActionMode actionMode;
    private View rootView;
    /**
     * Set by a row click and read by every action mode item, so each action applies to the last
     * tapped layer.
     */
    private WFSLayerInfo selectedLayer;
    private View selectedView;

        /**
         * Action mode for one selected layer. It reuses the WMS menu with the transparency and
         * zoom items hidden.
         */
        private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // Publishes the current mode to the activity before handling the item.
                ManageOnlineServicesActivity.Companion.setActionMode(mode);
                int i = item.getItemId();
                // Edit and toggle return false and leave the mode open. Delete asks for
                // confirmation first and finishes the mode only when the user agrees.
                if (i != R.id.delete) {
                    if (i == R.id.toggleVisible) {
                        // Flips the visible flag between 1 and 0; any value other than 1 becomes 1. It
                        // is saved at once and the list is reloaded.
                        if (selectedLayer.getVisible() == 1) {
                            selectedLayer.setVisible(0);
                        } else {
                            selectedLayer.setVisible(1);
                        }

                        GeoPackageStore.updateWfsLayer(selectedLayer);
                        refreshList();

                    } else if (i == R.id.edit) {
                        showEditDialog();
                    }
                    return false;
                } else {

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                    alertDialogBuilder.setIcon(IconProvider.INSTANCE.getWarningIcon(context));
                    alertDialogBuilder.setTitle(getString(R.string.warning));
                    alertDialogBuilder
                            .setMessage(getString(R.string.deleteAreYouSure))
                            .setPositiveButton(getString(R.string.yes),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // The layer is deleted by its row id,
                                            // not by its list position.
                                            GeoPackageStore.deleteWfsLayer(selectedLayer.getId());
                                            refreshList();
                                            mode.finish();
                                        }
                                    })
                            .setNegativeButton(
                                    getString(R.string.txt_no),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
                return false;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.wms_menu, menu);
                // The transparency item is checked for null before it is hidden, while
                // zoomToExtent is hidden directly, so that item must exist in the inflated menu.
                menu.findItem(R.id.toggleVisible).setIcon(IconProvider.INSTANCE.getVisibilityIcon(getContext()));
                MenuItem transparency =  menu.findItem(R.id.serviceTransparency);
                if(transparency != null) {
                    transparency.setVisible(false);
                }
                 menu.findItem(R.id.zoomToExtent).setVisible(false);
                // Kept so that a drag in the touch listener can close the mode when the row moves.
                actionMode = mode;
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Clears the highlight of the last tapped row when the mode ends.
                if (selectedView != null) {
                    selectedView.setSelected(false);
                }
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                ManageOnlineServicesActivity.Companion.setActionMode(mode);
                // Returning false tells the framework the menu was not changed.
                return false;
            }
        };

    /**
     * Clears the old adapter, reads the layers from the store, builds a fresh adapter and replaces
     * both listeners. Every change made in this fragment ends with this call, so the view matches
     * the store.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void refreshList() {

        if (adapter != null) {
            adapter.clear();
        }

        layers = GeoPackageStore.getWfsLayers(false);
        adapter = new WFSLayersListAdapter(getActivity(), R.layout.dslv_items, layers);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> av, View v, int position, long id) {
                v.setSelected(true);
                selectedView = v;
                // Stores the tapped row and layer for the action mode callbacks before the mode
                // starts.
                selectedLayer = adapter.getItem(position);
                ((AppCompatActivity) WfsFragment.this.getActivity()).startSupportActionMode(actionModeCallback);
                v.setSelected(true);
            }
        });

        listView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touch events are consumed only while the adapter has a selected row; otherwise
                // the list handles scrolling and clicks as usual.
                if (adapter.hasSelection()) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_MOVE:
                            // pointToPosition returns a negative value when the finger is not over
                            // a row.
                            int position = listView.pointToPosition((int) event.getX(), (int) event.getY());
                            // check position is inside of the bounds of the list
                            if (position >= 0) {
                                // When the finger crosses onto another row, the item the adapter
                                // reports as selected is removed and reinserted at that index. Any
                                // open action mode is then finished.
                                if (position != adapter.getSelectedPosition()) {
                                    adapter.setSelectedPosition(position);
                                    layers.remove(adapter.getSelectedItem());
                                    layers.add(adapter.getSelectedPosition(), adapter.getSelectedItem());
                                    adapter.notifyDataSetChanged();
                                    if (actionMode != null) {
                                        actionMode.finish();
                                    }
                                }
                                return true;
                            } else {
                                return false;
                            }
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_OUTSIDE:
                        case MotionEvent.ACTION_UP:
                            // On release, each layer's z-index is set to its list index and saved.
                            // After dragging among three layers, their z-indices read 0, 1, 2 in
                            // the new list order, and the reload then shows the stored order.
                            try {
                                // reset all layer zindex
                                WFSLayerInfo selectedItem = layers.get(adapter.getSelectedPosition());
                                selectedItem.setZIndex(adapter.getSelectedPosition());
                                for (int i = 0; i < layers.size(); i++) {
                                    layers.get(i).setZIndex(i);
                                    GeoPackageStore.updateWfsLayer(layers.get(i));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The selection is cleared before the reload so the next touch is not
                            // taken as a drag.
                            adapter.clearSelection();
                            refreshList();
                            return true;
                        default:
                            return false;
                    }
                }
                return false;
            }
        });
    }

    private void showEditDialog() {
        EditWfsLayerDialog dialog = EditWfsLayerDialog.newInstance(selectedLayer);
        // Shown through the fragment manager under the tag EDITWFS, with the currently selected
        // layer.
        dialog.show(getFragmentManager(), "EDITWFS");
    }

    private void showAddDialog(View view) {
        // Opens the shared add-service dialog with the WFS title and info strings, passing 105 as
        // the third argument.
        AddServiceDialog addDialog = AddServiceDialog.newInstance(R.string.wfs_service_add, R.string.wfs_service_add_Info, 105);
        addDialog.show(getFragmentManager(), "ADD_WFS");
    }

    @Override
    public void onAction() {
        refreshList();
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setHasOptionsMenu(true);
        context = getActivity();
	    // The ServiceRegistry registration made here is undone in onDestroy.
	    ServiceRegistry.getInstance().addListener(this);
        MapEventHub.accessor.getInstance().setActionListener(this);
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dslv_layout, container, false);
        listView = (ListView) rootView.findViewById(R.id.item_list);
        addButton = (AddFloatingActionButton) rootView.findViewById(R.id.add);
        addButton.setOnClickListener(v -> showAddDialog(v));
        // Kept so onResume can tell whether the view exists before refreshing.
        this.rootView = rootView;
        return rootView;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

        }
        return false;
    }    
    
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        ServiceRegistry.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // refreshList needs listView, which exists only after onCreateView has run.
        if (this.rootView != null) {
            refreshList();
        }
    }

    @Override
    public void onZoomToExtent(WmsService service) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        try {
            //lat, lng , lat, lng
            if (service.getUrl().length() > 0) {

                String[] ext = service.getUrl().split(",");
                double x1 = Double.parseDouble(ext[0]);
                double y1 = Double.parseDouble(ext[1]);
                double x2 = Double.parseDouble(ext[2]);
                double y2 = Double.parseDouble(ext[3]);

                LatLng latLng = new LatLng(x1, y1);
                LatLng latLng1 = new LatLng(x2, y2);
                builder.include(latLng);
                builder.include(latLng1);
                // Sets the target map and the bounds on MapActivity, then finishes the current
                // activity.
                MapActivity.Companion.setActiveMapId(MapActivity.Companion.getMapId());
                MapActivity.Companion.setBounds(builder.build());
                getActivity().finish();
            } else {
                Toast.makeText(context, "WMS Service extent should be provided as WPSG:4326 (lat, lon)", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Toast.makeText(context, "Not able to zoom. Make sure the extent is defined in service definition.", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }
}
