/*
 * Lets the user pick a file from a Google Drive folder and import it as a layer. After the view is
 * created, checkSignInAndLoad either shows a connect button or looks up the app's Drive folder,
 * creating it when the search finds nothing, and then lists the folder's files grouped by
 * extension. Tapping a file stores it as the selection and starts an action mode, whose import
 * button downloads the file to a temp location and hands it to LayerImportTask with a numeric code
 * chosen from the extension. The Drive helper is reached through MapitApp.accessors, and
 * groupNames and childGroups are shared with the adapter that shows them.
 */
package com.elnono.spatial.exportimport.imports.layers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.Gson;
import com.elnono.spatial.MapitApp;
import com.elnono.spatial.R;
import com.elnono.spatial.geo.models.LayerInfo;
import com.elnono.spatial.sync.model.DriveAuthHelper;
import com.elnono.spatial.sync.model.DriveServiceHelper;
import com.elnono.spatial.sync.model.SyncRecord;
import com.elnono.spatial.utilities.AppUtils;
import com.elnono.spatial.utilities.MapUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GDriveImportFragment extends Fragment {

    private Context context;
    private View rootView;
    private ExpandableListView listView;
    private ActionMode actionMode;
    private AppCompatActivity activity;
    /**
     * Registered in onResume and unregistered in onPause, so TAG_REFRESH broadcasts are received
     * only while the fragment is resumed.
     */
    RefreshReceiver refreshReceiver;
    private DriveFilesAdapter adapter;
    /**
     * Owned here but handed by reference to each DriveFilesAdapter: adapter.clear() empties these
     * lists, and populateGroups appends to them.
     */
    private ArrayList<String> groupNames = new ArrayList<>();
    private  ArrayList<ArrayList<SyncRecord>> childGroups = new ArrayList<>();
    private  Button connectButton;
    private TextView emptyText;

    private LayerInfo layerInfo;
    /**
     * Set by onChildClicked before the action mode starts; the action callback reads it for the
     * title and for the download.
     */
    private SyncRecord selectedFile;
    private View selectedView;
    /**
     * When true, populateGroups leaves out the KML, ArcJSON and CSV groups.
     */
    private boolean filtered = false;
    /**
     * Nothing in this class assigns it, so it keeps its default 0, under which populateGroups
     * collects CSV, TXT and XYZ files.
     */
    private int mode;

    /**
     * The query runs asynchronously. On success the list goes to populateGroups; on failure only a
     * log line is written and the shown list stays as it was. The catch covers exceptions thrown
     * while starting the query, such as getDriveServiceHelper returning null.
     */
    private void loadDriveFiles(String folderId){
        try {
            MapitApp.accessors.getDriveServiceHelper().queryFiles(folderId)
                    .addOnSuccessListener(new OnSuccessListener<List<SyncRecord>>() {
                        @Override
                        public void onSuccess(List<SyncRecord> files) {
                            Log.e("IMPORT GDRIVE",  "Number of Files: "+files.size());
                            populateGroups(files);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // Handle failure
                            Log.d("IMPORT GDRIVE", "onFailure: "+e.getMessage());
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the folder named MapitApp.googleDriveFolder and then lists it through showFolder,
     * passing the returned record's title as the folder id. Does nothing when no Drive helper is
     * available.
     */
    private void createDriveFolder(){

        if(MapitApp.accessors.getDriveServiceHelper()==null) return;
        MapitApp.accessors.getDriveServiceHelper().createFolder(MapitApp.googleDriveFolder, null)
                .addOnSuccessListener(new OnSuccessListener<SyncRecord>() {
                    @Override
                    public void onSuccess(SyncRecord drive) {
                        Log.e("IMPORT GDRIVE", "onSuccess: "+new Gson().toJson(drive));
                        showFolder(drive.getTitle());
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // Handle failure
                        Log.d("IMPORT GDRIVE", "onFailure: "+e.getMessage());
                    }
                });
    }


    private ActionMode.Callback actionCallback =  new ActionMode.Callback() {
        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
            int id = item.getItemId();

            // Only the import button does any work, and every click returns false whichever item
            // was pressed.
            if(id == R.id.import_btn) {
                adapter = (DriveFilesAdapter) listView.getExpandableListAdapter();



                try {
                    // The temp file is named from the selected record's url text, while
                    // downloadFile is given the record's title.
                    final File file = MapUtils.Companion.getTempFile(selectedFile.getUrl());


                    MapitApp.accessors.getDriveServiceHelper().downloadFile(file, selectedFile.getTitle())
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                // The import starts only once the download has succeeded, so the
                                // file handed on is complete; if the download fails, a short toast
                                // is shown instead.
                                @Override
                                public void onSuccess(Void aVoid) {

                                    // importFile the file
                                    importFile(file);

                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception exception) {
                                    Log.e("IMPORT GDRIVE",  exception.getMessage());
                                    Toast.makeText(getActivity(), R.string.gdriveDownloadProblem, 0).show();
                                }
                            });


                }catch (Exception e) {
                    e.printStackTrace();
                }


                return false;
            }
            else{
                return  false;
            }

        }

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {

            MenuInflater inflater = actionMode.getMenuInflater();
            inflater.inflate(R.menu.local_import_menu, menu);

            // Kept so that onGroupClicked can finish the mode later.
            GDriveImportFragment.this.actionMode = actionMode;

            return true;

        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {

            // Removes the highlight from the row chosen in onChildClicked.
            if(selectedView !=null) selectedView.setSelected(false);



        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {

            // Relies on selectedFile having been set before the mode was started.
            actionMode.setTitle( selectedFile.getUrl());
            return false;
        }
    };

    /**
     * Used when no Google account is signed in: any listed files are cleared, and the connect
     * button starts sign-in.
     */
    private void showSignIn() {
        if(adapter!=null && listView!=null) {
            adapter.clear();
            listView.invalidateViews();
        }
        connectButton.setVisibility(View.VISIBLE);
        connectButton.setOnClickListener(this::onConnectClick);
        emptyText.setText("");
    }

    /**
     * The list is cleared before loading because populateGroups appends to the shared lists;
     * without the clear, groups from an earlier load would stay next to the new ones. Callers pass
     * the folder record's title as folderID.
     */
    private void showFolder(String folderID){
        try {
            connectButton.setVisibility(View.GONE);
            TextView emptyText = rootView.findViewById(android.R.id.empty);
            listView.setEmptyView(emptyText);
            emptyText.setText("");
            if(adapter!=null && listView!=null) {
                adapter.clear();
                listView.invalidateViews();
            }
            loadDriveFiles(folderID);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onConnectClick(View view) {
        DriveAuthHelper driveAuthHelper = new DriveAuthHelper();
        // Starts the Google sign-in flow from the host activity.
        driveAuthHelper.requestSignIn(getActivity());
    }


    /**
     * i and i1 are the group and child positions. Returning false leaves the list's default
     * child-click handling in place.
     */
    private boolean onChildClicked(ExpandableListView expandableListView, View view, int i, int i1, long l) {
        adapter = (DriveFilesAdapter) listView.getExpandableListAdapter();
        this.selectedFile = (SyncRecord) adapter.getChild(i, i1);

        // selectedFile is set first because the action mode's callbacks read it.
        activity.startSupportActionMode(actionCallback);

        view.setSelected(true);

        selectedView = view;


        return false;
    }

    /**
     * Touching any group header ends an open action mode; returning false keeps the default expand
     * and collapse behaviour.
     */
    private boolean onGroupClicked(ExpandableListView expandableListView, View view, int i, long l) {

        if(actionMode!=null) {
            actionMode.finish();
        }

        return false;
    }


    /**
     * onCreate reads both values with getArguments() without a null check, so a fragment made with
     * the plain constructor and no arguments fails there.
     */
    public static GDriveImportFragment newInstance(LayerInfo layerInfo, boolean filtered) {

        GDriveImportFragment f = new GDriveImportFragment();
        // These values are set on fields and kept in the arguments too, which a fragment
        // recreated by the system reads back in onCreate.
        f.layerInfo = layerInfo;
        f.filtered = filtered;
        Bundle args = new Bundle();
        args.putSerializable("layerInfo", f.layerInfo);
        args.putBoolean("filtered", f.filtered);
        f.setArguments(args);
        return f;

    }

    /**
     * Both paths finish asynchronously or through UI. When the account is signed in, the Drive
     * service is set up first, then the app folder is searched: an empty result creates the
     * folder, otherwise the first match is shown.
     */
    public void checkSignInAndLoad(){
        // Check for existing Google Sign In account, if the user is already signed in
        // the GoogleSignInAccount will be non-null.

        // if sign in to google
        if(GoogleSignIn.getLastSignedInAccount(getActivity())!=null){
            // Called before the helper is fetched for the search below, so that the search uses
            // the service set up for the current account.
            new DriveAuthHelper().initDriveService(getActivity());
            MapitApp.accessors.getDriveServiceHelper().searchFolder(MapitApp.googleDriveFolder)
                    .addOnSuccessListener(new OnSuccessListener<List<SyncRecord>>() {
                        @Override
                        public void onSuccess(List<SyncRecord> drive) {
                            Log.e("IMPORT GDRIVE", "onSuccess: "+new Gson().toJson(drive));
                            // When several folders match, only the first one is shown.
                            if(drive.size() == 0)createDriveFolder();
                            else showFolder(drive.get(0).getTitle());

                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // Handle failure
                            Log.e("IMPORT GDRIVE", "onFailure: "+e.getMessage());
                        }
                    });
        }
        else showSignIn();
    }

    /**
     * Picks the LayerImportTask code from the file name's extension, ignoring case: csv 1, kml 2,
     * geojson 3, dxf 4, gpx 5, json 6, zip 9, txt 10, xyz 14. The checks are separate ifs, but the
     * extensions are all different, so at most one task starts. A null file, or any other
     * extension, starts nothing.
     */
    public void importFile(File file){



        if(file!=null) {
            String fileSuffix =  AppUtils.getFileExtension(file.getName());

            if(fileSuffix.equalsIgnoreCase("csv")) {
                Log.e("IMPORTING",  "CSV");

                // importFile CSV

                new  LayerImportTask(getActivity(), layerInfo, 1, file, true, filtered).execute();

            }
            if(fileSuffix.equalsIgnoreCase("zip")) {
                Log.e("IMPORTING",  "SHPFILE");

                // importFile Shapefile

                new  LayerImportTask(getActivity(), layerInfo, 9, file, true, filtered).execute();
            }

            if(fileSuffix.equalsIgnoreCase("kml")) {
                Log.e("IMPORTING",  "KML");


                // importFile KML

                new  LayerImportTask(getActivity(), layerInfo, 2, file, true, filtered).execute();
            }

            if(fileSuffix.equalsIgnoreCase("geojson")) {
                Log.e("IMPORTING",  "GEOJSON");

                // importFile geojson

                new LayerImportTask(getActivity(), layerInfo, 3, file, true, filtered).execute();

            }

            // The extension is compared whole, so roads.geojson has already matched geojson with
            // code 3 and does not match json here; only a name ending in .json gets code 6.
            if(fileSuffix.equalsIgnoreCase("json")) {
                Log.e("IMPORTING",  "ARCJSON");


                new LayerImportTask(getActivity(), layerInfo, 6, file, true, filtered).execute();



            }
            if(fileSuffix.equalsIgnoreCase("gpx")) {
                Log.e("IMPORTING",  "GPX");


                new LayerImportTask(getActivity(), layerInfo, 5, file, true, filtered).execute();

            }
            if(fileSuffix.equalsIgnoreCase("xyz")) {
                Log.e("IMPORTING",  "XYZ");

                new LayerImportTask(getActivity(), layerInfo, 14, file, true, filtered).execute();
            }
            if(fileSuffix.equalsIgnoreCase("dxf")) {
                Log.e("IMPORTING",  "DXF");

                new LayerImportTask(getActivity(), layerInfo, 4, file, true, filtered).execute();
            }
            if(fileSuffix.equalsIgnoreCase("txt")) {
                Log.e("IMPORTING",  "TXT");

                new LayerImportTask(getActivity(), layerInfo, 10, file, true, filtered).execute();
            }
        }

    }

    /**
     * Sorts the query result into one list per format by the extension of each record's url text,
     * then appends the non-empty lists and their headings to the shared groupNames and childGroups
     * in a fixed order: KML, zip, ArcJSON, CSV, GeoJSON, XYZ, DXF, TXT. A new adapter is then
     * built on those lists and attached together with fresh click listeners.
     */
    public void populateGroups(List<SyncRecord> files){
        TextView emptyText = rootView.findViewById(android.R.id.empty);
        ArrayList<SyncRecord> kmlFiles = new ArrayList<>();
        ArrayList<SyncRecord> zipFiles = new ArrayList<>();
        ArrayList<SyncRecord> arcjsonFiles = new ArrayList<>();
        ArrayList<SyncRecord> csvFiles = new ArrayList<>();
        ArrayList<SyncRecord> geoJsonFiles = new ArrayList<>();
        ArrayList<SyncRecord> txtFiles = new ArrayList<>();
        ArrayList<SyncRecord> dxfFiles = new ArrayList<>();
        ArrayList<SyncRecord> xyzFiles = new ArrayList<>();



        // A null or empty result only sets the empty message; the adapter is still rebuilt below.
        if(files!=null && files.size() > 0){


            for(SyncRecord file: files){
                // A record that makes the checks throw, for example one with a null description,
                // is logged and skipped, and the loop goes on with the next record.
                try {


                    // Records whose description equals the Drive folder mime type constant are not
                    // listed.
                    if(!file.getDescription().equals(DriveServiceHelper.GoogleDriveConstants.folderMimeType)){

                        String file_ext = "";

                        // Get the file extension
                        file_ext = AppUtils.getFileExtension(file.getUrl());

                        // check if it is a data file
                         if(file_ext.equalsIgnoreCase("kml")){
                            kmlFiles.add(file);
                        }
                        // Each record lands in at most one list, since the extensions compared are
                        // all different.
                        if(file_ext.equalsIgnoreCase("zip")){
                            zipFiles.add(file);
                        }

                        if(file_ext.equalsIgnoreCase("geojson")){
                            geoJsonFiles.add(file);
                        }
                        if(file_ext.equalsIgnoreCase("json")){
                            arcjsonFiles.add(file);
                        }
                        if(file_ext.equalsIgnoreCase("dxf")){
                            dxfFiles.add(file);
                        }
                        // CSV, TXT and XYZ files are collected only in mode 0; the other formats
                        // are collected in every mode.
                        if(mode==0) {
                            if (file_ext.equalsIgnoreCase("csv")) {
                                csvFiles.add(file);
                            }
                            // for data
                            if (file_ext.equalsIgnoreCase("txt")) {
                                txtFiles.add(file);
                            }
                            if (file_ext.equalsIgnoreCase("xyz")) {
                                xyzFiles.add(file);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        else{
            emptyText.setText(getResources().getString(R.string.importGDriveNone));

        }

        // filtered hides only KML, ArcJSON and CSV. For example, with filtered true and the files
        // a.kml and b.zip, the list shows one group, holding b.zip.
        if(kmlFiles.size() > 0 && !filtered) {
            childGroups.add(kmlFiles);
            groupNames.add(getResources().getString(R.string.file_type_kml));
        }

        if(zipFiles.size() > 0) {
            childGroups.add(zipFiles);
            groupNames.add(getResources().getString(R.string.formatSHP));
        }
        if(arcjsonFiles.size() > 0 && !filtered) {
            childGroups.add(arcjsonFiles);
            groupNames.add(getResources().getString(R.string.file_type_arcjson));
        }
        if(csvFiles.size() > 0 && !filtered) {
            childGroups.add(csvFiles);
            groupNames.add(getResources().getString(R.string.file_type_csv));
        }

        if(geoJsonFiles.size() > 0) {
            childGroups.add(geoJsonFiles);
            groupNames.add(getResources().getString(R.string.file_type_Geo_JSON));
        }

        if(xyzFiles.size() > 0) {
            childGroups.add(xyzFiles);
            groupNames.add(getResources().getString(R.string.file_type_xyz));
        }
        if(dxfFiles.size() > 0) {
            childGroups.add(dxfFiles);
            groupNames.add(getResources().getString(R.string.file_type_dxf));
        }
        if(txtFiles.size() > 0) {
            childGroups.add(txtFiles);
            groupNames.add(getResources().getString(R.string.file_type_txt));
        }

        // The adapter wraps these same lists, so a later adapter.clear() empties them here as
        // well.
        adapter = new DriveFilesAdapter(context, groupNames, childGroups,false);

        // Set the adapter
        listView.setAdapter(adapter);

        listView.setOnChildClickListener((expandableListView, view, i, i1, l) -> onChildClicked(expandableListView, view, i, i1, l));
        listView.setOnGroupClickListener((expandableListView, view, i, l) -> onGroupClicked(expandableListView, view, i, l));

        listView.setOnItemLongClickListener((adapterView, view, i, l) -> false);
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // a fragment that the system recreates gets its layer and flag back from the arguments
        layerInfo = (LayerInfo) getArguments().getSerializable("layerInfo");
        filtered = getArguments().getBoolean("filtered");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Both context and activity are the host activity: the adapter inflates rows with context,
        // and the action mode is started on activity.
        context = getActivity();

        rootView = inflater.inflate(R.layout.expandable_list_view, container, false);
        // The cast requires the host to be an AppCompatActivity.
        activity =  (AppCompatActivity) getActivity();
        listView = rootView.findViewById(R.id.listView);

        connectButton = rootView.findViewById(R.id.ButtonConnect);
        connectButton.setText(R.string.txtGdriveConnect);
        emptyText = rootView.findViewById(android.R.id.empty);
        // The empty text shows whenever the adapter has no groups.
        listView.setEmptyView(emptyText);


        return rootView;
    }



    public void onRefresh(){


    }

    @Override
    public void onResume() {
        super.onResume();

        refreshReceiver = new RefreshReceiver();
        // A receiver registered with LocalBroadcastManager gets only broadcasts sent inside this
        // app.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver, new IntentFilter("TAG_REFRESH"));



    }

    @Override
    public void onPause() {
        super.onPause();

        // The null check and the reset keep a repeated pause from unregistering the same receiver
        // twice.
        if(refreshReceiver!=null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
            refreshReceiver = null;
        }
    }

    private class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            onRefresh();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after onCreateView, so the list view, empty text and connect button that loading
        // uses already exist.
        checkSignInAndLoad();
    }
}
