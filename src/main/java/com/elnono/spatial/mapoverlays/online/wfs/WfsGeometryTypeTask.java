/*
 * Finds a WFS layer's geometry type by fetching one feature as JSON on a background thread, then
 * passes the code to AddWFSService.saveSelectedLayer. The codes are 0 for point, 1 for line and 2
 * for polygon. Any failure of the request or of parsing leaves -1, which is passed on as well.
 */
package com.elnono.spatial.mapoverlays.online.wfs;

import android.os.AsyncTask;

import com.elnono.spatial.geo.WFS.WFSLayerInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class WfsGeometryTypeTask extends AsyncTask<String, Void, Integer> {
	private WFSLayerInfo layer;
	private AddWFSService activity;

	public WfsGeometryTypeTask(AddWFSService theActivity, WFSLayerInfo theLayer) {
		layer = theLayer;
		activity = theActivity;

	}//end

	@Override
	protected Integer doInBackground(String... urls) {

		// -1 remains when anything fails, including an empty features array, where get(0) throws a
		// JSONException.
		Integer result = -1;
		HttpURLConnection connection = null;
		BufferedReader br = null;

		try {

			// Asks for a single feature in JSON, using the layer's version and type name.
			String requestUrl = layer.getUrl() +
					"?SERVICE=WFS" +
					"&REQUEST=GetFeature" +
					"&COUNT=1" +
					"&OutputFormat=json" +
					"&VERSION=" + layer.getVersion() +
					"&typeName=" + layer.getTypeName();

			URL url = new URL(requestUrl);

			connection = (HttpURLConnection) url.openConnection();

			connection.setDoOutput(false);

			// This call sends the request. For an error status, getInputStream then throws, and
			// the catch leaves -1.
			connection.getResponseCode();

			br = new BufferedReader(new InputStreamReader(connection.getInputStream()));

			StringBuffer sb = new StringBuffer();
			String line = "";
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}

			br.close();

			String response = sb.toString();

			JSONObject objFeatures = new JSONObject(response);

			JSONArray arrayItems = (JSONArray) objFeatures.getJSONArray("features");

			JSONObject objFetaure = (JSONObject) arrayItems.get(0);

			JSONObject objGeometry = objFetaure.getJSONObject("geometry");

			String theType = objGeometry.getString("type");

			// The type is matched by substring, and later checks override earlier ones. MultiPoint
			// gives 0, MultiLineString gives 1 and MultiPolygon gives 2. Other types, such as
			// GeometryCollection, stay -1.
			if (theType.contains("Point")) {
				result = 0;
			}

			if (theType.contains("LineString")) {
				result = 1;
			}//end if

			if (theType.contains("Polygon")) {
				result = 2;
			}//end

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
		return result;
	}//end

	@Override
	protected void onPostExecute(Integer result) {
		// Runs on the main thread. It always calls saveSelectedLayer, even with -1, so the
		// activity stores the layer with that code and closes.
		activity.saveSelectedLayer(result);
	}
}//end
