/*
 * Extracts a zip archive into a directory, and packs a list of files into a new archive, both
 * through 1024-byte buffers. unzip recreates the entry tree under the target, skips entries whose
 * canonical path falls outside it, and logs any failure rather than throwing it. zip stores each
 * file flat under its base name, stops adding files at the first failure, and still returns the
 * archive name.
 */
package com.elnono.nativebridge;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
    private static int BUFFER_SIZE = 1024;

    public static void unzip(String zipFile, String targetDirectory) {
        ZipInputStream zis = null;
        try {
            int size;
            byte[] buffer = new byte[BUFFER_SIZE];
            try {
                // The slash lets entry names be appended directly, e.g. "/data/x" and "a.shp" give
                // "/data/x/a.shp".
                if (!targetDirectory.endsWith("/")) {
                    targetDirectory += "/";
                }
                File tdir = new File(targetDirectory);
                if (!tdir.isDirectory()) {
                    tdir.mkdirs();
                }
                zis = new ZipInputStream(new BufferedInputStream(new
                        FileInputStream(zipFile), BUFFER_SIZE));
                // The trailing separator stops a sibling such as "/data/x2" from passing a prefix
                // check against "/data/x".
                String targetCanonical = tdir.getCanonicalPath() + File.separator;
                ZipEntry ze;
                while ((ze = zis.getNextEntry()) != null) {
                    // An entry named "../a.shp" resolves above the target and is skipped by the
                    // check below.
                    String path = targetDirectory + ze.getName();
                    File unzipFile = new File(path);
                    // skip entries that would end up outside the target directory
                    if (!unzipFile.getCanonicalPath().startsWith(targetCanonical)) {
                        continue;
                    }
                    if (ze.isDirectory()) {
                        if (!unzipFile.isDirectory()) {
                            unzipFile.mkdirs();
                        }
                    } else {
                        // check for and create parent directories if they don't exist
                        File parentDir = unzipFile.getParentFile();
                        if ( null != parentDir ) {
                            if ( !parentDir.isDirectory() ) {
                                parentDir.mkdirs();
                            }
                        }
                        // false truncates and overwrites an existing file of the same name.
                        FileOutputStream fout = new FileOutputStream(unzipFile,
                                false);
                        BufferedOutputStream fout_buffer = new
                                BufferedOutputStream( fout, BUFFER_SIZE );
                        try {
                            while ( (size = zis.read(buffer, 0, BUFFER_SIZE )) != -1 ) {
                                fout_buffer.write(buffer, 0, size);
                            }
                            zis.closeEntry();
                        }
                        finally {
                            // Closing in finally releases the file even when reading fails; the
                            // exception then reaches the outer catch, and the remaining entries
                            // are not extracted.
                            fout_buffer.flush();
                            fout_buffer.close();
                        }
                    }
                }
            }
            finally {
                // zis is still null when opening the archive file failed.
                if (zis != null) {
                    zis.close();
                }
            }
        }
        catch(Exception e) {
            // The caller gets no signal; only the log shows the failure.
            Log.e("Zip Utils","Unzip exception", e);
        }
    }

    /**
     * Throws IOException only when the output file cannot be created or closed; a failure while
     * adding a file is printed and ends the loop, and the partly written archive is still closed
     * and its name returned.
     */
    public static String zip(String[] _files, String zipFileName) throws IOException {
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                new FileOutputStream(zipFileName)));
        try {
            byte[] data = new byte[BUFFER_SIZE];
            for (int i = 0; i < _files.length; i++) {
                FileInputStream fi = new FileInputStream(_files[i]);
                BufferedInputStream origin = new BufferedInputStream(fi,
                        BUFFER_SIZE);
                try {
                    // Only the part after the last '/' is kept, e.g. "/sd/maps/roads.shp" becomes
                    // "roads.shp", so two inputs with the same base name make putNextEntry throw
                    // and stop the loop.
                    ZipEntry entry = new
                            ZipEntry(_files[i].substring(_files[i].lastIndexOf("/") + 1));
                    // putNextEntry also closes the previous entry, so no explicit closeEntry is
                    // needed.
                    out.putNextEntry(entry);
                    int count;
                    while ((count = origin.read(data, 0,
                            BUFFER_SIZE)) != -1) {
                        out.write(data, 0, count);
                    }
                } finally {
                    origin.close();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            // Closing writes the archive's central directory, and an IOException thrown here
            // propagates to the caller.
            out.close();
        }
        return zipFileName;
    }
}
