/*
 * Lists the entries of one remote folder on a background thread and hands either the listing or
 * the failure to a callback on the UI thread. A progress dialog is shown only when the caller asks
 * for one, and cancelling it cancels the task. After a cancel, AsyncTask skips onPostExecute, so
 * the callback is not called. doInBackground stores any failure in a field and returns null, and
 * onPostExecute checks that field before reporting the listing.
 */
package com.elnono.spatial.dropbox;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderResult;
import com.elnono.spatial.R;

public class ListFolderTask extends AsyncTask<String, Void, ListFolderResult> {

    public interface ListFolderCallback {
        void onListed(ListFolderResult result);

        void onError(Exception e);
    }

    private ProgressDialog progressDialog;

    private final DbxClientV2 client;
    private final ListFolderCallback callback;
    private Exception exception;
    private Context context;
    /**
     * Boxed Boolean: the constructor overwrites this default, and onPreExecute unboxes it, so the
     * caller has to pass a non-null value.
     */
    private Boolean showProgress = true;
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface i) {
            ListFolderTask.this.cancel(true);
        }
    };

    public ListFolderTask(Context context,
                          DbxClientV2 dbxClient, ListFolderCallback callback, Boolean showProgress) {
        this.context = context;
        this.client = dbxClient;
        this.callback = callback;
        this.showProgress = showProgress;
    }

    @Override
    protected void onPreExecute() {
        if (showProgress) {
            progressDialog = ProgressDialog.show(context,
                    context.getString(R.string.remote_operation),
                    context.getString(R.string.importDropBoxLoading),
                    true);
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(cancelListener);
        }
    }

    @Override
    protected ListFolderResult doInBackground(String... params) {
        try {
            // Only the first page of entries is fetched; the result's cursor is handed on to the
            // caller as it is.
            return client.files().listFolder(params[0]);
        } catch (DbxException e) {
            exception = e;
        }

        return null;
    }

    @Override
    protected void onPostExecute(ListFolderResult result) {
        super.onPostExecute(result);
        // The dialog exists only when showProgress was true, which is why it is checked for null.
        if (progressDialog != null)
            progressDialog.dismiss();

        if (exception != null) {
            callback.onError(exception);
        } else {
            callback.onListed(result);
        }
    }

}
