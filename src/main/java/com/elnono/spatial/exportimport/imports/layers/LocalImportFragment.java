/*
 * Lists importable files returned by MapUtils.getImportFiles, grouped by file type into an
 * expandable list, and starts an import for the one the user picks. collectFiles sorts files into
 * sections by extension; some types appear only for certain target layers or when importing with
 * attributes. Clicking a file stores it and opens a contextual action mode. Its import button
 * calls importSelectedFile, which maps the extension to a numeric import type and runs a
 * LayerImportTask. Clicking a section header closes any open action mode.
 */
package com.elnono.spatial.exportimport.imports.layers;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;

import com.elnono.spatial.R;
import com.elnono.spatial.geo.models.LayerInfo;
import com.elnono.spatial.utilities.AppUtils;
import com.elnono.spatial.utilities.MapUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class LocalImportFragment extends Fragment {

    private ExpandableListView listView;
    private LocalFilesAdapter adapter;
    private AppCompatActivity activity;
    private ActionMode actionMode;
    /**
     * Row highlighted by the last child click; onDestroyActionMode clears its selected state.
     */
    private View selectedView;
    /**
     * Set by the child click before the action mode starts, so it is non-null whenever
     * importSelectedFile runs from the import button.
     */
    private File selectedFile;
    private LayerInfo layerInfo;
    private View rootView;
    /**
     * Kept in step with sectionFiles: the title at index i names the file list at index i.
     */
    private ArrayList<String> sectionTitles = new ArrayList<>();
    private ArrayList<ArrayList<File>> sectionFiles = new ArrayList<>();
    private boolean withAttributes = false;

    /**
     * Sorts the import files into per-type lists, then appends each non-empty list with its title
     * to the section lists.
     */
    private void collectFiles(){

        // Clears the existing adapter and refreshes the list views before rebuilding, when a
        // previous view exists.
        if(adapter != null && listView != null){
            adapter.clear();
            listView.invalidateViews();
        }
        ArrayList<File> kmlFiles = new ArrayList<>();
        ArrayList<File> zipFiles = new ArrayList<>();
        ArrayList<File> jsonFiles = new ArrayList<>();
        ArrayList<File> csvFiles = new ArrayList<>();
        ArrayList<File> geoJsonFiles = new ArrayList<>();
        ArrayList<File> gpxFiles = new ArrayList<>();
        ArrayList<File> txtFiles = new ArrayList<>();
        ArrayList<File> dxfFiles = new ArrayList<>();
        ArrayList<File> xyzFiles = new ArrayList<>();


        // If getImportFiles throws, files stays null, no section is added and the list shows its
        // empty-view text.
        File[] files = null;
        try {
            files = MapUtils.Companion.getImportFiles();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (files != null && files.length > 0) {

            for (final File file : files) {

                // Matching is exact and case-insensitive, so "Data.GeoJSON" lands only in the
                // GeoJSON list and never in the JSON one.
                String extension = AppUtils.getFileExtension(file.getName());

                if (extension.equalsIgnoreCase("zip")) {
                    zipFiles.add(file);
                }

                if (extension.equalsIgnoreCase("kml")) {
                    kmlFiles.add(file);
                }

                if (extension.equalsIgnoreCase("geojson")) {
                    geoJsonFiles.add(file);
                }

                if (extension.equalsIgnoreCase("json")) {
                    jsonFiles.add(file);
                }

                if (extension.equalsIgnoreCase("dxf")) {
                    dxfFiles.add(file);
                }
                // CSV, TXT and XYZ files are listed only for an attribute import or a target layer
                // of geometry type 0. With a null layer and no attribute import they are hidden.
                if ( (layerInfo != null && layerInfo.getGeometryType() == 0) || withAttributes) {
                    if (extension.equalsIgnoreCase("csv")) {
                        csvFiles.add(file);
                    }
                    if (extension.equalsIgnoreCase("txt")) {
                        txtFiles.add(file);
                    }
                    if (extension.equalsIgnoreCase("xyz")) {
                        xyzFiles.add(file);
                    }

                }
                // GPX files are listed for an attribute import or any target layer whose geometry
                // type is not 2. For example, type 1 without attributes lists GPX but not CSV.
                if ( (layerInfo != null && layerInfo.getGeometryType() != 2) || withAttributes) {
                    if (extension.equalsIgnoreCase("gpx")) {
                        gpxFiles.add(file);
                    }
                }


            } //for loop
        }

        // Section order is fixed as KML, shapefile (zip), CSV, GeoJSON, GPX, XYZ, ArcJSON (json),
        // DXF, TXT. Empty types are skipped, so group positions shift with what is present.
        if(kmlFiles.size() > 0 ) {
            sectionFiles.add(kmlFiles);
            sectionTitles.add(getResources().getString(R.string.file_type_kml));
        }

        if(zipFiles.size() > 0){
            sectionFiles.add(zipFiles);
            sectionTitles.add(getResources().getString(R.string.formatSHP));
        }

        if(csvFiles.size() > 0){
            sectionFiles.add(csvFiles);
            sectionTitles.add(getResources().getString(R.string.file_type_csv));
        }

        if(geoJsonFiles.size() > 0 ){
            sectionFiles.add(geoJsonFiles);
            sectionTitles.add(getResources().getString(R.string.file_type_Geo_JSON));
        }

        if(gpxFiles.size() > 0 ){
            sectionFiles.add(gpxFiles);
            sectionTitles.add(getResources().getString(R.string.file_type_gpx));
        }
        if(xyzFiles.size() > 0 ){
            sectionFiles.add(xyzFiles);
            sectionTitles.add(getResources().getString(R.string.file_type_xyz));
        }
        if (jsonFiles.size() > 0) {
            sectionFiles.add(jsonFiles);
            sectionTitles.add(getResources().getString(R.string.file_type_arcjson));
        }
        if (dxfFiles.size() > 0) {
            sectionFiles.add(dxfFiles);
            sectionTitles.add(getResources().getString(R.string.file_type_dxf));
        }
        if (txtFiles.size() > 0) {
            sectionFiles.add(txtFiles);
            sectionTitles.add(getResources().getString(R.string.file_type_txt));
        }
    }

    /**
     * Contextual bar shown while a file is selected; it offers the import action and resets the
     * highlight when it closes.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.local_import_menu, menu);
            // Stored so a group click can finish this mode later.
            actionMode = mode;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false means nothing in the menu is updated after creation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
            switch (menuItem.getItemId()){
                case R.id.import_btn:
                    // The adapter is re-read from the list before importing; the action mode is
                    // not finished here and stays open after the import starts.
                    adapter =  (LocalFilesAdapter) listView.getExpandableListAdapter();
                    importSelectedFile();
                    return false;

            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Closing the mode by any route removes the selected row's highlight.
            if(selectedView != null){
                selectedView.setSelected(false);
            }

        }
    };

    /**
     * Maps the selected file's extension to an import type code and starts a LayerImportTask with
     * the target layer and attribute flag. The codes are csv 1, kml 2, geojson 3, dxf 4, gpx 5,
     * json 6, zip 9, txt 10 and xyz 14. The extensions are distinct, so at most one branch runs,
     * and an unlisted extension starts nothing.
     */
    private void importSelectedFile() {

        String extension = AppUtils.getFileExtension(selectedFile.getName());
        if (extension.equalsIgnoreCase("csv")) {
            Log.e("IMPORTING","CSV");
            new LayerImportTask(getActivity(),
                    layerInfo,
                    1, selectedFile, false, withAttributes).execute();
        }
        if (extension.equalsIgnoreCase("zip")) {
            Log.e("IMPORTING","SHAPEFILE");
            new LayerImportTask(getActivity(),
                    layerInfo,
                    9, selectedFile, false, withAttributes).execute();
        }

        if (extension.equalsIgnoreCase("kml")) {
            Log.e("IMPORTING","KML");
            new LayerImportTask(getActivity(),
                    layerInfo,
                    2, selectedFile, false, withAttributes).execute();
        }

        if (extension.equalsIgnoreCase("geojson")) {
            Log.e("IMPORTING","GEOJSON");
            new LayerImportTask(getActivity(),
                    layerInfo,
                    3, selectedFile, false, withAttributes).execute();
        }
        if (extension.equalsIgnoreCase("json")) {
            Log.e("IMPORTING","ARCJSON");
            new LayerImportTask(getActivity(),
                    layerInfo,
                    6, selectedFile, false, withAttributes).execute();
        }
        if (extension.equalsIgnoreCase("gpx")) {
            Log.e("IMPORTING","GPX");
            new LayerImportTask(getActivity(),
                    layerInfo,
                    5, selectedFile, false, withAttributes).execute();
        }
        if (extension.equalsIgnoreCase("xyz")) {
            Log.e("IMPORTING","XYZ");
            new LayerImportTask(getActivity(),
                    layerInfo,
                    14, selectedFile, false, withAttributes).execute();
        }
        if (extension.equalsIgnoreCase("dxf")) {
            Log.e("IMPORTING","DXF");
            new LayerImportTask(getActivity(),
                    layerInfo,
                    4, selectedFile, false, withAttributes).execute();
        }
        if (extension.equalsIgnoreCase("txt")) {
            Log.e("IMPORTING","TXT");
            new LayerImportTask(getActivity(),
                    layerInfo,
                    10, selectedFile, false, withAttributes).execute();
        }
    }

    /**
     * Sets the target layer, which may be null, and the attribute flag on the new instance and in
     * its arguments, which a fragment recreated by the system reads back in onCreate.
     */
    public static LocalImportFragment newInstance(LayerInfo layerInfo, boolean withAttributes) {

        LocalImportFragment fragment = new LocalImportFragment();
        fragment.layerInfo = layerInfo;
        fragment.withAttributes = withAttributes;

        Bundle args = new Bundle();
        args.putSerializable("layerInfo", fragment.layerInfo);
        args.putBoolean("withAttributes", fragment.withAttributes);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Requires arguments, so instances must be made through newInstance; otherwise getArguments()
     * returns null and this throws.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // a fragment that the system recreates gets its layer and flag back from the arguments
        layerInfo = (LayerInfo) getArguments().getSerializable("layerInfo");
        withAttributes = getArguments().getBoolean("withAttributes");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The empty view's text appears whenever collectFiles produces no sections.
        rootView = inflater.inflate(R.layout.expandable_list_view, container, false);
        activity = (AppCompatActivity) getActivity();
        listView = (ExpandableListView) rootView.findViewById(R.id.listView);
        TextView emptyView = (TextView) rootView.findViewById(android.R.id.empty);
        listView.setEmptyView(emptyView);
        emptyView.setText(getResources().getString(R.string.txt_import_no_files));
        // Must run before the adapter is built, since the adapter takes the section lists it
        // fills.
        collectFiles();
        adapter = new LocalFilesAdapter(getActivity().getApplicationContext(),sectionTitles,sectionFiles,false);

        listView.setAdapter(adapter);
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // The file is looked up by group and child position in the adapter's current data.
                adapter =  (LocalFilesAdapter) listView.getExpandableListAdapter();
                selectedFile = (File) adapter.getChild(groupPosition,childPosition);
                // Starting the action mode before marking the row lets its callback find the
                // selection ready.
                activity.startSupportActionMode(actionModeCallback);
                v.setSelected(true);
                selectedView = v;
                // Returning false leaves the list's default child-click handling in place.
                return false;
            }
        });

        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Finishing the mode also clears the row highlight through onDestroyActionMode;
                // returning false still lets the group expand or collapse.
                if(actionMode != null){
                    actionMode.finish();
                }

                return false;
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Long clicks are not consumed and trigger nothing here.
                return false;
            }
        });

        return rootView;
    }




}
