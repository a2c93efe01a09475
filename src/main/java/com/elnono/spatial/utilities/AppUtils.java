package com.elnono.spatial.utilities;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.mtp.MtpConstants;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.elnono.spatial.MapitApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {

    /**
     * Takes a screenshot of MapView, saves it and shares it
     * @param googleMap -> GoogleMap to screenshot
     */
    public static void saveMapSnapshot(GoogleMap googleMap) {
        // GoogleMap.snapshot is asynchronous, so this method returns before any file exists.
        // Saving and sharing happen only inside the callback.
        googleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
            Bitmap bitmap;

            @Override
            public void onSnapshotReady(Bitmap snapshot) {
                bitmap = snapshot;
                try {
                    // If storage is not writable, createImageFile returns null and the stream
                    // constructor throws. The catch below prints the error and shows an error
                    // dialog, and nothing is shared.
                    File fileObject = createExternalDir(MapitApp.accessors.getMapActivity(), "/MapIt/Screenshots");
                    // createImageFile appends its own formatted timestamp, giving a name like
                    // "MapScreen_<millis>_<yyyy-MM-dd-HH-mm-ss>.png".
                    File fileImage = createImageFile(MapitApp.accessors.getMapActivity(), "MapScreen_" + System.currentTimeMillis(), "png", fileObject);
                    // Create FileOutputStream with created Map Screenshot png file
                    FileOutputStream fOutputStream =new FileOutputStream(fileImage);
                    // PNG is lossless, so Bitmap.compress ignores the quality value 90.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, fOutputStream);
                    fOutputStream.close();
                    // Offer the saved screenshot to a sharing app
                    shareImage(fileImage, MapitApp.accessors.getMapActivity());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    showMessageDialog(MapitApp.accessors.getMapActivity(), "An error has occured - snapshot not taken!");
                }
            }
        });
    }

    /**
     * Deletes a entire directory and all files contained.
     * @param fileOrDirectory
     */
    public static void deleteRecursively(File fileOrDirectory){
        try{
            // If listFiles returns null (for example, an unreadable directory), the loop throws.
            // The catch then leaves that directory undeleted.
            if (fileOrDirectory.isDirectory())
                for (File child : fileOrDirectory.listFiles())
                    deleteRecursively(child);
            // Children are deleted before their parent because File.delete fails on a non-empty
            // directory. Its boolean result is ignored.
            fileOrDirectory.delete();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Displays a pop-up dialog with a message.
     */
    public static void showMessageDialog(Context context, String message) {
        AlertDialog.Builder showDialog = new AlertDialog.Builder(context);
        showDialog.setMessage(message);
        // A null listener means OK just dismisses the dialog.
        showDialog.setPositiveButton(context.getResources().getString(android.R.string.ok),null);
        showDialog.create().show();
    }

    /**
     * Displays a pop-up dialog with Title, message and icon.
     */
    public static void showIconDialog(Context context, String message, String title, Drawable icon) {
        AlertDialog.Builder showDialog = new AlertDialog.Builder(context);
        showDialog.setMessage(message);
        showDialog.setTitle(title);
        showDialog.setIcon(icon);
        showDialog.setPositiveButton(context.getResources().getString(android.R.string.ok),null);
        showDialog.create().show();
    }


    /**
     *  Method to convert dp to pixels
     */
    public static float dpToPx(float dp, Context context){
        // Example: 16 dp at density 2.0 gives 32.0 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Create a new external storage directory
     * @param context
     * @param dir  (for example "/MapIt/Maps"
     * @return
     */
    public static File createExternalDir(Context context, String dir){
        File directory = null;
        // Returns null, and skips the MediaStore step, unless storage is mounted writable.
        if (isExternalStorageWritable()) {
            directory = new File(Environment.getExternalStorageDirectory(), dir);
            if (!directory.exists()) {
                // A mkdirs failure is only logged. The directory object is still returned and
                // registered even though it may not exist.
                if (!directory.mkdirs()) {
                    Log.e("CREATE DIRECTORY", "Problem creating folder: " + dir);
                }
            }
        }
        if (directory != null) {
            // The folder is registered on every call, even when it already existed.
            addFileToMediaStore(context, directory.getPath());
        }
        return  directory;
    }

    /**
     * Get an external storage directory, creating it if missing.
     * @param dir  (for example "/MapIt/Maps"
     * @return
     */
    public static File getExternalDir( String dir){
        // Same as createExternalDir but without the MediaStore registration. Returns null unless
        // storage is writable.
        File directory = null;
        if (isExternalStorageWritable()) {
            directory = new File(Environment.getExternalStorageDirectory(), dir);
            if (!directory.exists()) {
                if (!directory.mkdirs()) {
                    Log.e("CREATE DIRECTORY", "Problem creating folder: " + dir);
                }
            }
        }

        return  directory;
    }

    /**
     * Create a new storage directory inside the given storage item
     * @param folderName  (for example "/MapIt/Maps"
     * @param storageDirectory
     * @return  Directory File Object
     */
    public static File getStorageDir(String folderName, FileUtils.Item storageDirectory) {
        // No directory is returned when the storage item is flagged as selected
        File file = null;
        // Returns null when the item is selected. The mkdirs result is not checked, so the
        // returned directory may not exist.
        if (!storageDirectory.selected) {
            file = new File(storageDirectory.text, folderName);
            if (!file.exists()) {
                file.mkdirs();
            }
        }
        return file;
    }

    /**
     * Create a new external storage File
     * @param context
     * @param fileName
     * @param extension (For example "jpg", "jpeg", "png". "mbtiles", "pdf", "tiff", "shp")
     * @param directory (File Object)
     * @return File
     * @throws IOException
     */
    public static File createImageFile(Context context, String fileName, String extension, File directory) throws IOException {
        if (isExternalStorageWritable()) {
            // Example: ("Map", "png") gives "Map_yyyy-MM-dd-HH-mm-ss.png" inside the given
            // directory.
            String imageFileName = fileName + "_" + formatTimestamp(System.currentTimeMillis()) + "." + extension;
            File fileName2 = new File(directory, imageFileName);
            // Writing zero bytes creates the file, or truncates an existing one, so it exists on
            // disk before the media scan.
            FileOutputStream chkFile = new FileOutputStream(fileName2);
            chkFile.write("".getBytes());
            chkFile.close();
            scanMediaFile(fileName2, context);
            return fileName2;
        }
        // Returns null without touching the disk when storage is not mounted writable.
        return  null;
    }


    /**
     * Method to convert timestamp to yyyy-MM-dd-HH-mm-ss format
     * @param timestamp
     * @return String
     */
    public static String formatTimestamp(long timestamp){
        // Timestamps at or below this threshold give "Unknown". The date is formatted in the
        // device's default time zone. A new SimpleDateFormat per call avoids sharing that
        // non-thread-safe class.
        if (timestamp > 946734841000L) {
            Date date = new java.util.Date(timestamp);
            SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.UK);
            return sdf.format(date);
        }

        return "Unknown";
    }


    /**
     * Method to convert milliseconds to Date Object
     * @param ms
     * @return
     */
    public static Date timestampToDate(long ms){
        // Uses the same threshold as formatTimestamp and returns null at or below it.
        return (ms > 946734841000L) ? new Date(ms) : null;
    }


    /**
     * Parse string to extract file extension
     * @param path
     * @return String File Extension
     */
    public static String getFileExtension(String path) {

        if (path == null) {
            return null;
        }

        // Strip the directory part of the path
        String fileName = path.substring(path.lastIndexOf("/") + 1);

        // The extension starts at the first dot after any backslash, so "archive.tar.gz" gives
        // "tar.gz" and ".hidden" gives "hidden". A name with no dot gives "".
        int iExt = fileName.indexOf('.', fileName.lastIndexOf('\\') + 1);
        String ext = (iExt == -1 ? "" : fileName.substring(iExt + 1));

        return ext;
    }


    /**
     * Loop though a directory path and store results in an array list
     * @param storageDir
     * @param fileType (104 for MBTiles files, 106 for georeferenced images)
     * @return
     */
    public static ArrayList<File> listMapFiles(FileUtils.Item storageDir, int fileType) {
        // Store files in an array
        ArrayList<File> mapFiles = new ArrayList<>();
        // try to get the files stored in internal storage if available
        try {
            if (storageDir != null) {
                // When the storage item is selected, this directory is null. listFiles then
                // throws, the catch skips the whole internal scan, and only external files are
                // collected.
                File directory = AppUtils.getStorageDir(MapitApp.accessors.getOfflineMapsDir(), storageDir);
                File[] list = directory.listFiles();
                if (list != null) {
                    if (list.length > 0) {
                        for (int i = 0; i < list.length; i++) {
                            // Matching is a case-sensitive suffix test without the dot.
                            // "a.MBTILES" is skipped, while a name merely ending in "mbtiles" is
                            // kept. Any other fileType collects nothing.
                            if (fileType == 104) {
                                if (list[i].getName().endsWith("mbtiles")) {
                                    mapFiles.add(list[i]);
                                }
                            }
                            if (fileType == 106) {
                                if (list[i].getName().endsWith("tiff") || list[i].getName().endsWith("tif") || list[i].getName().endsWith("jpg") || list[i].getName().endsWith("jp2") || list[i].getName().endsWith("jpeg")) {
                                    mapFiles.add(list[i]);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // get any files on the external storage
        if (AppUtils.isExternalStorageReadable()) {
            File directory = AppUtils.getExternalDir(MapitApp.accessors.getOfflineMapsDir());
            File[] list = (directory != null) ? directory.listFiles() : null;
            if (list != null) {
                if (list.length > 0) {
                    for (int i = 0; i < list.length; i++) {
                        if (fileType == 104) {
                            if (list[i].getName().endsWith("mbtiles")) {
                                mapFiles.add(list[i]);
                            }
                        }
                        if (fileType == 106) {
                            if (fileType == 106) {
                                if (list[i].getName().endsWith("tiff") || list[i].getName().endsWith("tif") || list[i].getName().endsWith("jpg") || list[i].getName().endsWith("jp2") || list[i].getName().endsWith("jpeg")) {
                                    mapFiles.add(list[i]);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Returns null, not an empty list, when nothing matched in either location. Callers must
        // check for null.
        return (mapFiles.size() > 0) ? mapFiles : null;
    }


    /**
     * Configure the soft keyboard so that it is always hidden when the window gets focus
     * @param activity
     */
    public static void configureSoftInput(Activity activity) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }


    /* Checks if external storage is available to at least read */
    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        // A read-only mount counts as readable here but not as writable.
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }


    /* Checks if external storage is available for read/write */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Check to see if connected to Internet
     * @param context
     * @return
     */
    public static boolean isNetworkConnected(Context context) {
        // Unlike hasInternetConnection, this assumes the ConnectivityManager is not null.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // test for connection
        if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected()) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Check to see if device can access to Internet
     * @param context
     * @return true if connected to Internet, else false
     */
    public static boolean hasInternetConnection(Context context) {
        boolean hasInternet = false;
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            // From M only the transport type is checked. Cellular, Wi-Fi or Ethernet counts as
            // connected; any other transport returns false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
                if (capabilities != null) {
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        Log.i("Internet", "NetworkCapabilities.TRANSPORT_CELLULAR");
                        hasInternet =  true;
                    } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        Log.i("Internet", "NetworkCapabilities.TRANSPORT_WIFI");
                        hasInternet = true;
                    } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                        Log.i("Internet", "NetworkCapabilities.TRANSPORT_ETHERNET");
                        hasInternet = true;
                    }
                }
            } else {
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                // Before M, a network that is still connecting also counts as connected.
                hasInternet = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
            }
        }
        return hasInternet;
    }

    // Registers a folder or file path with the android media store so that it becomes visible
    // in the android file explorer system.
    public static void addFileToMediaStore(Context context, String path) {
        try {
            Uri contentUri = MediaStore.Files.getContentUri("external");
            ContentValues values = new ContentValues();
            values.put(MediaStore.Files.FileColumns.DATA, path);
            // FORMAT_ASSOCIATION marks the entry as a folder. DATE_MODIFIED is stored in seconds,
            // so the milliseconds are divided by 1000.
            values.put(MediaStore.Files.FileColumns.FORMAT, MtpConstants.FORMAT_ASSOCIATION);
            values.put(MediaStore.Files.FileColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
            // Any exception from the insert is only printed.
            context.getContentResolver().insert(contentUri, values);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Scans a "File" on the Android media store.
     * @param file
     * @param context
     */
    public static void scanMediaFile(File file, Context context) {
        // Tell android media Scanner to scan file in order to actually display the file
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Only KITKAT up to but excluding M takes this branch, sending a scan broadcast and
            // running MediaIndexer.
            try {
                String uri = "file://" +  file.getAbsolutePath();
                Uri contentUri = Uri.parse(uri);
                Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
                scanFileIntent.setData(contentUri);
                context.sendBroadcast(scanFileIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // The parent path is canonicalised and lowercased before indexing. A file with no
                // parent throws here and is caught.
                String m_curMediaPath =  file.getParentFile().getCanonicalPath().toLowerCase();
                File fileList = new File(m_curMediaPath);
                // create instance of MediaIndexer class
                MediaIndexer m_indexer = new MediaIndexer(context.getApplicationContext());
                m_indexer.indexDirectory(fileList.getCanonicalFile());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // Below KITKAT the whole external storage is re-announced as mounted, not just this
            // file.
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // From M the file is scanned directly, and a scan broadcast is also sent.
                MediaScannerConnection.scanFile(context, new String[]{file.getPath()}, null, null);
                Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // From Android N the URI comes from FileProvider with authority
                    // "<package>.provider". That must match the manifest provider, and the file
                    // must lie in its configured paths. Otherwise getUriForFile throws
                    // IllegalArgumentException, which is caught below.
                    Uri uri2 = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
                    scanIntent.setData(uri2);
                } else {
                    Uri contentUri = Uri.fromFile(file);
                    scanIntent.setData(contentUri);
                }
                context.sendBroadcast(scanIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Share the selected image
     */
    public static void shareImage(File f, Context context) {

        if (f != null) {
            Uri imageUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                imageUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", f);
            } else {
                // Create the Uri from the media store (from Android 10 the store refuses a _data path)
                ContentValues content = new ContentValues(2);
                content.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                content.put(MediaStore.Images.Media.DATA, f.getAbsolutePath());
                imageUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, content);
            }


            // Create the sharing intent
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("image/png");
            sharingIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            // The caller in this file passes an Activity. A non-Activity context would need
            // FLAG_ACTIVITY_NEW_TASK to start the chooser.
            context.startActivity(Intent.createChooser(sharingIntent, "Share Image"));
        } else {
            // A null file reports the error on the map activity, not on the context passed in.
            showMessageDialog(MapitApp.accessors.getMapActivity(), "An error has occured - snapshot not taken!");
        }

    }

    /**
     * Extract bounding box values from JSON and return LatLngBounds
     * @param json
     * @return LatLngBounds Object
     */
    public static LatLngBounds parseBoundingBox(String json) {
        if (json != null) {
            try {
                // Expects an array whose first object has "boundingbox": four numeric strings
                // ordered lat1, lat2, lng1, lng2. For example, ["51.2","51.7","-0.5","0.3"] gives
                // south-west (51.2,-0.5) and north-east (51.7,0.3). An empty array throws
                // JSONException and the method returns null. A non-numeric string throws
                // NumberFormatException, which is not caught.
                JSONArray menuArray = new JSONArray(json);
                JSONObject menuItem = menuArray.getJSONObject(0);
                JSONArray boundingBoxCoordinates = menuItem.getJSONArray("boundingbox");
                double lat1 = Double.parseDouble(boundingBoxCoordinates.getString(0).toString());
                double lat2 = Double.parseDouble(boundingBoxCoordinates.getString(1).toString());
                double lng1 = Double.parseDouble(boundingBoxCoordinates.getString(2).toString());
                double lng2 = Double.parseDouble(boundingBoxCoordinates.getString(3).toString());
                LatLng southWest = new LatLng(lat1, lng1);
                LatLng northEast = new LatLng(lat2, lng2);
                // The builder takes the extremes of both points, so swapped latitudes still give a
                // valid box.
                LatLngBounds.Builder boundingBuilder = new LatLngBounds.Builder();
                boundingBuilder.include(southWest);
                boundingBuilder.include(northEast);
                return boundingBuilder.build();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Reads a File into a String
     * @param path
     * @return
     * @throws IOException
     */
    public static String readFileToString(String path) throws IOException {
        BufferedReader reader = null;
        StringBuffer contents = new StringBuffer();
        try {
            // FileReader decodes with the platform default charset. The file is read in 1024-char
            // chunks.
            reader = new BufferedReader(new FileReader(path));
            char[] buf = new char[1024];
            int numRead = 0;
            while ((numRead = reader.read(buf)) != -1) {
                String readData = String.valueOf(buf, 0, numRead);
                contents.append(readData);
            }
        } catch (IOException e) {
            // The exception is rethrown to the caller. The finally block still closes the reader.
            throw e;
        }
        finally {
            if (reader != null)
                reader.close();
        }
        return contents.toString();
    }
}
