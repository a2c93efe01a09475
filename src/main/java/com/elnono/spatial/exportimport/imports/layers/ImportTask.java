/*
 * Runs a feature import off the UI thread behind a horizontal progress dialog. onPreExecute
 * creates and shows the dialog, sized to the collection's feature count. doInBackground picks an
 * importer by the attribute flag, and onPostExecute turns the returned count or code into a toast
 * before closing the dialog. onProgressUpdate and onPostExecute both use the dialog, so they rely
 * on onPreExecute having run first, which AsyncTask's execute ensures.
 */
package com.elnono.spatial.exportimport.imports.layers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.elnono.spatial.R;
import com.elnono.spatial.geo.models.LayerInfo;
import com.elnono.spatial.session.MapEventHub;

import mil.nga.sf.geojson.FeatureCollection;

public class ImportTask extends AsyncTask<Void, Integer, Integer> {

    private Context context;
    private ProgressDialog progressDialog;
    private int resultCount = 0;
    private LayerInfo layer;
    private boolean withAttributes = false;
    /**
     * The empty collection is only a default; the constructor always replaces it with the caller's
     * collection.
     */
    private FeatureCollection features = new FeatureCollection();

    public ImportTask(Activity context, LayerInfo layer, boolean withAttributes, final FeatureCollection features) {
        this.context = context;
        this.layer = layer;
        this.withAttributes = withAttributes;
        this.features = features;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // With attributes, the GeoJSON importer is used, otherwise FeatureImporter. Both receive
        // this task and the target layer and return a count or a negative code.
        if (withAttributes) {
            resultCount = GeoJsonImporter.INSTANCE.importFeatures(features, this, layer);
        } else {
            resultCount = FeatureImporter.INSTANCE.importLayer(features, this, layer);
        }
        return resultCount;
    }

    @Override
    protected void onPostExecute(Integer result) {
        // A positive result fills {0} with the imported count and {1} with the layer's table name.
        // For an attribute import it also asks MapEventHub to switch to that layer.
        if (result > 0) {
            String summary = context.getResources().getString(R.string.txt_imported_info);
            summary = summary.replace("{0}", Integer.toString(resultCount));
            if (!withAttributes) {
                summary = summary.replace("{1}", layer.getTableName());
            } else {
                summary = summary.replace("{1}", layer.getTableName());
                MapEventHub.accessor.getInstance().changeLayer(layer.getTableName());
            }
            Toast.makeText(context, summary ,Toast.LENGTH_LONG).show();
        }

        // Zero shows the "import null" message with its {0} placeholder blanked.
        if (result == 0) {
            String summary = context.getString(R.string.importNull);
            summary = summary.replace("{0}", "");
            Toast.makeText(context, summary, Toast.LENGTH_LONG).show();
        }

        // -1 shows the general import error and -2 the CRS error. Any other negative value shows
        // no toast, but the dialog is still closed.
        if (result == -1) {
            Toast.makeText(context, R.string.importError, Toast.LENGTH_SHORT).show();
        }

        if (result == -2) {
            Toast.makeText(context, R.string.importErrorCRS, Toast.LENGTH_SHORT).show();
        }

        progressDialog.cancel();

    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Only updates carrying exactly two values are applied, as current progress then total.
        // The maximum is reset on each update, so an importer may change the total mid-run.
        if (values.length == 2) {
            progressDialog.setProgress(values[0]);
            progressDialog.setMax(values[1]);
        }
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(context.getResources().getText(R.string.txt_import_file));
        progressDialog.setMessage(context.getResources().getText(R.string.txt_processing_sum));
        // The initial maximum is the number of features passed to the constructor.
        progressDialog.setMax(features.numFeatures());
        progressDialog.show();

    }
}
