/*
 * Fetches and parses a WMS GetCapabilities document off the main thread while a cancelable
 * progress dialog is shown. doInBackground fills a new WmsService with the detected version, the
 * service title and the extent. onPostExecute then passes that service to the registry listeners,
 * or shows a connection error toast when loading failed. Cancelling the dialog cancels the task.
 */
package com.elnono.spatial.mapoverlays.online.wms;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.elnono.spatial.R;
import com.elnono.spatial.geo.capabilities.ServiceRegistry;
import com.elnono.spatial.geo.capabilities.WmsService;
import com.elnono.spatial.utilities.NetworkUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the capabilities of a WMS service and hands it to the ServiceRegistry listeners, with the
 * geographic extent of its first layer in WmsService.getUrl() as "south,west,north,east"
 * (lat, lng, lat, lng). The extent stays empty when the document gives none.
 */
public class CapabilitiesLoader extends AsyncTask<String, Integer, WmsService> {

    private final Activity activity;
    private final String capabilitiesUrl;
    private ProgressDialog progressDialog;

    public CapabilitiesLoader(Activity activity, String url) {
        this.activity = activity;
        // The GetCapabilities query is appended to the given URL exactly as passed.
        this.capabilitiesUrl = url + "?SERVICE=WMS&REQUEST=GetCapabilities";
    }

    @Override
    protected void onPreExecute() {
        progressDialog = ProgressDialog.show(activity, activity.getResources().getText(R.string.calling_ws),
                activity.getResources().getText(R.string.wms_connect), true);
        progressDialog.setCancelable(true);
        // Cancelling calls cancel(true); a cancelled AsyncTask runs onCancelled instead of
        // onPostExecute, so no registry notification or error toast follows.
        progressDialog.setOnCancelListener(dialog -> cancel(true));
    }

    @Override
    protected WmsService doInBackground(String... params) {
        try {
            NetworkUtils.Companion.prepareConnection();
            Document document;
            try (InputStream stream = new URL(capabilitiesUrl).openStream()) {
                document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);
            }
            WmsService service = new WmsService();
            // A WMS_Capabilities element marks version 1.3.0; otherwise 1.1.1 is assumed. The
            // version is stored in the serviceName field.
            service.setServiceName(document.getElementsByTagName("WMS_Capabilities").getLength() > 0 ? "1.3.0" : "1.1.1");
            // A missing Service element or title leaves the title unset without failing the load.
            try {
                Element serviceElement = (Element) document.getElementsByTagName(WmsService.SERVICE).item(0);
                service.setServiceTitle(serviceElement.getElementsByTagName(WmsService.TITLE).item(0).getTextContent());
            } catch (Exception ex) {
            }
            service.setUrl(readExtent(document));
            return service;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private String readExtent(Document document) {
        // WMS 1.3.0
        NodeList boxes = document.getElementsByTagName("EX_GeographicBoundingBox");
        if (boxes.getLength() > 0) {
            // getElementsByTagName searches the whole tree in document order, so item(0) is the
            // first box found anywhere in it.
            Element box = (Element) boxes.item(0);
            return String.format(Locale.US, "%s,%s,%s,%s",
                    text(box, "southBoundLatitude"), text(box, "westBoundLongitude"),
                    text(box, "northBoundLatitude"), text(box, "eastBoundLongitude"));
        }
        // WMS 1.1.1
        boxes = document.getElementsByTagName("LatLonBoundingBox");
        if (boxes.getLength() > 0) {
            Element box = (Element) boxes.item(0);
            // In 1.1.1 the box is given as attributes, with x as longitude and y as latitude, so
            // miny, minx, maxy, maxx produce the same south,west,north,east order.
            return String.format(Locale.US, "%s,%s,%s,%s",
                    box.getAttribute("miny").trim(), box.getAttribute("minx").trim(),
                    box.getAttribute("maxy").trim(), box.getAttribute("maxx").trim());
        }
        return "";
    }

    private static String text(Element parent, String tag) {
        // If a child element is missing, item(0) returns null and the call throws, which fails the
        // whole load through the catch in doInBackground.
        return parent.getElementsByTagName(tag).item(0).getTextContent().trim();
    }

    @Override
    protected void onPostExecute(WmsService service) {
        super.onPostExecute(service);
        // The progress dialog is closed before either outcome is reported.
        progressDialog.cancel();
        if (service != null) {
            ServiceRegistry.getInstance().notifyCapabilitiesLoaded(service);
        } else {
            Toast.makeText(activity, R.string.connect_error, Toast.LENGTH_LONG).show();
        }
    }
}
