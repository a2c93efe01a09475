/*
 * Runs one export on a background thread and then delivers the result to the destination named by
 * the export object. For formats other than 12 and 13, doInBackground first reads the layer from
 * the GeoPackage as a GeoJSON feature collection and stores its spatial reference, columns and
 * GeoJSON text on the export object. It then writes the file with the exporter chosen by the
 * format number and performs the blocking deliveries (FTP and the PostGIS post). It returns a
 * status code, and onPostExecute uses that code to show messages, share the file, start the
 * Dropbox or Drive uploads, and dismiss the dialog created in onPreExecute. The class is also the
 * callback for Dropbox and SFTP uploads.
 */
package com.elnono.spatial.exportimport.exports;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.dropbox.core.v2.files.FileMetadata;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.elnono.spatial.MapitApp;
import com.elnono.spatial.R;
import com.elnono.spatial.sync.model.DriveAuthHelper;
import com.elnono.spatial.sync.model.SyncRecord;
import com.elnono.spatial.dropbox.DropboxHelper;
import com.elnono.spatial.dropbox.UploadFileTask;
import com.elnono.spatial.exportimport.exports.csv.CsvExporter;
import com.elnono.spatial.exportimport.exports.csv.DxfExporter;
import com.elnono.spatial.exportimport.exports.csv.GeoJsonExporter;
import com.elnono.spatial.exportimport.exports.csv.GpxExporter;
import com.elnono.spatial.exportimport.exports.csv.KmlExporter;
import com.elnono.spatial.exportimport.exports.csv.TxtExporter;
import com.elnono.spatial.exportimport.exports.csv.XyzExporter;
import com.elnono.spatial.exportimport.exports.csv.ZipShapefileExporter;
import com.elnono.spatial.geo.models.SpatialRefInfo;
import com.elnono.spatial.network.JwtPoster;
import com.elnono.spatial.io.imports.FtpUploader;
import com.elnono.spatial.io.upload.FileUploader;
import com.elnono.spatial.io.upload.FtpManager;
import com.elnono.spatial.utilities.AesCrypto;
import com.elnono.spatial.utilities.AppUtils;
import com.elnono.spatial.utilities.MapUtils;
import com.elnono.spatial.utilities.PreferenceStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import mil.nga.sf.geojson.FeatureCollection;
import mil.nga.sf.geojson.FeatureConverter;

import org.json.JSONObject;

/**
 * Implements both upload callbacks so that Dropbox and SFTP completions come back to this
 * instance; like any AsyncTask it can be executed only once.
 */
public class ExportTask extends AsyncTask<Void, Integer, Integer> implements
        UploadFileTask.UploadCallback,
        FileUploader.UploadListener {

    private Activity activity;
    /**
     * Set in doInBackground and read afterwards on the UI thread by onPostExecute and the upload
     * callbacks; it stays null for format 0 and for failed exports.
     */
    private File outputFile;
    private ProgressBar progressBar;
    private ExportObject exportObject;
    /**
     * Created in onPreExecute; onPostExecute dismisses it for most codes, but codes 4 and 6 leave
     * it to onUploadComplete and the Drive listeners.
     */
    private AlertDialog dialog;

    public ExportTask(Activity activity, ExportObject exportObject){
        this.activity = activity;
        this.exportObject = exportObject;
    }

    /**
     * Uploads nothing, and only dismisses the progress dialog, unless a Google account is signed in
     * and an active layer name is set. A record
     * found for this file name is updated. If no record is found, or the lookup fails, a new one
     * is created.
     */
    private void uploadToDrive(final File file, final String desc){
        try {
            GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(activity);
            if(
                    signInAccount != null
            ) {
                new DriveAuthHelper().initDriveService(activity);
                if(
                        MapitApp.accessors.getActiveLayerName() != null &&
                        MapitApp.accessors.getActiveLayerName().length() > 0
                ) {
                    MapitApp.accessors.getDriveServiceHelper()
                            .findRecord(file.getName(), MapitApp.accessors.getActiveLayerName())
                            .addOnSuccessListener(new OnSuccessListener<SyncRecord>() {
                                @Override
                                public void onSuccess(SyncRecord syncRecord) {
                                    // A found record means the file was sent before for this
                                    // layer, so it is updated in place; otherwise a new record is
                                    // created.
                                    if (syncRecord != null) {
                                        updateDriveFile(file, desc, syncRecord);
                                    } else {
                                        createDriveFile(file, desc);
                                    }
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            createDriveFile(file, desc);
                        }
                    });
                } else if (dialog != null) {
                    dialog.dismiss();
                }
            } else if (dialog != null) {
                dialog.dismiss();
            }
        }
        catch (Exception err){
            err.printStackTrace();
            if (dialog != null)
                dialog.dismiss();
        }
    }

    /**
     * desc carries the MIME type that onPostExecute chose for the format.
     */
    private void updateDriveFile(final File file, String desc, SyncRecord syncRecord){
        MapitApp.accessors.getDriveServiceHelper()
                .updateRecord(syncRecord, file,
                        desc,
                        MapitApp.accessors.getActiveLayerName())
                .addOnSuccessListener(new OnSuccessListener<SyncRecord>() {
            @Override
            public void onSuccess(SyncRecord syncRecord) {
                String gdriveFolderName = MapitApp.googleDriveFolder;
                // The "{0}" placeholder in the message resource is replaced with the configured
                // Drive folder name, and the file name is added on the next line.
                String exportSuccess = activity.getString(R.string.exportGDriveSuccessUpdateExisting).replace("{0}", gdriveFolderName);
                Toast.makeText(activity, exportSuccess + "\n" + file.getName(), Toast.LENGTH_LONG).show();
                if (dialog != null)
                    dialog.dismiss();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                e.printStackTrace();
                Toast.makeText(activity, R.string.remote_operation_error, Toast.LENGTH_LONG).show();
                if (dialog != null)
                    dialog.dismiss();
            }
        });
    }

    private void createDriveFile(final File file, String desc){
        MapitApp.accessors.getDriveServiceHelper()
                .createRecord(file, desc,
                MapitApp.accessors.getActiveLayerName())
                .addOnSuccessListener(new OnSuccessListener<SyncRecord>() {
                    @Override
                    public void onSuccess(SyncRecord syncRecord) {
                        String gdriveFolderName = MapitApp.googleDriveFolder;
                        String exportSuccess =  activity.getString(R.string.exportGDriveSuccess)
                                .replace("{0}", gdriveFolderName);
                        Toast.makeText(activity, exportSuccess + "\n" + file.getName(), Toast.LENGTH_LONG).show();
                        if (dialog != null)
                            dialog.dismiss();
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                e.printStackTrace();
                Toast.makeText(activity, R.string.remote_operation_error, Toast.LENGTH_LONG).show();
                if (dialog != null)
                    dialog.dismiss();
            }
        });
    }

    /**
     * Dropbox failure callback; UploadFileTask also sends a null exception here when nothing was
     * uploaded. Only a toast is shown, and the generated file is kept, unlike in onUploaded.
     */
    @Override
    public void onError(Exception e) {
        Toast.makeText(activity, R.string.remote_operation_error, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

    }

    @Override
    public void onUploadComplete(Boolean success) {
        if(dialog != null)
            dialog.dismiss();
        if(!success){
            // The failure toast and the clearing of the FtpManager connection listener are posted
            // through runOnUiThread, so they work whichever thread FileUploader reports on.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, R.string.remote_operation_error, Toast.LENGTH_LONG).show();
                    try {
                        FtpManager.getInstance().setConnectionListener(null);
                    }
                    catch (Exception err){
                        err.printStackTrace();
                    }
                }
            });
        }
        try {
            // The generated file is deleted after the upload only when attributes were included;
            // other exports keep their local copy.
            if (exportObject.isIncludeAttributes()) {
                outputFile.delete();
            }
        }
        catch (Exception err){
            err.printStackTrace();
        }
    }

    @Override
    public void onUploaded(FileMetadata result) {
        try {
            // Same deletion rule as onUploadComplete, applied after a successful Dropbox upload.
            if (exportObject.isIncludeAttributes()) {
                outputFile.delete();
            }
        }
        catch (Exception err){
            err.printStackTrace();
        }
        Toast.makeText(activity, activity.getString(R.string.exportSuccess) + "\n" + result.getPathDisplay(), Toast.LENGTH_LONG).show();
    }

    @Override
    protected Integer doInBackground(Void... voids) {

        // Status codes read by onPostExecute: 0 error, 1 file ready (with any FTP or PostGIS
        // delivery done), 2 PostGIS settings missing or post failed, 3 FTP host missing or FTP
        // upload failed, 4 SFTP upload started and finishing in onUploadComplete, 5 layer has no
        // features, 6 file ready for the Drive upload.
        int result = 0;
        try {
            // Formats 12 and 13 arrive with their output file already prepared, so the GeoPackage
            // read and the feature collection are skipped for them.
            if(
                    exportObject.getFormat() != 12 &&
                            exportObject.getFormat() != 13){
                FeatureCollection fc = GeoJsonExporter.Companion
                        .toFeatureCollection(
                                MapitApp.accessors.getGeoPackage(),
                                exportObject.getSourceName(),
                                exportObject.getFormat());

                // EPSG 4326 is the default spatial reference. It is replaced when the collection
                // has a "crs" member whose properties.name contains "EPSG::". For example,
                // "urn:ogc:def:crs:EPSG::3857" splits on "::" into two parts, so 3857 is looked
                // up. A non-numeric code throws NumberFormatException, which the outer catch turns
                // into 0.
                SpatialRefInfo srsInfo = MapUtils.Companion.getSpatialRefInfo(activity, 4326);
                Object crs = fc.getForeignMember("crs");
                if(crs instanceof Map){
                    Object props = ((Map<?, ?>) crs).get("properties");
                    if(props instanceof Map && ((Map<?, ?>) props).containsKey("name")){
                        String name = ((Map<?, ?>) props).get("name").toString();
                        if(name.contains("EPSG::")){
                            String code = name.split("::")[1];
                            srsInfo = MapUtils.Companion.getSpatialRefInfo(activity, Integer.parseInt(code));
                        }
                    }
                }
                exportObject.setSpatialRef(srsInfo);
                // An empty layer stops the export with code 5 before any file is written.
                if(fc.getFeatures().size() <= 0)
                    return 5;

                exportObject.setColumns(GeoJsonExporter.Companion
                        .listFeatureColumns(MapitApp.accessors.getGeoPackage(), exportObject.getSourceName()));
                // The GeoJSON text stays on the export object; the PostGIS branch later parses it
                // back into a JSONObject for the post.
                String fcStr = FeatureConverter.toStringValue(fc);
                exportObject.setGeoJson(fcStr);
                exportObject.setFeatures(fc);
            }
            // The format number selects the exporter, and each case sets 1 only when a file came
            // back. Format 0 reports success without producing a file, and any number not listed
            // gives 0.
            switch(exportObject.getFormat()){
                case 0:
                    result = 1;
                    break;
                case 1:
                    outputFile = CsvExporter.Companion.exportToFile(exportObject, activity);
                    if(outputFile != null)
                        result = 1;
                    break;
                case 2:
                    outputFile = KmlExporter.Companion.exportToFile(exportObject, activity);
                    if(outputFile != null)
                        result = 1;
                    break;
                case 3:
                    outputFile = GeoJsonExporter.Companion.exportToFile(exportObject, activity);
                    if (outputFile != null)
                        result = 1;
                    break;
                case 4:
                    outputFile = DxfExporter.INSTANCE.exportDxf(exportObject, activity);
                    if(outputFile != null)
                        result = 1;
                    break;
                case 5:
                    outputFile = GpxExporter.Companion.export(exportObject, activity);
                    if(outputFile != null)
                        result = 1;
                    break;
                case 9:
                    outputFile = ZipShapefileExporter.exportToShapefile(exportObject, activity);
                    if(outputFile != null)
                        result = 1;
                    break;
                case 10:
                    outputFile = TxtExporter.Companion.exportToFile(exportObject, activity);
                    if(outputFile != null)
                        result = 1;
                    break;
                case 12:
                case 13:
                    // These formats already provide the output file
                    outputFile = exportObject.getOutputFile();
                    if(outputFile != null)
                        result = 1;
                    break;
                case 14:
                    outputFile = XyzExporter.Companion.exportToFile(exportObject, activity);
                    if(outputFile != null)
                        result = 1;
                    break;
                default:
                    result = 0;
                    break;
            }
            // FTP delivery runs here, on the background thread, only after a successful export.
            if(
                    result == 1 &&
                    exportObject.getDestination() == ExportObject.DEST_FTP
            ) {

                try {
                    PreferenceStore.Companion prefs = PreferenceStore.Companion;
                    String ftpServer = prefs.getStringPref(R.string.ftpHost, "");
                    // An empty host preference means there is nowhere to send the file, so the
                    // code becomes 3 without trying.
                    if (ftpServer.length() != 0) {
                        ArrayList<File> list = new ArrayList<>();
                        list.add(outputFile);

                        boolean isFTP = prefs.getBooleanPref(R.string.isSFTP, false);
                        // When the isSFTP preference is true, FileUploader runs on its own and
                        // reports to onUploadComplete, so code 4 tells onPostExecute to leave the
                        // dialog open. Otherwise FtpUploader.upload runs in this thread, and its
                        // boolean picks 1 or 3.
                        if (isFTP) {
                            FileUploader uploader = new FileUploader(list);
                            uploader.setListener(this);
                            uploader.startUpload();
                            result = 4;
                        } else {
                            FtpUploader uploader = new FtpUploader(activity, list);
                            if (uploader.upload()) {
                                result = 1;
                            } else {
                                result = 3;
                            }
                        }
                    }
                    else {
                        result = 3;
                    }
                }
                catch (Exception err){
                    err.printStackTrace();
                    result = 0;
                }
            }

            // The Drive upload is started from onPostExecute through listener-based tasks, so here
            // the success code is only relabelled 6.
            if(
                    result == 1 &&
                            exportObject.getDestination() == ExportObject.DEST_GOOGLE_DRIVE
            ){
                result = 6;
            }

            // A PostGIS destination needs the export's GeoJSON to be posted to the remote service;
            // both the new-table and append destinations take this path.
            if(
                    (result == 1 &&
                            exportObject.getDestination() ==
                                    ExportObject.DEST_POSTGIS_NEW_TABLE) ||
                    (result == 1 &&
                            exportObject.getDestination() ==
                                    ExportObject.DEST_POSTGIS_APPEND)
            ) {
                PreferenceStore.Companion prefs = PreferenceStore.Companion;
                String host = prefs.getStringPref(R.string.pgHost, "");
                String port = prefs.getStringPref(R.string.pgPort, "");
                String username = prefs.getStringPref(R.string.pgUsername, "");
                String password = prefs.getStringPref(R.string.pgPassword, "");
                String database = prefs.getStringPref(R.string.pgDbName, "");

                // If any connection setting is empty, the code becomes 2 and nothing is posted.
                if (
                        host.length() == 0 ||
                        port.length() == 0 ||
                        username.length() == 0 ||
                        password.length() == 0 ||
                        database.length() == 0
                ) {
                    result = 2;
                } else {
                    // append is true for DEST_POSTGIS_APPEND and false for DEST_POSTGIS_NEW_TABLE.
                    boolean append = true;
                    if (exportObject.getDestination() == ExportObject.DEST_POSTGIS_NEW_TABLE)
                        append = false;
                    // The five connection settings are each encrypted with AesCrypto and the key
                    // from ExportObject.Companion.getPublicKey(). Geometry type, table name,
                    // GeoJSON, the append flag and the Z flag are sent as they are.
                    JSONObject postData = new JSONObject();
                    postData.put("pgUser",
                            AesCrypto.encryptString(
                                    username,
                                    ExportObject.Companion.getPublicKey()));
                    postData.put("pgPassword",
                            AesCrypto.encryptString(
                                    password,
                                    ExportObject.Companion.getPublicKey()));
                    postData.put("pgHost",
                            AesCrypto.encryptString(
                                    host,
                                    ExportObject.Companion.getPublicKey()));
                    postData.put("pgPort",
                            AesCrypto.encryptString(
                                    port,
                                    ExportObject.Companion.getPublicKey()));
                    postData.put("dbName",
                            AesCrypto.encryptString(
                                    database,
                                    ExportObject.Companion.getPublicKey()));
                    postData.put("geometryType", exportObject.getGeometryType());
                    postData.put("tablename", exportObject.getLayerName());

                    postData.put("data",
                            new JSONObject(exportObject.getGeoJson()));
                    postData.put("append", append);
                    postData.put("includeZ", exportObject.getZFlag());
                    JwtPoster postTask = new JwtPoster(
                            activity, postData);
                    // A false return from postJwt turns the export into code 2; on true the code
                    // stays 1 and onPostExecute shows the created or appended message.
                    if (!postTask.postJwt("https://cloud.gis-service.example/pgexport/geojson2pg-spatial.php")) {
                        result = 2;
                    }
                }
            }
        }
        catch (Exception err){
            err.printStackTrace();
            result = 0;
        }

        return result;
    }

    @Override
    protected void onPostExecute(Integer result) {
        // The media scan runs only on success and skips formats 0 and 12.
        if(result == 1) {
            if (
                    exportObject.getFormat() != 12 &&
                            exportObject.getFormat() != 0
            )
            {
                AppUtils.scanMediaFile(outputFile, activity.getApplicationContext());
            }
        }

        String mimeType = null;
        // The MIME type is used for the share intent and also passed as the description of the
        // Drive upload; formats without a case leave it null.
        switch(exportObject.getFormat()) {
            case 1:
            case 8:
                mimeType = "text/csv";
                break;
            case 2:
                mimeType = "application/vnd.google-earth.kml+xml";
                break;
            case 3:
                mimeType = "application/geo+json";
                break;
            case 4:
            case 5:
            case 7:
            case 10:
            case 14:
                mimeType = "text/plain";
                break;
            case 6:
            case 13:
                mimeType = "application/json";
                break;
            case 9:
                mimeType = "application/x-zip-compressed";
                break;
            case 11:
                mimeType = "application/pdf";
                break;
            case 12:
                mimeType = "application/geopackage+sqlite3";
                break;
            default:
                break;
        }

        if(
                result == 1 &&
                exportObject.getDestination() == ExportObject.DEST_LOCAL_FILE
        ){
            Toast.makeText(
                            activity,
                            activity.getResources().getString(R.string.savedTo) + "\n" +
                                    outputFile.getPath(),
                            Toast.LENGTH_LONG)
                    .show();
        }

        if(
            result == 1 &&
            exportObject.getDestination() == ExportObject.DEST_SHARE
        ){
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            Uri screenshotUri = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                String prefix = exportObject.getPackagePrefix();
                if (prefix.length() > 0) {
                    screenshotUri = FileProvider.getUriForFile(activity, prefix + ".provider",
                            outputFile);

                } else {
                    screenshotUri = FileProvider.getUriForFile(activity,
                            activity.getPackageName() + ".provider",
                            outputFile);
                }
            } else {
                screenshotUri = Uri.fromFile(outputFile);
            }
            sharingIntent.setType(mimeType);
            sharingIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);

            activity.startActivity(Intent.createChooser(sharingIntent, activity.getString(R.string.share)));
        }

        if(
                result == 1 &&
                        exportObject.getDestination() == ExportObject.DEST_DROPBOX
        ){
            // The Dropbox upload starts here on the UI thread into the remote root folder ("" as
            // the folder), and its result returns to onUploaded or onError; a null token only
            // shows a toast.
            String token = exportObject.getDropboxToken();
            if(token != null) {
                new DropboxHelper(activity, token).uploadFile(outputFile.getPath(), "", this);
            }
            else
                Toast.makeText(activity, R.string.dropboxTokenProblem, Toast.LENGTH_LONG) .show();
        }

        if (
                result == 6 &&
                exportObject.getDestination() == ExportObject.DEST_GOOGLE_DRIVE
        ){
            uploadToDrive(outputFile, mimeType);
        }

        // The "{0}" placeholder gets the table name and "{1}" gets the appended or created word,
        // depending on which PostGIS destination was used.
        if(
                (result == 1 &&
                        exportObject.getDestination() == ExportObject.DEST_POSTGIS_NEW_TABLE) ||
                (result == 1 &&
                        exportObject.getDestination() ==  ExportObject.DEST_POSTGIS_APPEND)
        ){
            String tablename = exportObject.getLayerName();
            String exportSuccess = activity.getString(R.string.createAppenddPgTable).replace("{0}", tablename);
            String message = "";
            if(
                    exportObject.getDestination() ==
                            ExportObject.DEST_POSTGIS_APPEND
            ){
                message = exportSuccess.replace("{1}", activity.getString(R.string.txtAppended));
            }
            if(
                    exportObject.getDestination() ==
                            ExportObject.DEST_POSTGIS_NEW_TABLE
            ){
                message = exportSuccess.replace("{1}", activity.getString(R.string.txtCreated));
            }

            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }

        // Codes 4 and 6 match no branch below, so the dialog stays open until the SFTP listener or
        // the Drive listeners dismiss it.
        if(result == 1) {
            dialog.dismiss();
        }
        else if(result != 0 && result != 5){
            if(result == 2){
                dialog.dismiss();
                AppUtils.showMessageDialog(activity, activity.getString(R.string.exportToProgressFailed));
            }
            else if(result == 3){
                dialog.dismiss();
                AppUtils.showMessageDialog(activity, activity.getString(R.string.exportToFTPFailed));
            }
        }
        else if(result == 5) {
            dialog.dismiss();
            Toast.makeText(activity, R.string.exportErrorNoFeatures, Toast.LENGTH_LONG).show();
        }
        else {
            dialog.dismiss();
            AppUtils.showMessageDialog(activity, activity.getString(R.string.exportError));
        }
    }

    /**
     * Switches the given bar to indeterminate mode and keeps a reference to it.
     */
    public void setProgressBar(ProgressBar progressBar){
        this.progressBar = progressBar;
        this.progressBar.setIndeterminate(true);
    }

    @Override
    protected void onPreExecute() {
        Handler handle = new Handler();
        dialog = MapUtils.Companion.createProgressDialog(
                activity,
                R.string.exporting,
                activity.getString(R.string.txt_processing_sum),
                false
        );
        // For FTP the dialog is rebuilt with an extra information line before it is shown, and the
        // first dialog is replaced without being displayed.
        if(
                exportObject.getDestination() ==
                    ExportObject.DEST_FTP
        ) {
            dialog = MapUtils.Companion.createProgressDialog(
                    activity,
                    R.string.exporting,
                    activity.getString(R.string.txt_processing_sum) + "\n\n" + activity.getString(R.string.exportToFTPInfoLayerOnly),
                    false
            );
        }

        dialog.show();
    }
}
