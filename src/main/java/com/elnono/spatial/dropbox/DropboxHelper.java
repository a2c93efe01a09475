/*
 * Makes sure the shared client exists, then starts one background task per call to download, list
 * a folder or upload, each bound to the context given here. Results reach the caller only through
 * the callback each method takes, never as a return value.
 */
package com.elnono.spatial.dropbox;

import android.content.Context;

import com.dropbox.core.v2.files.FileMetadata;

import java.io.File;

public class DropboxHelper {

    private Context context;
    public DropboxHelper(Context context, String accessToken){
        this.context = context;
        initClient(accessToken);
    }

    private void initClient(String accessToken){
        DropboxClient.initClient(accessToken);
    }

    public void downloadFile(DownloadFileTask.DownloadCallback callback, File file, FileMetadata selectedFile)
    {
        new DownloadFileTask(context,
                DropboxClient.getClient(),
                callback, file)
                .execute(selectedFile);
    }

    public void listFolder(String dbxFolderName, ListFolderTask.ListFolderCallback callback, boolean showProgress){
        // A null folder becomes the empty string, which is the path the Dropbox API uses for the
        // root folder.
        if (dbxFolderName == null)
            dbxFolderName = "";

        new ListFolderTask(context,
                DropboxClient.getClient(),
                callback, showProgress)
                .execute(dbxFolderName);
    }

    /**
     * Upload a file to a folder on dropbox
     * @param filename The file to export
     * @param dbxFolderName The destination folder
     * @param callback The export callback listener
     */
    public void uploadFile(String filename, String dbxFolderName, UploadFileTask.UploadCallback callback) {
        // The same null-to-empty rule applies here; UploadFileTask joins the folder and the file
        // name with "/", so an empty folder uploads to "/name".
        if (dbxFolderName == null)
            dbxFolderName = "";

        new UploadFileTask(context,
                DropboxClient.getClient(),
                callback)
                .execute(filename, dbxFolderName);
    }
}
