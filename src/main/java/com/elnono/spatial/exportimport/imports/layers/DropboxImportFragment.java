/*
 * Lets the user pick a file from Dropbox and import it as a map layer. Once the view exists,
 * refreshAccessState reads the stored access token. With a token, loadFiles asks a DropboxHelper
 * for a folder listing, and onListed passes the result to showFolderEntries, which groups files by
 * extension into an expandable list. Tapping a file records it and opens an action mode; its
 * import button downloads the file, and onDownloaded passes the result to importFile, which starts
 * a LayerImportTask for the matching format. Without a token, the connect button starts OAuth, and
 * the onResume that follows stores the new token and user id before loading files.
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

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.elnono.spatial.R;
import com.elnono.spatial.dropbox.DownloadFileTask;
import com.elnono.spatial.dropbox.DropboxHelper;
import com.elnono.spatial.dropbox.ListFolderTask;
import com.elnono.spatial.geo.models.LayerInfo;
import com.elnono.spatial.utilities.AppUtils;
import com.elnono.spatial.utilities.MapUtils;
import com.elnono.spatial.utilities.PreferenceStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DropboxImportFragment extends Fragment implements ListFolderTask.ListFolderCallback, DownloadFileTask.DownloadCallback {
    private View rootView;
    private ExpandableListView listView;
    private DropboxFileAdapter adapter;
    private View selectedView;
    private Context context;
    private ActionMode actionMode;
    private AppCompatActivity activity;
    private Button connectButton;
    private DropboxHelper dropboxClient;
    private TextView emptyText;
    /**
     * Widens which extensions showFolderEntries lists (gpx, csv, txt, xyz) and is passed unchanged
     * to every LayerImportTask.
     */
    private boolean showAllFormats = false;

    /**
     * Parallel with groupFiles: the title at index i names the file list at index i.
     * showFolderEntries appends to both in the same step and hands both to the adapter.
     */
    private ArrayList<String> groupTitles = new ArrayList<>();
    private ArrayList<ArrayList<FileMetadata>> groupFiles = new ArrayList<>();

    /**
     * Set by startDropboxLogin so that the next onResume takes the new OAuth token instead of
     * re-reading the preference.
     */
    private boolean awaitingOAuth = false;

    private LayerInfo layerInfo;

    /**
     * Assigned by onFileClicked before the action mode starts, then read for the action mode title
     * and by the import button.
     */
    private FileMetadata selectedFile;

    private String accessToken;

    /**
     * Non-null only between onResume and onPause.
     */
    RefreshReceiver refreshReceiver;

    /**
     * Contextual bar offering an import of selectedFile, opened by onFileClicked.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.local_import_menu, menu);
            actionMode = mode;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Relies on onFileClicked having set selectedFile first. Returning false tells Android
            // that the menu itself was not changed.
            mode.setTitle(selectedFile.getName());
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            {
                switch (item.getItemId()) {
                    case R.id.import_btn:
                        // Re-read from the list view so that it is the adapter currently shown.
                        adapter = (DropboxFileAdapter) listView.getExpandableListAdapter();
                        try {
                            // The Dropbox name is passed so the temp file can be named from it.
                            // importFile later picks the format from the downloaded file's own
                            // name.
                            File file = MapUtils.Companion.getTempFile(selectedFile.getName());
                            // The fragment is the callback, so the outcome arrives at onDownloaded
                            // or onError.
                            dropboxClient.downloadFile(DropboxImportFragment.this, file, selectedFile);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Returning false leaves the action mode open after the download is
                        // requested.
                        return false;
                }
            }
            return false;
        }


        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears the highlight that onFileClicked put on the tapped row.
            if (selectedView != null)
                selectedView.setSelected(false);
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // A new receiver on each resume, paired with the unregister in onPause.
        refreshReceiver = new RefreshReceiver();

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver,
                new IntentFilter("TAG_REFRESH"));

        // On a normal resume, the token is reloaded from preferences, with an empty string as the
        // default.
        if (!awaitingOAuth) {
            accessToken = PreferenceStore.Companion.getStringPref(R.string.dropboxAccessToken, "");
        } else {
            // An OAuth token is only taken when none is held yet.
            if (accessToken == null || accessToken.length() == 0) {
                String token = Auth.getOAuth2Token(); //retrieve Access Token
                accessToken = token;
                if (token != null) {
                    //Store accessToken
                    PreferenceStore.Companion.putStringPref(R.string.dropboxAccessToken, accessToken);

                    // Lists files straight away with the fresh token, since refreshAccessState
                    // already ran with none.
                    loadFiles();

                    String uid = Auth.getUid();
                    if (uid != null)
                        PreferenceStore.Companion.putStringPref(R.string.dropboxUserId, uid);

                }
            }
            // Reset whether or not a token arrived, so a login that yields no token needs another
            // press of the connect button.
            awaitingOAuth = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Guards against unregistering twice or before any registration.
        if(refreshReceiver!=null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
            refreshReceiver = null;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // refreshAccessState uses connectButton, emptyText and listView, which onCreateView has
        // assigned by this point.
        refreshAccessState();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {

            case 0:
                // Request code 0 sends a TAG_REFRESH broadcast, which RefreshReceiver gets while
                // the fragment is resumed.
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("TAG_REFRESH"));
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // a fragment that the system recreates gets its layer and flag back from the arguments
        layerInfo = (LayerInfo) getArguments().getSerializable("layerInfo");
        showAllFormats = getArguments().getBoolean("showAllFormats");
        // Cached for startSupportActionMode in onFileClicked.
        activity = (AppCompatActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        rootView = inflater.inflate(R.layout.expandable_list_view, container, false);
        listView = rootView.findViewById(R.id.listView);
        connectButton = rootView.findViewById(R.id.ButtonConnect);
        emptyText = rootView.findViewById(android.R.id.empty);
        // The list shows this view whenever the adapter has no groups.
        listView.setEmptyView(emptyText);
        return rootView;
    }

    /**
     * Checks whether an access token is stored, and either loads the file list if an access
     * token was available or shows a widget
     * to prompt the user to start obtaining the access token.
     *
     * @return The existence of the access token.
     */
    public boolean refreshAccessState() {
        boolean hasToken = false;

        // Read on every call, so a token stored by onResume is seen.
        accessToken = PreferenceStore.Companion.getStringPref(R.string.dropboxAccessToken, "");
        if (accessToken.length() > 0) {
            hasToken = true;
        }

        if (hasToken) {
            try {
                loadFiles();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Clears any groups left from an earlier listing; new ones come through onListed.
            if (adapter != null && listView != null) {
                adapter.clearAll();
                listView.invalidateViews();
            }
            // Set after loadFiles blanks the same view, so this text is what shows while the list
            // has no groups.
            emptyText.setText(getResources().getString(R.string.importDropBoxNone));
        } else {
            if (adapter != null && listView != null) {
                adapter.clearAll();
                listView.invalidateViews();
            }
            // Without a token, the connect button is the only way forward.
            connectButton.setVisibility(View.VISIBLE);
            connectButton.setOnClickListener(view -> {
                startDropboxLogin(view);
            });
            emptyText.setText("");
        }

        return hasToken;
    }

    private void loadFiles() {
        // Hides the connect button once a token is in hand.
        connectButton.setVisibility(View.GONE);
        TextView defaultEmpty = rootView.findViewById(android.R.id.empty);
        listView.setEmptyView(defaultEmpty);

        defaultEmpty.setText("");

        // A new helper for each load binds the current token, and the import action downloads
        // through the helper from the latest load.
        dropboxClient = new DropboxHelper(context, accessToken);

        // The result returns through onListed, or through onError on failure.
        dropboxClient.listFolder("", this, false);
    }

    private void startDropboxLogin(View view) {
        // Set before authentication starts, so the onResume on return takes the OAuth branch.
        awaitingOAuth = true;
        String APP_KEY = getString(R.string.dropbox_id);
        // The key given to Auth is the resource string without its first three characters.
        String api_key = APP_KEY.substring(3);
        Auth.startOAuth2Authentication(context, api_key);
    }

    public static DropboxImportFragment newInstance(LayerInfo layer, boolean showAll) {
        DropboxImportFragment fragment = new DropboxImportFragment();
        // These are set as fields and kept in the arguments too, which a fragment recreated by
        // the system reads back in onCreate.
        fragment.layerInfo = layer;
        fragment.showAllFormats = showAll;
        Bundle args = new Bundle();
        args.putSerializable("layerInfo", fragment.layerInfo);
        args.putBoolean("showAllFormats", fragment.showAllFormats);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Chooses the import type from the file extension. A null file, or any other extension, does
     * nothing.
     */
    public void importFile(File file) {

        // Each test compares the whole extension, ignoring case, and the extensions differ, so at
        // most one import task starts per file. For example, a geojson file does not also start
        // the json import.
        if (file != null) {
            String extension = AppUtils.getFileExtension(file.getName());
            if (extension.equalsIgnoreCase("csv")) {
                Log.e("IMPORTING", "CSV");
                LayerImportTask layerImportTask = new LayerImportTask(getActivity(), layerInfo, 1, file, true, showAllFormats);
                layerImportTask.execute();
            }
            // A zip file is imported as a shapefile, matching the shp group in showFolderEntries.
            if (extension.equalsIgnoreCase("zip")) {
                Log.e("IMPORTING", "SHPFILE");
                LayerImportTask layerImportTask = new LayerImportTask(getActivity(), layerInfo, 9, file, true, showAllFormats);
                layerImportTask.execute();
            }
            if (extension.equalsIgnoreCase("kml")) {
                Log.e("IMPORTING", "KML");
                LayerImportTask layerImportTask = new LayerImportTask(getActivity(), layerInfo, 2, file, true, showAllFormats);
                layerImportTask.execute();
            }
            if (extension.equalsIgnoreCase("geojson")) {
                Log.e("IMPORTING", "GEOJSON");
                LayerImportTask layerImportTask = new LayerImportTask(getActivity(), layerInfo, 3, file, true, showAllFormats);
                layerImportTask.execute();
            }
            if (extension.equalsIgnoreCase("json")) {
                Log.e("IMPORTING", "ARCJSON");
                LayerImportTask layerImportTask = new LayerImportTask(getActivity(), layerInfo, 6, file, true, showAllFormats);
                layerImportTask.execute();
            }
            if (extension.equalsIgnoreCase("gpx")) {
                Log.e("IMPORTING", "GPX");
                LayerImportTask layerImportTask = new LayerImportTask(getActivity(), layerInfo, 5, file, true, showAllFormats);
                layerImportTask.execute();
            }
            if (extension.equalsIgnoreCase("xyz")) {
                Log.e("IMPORTING", "XYZ");
                LayerImportTask layerImportTask = new LayerImportTask(getActivity(), layerInfo, 14, file, true, showAllFormats);
                layerImportTask.execute();
            }
            if (extension.equalsIgnoreCase("dxf")) {
                Log.e("IMPORTING", "DXF");
                new LayerImportTask(getActivity(), layerInfo, 4, file, true, showAllFormats).execute();
            }
            if (extension.equalsIgnoreCase("txt")) {
                Log.e("IMPORTING", "TXT");
                new LayerImportTask(getActivity(), layerInfo, 10, file, true, showAllFormats).execute();
            }
        }
    }

    private boolean onGroupClicked(ExpandableListView parent, View v, int groupPosition, long id) {
        // Tapping a group header ends the current selection. Returning false lets the list expand
        // or collapse the group as usual.
        if (actionMode != null) {
            actionMode.finish();
        }
        return false;
    }

    /**
     * Only files, not folders, are grouped, and only the extensions added below become groups.
     * Empty groups are omitted, and groups appear in the order kml, shp, csv, geojson, gpx, xyz,
     * json, dxf, txt.
     */
    public void showFolderEntries(ListFolderResult files) {
        if (adapter != null) {
            adapter.clearAll();
        }

        ArrayList<FileMetadata> kmls = new ArrayList<FileMetadata>();
        ArrayList<FileMetadata> shps = new ArrayList<FileMetadata>();
        ArrayList<FileMetadata> arcjsons = new ArrayList<FileMetadata>();
        ArrayList<FileMetadata> csvs = new ArrayList<FileMetadata>();
        ArrayList<FileMetadata> geojsons = new ArrayList<FileMetadata>();
        ArrayList<FileMetadata> gpxs = new ArrayList<FileMetadata>();
        ArrayList<FileMetadata> texts = new ArrayList<FileMetadata>();
        ArrayList<FileMetadata> dxfs = new ArrayList<FileMetadata>();
        ArrayList<FileMetadata> xyzs = new ArrayList<FileMetadata>();


        // A null result or an empty entry list leaves every bucket empty, so no group is added.
        if (files != null && files.getEntries() != null && files.getEntries().size() > 0) {
            List<Metadata> list = files.getEntries();
            for (Metadata m : list) {

                // Folders and any other non-file entries are skipped.
                if (m instanceof FileMetadata) {

                    FileMetadata f = (FileMetadata) m;
                    String extension = AppUtils.getFileExtension(f.getName());
                    if (extension.equalsIgnoreCase("kml")) {
                        kmls.add(f);
                    }
                    if (extension.equalsIgnoreCase("zip")) {
                        shps.add(f);
                    }
                    if (extension.equalsIgnoreCase("geojson")) {
                        geojsons.add(f);
                    }
                    if (extension.equalsIgnoreCase("json")) {
                        arcjsons.add(f);
                    }
                    if (extension.equalsIgnoreCase("dxf")) {
                        dxfs.add(f);
                    }
                    // Grouped as (layer present and geometry type not 2) or showAllFormats. For
                    // example, with showAllFormats true and a null layerInfo, gpx files are still
                    // listed.
                    if (layerInfo != null && layerInfo.getGeometryType() != 2 || showAllFormats) {
                        if (extension.equalsIgnoreCase("gpx")) {
                            gpxs.add(f);
                        }
                    }
                    // Unlike gpx, this needs a non-null layerInfo even when showAllFormats is
                    // true. For example, type 0 lists csv, txt and xyz, while type 2 with
                    // showAllFormats false hides them.
                    if (layerInfo != null && (layerInfo.getGeometryType() == 0 || showAllFormats)) {
                        if (extension.equalsIgnoreCase("csv")) {
                            csvs.add(f);
                        }
                        if (extension.equalsIgnoreCase("txt")) {
                            texts.add(f);
                        }
                        if (extension.equalsIgnoreCase("xyz")) {
                            xyzs.add(f);
                        }
                    }
                }
            }
        }

        // Only non-empty buckets become groups. The order of these checks is the order of the
        // groups on screen.
        if (kmls.size() > 0) {
            groupFiles.add(kmls);
            groupTitles.add(getResources().getString(R.string.file_type_kml));
        }
        if (shps.size() > 0) {
            groupFiles.add(shps);
            groupTitles.add(getResources().getString(R.string.formatSHP));
        }
        if (csvs.size() > 0) {
            groupFiles.add(csvs);
            groupTitles.add(getResources().getString(R.string.file_type_csv));
        }
        if (geojsons.size() > 0) {
            groupFiles.add(geojsons);
            groupTitles.add(getResources().getString(R.string.file_type_Geo_JSON));
        }
        if (gpxs.size() > 0) {
            groupFiles.add(gpxs);
            groupTitles.add(getResources().getString(R.string.file_type_gpx));
        }
        if (xyzs.size() > 0) {
            groupFiles.add(xyzs);
            groupTitles.add(getResources().getString(R.string.file_type_xyz));
        }
        if (arcjsons.size() > 0) {
            groupFiles.add(arcjsons);
            groupTitles.add(getResources().getString(R.string.file_type_arcjson));
        }
        if (dxfs.size() > 0) {
            groupFiles.add(dxfs);
            groupTitles.add(getResources().getString(R.string.file_type_dxf));
        }
        if (texts.size() > 0) {
            groupFiles.add(texts);
            groupTitles.add(getResources().getString(R.string.file_type_txt));
        }

        // The adapter is rebuilt on each listing from the shared title and file lists.
        adapter = new DropboxFileAdapter(context, groupTitles, groupFiles, false);
        listView.setAdapter(adapter);

        // The listeners are attached here because they read the adapter that was just set.
        listView.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            return onFileClicked(parent, v, groupPosition, childPosition, id);
        });
        listView.setOnGroupClickListener((parent, v, groupPosition, id) -> onGroupClicked(parent, v, groupPosition, id));

    }

    private boolean onFileClicked(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        adapter = (DropboxFileAdapter) listView.getExpandableListAdapter();
        // The group and child positions index into groupFiles through the adapter.
        selectedFile = (FileMetadata) adapter.getChild(groupPosition, childPosition);

        // Started after selectedFile is set, because onPrepareActionMode reads its name.
        activity.startSupportActionMode(actionModeCallback);

        v.setSelected(true);

        // Kept so that onDestroyActionMode can clear the highlight.
        selectedView = v;
        // Returning false leaves the click unconsumed by this listener.
        return false;

    }

    /**
     * Listing and download errors are reported; the list keeps its previous contents.
     */
    @Override
    public void onError(Exception e) {
        // A callback can arrive after the fragment has left its activity, and the toast needs that
        // activity.
        if (getActivity() != null)
            Toast.makeText(getActivity(), R.string.remote_operation_error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onListed(ListFolderResult result) {
        // Each listing replaces the grouped view through showFolderEntries.
        showFolderEntries(result);
    }

    public void onRefresh() {

    }

    @Override
    public void onDownloaded(File file) {
        // The downloaded temp file goes straight into the extension-based import.
        importFile(file);
    }

    /**
     * Receives TAG_REFRESH broadcasts.
     */
    private class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Called on the main thread for each TAG_REFRESH broadcast, including the one from
            // onActivityResult.
            onRefresh();
            return;
        }
    }
}
