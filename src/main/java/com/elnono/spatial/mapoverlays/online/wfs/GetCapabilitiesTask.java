/*
 * Fetches a WFS GetCapabilities document in the background and turns it into a service record with
 * its layers for the AddWFSService screen. onPreExecute shows a cancellable progress dialog.
 * doInBackground downloads and parses the XML and reads the version, then parseDocument checks for
 * a JSON output format and parseLayers collects the feature types. wfsService is filled in place
 * across these steps, and errorMessage carries any specific failure text to onPostExecute, which
 * either hands the service back or shows an error.
 */
package com.elnono.spatial.mapoverlays.online.wfs;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import androidx.appcompat.app.AppCompatActivity;

import com.elnono.spatial.R;
import com.elnono.spatial.geo.WFS.WFSCatalog;
import com.elnono.spatial.geo.WFS.WFSLayerInfo;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Gets service details
 * 
 */
@SuppressLint("DefaultLocale")
public class GetCapabilitiesTask extends AsyncTask<String, Integer, Boolean> {

    private ProgressDialog progressDialog;
    private AddWFSService addService;
    private WFSCatalog wfsService;
    private ArrayList<WFSLayerInfo> layers = new ArrayList<>();
    /**
     * Set only by parseDocument. onPostExecute needs both this and the returned value to be true,
     * so every earlier exit counts as a failure.
     */
    private Boolean result = false;
    /**
     * Stays empty unless a known failure is detected, and empty makes onPostExecute fall back to
     * the generic connection error.
     */
    private String errorMessage = "";
    /**
     * Namespace for the OWS elements looked up with the namespace-aware calls; those lookups only
     * match because the factory is made namespace aware.
     */
    private String owsNamespace = "http://www.opengis.net/ows/1.1";


    public GetCapabilitiesTask(AddWFSService addService, WFSCatalog wfsService) {
        this.wfsService = wfsService;
        this.addService = addService;
    }

    /**
     * Cancelling the progress dialog cancels this task with interruption, so a slow download can
     * be abandoned.
     */
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
            cancel(true);
        }
    };

    /**
     * Builds one WFSLayerInfo per FeatureType element under the given list and keeps only layers
     * whose default CRS text contains 4326. A missing Name, Title or Abstract child just leaves
     * that field unset, since each lookup has its own catch.
     */
    private ArrayList<WFSLayerInfo> parseLayers(Element el) {
        ArrayList<WFSLayerInfo> lst = new ArrayList<WFSLayerInfo>();

        NodeList nl = el.getElementsByTagName("FeatureType");
        for (int i = 0; i < nl.getLength(); i++) {

            Node nNode = nl.item(i);
            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                Element layerXml = (Element) nNode;
                WFSLayerInfo li = new WFSLayerInfo(this.wfsService.getServiceUrl(), "");

                try {
                    li.setTypeName(layerXml.getElementsByTagName("Name").item(0).getTextContent());
                } catch (Exception e) {
                }

                try {
                    li.setLayerId(layerXml.getElementsByTagName("Title").item(0).getTextContent());
                } catch (Exception e) {
                }

                try {
                    li.setLabel(layerXml.getElementsByTagName("Abstract").item(0).getTextContent());
                } catch (Exception e) {
                }


                try {
                    Element wgsBox = (Element) layerXml.getElementsByTagNameNS(owsNamespace, "WGS84BoundingBox").item(0);
                    Element lc = (Element) wgsBox.getElementsByTagNameNS(owsNamespace, "LowerCorner").item(0);
                    Element uc = (Element) wgsBox.getElementsByTagNameNS(owsNamespace, "UpperCorner").item(0);
                    // Corners are whitespace-separated pairs and the two values are swapped on
                    // output, so LowerCorner "10 50" and UpperCorner "12 52" give "50,10,52,12".
                    String pf[] = lc.getTextContent().split("\\s");
                    String pf1[] = uc.getTextContent().split("\\s");
                    li.setBoundingBox(pf[1] + "," + pf[0] + "," + pf1[1] + "," + pf1[0]);
                } catch (Exception ex) {
                    // A missing box element or a short coordinate pair leaves an empty extent
                    // rather than dropping the layer.
                    li.setBoundingBox("");
                }

                // The CRS element name depends on the version: DefaultCRS for 2.0.0 and DefaultSRS
                // for 1.1.0. doInBackground has already rejected other versions before this runs.
                Element crss = null;
                if (wfsService.getTitle().equals("2.0.0")) {
                    crss = (Element) layerXml.getElementsByTagName("DefaultCRS").item(0);
                }
                if (wfsService.getTitle().equals("1.1.0")) {
                    crss = (Element) layerXml.getElementsByTagName("DefaultSRS").item(0);
                }

                if (crss.getTextContent().contains("4326")) {
                    lst.add(li);
                }
            }
        }

        return lst;
    }


    /**
     * Copies the service title and abstract, then requires that some outputFormat Parameter lists
     * the value json. Without it the service is rejected with a specific message before any layers
     * are parsed.
     */
    private boolean parseDocument(Document doc) {

        Element service = (Element) doc.getElementsByTagNameNS(owsNamespace, "ServiceIdentification").item(0);
        wfsService.setServiceName(service.getElementsByTagNameNS(owsNamespace, "Title").item(0).getTextContent());
        wfsService.setLegacyValue(service.getElementsByTagNameNS(owsNamespace, "Abstract").item(0).getTextContent());

        Element mapRoot = doc.getDocumentElement();

        Element el = (Element) mapRoot.getElementsByTagName("FeatureTypeList").item(0);
        NodeList nl = doc.getElementsByTagNameNS(owsNamespace, "Parameter");
        boolean jsonExists = false;
        for (int i = 0; i < nl.getLength(); i++) {
            Element pr = (Element) nl.item(i);
            if (pr.getAttribute("name").equals("outputFormat")) {

                NodeList elemList = null;
                // In 2.0.0 the Value elements sit under the Parameter's first element child.
                if (wfsService.getTitle().equals("2.0.0")) {
                    Node first = pr.getFirstChild();
                    while (first != null && first.getNodeType() != Node.ELEMENT_NODE) {
                        first = first.getNextSibling();
                    }
                    Element elf = (Element) first;
                    elemList = elf.getElementsByTagNameNS(owsNamespace, "Value");
                }
                if (wfsService.getTitle().equals("1.1.0")) {
                    elemList = pr.getElementsByTagNameNS(owsNamespace, "Value");
                }


                for (int j = 0; j < elemList.getLength(); j++) {
                    String s = ((Element) elemList.item(j)).getTextContent();
                    if (s.equals("json")) {
                        jsonExists = true;
                        break;
                    }
                }
            }
        }

        if (!jsonExists) {
            this.errorMessage = this.addService.getString(R.string.wfs_no_json);
            return false;
        }


        ArrayList<WFSLayerInfo> lrs = parseLayers(el);
        wfsService.setLayers(lrs);

        // An empty layer list still returns true. onPostExecute only shows errorMessage on
        // failure, so this text does not stop the service from being set.
        if (lrs.size() == 0) {
            this.errorMessage = this.addService.getString(R.string.wfs_no_WGS84Layers);
        }

        return true;
    }

    @Override
    protected Boolean doInBackground(String... uris) {

        try {

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            try {
                // do not resolve external entities from the remote document
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                // parser does not support these features
            }
            DocumentBuilder builder = factory.newDocumentBuilder();

            Document doc = null;

            String url = wfsService.getServiceUrl() + "?REQUEST=GetCapabilities&SERVICE=WFS";

            InputStream in = new URL(url).openStream();
            // The stream is closed even when parsing throws, and the outer catch then turns the
            // error into a false result.
            try {
                doc = builder.parse(in);
            } finally {
                in.close();
            }

            // The version comes from the first ServiceTypeVersion element. If there is none, the
            // title keeps whatever value wfsService already had.
            Element verMap = (Element) (doc.getDocumentElement()).getElementsByTagNameNS(owsNamespace, "ServiceTypeVersion").item(0);
            if (verMap != null) {
                wfsService.setTitle(verMap.getTextContent());
            }

            // Only 1.1.0 and 2.0.0 are accepted, because the CRS and outputFormat lookups differ
            // between them.
            if (!wfsService.getTitle().equals("1.1.0") && !wfsService.getTitle().equals("2.0.0")) {
                this.errorMessage = this.addService.getString(R.string.wfs_error_version);
                return false;
            }

            // An exception from a missing element during parsing becomes a plain failure, which
            // shows the generic connection error unless errorMessage was already set.
            try {
                result = parseDocument(doc);
                return result;
            } catch (Exception e) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        progressDialog.cancel();
        if (this.result && result) {
            this.addService.setService(wfsService);
            this.addService.showServiceInfo();
        } else {
            if (this.errorMessage.length() > 0) {
                this.addService.showError(this.errorMessage);
            } else {
                this.addService.showError(addService.getResources().getString(R.string.connect_error));
            }
        }
    }

    @Override
    protected void onPreExecute() {
        // The cast means addService must be an activity. The dialog is indeterminate and
        // cancellable through cancelListener.
        progressDialog = ProgressDialog.show((AppCompatActivity) this.addService, this.addService.getResources().getText(R.string.wfs_service_add), this.addService.getResources()
                .getText(R.string.wfs_service_connecting),
                true);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(cancelListener);
    }
}
