/*
 * Lists the offline map files kept in the app's GeoPackage store and lets the user manage them. On
 * each resume, syncOfflineFiles reconciles stored records with the map files found on disk, then
 * refreshList rebuilds the adapter from the store. Tapping a row records selectedOverlay and
 * selectedView and starts an action mode whose callback toggles visibility, zooms the map to the
 * file's bounds, or edits transparency. Dragging while the adapter's selection is active reorders
 * rows. Toggles, transparency edits and new orders are each written back through
 * GeoPackageStore.updateOfflineMap.
 */
package com.elnono.spatial.mapoverlays.offline.mbtiles;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.elnono.spatial.MapActivity;
import com.elnono.spatial.MapitApp;
import com.elnono.spatial.R;
import com.elnono.spatial.config.Config;
import com.elnono.spatial.geopackages.GeoPackageStore;
import com.elnono.spatial.utilities.AppUtils;
import com.elnono.spatial.utilities.IconProvider;
import com.elnono.spatial.utilities.MapUtils;
import com.getbase.floatingactionbutton.AddFloatingActionButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

public class OfflineMapsFragment extends Fragment {

    private ListView listView;
    private OfflineMapsAdapter adapter;
    private AddFloatingActionButton addButton;
    private View rootView;

    /**
     * Overlay of the last tapped row; the action mode callback reads it, so it must be set before
     * startSupportActionMode runs.
     */
    private OfflineMap selectedOverlay;
    /**
     * Pending alpha (0 to 255) edited by the transparency slider; it is written to selectedOverlay
     * only when the dialog's OK button is pressed.
     */
    private int transparency;
    /**
     * Row highlighted while the action mode is open; onDestroyActionMode clears its highlight.
     */
    private View selectedView;
    private MenuItem zoomMenuItem;
    /**
     * Kept so a visibility toggle or a drag-reorder can close the contextual bar.
     */
    private ActionMode actionMode;

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.offline_maps_menu, menu);

            MenuItem menuItem = menu.findItem(R.id.toggleVisible);
            menuItem.setIcon(IconProvider.INSTANCE.getIcon(Objects.requireNonNull(getActivity())));

            zoomMenuItem = menu.findItem(R.id.zoomToExtent);

            // The zoom item appears only while the selected overlay is enabled.
            if (selectedOverlay.isEnabled()) {
                zoomMenuItem.setVisible(true);
            } else {
                zoomMenuItem.setVisible(false);
            }

            // Stored so onActionItemClicked and onListTouch can finish this mode later.
            actionMode = mode;

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            ManageOfflineMapsActivity.Companion.handleActionMode(mode);
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            switch (item.getItemId()) {
                case R.id.toggleVisible:
                    // Changing visibility requires Config.enabled; otherwise the subscription
                    // dialog is shown and nothing is stored.
                    if (Config.enabled) {
                        if (selectedOverlay.isEnabled()) {
                            selectedOverlay.setEnabled(false);
                        } else {
                            selectedOverlay.setEnabled(true);
                        }

                        GeoPackageStore.updateOfflineMap(selectedOverlay);
                        // Finishing the mode and then refreshing rebuilds the rows so the new
                        // visibility is shown.
                        actionMode.finish();
                        refreshList();
                    } else {
                        MapUtils.Companion.showSubscriptionDialog(Objects.requireNonNull(getActivity()).getSupportFragmentManager());
                    }

                    break;
                case R.id.zoomToExtent:
                    // The overlay's url holds the file path set during syncOfflineFiles.
                    zoomToBounds(selectedOverlay.getUrl());

                    break;
                case R.id.transparency:

                    LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View view = layoutInflater.inflate(R.layout.seek_bar, null);

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity()).setView(view);

                    final AlertDialog dialog = alertDialogBuilder.create();
                    dialog.setTitle(R.string.overlay_transparency);
                    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.txt_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            dialog.dismiss();
                        }
                    });

                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.txt_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            // OK commits the slider's pending alpha; Cancel leaves the stored
                            // alpha untouched.
                            selectedOverlay.setAlpha(transparency);
                            GeoPackageStore.updateOfflineMap(selectedOverlay);

                            dialog.dismiss();
                        }
                    });
                    dialog.show();

                    SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekBar1);
                    // Out-of-range stored values fall back to 0, which the slider shows as 100%.
                    transparency = selectedOverlay.getAlpha();
                    if (transparency < 0 || transparency > 255) {
                        transparency = 0;
                    }

                    // Stored alpha maps inversely to the slider, rounded: alpha 255 gives 0%,
                    // alpha 128 gives 12800/255.0 = 50.2, so 50%, and alpha 0 gives 100%.
                    int progress = 100 - (int)Math.round(transparency * 100 / 255.0);

                    seekBar.setProgress(progress);

                    final String label = getString(R.string.overlay_transparency) + ": ";
                    final TextView valueView = (TextView) view.findViewById(R.id.transparency_value);
                    valueView.setText(label + String.valueOf(progress) + "%");

                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Inverse of the mapping above: progress 50 gives 50 * 255 / 100 = 127
                            // in integer arithmetic, so transparency becomes 255 - 127 = 128;
                            // progress 0 gives 255 and progress 100 gives 0.
                            double alpha = progress * 255 / 100;

                            transparency = (int)Math.round(alpha);
                            transparency = 255 - transparency;

                            valueView.setText(label + String.valueOf(progress) + "%");
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) { }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) { }
                    });
                    break;
                default:
                    break;
            }

            // Every branch returns false, reporting the click as unhandled to the action mode.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Only the highlight is undone here; selectedOverlay keeps its value.
            if (selectedView != null) {
                selectedView.setSelected(false);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers for options-menu callbacks; this fragment adds no items of its own and
        // onOptionsItemSelected passes every click on.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dslv_layout, container, false);
        addButton = view.findViewById(R.id.add);
        // The add button is hidden, so rows come only from map files found on disk.
        addButton.setVisibility(View.GONE);
        listView = view.findViewById(R.id.item_list);

        // onResume checks rootView to skip work before the view exists.
        rootView = view;
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sync runs before refresh so files added or removed while away show up in the rebuilt
        // list.
        if (rootView != null) {
            syncOfflineFiles();
            refreshList();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void refreshList() {
        // The previous adapter is emptied even when no new one is made, so an empty store leaves
        // no stale rows.
        if (adapter != null) {
            adapter.clear();
        }

        final ArrayList<OfflineMap> offlineMaps =
                GeoPackageStore.getOfflineMaps(MapitApp.accessors.getGeoPackage());

        TextView empty = (TextView) rootView.findViewById(android.R.id.empty);
        if (offlineMaps.isEmpty()) {
            empty.setVisibility(View.VISIBLE);
            empty.setText(R.string.offlineFiles);
            // Lets links inside the empty-state text respond to taps.
            empty.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            empty.setVisibility(View.GONE);

            // A new adapter is built on every refresh, so the click and touch listeners are
            // rebound each time.
            adapter = new OfflineMapsAdapter(Objects.requireNonNull(getActivity()), R.layout.dslv_items, offlineMaps);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener((parent, view1, position, id) ->
                    onOverlayItemClicked(parent, view1, position, id));

            // The touch listener captures this refresh's list, which the drag code reorders in
            // place before saving.
            listView.setOnTouchListener((v, event) -> onListTouch(offlineMaps, v, event));
        }
    }

    private void onOverlayItemClicked(AdapterView parent, View view, int position, long id) {
        view.setSelected(true);
        selectedView = view;
        // Set before the action mode starts, because onCreateActionMode reads selectedOverlay.
        selectedOverlay = adapter.getItem(position);

        ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
        view.setSelected(true);
    }

    private boolean onListTouch(ArrayList list, View v, MotionEvent event) {
        boolean result = false;

        // Touches are consumed only while the adapter has an active drag selection; otherwise the
        // list handles them normally.
        if (adapter.isSelectionActive()) {

            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_MOVE:

                    // pointToPosition returns AdapterView.INVALID_POSITION (-1) when the finger is
                    // not over a row, which the check below skips.
                    int pos = listView.pointToPosition(((int) event.getX()), (int) event.getY());

                    if (pos >= 0) {
                        if (pos != adapter.getSelectedPosition()) {
                            adapter.setSelectedPosition(pos);

                            // Moves the selected item to the row under the finger, e.g. dragging
                            // from row 0 to row 2 removes it and reinserts it at index 2, then
                            // closes any open action mode since the rows shifted.
                            list.remove(adapter.getSelected());
                            list.add(adapter.getSelectedPosition(), adapter.getSelected());

                            if (actionMode != null) {
                                actionMode.finish();
                            }
                        }

                        result = true;
                    }

                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:

                    // Save the ordering
                    try {
                        ((OfflineMap) list.get(adapter.getSelectedPosition())).setOrder(adapter.getSelectedPosition());

                        for (int i = 0; i < list.size(); i++) {
                            ((OfflineMap) list.get(i)).setOrder(i);
                            GeoPackageStore.updateOfflineMap(((OfflineMap) list.get(i)));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Clearing the selection and reloading shows the saved order as read back from
                    // the store.
                    adapter.clearSelection();
                    refreshList();
                    result = true;
                    break;
            }
        }

        return  result;
    }

    private void syncOfflineFiles() {
        try {
            // A null result is treated as no stored maps.
            ArrayList<OfflineMap> maps = GeoPackageStore.getOfflineMaps(MapitApp.accessors.getGeoPackage());

            if (maps == null) {
                maps = new ArrayList<>();
            }

            ArrayList<File> fileList = AppUtils.listMapFiles(null, 104);

            // Take all the files
            ArrayList<OfflineMap> filesOffline = new ArrayList<>();

            // Each map file on disk becomes an OfflineMap keyed by its path; a record is inserted
            // only when no stored map has the same url, so existing records keep their stored
            // order and alpha.
            if (fileList != null && fileList.size() > 0) {
                for (int i = 0; i < fileList.size(); i++) {
                    OfflineMap offlineMap = new OfflineMap();
                    offlineMap.setName(fileList.get(i).getName());
                    offlineMap.setUrl(fileList.get(i).getPath());

                    filesOffline.add(offlineMap);

                    boolean recordExists = false;

                    for (int k = 0; k < maps.size(); k++) {
                        if (offlineMap.getUrl().equals(maps.get(k).getUrl())) {
                            recordExists = true;
                            break;
                        }
                    }

                    if (!recordExists) {
                        GeoPackageStore.insertOfflineMap(offlineMap);
                    }
                }

                // Now compare the array from the database to the array of files offline
                for (int k = 0; k < maps.size(); k++) {
                    boolean fileExists = true;

                    for (int i = 0; i < filesOffline.size(); i++) {
                        if (maps.get(k).getUrl().equals(filesOffline.get(i).getUrl())) {
                            fileExists = false;
                            break;
                        }
                    }

                    if (fileExists) {
                        // Delete the record from the database if there is no offline file.
                        GeoPackageStore.deleteOfflineMap(maps.get(k).getFileSize());
                    }
                }
            } else {
                // Delete all maps from the database if no files exist offline
                GeoPackageStore.deleteAllOfflineMaps();
            }

        } catch (Exception e) {
            // Any failure stops the sync part-way and is only printed, so records inserted before
            // it remain.
            e.printStackTrace();
        }
    }

    private void zoomToBounds(String filePath) {
        try {
            // The map file is an SQLite database opened read-only; its metadata table is queried
            // for the row named bounds.
            SQLiteDatabase db = SQLiteDatabase.openDatabase(filePath, null,
                    SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

            LatLngBounds bounds = null;

            if (db != null && db.isOpen()) {
                Cursor c = null;
                try {
                    c = db.query("metadata", new String[] {"value"},
                            "name = ?", new String[] {"bounds"}, null, null, null);

                    // A missing bounds row leaves bounds null, and the method then does nothing.
                    c.moveToFirst();

                    if (!c.isAfterLast()) {
                        String b = c.getString(0);

                        // Commas with optional whitespace split the value; a value with fewer than
                        // four parts or a non-numeric part throws and is caught below.
                        String[] f = b.split(",\\s*");

                        // Bounds are stored as left, bottom, right, top
                        double left = Double.parseDouble(f[0]);
                        double bottom = Double.parseDouble(f[1]);
                        double right = Double.parseDouble(f[2]);
                        double top = Double.parseDouble(f[3]);

                        LatLng northeast = new LatLng(top, right);
                        LatLng southwest = new LatLng(bottom, left);

                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        // Including both corners makes the builder produce the box from southwest
                        // to northeast.
                        builder.include(northeast);
                        builder.include(southwest);
                        bounds = builder.build();
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                    // Cursor and database are closed whether or not parsing succeeds.
                    db.close();
                }
            }

            if (bounds != null) {
                // Hand the bounds to the map and close this screen
                MapActivity.Companion.setActiveMapId(MapActivity.Companion.getMapId());
                MapActivity.Companion.setBounds(bounds);
                getActivity().finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
