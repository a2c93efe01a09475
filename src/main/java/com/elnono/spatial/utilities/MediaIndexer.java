package com.elnono.spatial.utilities;

import android.content.Context;

import java.io.File;

/**
 * Registers the files of a folder in the MediaStore, so that gallery and file apps list them.
 */
public class MediaIndexer {

    private final Context context;

    public MediaIndexer(Context context) {
        this.context = context;
    }

    public void indexDirectory(File directory) {
        File[] files = directory.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isFile()) MapUtils.Companion.addToMediaStore(context, file.getAbsolutePath());
        }
    }
}
