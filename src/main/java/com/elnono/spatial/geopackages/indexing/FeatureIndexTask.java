package com.elnono.spatial.geopackages.indexing;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.elnono.spatial.R;
import com.elnono.spatial.geopackages.GeoPackageStore;

import mil.nga.geopackage.BoundingBox;
import mil.nga.geopackage.GeoPackage;
import mil.nga.geopackage.contents.Contents;
import mil.nga.geopackage.contents.ContentsDao;
import mil.nga.geopackage.extension.nga.index.FeatureTableIndex;
import mil.nga.geopackage.features.user.FeatureCursor;
import mil.nga.geopackage.features.user.FeatureDao;
import mil.nga.geopackage.features.user.FeatureRow;
import mil.nga.geopackage.geom.GeoPackageGeometryData;
import mil.nga.geopackage.io.GeoPackageProgress;
import mil.nga.sf.Geometry;
import mil.nga.sf.GeometryEnvelope;
import mil.nga.sf.util.GeometryEnvelopeBuilder;

/**
 * Index task to perform a feature table index in the background
 *
 */
public class FeatureIndexTask extends AsyncTask<String, Integer, String> implements GeoPackageProgress {

    /**
     * Progress Dialog
     */
    private ProgressDialog dialog;

    /**
     * Listener to be called when indexing is complete
     */
    private IndexListener listener;

    /**
     * Activity
     */
    private Activity activity;

    /**
     * GeoPackage
     */
    private GeoPackage geoPackage;

    /***
     * Feature Table Index
     */
    private FeatureTableIndex featureTableIndex;

    /**
     * Feature Dao
     */
    private FeatureDao featureDao;

    /**
     * Max progress
     */
    private Integer max = null;

    /**
     * Progress counter
     */
    private int progress = 0;

    /**
     * Start indexing the features of a table with a progress dialog
     *
     * @param sourceActivity activity
     * @param indexListener  index listener
     * @param geoPackage     database
     * @param tableName      table name
     */
    public static void startIndexing(Activity sourceActivity, IndexListener indexListener,
                                     GeoPackage geoPackage, String tableName) {

        FeatureDao featureDao = geoPackage.getFeatureDao(tableName);

        // Create the index
        FeatureTableIndex featureTableIndex = new FeatureTableIndex(geoPackage, featureDao);

        // The dialog
        ProgressDialog dialog = new ProgressDialog(sourceActivity);

        // The task
        final FeatureIndexTask task = new FeatureIndexTask(sourceActivity, indexListener, dialog, geoPackage, featureTableIndex,
                featureDao);

        // Get a count of the features to index
        int featureCount = featureDao.count();
        // Stored as the expected row count; doInBackground returns an error message if the index
        // covers fewer rows.
        task.setMax(featureCount);

        // Set the progress on the index
        featureTableIndex.setProgress(task);

        // Prepare the dialog
        dialog.setMessage(sourceActivity.getString(R.string.geopackage_table_index_features_index_title)
                + ": " + geoPackage.getName() + " - " + tableName);
        // Back and outside touches do not dismiss the dialog, so the negative button is the only
        // way to cancel.
        dialog.setCancelable(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setIndeterminate(false);
        dialog.setMax(featureCount);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, sourceActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // After this isActive returns false, and the result goes to onCancelled instead of
                // onPostExecute.
                task.cancel(true);
            }
        });

        // Display the dialog and start the task
        task.execute();

    }

    /**
     * Constructor
     *
     * @param activity         activity
     * @param indexListener        index listener
     * @param dialog           progress dialog
     * @param geoPackage       GeoPackage
     * @param featureTableIndex feature index
     * @param featureDao       feature dao
     */
    public FeatureIndexTask(Activity activity, IndexListener indexListener, ProgressDialog dialog,
                            GeoPackage geoPackage, FeatureTableIndex featureTableIndex, FeatureDao featureDao) {
        this.activity = activity;
        this.listener = indexListener;
        this.dialog = dialog;
        this.geoPackage = geoPackage;
        this.featureTableIndex = featureTableIndex;
        this.featureDao = featureDao;
    }

    @Override
    protected String doInBackground(String... values) {

        // Returns null on success; any exception becomes its toString as the error message.
        try {
            FeatureCursor featureDaoCursor = featureDao.queryForAll();

            ContentsDao contentsDao = geoPackage.getContentsDao();
            BoundingBox bbox = null;
            // The first row seeds bbox and the loop resumes at the second row, so 10 rows end with
            // count 9. An empty table leaves bbox null. Rows without geometry are passed over, and
            // the first row with one seeds bbox.
            if (featureDaoCursor.moveToNext() && featureDaoCursor.getGeometry() != null) {
                GeometryEnvelope envelope = GeometryEnvelopeBuilder.buildEnvelope(featureDaoCursor.getGeometry().getGeometry());
                bbox = new BoundingBox(envelope);
            }

            activity.runOnUiThread(() -> dialog.setMessage(activity.getString(R.string.updating_layer_metadata)
                    + ": " + geoPackage.getName() + " - " + featureDao.getTableName()));
            int count = 0;
            while (featureDaoCursor.moveToNext()) {
                FeatureRow row = featureDaoCursor.getRow();
                GeoPackageGeometryData geomData = row.getGeometry();
                Geometry geom = geomData != null ? geomData.getGeometry() : null;
                bbox = bbox == null && geom != null ? new BoundingBox(GeometryEnvelopeBuilder.buildEnvelope(geom))
                        : GeoPackageStore.unionBoundingBox(geom, bbox);
                onProgressUpdate(++count);
            }
            Contents contents = featureDao.getGeometryColumns().getContents();
            // bbox is null here when the table has no rows.
            contents.setBoundingBox(bbox);
            contentsDao.update(contents);
            if (featureDaoCursor != null) {
                featureDaoCursor.close();
            }


            activity.runOnUiThread(() -> dialog.setMessage(activity.getString(R.string.updating_layer_indicies)
                    + ": " + geoPackage.getName() + " - " + featureDao.getTableName()));
            // true forces the index to be rebuilt even if one already exists.
            int indexed = featureTableIndex.index(true);
            // max comes from featureDao.count() taken before the task started.
            if (indexed < max) {
                return "Fewer features were indexed than expected. Expected: " + max + ", Actual: " + indexed;
            }

            // onPostExecute closes the index again for every result, including the early return
            // above.
            featureTableIndex.close();
        } catch (Exception e) {
            return e.toString();
        }
        return null;
    }

    @Override
    public void addProgress(int number) {
        progress += number;
        publishProgress(progress);
    }

    @Override
    public void setMax(int max) {
        this.max = max;
    }

    @Override
    public boolean cleanupOnCancel() {
        return false;
    }

    @Override
    protected void onCancelled(String errorMessage) {
        dialog.dismiss();
        if (listener != null) {
            listener.onIndexCancelled(errorMessage);
        }
    }

    @Override
    protected void onPostExecute(String errorMessage) {
        featureTableIndex.close();
        dialog.dismiss();
        if (listener != null) {
            listener.onIndexFinished(errorMessage);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        dialog.setProgress(values[0]);
    }

    @Override
    public boolean isActive() {
        return !isCancelled();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        dialog.show();
    }
}
