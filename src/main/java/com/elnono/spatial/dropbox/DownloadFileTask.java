/*
 * Downloads one remote file, described by the metadata passed to execute, into a local file chosen
 * by the caller, using a background thread. onPreExecute shows a cancelable spinner dialog, and
 * cancelling it cancels the task. doInBackground streams the file's revision into the local file
 * and keeps any failure in a field. onPostExecute runs on the UI thread: it dismisses the dialog
 * and passes either that failure or the file to the callback.
 */
package com.elnono.spatial.dropbox;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.elnono.spatial.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DownloadFileTask extends AsyncTask<FileMetadata, Void, File> {
    /**
     * Carries a download failure from doInBackground to onPostExecute, which checks it before
     * looking at the result.
     */
    private Exception exception;

    public interface DownloadCallback {
        void onDownloaded(File result);

        void onError(Exception e);
    }

    private File file = null;
    private ProgressDialog progressDialog;
    /**
     * cancel(true) may interrupt the download thread, and AsyncTask then calls onCancelled instead
     * of onPostExecute, so neither callback method runs after a cancel.
     */
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface i) {
            DownloadFileTask.this.cancel(true);
        }
    };

    private final DbxClientV2 client;
    private final DownloadCallback callback;
    private Context context;

    public DownloadFileTask(Context context,
                            DbxClientV2 dbxClient, DownloadCallback callback, File file) {
        this.context = context;
        this.callback = callback;
        this.client = dbxClient;
        this.file = file;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = ProgressDialog.show(context,
                context.getResources().getText(R.string.remote_operation),
                context.getResources().getText(R.string.importDropBoxLoading),
                true);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(cancelListener);
    }

    @Override
    protected void onPostExecute(File result) {
        progressDialog.dismiss();
        super.onPostExecute(result);
        // On failure the result is null and the stored exception is reported instead; on success
        // the result is the same File that was given to the constructor.
        if (exception != null) {
            callback.onError(exception);
        } else {
            callback.onDownloaded(result);
        }
    }

    @Override
    protected File doInBackground(FileMetadata... params) {
        // Only the first metadata argument is downloaded; any others are ignored.
        FileMetadata metadata = params[0];
        // Opening the stream creates or truncates the target file before the download starts, and
        // try-with-resources closes it on both success and failure.
        try (FileOutputStream outputStream = new FileOutputStream(file)) {

            // Download the file.
            //noinspection deprecation
            client.files().download(metadata.getPathLower(), metadata.getRev())
                    .download(outputStream);

            return file;
        } catch (DbxException | IOException e) {
            exception = e;
        }

        return null;
    }

}
