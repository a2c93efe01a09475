/*
 * Lists files on a remote server set up in preferences, sorts them into groups by file extension,
 * and imports the one the user picks into a layer. onResume reads the host. With no host it turns
 * the connect button into a link to settings; otherwise connectRemote starts either the SFTP path
 * or the FTP path, chosen by a preference flag. On SFTP, FtpManager connects, onConnected lists
 * the configured path, and the entries are passed to SftpConnectionManager, which has this
 * fragment as listener. On FTP, an ImportTask runs with this fragment registered on
 * FtpConnectionManager. Tapping a file opens an action mode whose import button downloads or
 * fetches the file, and importFile then picks a LayerImportTask code from the extension.
 */
package com.elnono.spatial.exportimport.imports.layers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpException;
import com.elnono.spatial.R;
import com.elnono.spatial.geo.models.LayerInfo;
import com.elnono.spatial.io.imports.FtpConnectionManager;
import com.elnono.spatial.io.imports.ImportTask;
import com.elnono.spatial.io.upload.ConnectionListener;
import com.elnono.spatial.io.upload.FtpManager;
import com.elnono.spatial.io.upload.SftpConnectionManager;
import com.elnono.spatial.io.upload.SftpListCallback;
import com.elnono.spatial.model.NamedDescription;
import com.elnono.spatial.settings.RemoteExport;
import com.elnono.spatial.settings.SettingsActivity;
import com.elnono.spatial.utilities.AppUtils;
import com.elnono.spatial.utilities.MapUtils;
import com.elnono.spatial.utilities.PreferenceStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

public class RemoteImportFragment extends Fragment
        implements FtpConnectionManager.FtpListener, FtpConnectionManager.FtpConnectListener, ConnectionListener,
        SftpConnectionManager.RemoteListingListener, SftpConnectionManager.RemoteDownloadListener {

    /**
     * Shown when no host is configured, and hidden by the listing callbacks once a host exists.
     */
    Button connectButton;
    private LayerInfo layerInfo;
    /**
     * Owned by the fragment and handed to every new LocalFileAdapter, so groupFilesByType fills
     * the very lists the adapter reads. Index i of groupNames labels index i of childItems.
     */
    private ArrayList<String> groupNames = new ArrayList<>();
    private ArrayList<ArrayList<NamedDescription>> childItems = new ArrayList<>();
    private ActionMode actionMode;
    private LocalFileAdapter adapter;
    /**
     * Starts with an empty name, so the import button does nothing until a row is chosen.
     */
    private NamedDescription selectedFile = new NamedDescription("", "");
    private ExpandableListView listView;
    private Context context;
    /**
     * Stops onResume from starting a second connection while a listing is pending. A listing
     * callback clears it, whether the listing succeeded or failed.
     */
    private boolean loading = false;
    private AppCompatActivity activity;
    private AlertDialog progressDialog;
    /**
     * Empty means no server is configured. The value is refreshed on every resume.
     */
    private String host = "";
    private View selectedView;
    /**
     * Widens the extensions offered: GPX regardless of geometry, and CSV, TXT and XYZ when a layer
     * is present.
     */
    private boolean allowAnyType = false;
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            // Over SFTP the file is downloaded only while the session is connected, and the import
            // then continues in onDownloadFinished. Otherwise ImportTask gets the remote name and the
            // local target.
            if (item.getItemId() == R.id.import_btn) {
                // The adapter is read back from the list view, because each listing installs a new
                // one.
                adapter = (LocalFileAdapter) listView.getExpandableListAdapter();
                try {
                    if (selectedFile.getName().length() > 0) {
                        // The local target is a temp file derived from the remote name. FTP passes
                        // it to ImportTask, and SFTP passes its path to the download.
                        File f = MapUtils.Companion.getTempFile(selectedFile.getName());
                        if (PreferenceStore.Companion.getBooleanPref(R.string.isSFTP, false)) {
                            if (FtpManager.getInstance().getSession().isConnected()) {
                                downloadRemoteFile(selectedFile.getName(), f);
                            }
                        } else {
                            new ImportTask(getActivity(), 2, selectedFile.getName(), f).execute();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
                }
                return false;
            }

            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.local_import_menu, menu);
            // Kept so that a group click can close this action mode.
            actionMode = mode;
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears the highlight set on the row when it was tapped.
            if (selectedView != null) selectedView.setSelected(false);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }
    };

    /**
     * The dialog is dismissed here only when the download throws. On success it is dismissed in
     * onDownloadFinished.
     */
    private void downloadRemoteFile(String remoteFilePath, File outputFile) {
        // Created before the download so the callback can dismiss it later.
        progressDialog = MapUtils.Companion.createTitledProgressDialog(getActivity(),
                getString(R.string.remote_operation), getString(R.string.downloadingResources),
                false);
        try {
            progressDialog.show();
            String outPath = outputFile.getPath();
            // The null third argument is passed straight through to FtpManager.download.
            FtpManager.getInstance(true).download(remoteFilePath, outPath, null);
        } catch (JSchException ex) {

            // Download errors are only logged after closing the dialog. The user gets no toast on
            // this path.
            if (progressDialog != null) progressDialog.dismiss();

            ex.printStackTrace();
        } catch (SftpException ex) {

            if (progressDialog != null) progressDialog.dismiss();

            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds the shared group lists from a listing. It first empties them through the current
     * adapter, then buckets each file by a case-insensitive extension check. Files matching no
     * extension are dropped. Each non-empty bucket is then appended in the fixed order.
     */
    private void groupFilesByType(ArrayList<NamedDescription> NamedDescriptions) {

        // On the first listing no adapter exists yet, and the lists are still the empty ones
        // created with the fragment.
        if (adapter != null && listView != null) {
            adapter.clearAll();
            listView.invalidateViews();
        }

        ArrayList<NamedDescription> shpFiles = new ArrayList<>();
        ArrayList<NamedDescription> arcJSONFiles = new ArrayList<>();
        ArrayList<NamedDescription> csvFiles = new ArrayList<>();
        ArrayList<NamedDescription> geoJSONFiles = new ArrayList<>();
        ArrayList<NamedDescription> gpxFiles = new ArrayList<>();
        ArrayList<NamedDescription> kmlFiles = new ArrayList<>();
        ArrayList<NamedDescription> txtFiles = new ArrayList<>();
        ArrayList<NamedDescription> dxfFiles = new ArrayList<>();
        ArrayList<NamedDescription> xyzFiles = new ArrayList<>();

        // Each entry has one extension, so it lands in at most one bucket even though every check
        // runs.
        for (NamedDescription fileName : NamedDescriptions) {
            String fileExtension = AppUtils.getFileExtension(fileName.getName());
            if (fileExtension.equalsIgnoreCase("zip")) shpFiles.add(fileName);
            if (fileExtension.equalsIgnoreCase("kml")) kmlFiles.add(fileName);
            if (fileExtension.equalsIgnoreCase("geojson")) geoJSONFiles.add(fileName);
            if (fileExtension.equalsIgnoreCase("json")) arcJSONFiles.add(fileName);
            if (fileExtension.equalsIgnoreCase("dxf")) dxfFiles.add(fileName);
            // GPX is offered when the layer's geometry type is not 2, or when allowAnyType is set.
            // With type 2 and allowAnyType false, "a.gpx" is dropped while "c.kml" is kept.
            if ((layerInfo != null && layerInfo.getGeometryType() != 2) || allowAnyType) {
                if (fileExtension.equalsIgnoreCase("gpx")) gpxFiles.add(fileName);
            }
            // CSV, TXT and XYZ need a non-null layer with geometry type 0, or allowAnyType. With a
            // null layerInfo they are dropped even when allowAnyType is true.
            if (layerInfo != null && (layerInfo.getGeometryType() == 0 || allowAnyType)) {
                if (fileExtension.equalsIgnoreCase("csv")) csvFiles.add(fileName);
                if (fileExtension.equalsIgnoreCase("txt")) txtFiles.add(fileName);
                if (fileExtension.equalsIgnoreCase("xyz")) xyzFiles.add(fileName);
            }
        }

        // Group order is KML, shapefile zip, CSV, GeoJSON, GPX, XYZ, JSON, DXF, TXT. Each add pair must stay
        // together so group names stay aligned with their children.
        if (kmlFiles.size() > 0) {
            childItems.add(kmlFiles);
            groupNames.add(getResources().getString(R.string.file_type_kml));
        }

        if (shpFiles.size() > 0) {
            childItems.add(shpFiles);
            groupNames.add(getResources().getString(R.string.formatSHP));
        }
        if (csvFiles.size() > 0) {
            childItems.add(csvFiles);
            groupNames.add(getResources().getString(R.string.file_type_csv));
        }
        if (geoJSONFiles.size() > 0) {
            childItems.add(geoJSONFiles);
            groupNames.add(getResources().getString(R.string.file_type_Geo_JSON));
        }
        if (gpxFiles.size() > 0) {
            childItems.add(gpxFiles);
            groupNames.add(getResources().getString(R.string.file_type_gpx));
        }
        if (xyzFiles.size() > 0) {
            childItems.add(xyzFiles);
            groupNames.add(getResources().getString(R.string.file_type_xyz));
        }
        if (arcJSONFiles.size() > 0) {
            childItems.add(arcJSONFiles);
            groupNames.add(getResources().getString(R.string.file_type_arcjson));
        }
        if (dxfFiles.size() > 0) {
            childItems.add(dxfFiles);
            groupNames.add(getResources().getString(R.string.file_type_dxf));
        }
        if (txtFiles.size() > 0) {
            childItems.add(txtFiles);
            groupNames.add(getResources().getString(R.string.file_type_txt));
        }
    }

    /**
     * The listener and callback are set on the chosen manager before the work starts, so its
     * results come back to this fragment.
     */
    private void connectRemote() {
        if (PreferenceStore.Companion.getBooleanPref(R.string.isSFTP, false)) {
            SftpConnectionManager.getInstance().setListener(this);
            SftpConnectionManager.getInstance().setCallback(this);
            listRemoteFiles();
        } else {
            FtpConnectionManager.getInstance().setListener(this);
            FtpConnectionManager.getInstance().setCallback(this);
            // Mode 1 with a null name and file, unlike the import in the action mode, which passes
            // mode 2, the name and the target file.
            new ImportTask(getActivity(), 1, null, null).execute();
        }
    }

    /**
     * The connection listener is registered before connect, so onConnected and onDisconnected
     * reach this fragment.
     */
    private void listRemoteFiles() {
        FtpManager.getInstance(true).setConnectionListener(this);
        FtpManager.getInstance().connect();
    }

    /**
     * Picks the import type from selectedFile's name, not from f. Each matching extension starts a
     * LayerImportTask with its own type code. For example, "Roads.KML" matches "kml" and runs code
     * 2. An unmatched extension starts nothing.
     */
    private void importFile(File f) {
        String fileExtension = AppUtils.getFileExtension(selectedFile.getName());
        if (fileExtension.equalsIgnoreCase("csv")) {
            Log.e("IMPORTING", "CSV");
            new LayerImportTask(getActivity(), layerInfo, 1, f, true, allowAnyType).execute();
        }

        if (fileExtension.equalsIgnoreCase("zip")) {
            Log.e("IMPORTING", "SHAPEFILE");
            new LayerImportTask(getActivity(), layerInfo, 9, f, true, allowAnyType).execute();
        }

        if (fileExtension.equalsIgnoreCase("kml")) {
            Log.e("IMPORTING", "KML");
            new LayerImportTask(getActivity(), layerInfo, 2, f, true, allowAnyType).execute();
        }

        if (fileExtension.equalsIgnoreCase("geojson")) {
            Log.e("IMPORTING", "GEOJSON");
            new LayerImportTask(getActivity(), layerInfo, 3, f, true, allowAnyType).execute();
        }

        if (fileExtension.equalsIgnoreCase("json")) {
            Log.e("IMPORTING", "ARCJSON");
            new LayerImportTask(getActivity(), layerInfo, 6, f, true, allowAnyType).execute();
        }

        if (fileExtension.equalsIgnoreCase("gpx")) {
            Log.e("IMPORTING", "GPX");
            new LayerImportTask(getActivity(), layerInfo, 5, f, true, allowAnyType).execute();
        }
        if (fileExtension.equalsIgnoreCase("xyz")) {
            Log.e("IMPORTING", "XYZ");
            new LayerImportTask(getActivity(), layerInfo, 14, f, true, allowAnyType).execute();
        }
        if (fileExtension.equalsIgnoreCase("dxf")) {
            Log.e("IMPORTING", "DXF");
            new LayerImportTask(getActivity(), layerInfo, 4, f, true, allowAnyType).execute();
        }
        if (fileExtension.equalsIgnoreCase("txt")) {
            Log.e("IMPORTING", "TXT");
            new LayerImportTask(getActivity(), layerInfo, 10, f, true, allowAnyType).execute();
        }
    }

    /**
     * Records the tapped file, opens the import action mode and highlights the row. Returning
     * false leaves the list's default click handling in place.
     */
    private boolean onLocalChildClick(ExpandableListView parent, View v, int groupPosition,
                                      int childPosition, long id) {

        adapter = (LocalFileAdapter) listView.getExpandableListAdapter();

        selectedFile = (NamedDescription) adapter.getChild(groupPosition, childPosition);
        activity.startSupportActionMode(actionModeCallback);
        v.setSelected(true);
        selectedView = v;
        return false;
    }

    /**
     * Finishes any open action mode. Returning false lets the group expand or collapse as usual.
     */
    private boolean onLocalGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

        if (actionMode != null) actionMode.finish();

        return false;
    }

    private void showConnectionError() {

        String message = getString(R.string.testConnectionError);
        // The {0} placeholder in the resource string is filled with the protocol name.
        message = message.replace("{0}", "SFTP");

        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Clears loading so the next onResume can retry. The toast is posted through runOnUiThread,
     * and only while the fragment has an activity.
     */
    private void onListingFailed() {
        loading = false;
        if (getActivity() != null) getActivity().runOnUiThread(this::showConnectionError);
    }

    private void openFtpSettings(View v) {
        // Opens settings on the RemoteExport pane alone with headers hidden. Request code 2 is
        // used for the result.
        Intent intent = new Intent(context, SettingsActivity.class);
        intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, RemoteExport.class.getName());
        intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        startActivityForResult(intent, 2);
    }

    /**
     * Same selection handling as onLocalChildClick, used for lists built from SFTP entries.
     */
    private boolean onRemoteChildClick(ExpandableListView parent, View v, int groupPosition,
                                       int childPosition, long id) {

        adapter = (LocalFileAdapter) listView.getExpandableListAdapter();

        selectedFile = (NamedDescription) adapter.getChild(groupPosition, childPosition);
        activity.startSupportActionMode(actionModeCallback);
        v.setSelected(true);
        selectedView = v;
        return false;
    }

    private boolean onRemoteGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

        if (actionMode != null) actionMode.finish();

        return false;
    }

    /**
     * Stores the layer and flag both in the fields and in the arguments Bundle. onCreate reads
     * them back from the arguments, which is what a recreated fragment relies on.
     */
    public static RemoteImportFragment newInstance(LayerInfo layerInfo, boolean anyType) {
        RemoteImportFragment fragmentDemo = new RemoteImportFragment();
        fragmentDemo.layerInfo = layerInfo;
        fragmentDemo.allowAnyType = anyType;
        Bundle args = new Bundle();
        args.putSerializable("layerInfo", fragmentDemo.layerInfo);
        args.putBoolean("allowAnyType", fragmentDemo.allowAnyType);
        fragmentDemo.setArguments(args);
        return fragmentDemo;
    }

    @Override
    public void onFileReady(File file) {
        // A null file is ignored.
        if (file != null) importFile(file);
    }

    @Override
    public void onDisconnected(boolean complete) {
        Log.e("SFTP", "Successfully disconnected from SFTP");
        // Detaches this fragment from FtpManager, so later connection events no longer reach it.
        FtpManager.getInstance().setConnectionListener(null);
        // An incomplete disconnect is reported with the connection-error toast.
        if (!complete) {
            getActivity().runOnUiThread(this::showConnectionError);
        }
    }

    @Override
    public void onDownloadFinished(String downloadPath) {

        // The dialog shown by downloadRemoteFile is closed first, whatever the result.
        if (progressDialog != null) progressDialog.dismiss();

        // The import runs only for a non-empty path that exists on disk.
        if (downloadPath != null && downloadPath.length() > 0) {
            File f = new File(downloadPath);
            if (f.exists()) importFile(f);
        }
    }

    @Override
    public void onFilesListed(ArrayList<NamedDescription> NamedDescriptions) {

        // A finished listing ends the pending state, so the next onResume may connect again.
        loading = false;

        if (host.length() == 0) {
            connectButton.setVisibility(View.VISIBLE);
        } else {
            connectButton.setVisibility(View.GONE);
        }

        // A null or empty listing leaves the current adapter and its rows as they were.
        if (NamedDescriptions != null && NamedDescriptions.size() > 0) {

            groupFilesByType(NamedDescriptions);

            // A fresh adapter wraps the same shared lists that groupFilesByType just filled.
            adapter = new LocalFileAdapter(this.getActivity(),
                    groupNames, childItems, false);

            listView.setAdapter(adapter);

            listView.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
                return onLocalChildClick(parent, v, groupPosition, childPosition, id);
            });

            listView.setOnGroupClickListener((parent, v, groupPosition, id) -> {
                return onLocalGroupClick(parent, v, groupPosition, id);
            });

            // Long clicks are not consumed.
            listView.setOnItemLongClickListener((parent, view, position, id) -> false);
        }
    }

    /**
     * Each SFTP entry becomes a name plus its access-time string. The child row tries to parse
     * that string as a date and leaves the date field empty if parsing fails.
     */
    @Override
    public void onRemoteFilesListed(Vector<ChannelSftp.LsEntry> NamedDescriptions) {

        ArrayList<NamedDescription> names = new ArrayList<>();

        // Each LsEntry becomes a name plus its access-time text. groupFilesByType later drops
        // entries with no recognised extension.
        for (ChannelSftp.LsEntry lsEntry : NamedDescriptions) {
            NamedDescription namedDescription = new NamedDescription(
                    lsEntry.getFilename(), lsEntry.getAttrs().getAtimeString());

            names.add(namedDescription);
        }

        // Cleared only after the conversion loop, so an exception inside the loop leaves loading
        // set.
        loading = false;

        if (host.length() == 0) {
            connectButton.setVisibility(View.VISIBLE);
        } else {
            connectButton.setVisibility(View.GONE);
        }

        // An empty listing keeps whatever list is already shown.
        if (names.size() > 0) {

            groupFilesByType(names);

            adapter = new LocalFileAdapter(this.getActivity(),
                    groupNames, childItems, false);

            listView.setAdapter(adapter);

            listView.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
                return onRemoteChildClick(parent, v, groupPosition, childPosition, id);
            });

            listView.setOnGroupClickListener((parent, v, groupPosition, id) -> {
                return onRemoteGroupClick(parent, v, groupPosition, id);
            });

            listView.setOnItemLongClickListener((parent, view, position, id) -> false);
        }
    }

    @Override
    public void onConnected() {
        // The folder to list comes from preferences, with "/" as the default.
        String remotePath = PreferenceStore.Companion.getStringPref(R.string.serverPath, "/");

        try {
            FtpManager.getInstance().listFiles(new SftpListCallback() {
                @Override
                public void onListed(Vector<ChannelSftp.LsEntry> lsEntries) {
                    // Forwards the entries to SftpConnectionManager, which has this fragment set
                    // as its listener.
                    SftpConnectionManager.getInstance().notifyFilesListed(lsEntries);
                }

                @Override
                public void onListFailed() {
                    // Failure is logged and reported, and loading is cleared so a later resume retries.
                    Log.e("SFTP", "Fail listing remote files");
                    onListingFailed();
                }

                @Override
                public void onListComplete() {
                }

            }, remotePath);
        } catch (JSchException ex) {
            Log.e("SFTP", "ShowRemoteFiles exception " + ex.getMessage());
            // Both exception types take the same failure path as onListFailed.
            onListingFailed();
        } catch (SftpException ex) {
            Log.e("SFTP", "ShowRemoteFiles exception " + ex.getMessage());
            onListingFailed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // a fragment that the system recreates gets its layer and flag back from the arguments
        layerInfo = (LayerInfo) getArguments().getSerializable("layerInfo");
        allowAnyType = getArguments().getBoolean("allowAnyType");
        // A new fragment instance always starts with no listing pending.
        loading = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View layout = inflater.inflate(R.layout.expandable_list_view, container, false);
        // Cached for startSupportActionMode, which needs an AppCompatActivity.
        activity = (AppCompatActivity) this.getActivity();
        context = getActivity();
        connectButton = layout.findViewById(R.id.ButtonConnect);
        listView = layout.findViewById(R.id.listView);
        return layout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Closes the shared FtpManager connection when the fragment is destroyed. Errors are
            // only logged.
            FtpManager.getInstance().disconnect();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read on every resume, so after returning from settings a newly saved host triggers a
        // connection straight away.
        host = PreferenceStore.Companion.getStringPref(R.string.ftpHost, "");

        if (host.length() == 0) {
            connectButton.setVisibility(View.VISIBLE);
            connectButton.setText(getString(R.string.ftpSettings));
            connectButton.setOnClickListener(this::openFtpSettings);
        }
        // Connects only when a host exists and no listing is pending. This keeps a second resume
        // from starting another connection.
        if (!loading && host.length() > 0) {
            loading = true;
            connectRemote();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
