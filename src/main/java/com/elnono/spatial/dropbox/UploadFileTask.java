/*
 * Uploads one local file into a remote folder on a background thread and replaces any remote file
 * of the same name. execute takes the local path and then the folder path. onPreExecute shows a
 * cancelable spinner. doInBackground builds the remote path as the folder, "/", and the local file
 * name, then streams the file. onPostExecute sends the outcome to the callback: a stored
 * exception, or a null result when nothing was uploaded, goes to onError, and otherwise the remote
 * metadata goes to onUploaded.
 */
package com.elnono.spatial.dropbox;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.WriteMode;
import com.elnono.spatial.MapitApp;
import com.elnono.spatial.R;
import com.elnono.spatial.utilities.IconProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class UploadFileTask extends AsyncTask<String, Void, FileMetadata> {

    private final UploadCallback callback;
    private final DbxClientV2 client;
    private Exception exception;
    private ProgressDialog progressDialog;
    private final Context context;
    private File file;
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface i) {
            // cancel(false) does not interrupt an upload that is already running; AsyncTask lets
            // doInBackground finish, then calls onCancelled instead of onPostExecute, so the
            // callback is never reached.
            UploadFileTask.this.cancel(false);
        }
    };

    public interface UploadCallback {
        void onUploaded(FileMetadata result);

        void onError(Exception e);
    }

    UploadFileTask(Context context,
                   DbxClientV2 dbxClient, UploadCallback callback) {
        this.context = context;
        this.client = dbxClient;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        // Any failure while building the dialog, including the icon lookup through the app's map
        // activity, is only logged, and the upload still goes ahead.
        try {
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(false);
            progressDialog.setMessage(context.getString(R.string.exportDropBox));
            progressDialog.setIcon(IconProvider.INSTANCE.createIcon(MapitApp.accessors.getMapActivity().getApplicationContext()));
            progressDialog.setTitle(context.getString(R.string.exporting));
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(cancelListener);
            progressDialog.show();
        }
        catch(Exception err){
            err.printStackTrace();
        }

    }

    @Override
    protected void onPostExecute(FileMetadata result) {
        super.onPostExecute(result);
        progressDialog.dismiss();
        if (exception != null) {
            callback.onError(exception);
        } else if (result == null) {
            callback.onError(null);
        } else {
            callback.onUploaded(result);
        }


    }

    @Override
    protected FileMetadata doInBackground(String... params) {
        try {
            String localUri = params[0];
            file = new File(localUri);

            // If no file exists at the given path, the upload is skipped and null is returned.
            if (file != null && file.exists()) {
                String remoteFolderPath = params[1];
                String fileName = file.getName();


                try (FileInputStream inputStream = new FileInputStream(file)) {
                    // Example: local path "/storage/x/layer.csv" with folder "" gives the remote
                    // path "/layer.csv"; OVERWRITE replaces an existing file there rather than
                    // failing or renaming.
                    return client.files().uploadBuilder(remoteFolderPath + "/" + fileName)
                            .withMode(WriteMode.OVERWRITE)
                            .uploadAndFinish(inputStream);
                }
            }
        } catch (DbxException | IOException e) {
            exception = e;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
