package com.elnono.spatial.utilities;

import android.content.Context;

import java.io.File;

/** Adds every file under a directory to the media store, so galleries and file pickers list them. */
public class MediaIndexer {
    private final Context context;

    public MediaIndexer(Context context) {
        this.context = context;
    }

    public void indexDirectory(File directory) {
        File[] files = directory.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) indexDirectory(file);
            else MapUtils2.Companion.addToMediaStore(context, file.getPath());
        }
    }
}
