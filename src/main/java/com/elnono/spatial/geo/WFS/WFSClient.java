/*
 * Fetches the features of one WFS layer as GeoJSON. fetchFeatures rebuilds the layer's URL piece
 * by piece with Uri.Builder and adds GetFeature parameters that depend on the WFS version, plus a
 * latitude-first bounding box. It then sends a GET request, with basic authentication when
 * credentials are set, and readStream turns the body into a string that is parsed as JSON. A
 * malformed URL or a failed request returns an empty JSONObject, as does a call without bounds.
 */
package com.elnono.spatial.geo.WFS;

import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.maps.model.LatLngBounds;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WFSClient {
    /**
     * Reads UTF-8 text in 1024-character chunks until read reports -1 at end of stream; any
     * exception is logged and null is returned.
     */
    private String readStream(InputStream inputStream) {
        try {
            char[] buffer = new char[1024];
            StringBuilder out = new StringBuilder();
            Reader in = new InputStreamReader(inputStream, "UTF-8");
            for (int numRead;(numRead = in.read(buffer,0,buffer.length)) >=0;){
                out.append(buffer,0,numRead);
            }
            return out.toString();
        } catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }
    public JSONObject fetchFeatures(WFSLayerInfo layerInfo, Map<String,String>httpMessage,LatLngBounds bounds){
        URI requestUrl;
        try {
            Uri.Builder builder = new Uri.Builder();
            String[] segments = layerInfo.getUrl().split("://");
            if (segments.length > 1) {
                builder.scheme(segments[0]);
                segments = segments[1].split("\\?");
                String[] pathParts = segments[0].split("/");
                // encoded as given, so a "host:port" authority keeps its colon
                builder.encodedAuthority(pathParts[0]);
                if (pathParts.length > 1) {
                    for (int i = 1; i < pathParts.length; i++)
                        builder.appendPath(Uri.decode(pathParts[i]));
                }
                if (segments.length > 1) {
                    pathParts = segments[1].split("&");
                    for (int i = 0; i < pathParts.length; i++) {
                        // A pair without "=" or with an empty value splits into one element and is
                        // dropped; for "a=b=c" only "b" is kept as the value of "a".
                        segments = pathParts[i].split("=");
                        if (segments.length > 1) {
                            builder.appendQueryParameter(Uri.decode(segments[0]), Uri.decode(segments[1]));
                        }
                    }
                }
            } else
                throw new URISyntaxException(layerInfo.getUrl(), "missing schema or domain");
            String service = "WFS";
            String version = layerInfo.getVersion();
            builder.appendQueryParameter("request", "GetFeature");
            // A map passed in by the caller is filled in place, so the service, version, type name
            // and output format entries stay in it after the call.
            if (httpMessage == null)
                httpMessage = new HashMap<>();
            httpMessage.put("service", service);
            httpMessage.put("version", version);
            // Versions are matched as exact strings: 1.0.0 and 1.1.0 use typeName and maxfeatures,
            // 2.0.0 uses typeNames and count, and any other version sends no type name or limit. A
            // maxFeatures of 0 or less sends no limit.
            if (version.equals("1.0.0") || version.equals("1.1.0")) {
                httpMessage.put("typeName", layerInfo.getTypeName());
                if (layerInfo.getMaxFeatures() > 0) {
                    builder.appendQueryParameter("maxfeatures", String.valueOf(layerInfo.getMaxFeatures()));
                }
            }
            if (version.equals("2.0.0")) {
                httpMessage.put("typeNames", layerInfo.getTypeName());
                if (layerInfo.getMaxFeatures() > 0) {
                    builder.appendQueryParameter("count", String.valueOf(layerInfo.getMaxFeatures()));
                }
            }
            httpMessage.put("outputFormat","json");
            for (String key : httpMessage.keySet()) {
                builder.appendQueryParameter(key, httpMessage.get(key));
            }
            // Without bounds no request is sent at all.
            if (bounds == null) {
                // use empty json object
                return new JSONObject();
            } else {
                builder.appendQueryParameter("srsName", "urn:ogc:def:crs:EPSG:4326");
                // Latitude comes before longitude, the axis order of the URN form of EPSG:4326;
                // bounds from 10,20 to 11,21 give "10.0,20.0,11.0,21.0" followed by the CRS name.
                builder.appendQueryParameter("bbox", bounds.southwest.latitude + "," + bounds.southwest.longitude + "," + bounds.northeast.latitude + "," + bounds.northeast.longitude + ",urn:ogc:def:crs:EPSG:4326");
            }
            Uri uri = builder.build();
            requestUrl = new URI(uri.toString());
            Log.d("WFS-Geojson","URL:" + requestUrl);
        } catch (URISyntaxException e) {
            Log.w("WFS-Geojson","URL not vaild for the request");
            return new JSONObject();
        }
        Log.d("WFS","request_url:" + requestUrl.toString());
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(requestUrl.toString());
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Content-Type","application/json;charset=utf-8");
            urlConnection.setRequestProperty( "X-Requested-With", "XMLHttpRequest");
            // Credentials are sent only when both username and password are non-empty; NO_WRAP
            // keeps the Base64 text on one line, as a header value needs.
            if (layerInfo.getUsername() != null && layerInfo.getUsername().length() > 0 && layerInfo.getPassword() != null && layerInfo.getPassword().length() > 0) {
                String userCreds = layerInfo.getUsername() + ":" + layerInfo.getPassword();
                String basicAuth = "Basic " + Base64.encodeToString(userCreds.getBytes(), Base64.NO_WRAP);
                urlConnection.setRequestProperty("Authorization",basicAuth);
            }
            urlConnection.connect();
            InputStream inputStream = urlConnection.getInputStream();
            String jsonString = readStream(inputStream);
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            urlConnection.disconnect();
            return new JSONObject(jsonString);

        } catch (Exception e) {
            // Any connection, read or JSON parse failure disconnects and falls through to the
            // empty object.
            e.printStackTrace();
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return new JSONObject();
    }
}
