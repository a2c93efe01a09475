/*
 * Lists the stored online WMS services and lets the user act on one of them. Each resume reloads
 * the list from GeoPackageStore into a fresh adapter. Tapping a row stores that row and its
 * service in fields and starts a contextual action mode, whose items toggle visibility, zoom,
 * edit, delete or set transparency on the stored service. While the adapter reports a selection,
 * touch moves drag the service to a new index, and lifting the finger renumbers and saves every
 * service's order. The fragment registers with ServiceRegistry in onCreate and unregisters in
 * onDestroy, so capability results reach onCapabilitiesLoaded, which turns them into map zoom
 * bounds.
 */
package com.elnono.spatial.mapoverlays.online.wms;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.elnono.spatial.MapActivity;
import com.elnono.spatial.R;
import com.elnono.spatial.geo.capabilities.ServiceRegistry;
import com.elnono.spatial.geo.capabilities.WmsService;
import com.elnono.spatial.geopackages.GeoPackageStore;
import com.elnono.spatial.mapoverlays.online.AddServiceDialog;
import com.elnono.spatial.mapoverlays.online.ManageOnlineServicesActivity;
import com.elnono.spatial.mapoverlays.online.OnlineServicesListAdapter;
import com.elnono.spatial.tiles.ServiceDefinition;
import com.elnono.spatial.utilities.IconProvider;
import com.getbase.floatingactionbutton.AddFloatingActionButton;

import java.util.ArrayList;

public class WmsFragment extends Fragment implements ServiceRegistry.OverlayListener {

    private Context context;
    private ListView listView;
    private OnlineServicesListAdapter adapter;
    private AddFloatingActionButton addButton;
    private View rootView;
    /**
     * Set in onCreateActionMode so that a drag can close the open action mode.
     */
    private ActionMode actionMode;
    private View selectedView;
    /**
     * Pending transparency from the slider dialog, 0 to 255; it is written to the selected service
     * only when OK is pressed, so Cancel discards it.
     */
    private int transparency;
    /**
     * Service of the last tapped row; every action-mode item acts on it, so a row tap must set it
     * before the action mode starts.
     */
    private ServiceDefinition selectedService;

    /**
     * The same list object is handed to the adapter, so reordering it in place and calling
     * notifyDataSetChanged redraws the rows in the new order.
     */
    private ArrayList<ServiceDefinition> services = new ArrayList<>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        context = getActivity();
        // Registering here routes capability results to this fragment until onDestroy removes it.
        ServiceRegistry.getInstance().setListener(this);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dslv_layout, container, false);
        listView = (ListView) view.findViewById(R.id.item_list);

        addButton = (AddFloatingActionButton) view.findViewById(R.id.add);

        addButton.setOnClickListener((v)-> showAddDialog(v));

        // Kept so onResume can tell whether the view, and with it listView, exists before
        // refreshing.
        rootView = view;

        return view;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void refreshList(){
        // The old adapter is emptied before a new one replaces it; every call builds a new adapter
        // and new listeners.
        if(adapter != null) {
            adapter.clear();
        }
        // Reloads from the store each time, so edits, deletions and saved order show after every
        // refresh.
        services = GeoPackageStore.getOnlineServices(100,false);
        adapter = new OnlineServicesListAdapter(getActivity(), R.layout.dslv_items, services);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                view.setSelected(true);
                selectedView = view;
                // The tapped position indexes straight into the adapter, which is backed by the
                // services list.
                selectedService = (ServiceDefinition) adapter.getItem(i);
                ((AppCompatActivity)getActivity()).startSupportActionMode(actionModeCallback);
                view.setSelected(true);
            }
        });

        // Reorders the services while the adapter is in drag mode
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Returning false outside drag mode lets the list handle taps and scrolling
                // normally.
                if(!adapter.isSelected()){
                    return false;
                }

                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // pointToPosition returns a negative value when the finger is over no row;
                        // the event is then not consumed.
                        int position = listView.pointToPosition((int) event.getX(), (int) event.getY());
                        if (position >= 0) {
                            if (position != adapter.getSelectedPosition()) {
                                adapter.setSelectedPosition(position);
                                // The item from getSelectedItem is removed and reinserted at the
                                // new selected position, shifting the rows between the old and new
                                // index by one.
                                services.remove(adapter.getSelectedItem());
                                services.add(adapter.getSelectedPosition(), adapter.getSelectedItem());
                                adapter.notifyDataSetChanged();
                                if (actionMode != null) {
                                    actionMode.finish();
                                }
                            }
                            return true;
                        }
                        return false;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                        // On release, each service's order is set to its list index and saved, so
                        // a list of four gets orders 0, 1, 2, 3 whatever they were before. A
                        // failure only prints a trace; the selection is still cleared and the list
                        // reloaded.
                        try {
                            services.get(adapter.getSelectedPosition()).setOrder(adapter.getSelectedPosition());
                            for(int i = 0; i < services.size(); i++){
                                services.get(i).setOrder(i);
                                GeoPackageStore.updateOnlineService(services.get(i));
                            }
                        }
                        catch(Exception e){
                            e.printStackTrace();
                        }
                        adapter.clearSelection();
                        // Reloading from the store shows the saved order and drops the drag state.
                        refreshList();
                        return true;
                }
                return false;
            }
        });
    }

    private void showAddDialog(View v){
        AddServiceDialog dialog = AddServiceDialog.newInstance(R.string.add_wms, R.string.add_wms_info, 100);
        // The tag "ADD_WMS" names the dialog in the fragment manager.
        dialog.show(getFragmentManager(), "ADD_WMS");

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No item is handled here; returning false leaves the event to other handlers.
        switch (item.getItemId()) {
        }
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onDestroy() {
        ServiceRegistry.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onResume(){
        super.onResume();
        // rootView stays null until onCreateView runs, and refreshList needs the listView found
        // there.
        if(rootView != null){
            refreshList();
        }
    }

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.wms_menu, menu);
            MenuItem checkedIcon = menu.findItem(R.id.toggleVisible);
            checkedIcon.setIcon(IconProvider.INSTANCE.getVisibilityIcon(getContext()));
            // Stored so the drag handler can finish this mode when the order changes.
            actionMode = mode;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Publishes the mode to ManageOnlineServicesActivity; returning false reports that the
            // menu was not changed.
            ManageOnlineServicesActivity.Companion.setActionMode(mode);
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int id = item.getItemId();
            ManageOnlineServicesActivity.Companion.setActionMode(mode);
            switch (id){
                case R.id.toggleVisible:
                    // Flips visibility, saves it, then reloads the list so the row reflects the
                    // new state.
                    selectedService.setVisible(!selectedService.isVisible());
                    GeoPackageStore.updateOnlineService(selectedService);
                    refreshList();
                    break;
                case R.id.zoomToExtent:
                    String url = selectedService.getUrl() + selectedService.getParameters();
                    if(!selectedService.getUrl().contains("?")) {
                        url = selectedService.getUrl() + "?" + selectedService.getParameters();
                    }
                    CapabilitiesLoader loader = new CapabilitiesLoader(getActivity(), url.split("[?]")[0]);
                    loader.execute();
                    // Re-registers this fragment so the loaded result reaches onCapabilitiesLoaded
                    // here.
                    ServiceRegistry.getInstance().setListener(WmsFragment.this);
                    break;
                case R.id.edit:
                    startEditService();
                    break;
                case R.id.delete:
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setIcon(IconProvider.INSTANCE.getWarningIcon(context));
                    builder.setTitle(getString(R.string.warning));
                    builder.setMessage(getString(R.string.deleteAreYouSure));

                    builder.setPositiveButton(getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Deletes by id, reloads the list and closes the action mode,
                                    // since the selected service no longer exists.
                                    GeoPackageStore.deleteOnlineService(selectedService.getId());
                                    refreshList();
                                    mode.finish();
                                }
                            })
                            .setNegativeButton(getString(R.string.txt_no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    builder.show();
                    break;
                case  R.id.serviceTransparency:
                    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // A null parent is passed because the view is attached to the dialog through
                    // setView.
                    View inflatedView = inflater.inflate(R.layout.seek_bar,/*parentViewGroup*/null);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity()).setView(inflatedView);
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.setTitle(R.string.overlay_transparency);
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.txt_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.txt_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            selectedService.setTransparency(transparency);
                            GeoPackageStore.updateOnlineService(selectedService);
                            alertDialog.dismiss();
                        }
                    });
                    // The dialog is shown first; its seek bar and label are then filled from the
                    // stored value.
                    alertDialog.show();
                    SeekBar sb = (SeekBar) inflatedView.findViewById(R.id.seekBar1);
                    transparency = selectedService.getTransparency();
                    // Out-of-range stored values are treated as 0, which the slider shows as 100%.
                    if(transparency < 0 || transparency > 255) {
                        transparency = 0;
                    }
                    // Example: 128 gives 12800 / 255.0 = 50.2, so itrans = 50. Stored 0 shows 100%;
                    // 255 shows 0%.
                    double dtrans = transparency * 100 / 255.0;
                    int itrans = 100 - (int) Math.round(dtrans);
                    sb.setProgress(itrans);
                    String transText = getResources().getString(R.string.overlay_transparency) + ": ";
                    TextView transTextView = (TextView) inflatedView.findViewById(R.id.transparency_value);
                    transTextView.setText(transText + String.valueOf(itrans) + "%");
                    sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }

                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Example: progress 50 gives 50 * 255 = 12750, integer-divided by 100
                            // to 127, so transparency becomes 255 - 127 = 128. Progress 100 gives
                            // 0 and progress 0 gives 255. The label shows the slider value, not
                            // the stored number.
                            double dtrans = progress * 255 / 100;
                            transparency = (int) Math.round(dtrans);
                            transparency = 255 - transparency;
                            transTextView.setText(transText + String.valueOf(progress) + "%");
                        }
                    });
                    break;
                default:
                    return false;
            }

            return false;
        }


        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears the highlight set on the tapped row whenever the action mode ends.
            if(selectedView != null) {
                selectedView.setSelected(false);
            }
        }
    };

    private void startEditService(){
        Intent intent = new Intent(context, AddWMSService.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The service's definition string and action code 1 travel in a bundle under the extra key
        // "ADD_WMS".
        Bundle bundle = new Bundle();
        bundle.putString("SERVICE_DEFINITION", selectedService.getDefinition());
        bundle.putInt("ACTION", 1);
        intent.putExtra("ADD_WMS", bundle);
        context.startActivity(intent);
    }

    @Override
    public void onCapabilitiesLoaded(WmsService service) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        try {
            // The WmsService url is read as a comma-separated extent. Example: "10,20,30,40"
            // yields corners LatLng(10,20) and LatLng(30,40). Fewer than four parts or a
            // non-number throws, and the catch shows a toast; an empty string shows the other
            // toast.
            if(service.getUrl().length() > 0) {
                String extent[] = service.getUrl().split(",");
                double minx = Double.parseDouble(extent[0]);
                double miny = Double.parseDouble(extent[1]);
                double maxx = Double.parseDouble(extent[2]);
                double maxy = Double.parseDouble(extent[3]);
                builder.include(new LatLng(minx, miny));
                builder.include(new LatLng(maxx, maxy));
                MapActivity.Companion.setMapId(MapActivity.Companion.getMapId());
                // The bounds are handed to MapActivity and the hosting activity is finished.
                MapActivity.Companion.setZoomBounds(builder.build());
                getActivity().finish();
            }
            else{
                Toast.makeText(context, "WMS Service extent should be provided as WPSG:4326 (lat, lon)", Toast.LENGTH_LONG).show();
            }
        }
        catch(Exception ex){
            Toast.makeText(context, "Not able to zoom. Make sure the extent is defined in service definition.", Toast.LENGTH_LONG).show();
            ex.printStackTrace();
        }

    }
}
