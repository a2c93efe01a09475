/*
 * Downloads a WMS GetCapabilities document on a background thread and turns its DOM into a
 * WmsService, which is handed to the AddWMSService activity. The constructor builds the request
 * URL and keeps any credentials. onPreExecute shows a cancelable progress dialog. doInBackground
 * fetches and parses the XML, detects the version, creates fresh capabilities, contact and address
 * objects, and calls parseCapabilities. The parse helpers share those fields, and they branch on
 * the version kept in the service name, so that name must be set before parsing starts.
 * onPostExecute closes the dialog and either passes the result to the activity or shows an error.
 */
package com.elnono.spatial.mapoverlays.online.wms;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;

import com.elnono.spatial.R;
import com.elnono.spatial.geo.capabilities.Address;
import com.elnono.spatial.geo.capabilities.ContactInformation;
import com.elnono.spatial.geo.capabilities.Layer;
import com.elnono.spatial.geo.capabilities.LayerGroup;
import com.elnono.spatial.geo.capabilities.Style;
import com.elnono.spatial.geo.capabilities.WmsService;
import com.elnono.spatial.utilities.NetworkUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Runs once per instance. The String arguments given to execute are ignored because the URL is
 * fixed in the constructor. The Boolean result tells onPostExecute whether the download and the
 * required parsing finished without an exception.
 */
@SuppressLint("DefaultLocale")
public class WmsCapabilitiesTask extends AsyncTask<String, Integer, Boolean> {

    /**
     * The activity serves as the dialog context, the source of string resources and the receiver
     * of the result or the error.
     */
    private AddWMSService service;
    private ProgressDialog progressDialog;
    /**
     * These three fields are created anew in doInBackground before parsing, and the parse helpers
     * fill them in place.
     */
    private WmsService capabilities;
    private ContactInformation contactInformation;
    private Address contactAddress;
    private String capabilitiesUrl;
    /**
     * Set only after the layers have parsed, and onPostExecute requires both this flag and a true
     * result.
     */
    private Boolean parsed = false;
    /**
     * Both stay empty unless both credentials were given non-empty, and doInBackground uses Basic
     * authentication only when both are non-empty.
     */
    private String username = "", password = "";

    /**
     * Cancelling the progress dialog interrupts the background work, and AsyncTask then skips
     * onPostExecute, so the activity gets neither capabilities nor an error message.
     */
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            WmsCapabilitiesTask.this.cancel(true);
        }
    };


    /**
     * wmsMap must be non-null because its length is read. For example, url "x" with map "m"
     * becomes "x?map=m&REQUEST=GetCapabilities&SERVICE=WMS&VERSION=1.3.0", while url "x?" with an
     * empty map becomes "x?REQUEST=GetCapabilities&SERVICE=WMS&VERSION=1.3.0".
     */
    public WmsCapabilitiesTask(AddWMSService service, String url, String usr, String pswd, String wmsMap) {

        if (wmsMap.length() > 0) {
            if (!url.endsWith("?")) {
                url += url.contains("?") ? "&" : "?";
            }
            url += "map=" + wmsMap;
        }

        // A URL that already ends in "?" takes the parameters directly, which avoids "?&"; any
        // other URL gets "&" first.
        if (url.endsWith("?")) {
            capabilitiesUrl = url + "REQUEST=GetCapabilities&SERVICE=WMS&VERSION=1.3.0";
            // older version
            String olderVersionCapabilitiesUrl = url
                    + "REQUEST=GetCapabilities&SERVICE=WMS&VERSION=1.1.1";
        } else {
            capabilitiesUrl = url + "&REQUEST=GetCapabilities&SERVICE=WMS&VERSION=1.3.0";
            // older version
            String olderVersionCapabilitiesUrl = url
                    + "&REQUEST=GetCapabilities&SERVICE=WMS&VERSION=1.1.1";
        }
        this.service = service;
        if (usr != null && usr.length() > 0 && pswd != null && pswd.length() > 0) {
            username = usr;
            password = pswd;
        }
    }

    /**
     * Returns the text of each element node in the list, in order, and skips other node types. An
     * element still adds "" when its text cannot be read or the version matches neither branch. A
     * null list throws at getLength, and the caller catches that.
     */
    private ArrayList<String> readTexts(NodeList items) {
        ArrayList<String> rtrn = new ArrayList<>();

        for (int j = 0; j < items.getLength(); j++) {
            Node mchild2 = items.item(j);

            if (mchild2.getNodeType() == Node.ELEMENT_NODE) {
                Element mmchild2 = (Element) mchild2;
                String content = "";

                if (capabilities.getServiceName().contains("1.3.0")) {
                    try {
                        content = mmchild2.getTextContent();
                    } catch (Exception ex) {
                    }
                } else if (capabilities.getServiceName().contains("1.1.1")) {
                    try {
                        content = mmchild2.getTextContent();
                    } catch (Exception ex) {
                    }
                }

                rtrn.add(content);
            }
        }

        return rtrn;

    }

    /**
     * getElementsByTagName searches all descendants, so Layer elements nested at any depth come
     * back flattened into one list in document order. Each field is read in its own try, so a
     * missing child leaves that field at its default and the layer is still added. Because lookups
     * are also deep, a layer with no Name of its own takes the first Name found below it.
     */
    private ArrayList<Layer> parseLayers(Element child) {
        ArrayList<Layer> layers = new ArrayList<>();

        NodeList childLayers = child.getElementsByTagName(WmsService.LAYER);
        for (int m = 0; m < childLayers.getLength(); m++) {
            Node mchild = childLayers.item(m);

            if (mchild.getNodeType() == Node.ELEMENT_NODE) {
                Element mmchild = (Element) mchild;
                Layer l = new Layer();

                try {
                    l.setName(mmchild.getElementsByTagName(Layer.NAME).item(0)
                            .getTextContent());
                } catch (Exception ex) {
                }
                ;
                try {
                    l.setTitle(mmchild.getElementsByTagName(Layer.TITLE)
                            .item(0).getTextContent());
                } catch (Exception ex) {
                }
                ;

                try {
                    l.setSrs(mmchild.getElementsByTagName(Layer.ABSTRACT)
                            .item(0).getTextContent());
                } catch (Exception ex) {
                }
                ;

                // Styles are gathered from every descendant Style of this layer, including Style
                // elements inside nested layers.
                l.setStyles(parseStyles(mmchild));

                layers.add(l);
            }
        }
        return layers;
    }

    /**
     * Only Layer elements whose direct parent is the given node become groups, and each group's
     * layers come from a deep search beneath it. Every group overwrites the service's SRS list and
     * the value from pickCrs, so the last matching group decides both.
     */
    private ArrayList<LayerGroup> parseChildLayers(NodeList layers, Node parent) {

        ArrayList<LayerGroup> mlayers = new ArrayList<>();
        for (int i = 0; i < layers.getLength(); i++) {
            Node child = layers.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE
                    && layers.item(i).getParentNode().isSameNode(parent)) {
                Element element = (Element) child;
                LayerGroup lg = new LayerGroup();
                try {
                    lg.setKeyword(element.getElementsByTagName(Layer.NAME)
                            .item(0).getTextContent());
                } catch (Exception ex) {
                }
                ;
                try {
                    lg.setFormat(element.getElementsByTagName(Layer.TITLE)
                            .item(0).getTextContent());
                } catch (Exception ex) {
                }
                ;
                try {
                    lg.setSummary(element.getElementsByTagName(Layer.ABSTRACT)
                            .item(0).getTextContent());
                } catch (Exception ex) {
                }
                ;
                try {
                    lg.setLayers(parseLayers(element));
                } catch (Exception ex) {
                }
                ;

                mlayers.add(lg);

                // When the version is neither 1.3.0 nor 1.1.1, items stays null and readTexts
                // throws. The catch then leaves the earlier list and value unchanged.
                try {

                    ArrayList<String> srsList = null;
                    NodeList items = null;

                    if (capabilities.getServiceName().contains("1.3.0")) {
                        items = element.getElementsByTagName(Layer.CRS);
                    } else if (capabilities.getServiceName().contains("1.1.1")) {
                        items = element.getElementsByTagName(Layer.SRS);
                    }

                    srsList = readTexts(items);

                    capabilities.setSrsList(srsList);
                    String srs = pickCrs(srsList);
                    capabilities.setVersion(srs);
                } catch (Exception ex) {
                }
            }
        }
        return mlayers;
    }

    /**
     * Reads the Name and Title of each Style element found anywhere under the given element.
     * Missing children leave the defaults in place, and the style is still added.
     */
    private ArrayList<Style> parseStyles(Element child) {

        ArrayList<Style> styles = new ArrayList<>();

        NodeList childStyles = child.getElementsByTagName(Layer.STYLE);
        for (int s = 0; s < childStyles.getLength(); s++) {
            Node schild = childStyles.item(s);

            if (schild.getNodeType() == Node.ELEMENT_NODE) {
                Element schild2 = (Element) schild;
                Style style = new Style();

                try {
                    style.setName(schild2.getElementsByTagName(Style.NAME)
                            .item(0).getTextContent());
                } catch (Exception ex) {
                }
                ;
                try {
                    style.setTitle(schild2.getElementsByTagName(Style.TITLE)
                            .item(0).getTextContent());
                } catch (Exception ex) {
                }
                ;

                styles.add(style);
            }
        }
        return styles;
    }

    /**
     * The Service element, its Title and the Capability element are required. If any of them is
     * missing, a NullPointerException reaches doInBackground, which then returns false. Every
     * later section sits inside a try, so its absence only leaves fields at their defaults.
     */
    private void parseCapabilities(Document source) {

        // get the service block
        Element baseSvc = (Element) source.getElementsByTagName(
                WmsService.SERVICE).item(0);

        // we have everything in the inner elements
        capabilities.setServiceTitle(baseSvc.getElementsByTagName(
                WmsService.TITLE).item(0).getTextContent());
        // could not get this from the DOM so default
        try {
            // When the Abstract element is missing, item(0) is null and the fallback text "Not
            // available" is stored instead.
            capabilities.setContactInformationText(baseSvc.getElementsByTagName(WmsService.ABSTRACT).item(0).getTextContent());
        } catch (Exception e) {
            capabilities.setContactInformationText("Not available");
        }

        // get the layers
        Node capNode = source.getElementsByTagName(WmsService.CAPABILITY)
                .item(0);
        Element capElement = (Element) capNode;

        NodeList layers = capElement.getElementsByTagName(WmsService.LAYER);
        capabilities.setLayers(this.parseChildLayers(layers, capNode));
        // Marks success once the required parts are done, before the optional fee, constraint and
        // contact sections run.
        parsed = true;

        // grab the "whatnot" elements

        try {
            Element feesElement = (Element) baseSvc.getElementsByTagName(
                    WmsService.FEES).item(0);
            capabilities.setServiceType(feesElement.getTextContent());
        } catch (Exception ex) {
        }

        try {
            Element constraintsElement = (Element) baseSvc.getElementsByTagName(WmsService.ACCESS_CONSTRAINTS).item(0);
            capabilities.setAccessConstraints(constraintsElement
                    .getTextContent());
        } catch (Exception ex) {
        }
        // grab the contact information element
        try {
            // If ContactInformation is absent, the first dereference below throws into the outer
            // catch, and every contact field stays at its default.
            Element contactElement = (Element) baseSvc
                    .getElementsByTagName(WmsService.CONTACT_INFORMATION).item(0);

            // get the telephone
            try {
                Element telephoneElement = (Element) contactElement.getElementsByTagName(WmsService.CONTACT_VOICE_TELEPHONE).item(0);
                contactAddress.setPhone(telephoneElement.getTextContent());
            } catch (Exception ex) {
            }

            // get the email
            try {
                Element emailElement = (Element) contactElement.getElementsByTagName(WmsService.CONTACT_ELECTRONIC_MAIL_ADDRESS).item(0);
                contactAddress.setEmail(emailElement.getTextContent());
            } catch (Exception ex) {
            }

            // get the name
            Element primaryElement = null;
            try {

                primaryElement = (Element) contactElement.getElementsByTagName(WmsService.CONTACT_PERSON_PRIMARY).item(0);

                try {
                    Element nameElement = (Element) primaryElement.getElementsByTagName(WmsService.CONTACT_PERSON).item(0);

                    contactInformation.setPersonName(nameElement.getTextContent());
                } catch (Exception ex) {

                }
                // get the organization
                try {
                    Element orgElement = (Element) primaryElement.getElementsByTagName(WmsService.CONTACT_ORGANIZATION).item(0);

                    contactInformation.setOrganization(orgElement.getTextContent());
                } catch (Exception ex) {

                }
            } catch (Exception ex) {
            }

            // get the postal address for the server
            Element addressElement = (Element) contactElement.getElementsByTagName(WmsService.CONTACT_ADDRESS).item(0);

            // If ContactAddress is missing, each lookup below fails inside its own try. The
            // country lookup has no inner try, so it throws to the outer catch, but it is the last
            // step and nothing else is skipped.
            try {
                Element addrElement = (Element) addressElement.getElementsByTagName(WmsService.ADDRESS).item(0);
                contactAddress.setStreetAddress(addrElement.getTextContent());
            } catch (Exception ex) {

            }
            try {
                Element cyElement = (Element) addressElement.getElementsByTagName(WmsService.CITY).item(0);
                contactAddress.setCity(cyElement.getTextContent());
            } catch (Exception ex) {

            }

            try {
                Element stElement = (Element) addressElement.getElementsByTagName(WmsService.STATE_OR_PROVINCE).item(0);
                contactAddress.setStateOrProvince(stElement.getTextContent());
            } catch (Exception ex) {

            }

            try {
                Element pcElement = (Element) addressElement.getElementsByTagName(WmsService.POST_CODE).item(0);
                contactAddress.setPostCode(pcElement.getTextContent());
            } catch (Exception ex) {

            }

            Element ctElement = (Element) addressElement.getElementsByTagName(WmsService.COUNTRY).item(0);
            contactAddress.setCountry(ctElement.getTextContent());
        } catch (Exception ex) {
        }
        // Runs whether or not the contact section succeeded, so the service always carries a
        // contact object with an address, possibly empty.
        contactInformation.setAddress(contactAddress);
        capabilities.setContactInformation(contactInformation);

    }

    @Override
    protected Boolean doInBackground(String... params) {
        // Any failure in connecting, reading, parsing or reading a required element makes the task
        // report false.
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory
                    .newInstance();

            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document;
            // With credentials, the request sends an Authorization header "Basic " plus the Base64
            // of "user:password", with 30-second connect and read timeouts and redirects followed.
            // The connection is closed in finally after the stream.
            if (username.length() > 0 && password.length() > 0) {
                HttpURLConnection urlConnection = (HttpURLConnection) new URL(capabilitiesUrl)
                        .openConnection();

                String userpass = username + ":" + password;
                urlConnection.setRequestProperty("Authorization", "Basic "
                        + new String(
                        Base64.encode(userpass.getBytes(), 2)));

                urlConnection.setConnectTimeout(30000);
                urlConnection.setReadTimeout(30000);
                urlConnection.setInstanceFollowRedirects(true);
                try (InputStream in = urlConnection.getInputStream()) {
                    document = builder.parse(in);
                } finally {
                    urlConnection.disconnect();
                }

            } else {

                NetworkUtils.Companion.prepareConnection();
                // Without credentials, the stream is opened straight from the URL with no
                // authentication header.
                try (InputStream st = new URL(capabilitiesUrl).openStream()) {
                    document = builder.parse(st);
                }
            }

            // the 1.3.0 root element is WMS_Capabilities, otherwise assume 1.1.1
            String svcVersion = "1.1.1";
            // Any element named WMS_Capabilities marks the document as 1.3.0; otherwise it is
            // treated as 1.1.1.
            if (document.getElementsByTagName("WMS_Capabilities").getLength() > 0) {
                svcVersion = "1.3.0";
            }

            Node currentNode = document.getElementsByTagName(
                    WmsService.SERVICE).item(0);

            // New objects for each run; they must exist before parseCapabilities because the
            // helpers write into them directly.
            capabilities = new WmsService();
            contactInformation = new ContactInformation();
            contactAddress = new Address();

            // Stores the detected version in the service name, which readTexts and
            // parseChildLayers test to choose CRS or SRS tags.
            capabilities.setServiceName(svcVersion);
            parseCapabilities(document);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Makes three passes in order of preference, matching by substring: first EPSG:3857, then
     * CRS:84, then EPSG:4326. For example, ["EPSG:4326", "CRS:84"] returns "CRS:84". An empty
     * list, or one with no match, returns "".
     */
    String pickCrs(ArrayList<String> sss) {
        for (int diosa = 0; diosa < sss.size(); diosa++) {

            if (sss.get(diosa).contains("EPSG:3857")) {
                return sss.get(diosa);
            }
        }

        for (int diosa = 0; diosa < sss.size(); diosa++) {

            if (sss.get(diosa).contains("CRS:84")) {
                return sss.get(diosa);
            }
        }

        for (int diosa = 0; diosa < sss.size(); diosa++) {
            if (sss.get(diosa).contains("EPSG:4326")) {
                return sss.get(diosa);
            }
        }
        return "";

    }

    @Override
    protected void onPostExecute(Boolean returned) {
        super.onPostExecute(returned);
        this.progressDialog.cancel();
        // A true result means parseCapabilities completed and set parsed. Any other outcome shows
        // the connect_error string through the activity.
        if (this.parsed && returned) {
            // new info dialogwai displying it.....
            this.service.setService(this.capabilities);
            this.service.showCapabilities();
        } else {
            this.service.showError(this.service.getResources().getString(
                            R.string.connect_error));
        }
    }

    @Override
    protected void onPreExecute() {
        // The activity is the dialog's context. The dialog is indeterminate and cancelable, and
        // cancelling it stops the task through cancelListener.
        AppCompatActivity activity = service;
        progressDialog = ProgressDialog.show(
                activity,
                activity.getResources().getText(
                        R.string.calling_ws),
                service.getResources().getText(
                        R.string.wms_connect), true);

        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(this.cancelListener);
    }
}
