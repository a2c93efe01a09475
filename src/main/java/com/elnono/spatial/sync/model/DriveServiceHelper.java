/*
 * Wraps Drive v3 file operations for sync. Each public method submits its work to one shared
 * single-thread executor and returns a Task, so calls from all instances run one at a time in
 * submission order. Searches go through query, which follows page tokens to the last page and
 * turns each file into a SyncRecord via toRecord. Create, update and download requests ask for the
 * same fields, so their records are filled alike. Names and ids enter query strings only through
 * quoted.
 */
package com.elnono.spatial.sync.model;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Drive v3 calls, each run on a background thread; the returned task reports on the main thread.
 * A SyncRecord holds a Drive file: title = file id, url = file name, description = MIME type,
 * updated = modified time.
 */
public class DriveServiceHelper {

    /**
     * Drive marks folders by this MIME type; searchFolder and createFolder both use it.
     */
    public static class GoogleDriveConstants {
        public static final String folderMimeType = "application/vnd.google-apps.folder";
    }

    /**
     * toRecord reads only these fields, so a field removed here would come back null in every
     * record.
     */
    private static final String FIELDS = "id, name, mimeType, modifiedTime";
    /**
     * Static, so every instance shares the one worker thread and Drive calls never overlap.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor();
    private final Drive drive;

    public DriveServiceHelper(Drive drive) {
        this.drive = drive;
    }

    private static String quoted(String value) {
        // Backslashes are escaped before quotes, so O'Brien becomes 'O\'Brien'; the other order
        // would double the backslash added for the quote. A null value throws inside the task,
        // which fails it.
        return "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    private static SyncRecord toRecord(com.google.api.services.drive.model.File file) {
        SyncRecord record = new SyncRecord();
        // The file id goes into title; updateRecord later reads it back from getTitle to name the
        // file it updates.
        record.setTitle(file.getId());
        record.setUrl(file.getName());
        record.setDescription(file.getMimeType());
        record.setUpdated(file.getModifiedTime());
        return record;
    }

    private List<SyncRecord> query(String q) throws Exception {
        List<SyncRecord> records = new ArrayList<>();
        String pageToken = null;
        // The first request has a null token and starts at the first page; the loop ends when a
        // response carries no next token.
        do {
            FileList page = drive.files().list()
                    .setQ(q)
                    .setSpaces("drive")
                    .setFields("nextPageToken, files(" + FIELDS + ")")
                    .setPageToken(pageToken)
                    .execute();
            // A page without a files list adds nothing, so no match gives an empty list, never
            // null.
            if (page.getFiles() != null) {
                for (com.google.api.services.drive.model.File file : page.getFiles()) records.add(toRecord(file));
            }
            pageToken = page.getNextPageToken();
        } while (pageToken != null);
        return records;
    }

    /** The folders with this name. */
    public Task<List<SyncRecord>> searchFolder(String name) {
        // Matches the exact name among folders not in the trash anywhere in the drive; folders
        // sharing that name each give a record.
        return Tasks.call(executor, () -> query("mimeType = " + quoted(GoogleDriveConstants.folderMimeType)
                + " and name = " + quoted(name) + " and trashed = false"));
    }

    /** What the folder with this id holds. */
    public Task<List<SyncRecord>> queryFiles(String folderId) {
        return Tasks.call(executor, () -> query(quoted(folderId) + " in parents and trashed = false"));
    }

    /** Makes a folder, in the root when parentId is null. */
    public Task<SyncRecord> createFolder(String name, String parentId) {
        return Tasks.call(executor, () -> {
            // A null parentId becomes the alias root, so the folder lands at the top of the drive.
            com.google.api.services.drive.model.File metadata = new com.google.api.services.drive.model.File()
                    .setName(name)
                    .setMimeType(GoogleDriveConstants.folderMimeType)
                    .setParents(Collections.singletonList(parentId == null ? "root" : parentId));
            return toRecord(drive.files().create(metadata).setFields(FIELDS).execute());
        });
    }

    /** The file with this name in the folder, or null. */
    public Task<SyncRecord> findRecord(String fileName, String folderId) {
        return Tasks.call(executor, () -> {
            List<SyncRecord> found = query("name = " + quoted(fileName) + " and " + quoted(folderId)
                    + " in parents and trashed = false");
            // When several files share the name, only the first in listing order is returned.
            return found.isEmpty() ? null : found.get(0);
        });
    }

    /** Uploads the file into the folder. */
    public Task<SyncRecord> createRecord(File file, String mimeType, String folderId) {
        return Tasks.call(executor, () -> {
            com.google.api.services.drive.model.File metadata = new com.google.api.services.drive.model.File()
                    .setName(file.getName())
                    .setMimeType(mimeType)
                    .setParents(Collections.singletonList(folderId));
            // Metadata and content go up in one create call, and the Drive name is the local file
            // name.
            return toRecord(drive.files().create(metadata, new FileContent(mimeType, file))
                    .setFields(FIELDS).execute());
        });
    }

    /** Replaces the content of the Drive file the record names. */
    public Task<SyncRecord> updateRecord(SyncRecord record, File file, String mimeType, String folderId) {
        // The file is found by record.getTitle(), the id toRecord stored. Only the MIME type and
        // content are sent, so the name and parents stay as they were.
        return Tasks.call(executor, () -> toRecord(drive.files()
                .update(record.getTitle(), new com.google.api.services.drive.model.File().setMimeType(mimeType),
                        new FileContent(mimeType, file))
                .setFields(FIELDS).execute()));
    }

    /** Saves the content of the Drive file with this id to target. */
    public Task<Void> downloadFile(File target, String fileId) {
        return Tasks.call(executor, () -> {
            // Opening the stream truncates target before any byte arrives, and try-with-resources
            // closes it even when the download throws.
            try (OutputStream out = new FileOutputStream(target)) {
                drive.files().get(fileId).executeMediaAndDownloadTo(out);
            }
            // Tasks.call needs a return value; null completes the Task<Void>.
            return null;
        });
    }
}
