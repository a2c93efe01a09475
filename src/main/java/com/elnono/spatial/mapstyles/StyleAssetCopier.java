/*
 * Copies six bundled map style JSON assets, each named gstyle- plus a style name plus .json, into
 * the given cache directory on a background thread, overwriting files of the same name. The task
 * parameters are ignored. It returns false on the first failure, leaving earlier copies in place,
 * and true when all six are written.
 */
package com.elnono.spatial.mapstyles;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class StyleAssetCopier extends AsyncTask<String, Integer, Boolean> {

    private Context ctx;
    private File cacheDir = null;

    public StyleAssetCopier(Context context, File cacheDir) {
        this.ctx = context;
        this.cacheDir = cacheDir;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        try {
            String[] styles = {"aubergine", "dark", "night", "retro", "silver", "standard"};
            for (String style : styles) {
                String fileName = "gstyle-"+style+".json";
                InputStream inputStream = ctx.getAssets().open(fileName);
                try {
                    File outFile = new File(cacheDir.getAbsolutePath()+"/"+fileName);

                    OutputStream output = new FileOutputStream(outFile);
                    try {
                        byte[] buffer = new byte[1024];
                        int read;
                        // Copies in 1 KB chunks until read returns -1 at end of stream.
                        while ((read = inputStream.read(buffer)) > 0) {
                            output.write(buffer, 0, read);
                        }
                    } finally {
                        // The nested finally blocks close the output, then the input, even when a
                        // read or write fails.
                        output.close();
                    }
                } finally {
                    inputStream.close();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
