/*
 * Stand-in for the WMS, WMTS, WFS, XYZ and ESRI ArcGIS map servers the app talks to, which cannot
 * be reached here: one small HTTP server on the loopback interface (JDK com.sun.net.httpserver).
 * It writes its own capabilities documents, draws a solid-colour PNG for every tile or map request
 * (the colour follows the request, see tileColour/mapColour) and answers WFS GetFeature with the
 * GeoJSON of the features it keeps, filtered by type, bounding box and count. Every request is
 * recorded. Paths: /wms, /wmts (+ /wmts/tile/{set}/{z}/{row}/{col}.png), /wfs, /xyz/{z}/{x}/{y}.png,
 * /arcgis/{service}/MapServer/tile/{z}/{y}/{x}.png; any of them under /secure needs the basic
 * authentication set by setCredentials.
 */
package mapservices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Records every request before it checks /secure credentials or routes by the first path segment,
 * so failed and rejected calls show up in requests() too. Any RuntimeException from parsing
 * becomes a 400 plain-text reply. The static tilePng and mapPng methods give the exact bytes a
 * response carries, so callers can compare images byte for byte.
 */
public class MapServicesServer {

    /** One request as the server received it. */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final String authorization;

        Request(String method, String path, Map<String, String> query, String authorization) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.authorization = authorization;
        }

        /** A query parameter, the name matched without regard to case. */
        public String param(String name) {
            for (Map.Entry<String, String> e : query.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) {
                    return e.getValue();
                }
            }
            return null;
        }
    }

    /** A kept WFS feature: a point or a polygon ring, coordinates as lon, lat pairs. */
    private static class Feature {
        final String typeName;
        final String name;
        final String geometryType;
        final double[] coordinates;

        Feature(String typeName, String name, String geometryType, double[] coordinates) {
            this.typeName = typeName;
            this.name = name;
            this.geometryType = geometryType;
            this.coordinates = coordinates;
        }

        /**
         * Matches a feature when any one of its vertices lies in the box. A real WFS BBOX filter
         * tests whether the geometry intersects the box, so a polygon that encloses the whole box,
         * or crosses it with no vertex inside, is returned there but not here.
         */
        boolean within(double south, double west, double north, double east) {
            for (int i = 0; i < coordinates.length; i += 2) {
                double lon = coordinates[i];
                double lat = coordinates[i + 1];
                if (lon >= west && lon <= east && lat >= south && lat <= north) {
                    return true;
                }
            }
            return false;
        }
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    private final List<Feature> features = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> featureTypes = Collections.synchronizedMap(new LinkedHashMap<>());
    private volatile String credentials;

    public MapServicesServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** http://host:port of this server, with no trailing slash. */
    public String baseUrl() {
        InetAddress address = server.getAddress().getAddress();
        String host = address.getHostAddress();
        if (address instanceof Inet6Address) {
            host = "[" + host + "]";
        }
        return "http://" + host + ":" + server.getAddress().getPort();
    }

    public void setCredentials(String user, String password) {
        credentials = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /** Declares a WFS feature type; geometryType is Point or Polygon. */
    public void addFeatureType(String typeName, String geometryType) {
        featureTypes.put(typeName, geometryType);
    }

    public void addPoint(String typeName, String name, double lon, double lat) {
        features.add(new Feature(typeName, name, "Point", new double[]{lon, lat}));
    }

    /** A closed polygon ring from lon, lat pairs (the first pair is repeated at the end). */
    public void addPolygon(String typeName, String name, double... lonLat) {
        double[] ring = new double[lonLat.length + 2];
        System.arraycopy(lonLat, 0, ring, 0, lonLat.length);
        ring[lonLat.length] = lonLat[0];
        ring[lonLat.length + 1] = lonLat[1];
        features.add(new Feature(typeName, name, "Polygon", ring));
    }

    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The last request whose path starts with the prefix, or null. */
    public Request lastRequest(String pathPrefix) {
        List<Request> all = requests();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).path.startsWith(pathPrefix)) {
                return all.get(i);
            }
        }
        return null;
    }

    /** Colour (0xRRGGBB) of the tile z/x/y. */
    public static int tileColour(int z, int x, int y) {
        return ((z * 37 + 20) & 0xff) << 16 | ((x * 53 + 40) & 0xff) << 8 | ((y * 97 + 60) & 0xff);
    }

    /** Colour (0xRRGGBB) of a WMS map of the given LAYERS value. */
    public static int mapColour(String layers) {
        return layers.hashCode() & 0xffffff;
    }

    /** The PNG this server sends for a WMS map of the given LAYERS value. */
    public static byte[] mapPng(String layers, int width, int height) {
        return png(width, height, mapColour(layers));
    }

    /** The PNG this server sends for tile z/x/y. */
    public static byte[] tilePng(int z, int x, int y) {
        return png(256, 256, tileColour(z, x, y));
    }

    // ---- requests ----

    private void handle(HttpExchange exchange) throws IOException {
        try (InputStream body = exchange.getRequestBody()) {
            // an empty (possibly chunked) body is read and dropped
            byte[] buffer = new byte[1024];
            while (body.read(buffer) > 0) {
                // nothing
            }
        }
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        requests.add(new Request(exchange.getRequestMethod(), path, query, authorization));
        try {
            if (path.startsWith("/secure/")) {
                if (credentials == null || !credentials.equals(authorization)) {
                    exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"map services\"");
                    send(exchange, 401, "text/plain", "unauthorized".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                path = path.substring("/secure".length());
            }
            Request request = new Request(exchange.getRequestMethod(), path, query, authorization);
            String[] parts = path.substring(1).split("/");
            switch (parts[0]) {
                case "wms":
                    wms(exchange, request);
                    return;
                case "wmts":
                    wmts(exchange, request, parts);
                    return;
                case "wfs":
                    wfs(exchange, request);
                    return;
                case "xyz":
                    // /xyz/{z}/{x}/{y}.png
                    if (parts.length == 4) {
                        tile(exchange, parts[1], parts[2], parts[3]);
                        return;
                    }
                    break;
                case "arcgis":
                    // .../tile/{z}/{y}/{x}.png
                    int n = parts.length;
                    if (n >= 4 && parts[n - 4].equals("tile")) {
                        tile(exchange, parts[n - 3], parts[n - 1], parts[n - 2]);
                        return;
                    }
                    break;
                default:
                    break;
            }
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(exchange, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    /** Sends tile z/x/y; each number may carry the file extension (3.png). */
    private void tile(HttpExchange exchange, String z, String x, String y) throws IOException {
        send(exchange, 200, "image/png", tilePng(number(z), number(x), number(y)));
    }

    private static int number(String part) {
        return Integer.parseInt(part.replaceAll("\\..*$", ""));
    }

    private void wms(HttpExchange exchange, Request request) throws IOException {
        String operation = String.valueOf(request.param("REQUEST"));
        if (operation.equalsIgnoreCase("GetCapabilities")) {
            send(exchange, 200, "text/xml", wmsCapabilities().getBytes(StandardCharsets.UTF_8));
        } else if (operation.equalsIgnoreCase("GetMap")) {
            String layers = request.param("LAYERS");
            // A real WMS GetMap also needs CRS, STYLES and FORMAT and draws the area named by
            // BBOX. Here only LAYERS and BBOX must be present, the BBOX value is never read, and
            // the image depends only on LAYERS, WIDTH and HEIGHT. Errors come back as 400 plain
            // text, where a real server answers with an XML service exception.
            if (layers == null || request.param("BBOX") == null) {
                send(exchange, 400, "text/plain", "LAYERS and BBOX are required".getBytes(StandardCharsets.UTF_8));
                return;
            }
            int width = Integer.parseInt(request.param("WIDTH"));
            int height = Integer.parseInt(request.param("HEIGHT"));
            send(exchange, 200, "image/png", mapPng(layers, width, height));
        } else {
            send(exchange, 400, "text/plain", "unknown request".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void wmts(HttpExchange exchange, Request request, String[] parts) throws IOException {
        // /wmts/tile/{set}/{z}/{row}/{col}.png
        if (parts.length == 6 && parts[1].equals("tile")) {
            tile(exchange, parts[3], parts[5], parts[4]);
            return;
        }
        String operation = String.valueOf(request.param("REQUEST"));
        if (operation.equalsIgnoreCase("GetCapabilities")) {
            send(exchange, 200, "text/xml", wmtsCapabilities().getBytes(StandardCharsets.UTF_8));
        } else if (operation.equalsIgnoreCase("GetTile")) {
            // LAYER, STYLE, TILEMATRIXSET and FORMAT are ignored, unlike a real WMTS. Any layer or
            // tile matrix set gives the same tile for the same matrix, column and row.
            tile(exchange, request.param("TILEMATRIX"), request.param("TILECOL"), request.param("TILEROW"));
        } else {
            send(exchange, 400, "text/plain", "unknown request".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void wfs(HttpExchange exchange, Request request) throws IOException {
        String operation = String.valueOf(request.param("REQUEST"));
        if (operation.equalsIgnoreCase("GetCapabilities")) {
            send(exchange, 200, "text/xml", wfsCapabilities().getBytes(StandardCharsets.UTF_8));
        } else if (operation.equalsIgnoreCase("DescribeFeatureType")) {
            String typeName = request.param("typeNames") != null ? request.param("typeNames") : request.param("typeName");
            send(exchange, 200, "text/xml", describeFeatureType(typeName).getBytes(StandardCharsets.UTF_8));
        } else if (operation.equalsIgnoreCase("GetFeature")) {
            // The reply is always GeoJSON, whatever outputFormat asks for. A real WFS 2.0 server
            // answers in GML unless told otherwise, even though these capabilities list GML as
            // allowed.
            send(exchange, 200, "application/json", getFeature(request).getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 400, "text/plain", "unknown request".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- documents ----

    private String wmsCapabilities() {
        String url = baseUrl() + "/wms?";
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<WMS_Capabilities version=\"1.3.0\" xmlns=\"http://www.opengis.net/wms\" xmlns:xlink=\"http://www.w3.org/1999/xlink\">"
                + "<Service><Name>WMS</Name><Title>Local WMS</Title><Abstract>Solid colour maps</Abstract>"
                + "<Fees>none</Fees><AccessConstraints>none</AccessConstraints>"
                + "<ContactInformation><ContactPersonPrimary><ContactPerson>Map Keeper</ContactPerson>"
                + "<ContactOrganization>Local Maps</ContactOrganization></ContactPersonPrimary>"
                + "<ContactAddress><Address>1 Loop Road</Address><City>Loopback</City><StateOrProvince>Local</StateOrProvince>"
                + "<PostCode>12345</PostCode><Country>Nowhere</Country></ContactAddress>"
                + "<ContactVoiceTelephone>000</ContactVoiceTelephone>"
                + "<ContactElectronicMailAddress>maps@localhost</ContactElectronicMailAddress></ContactInformation></Service>"
                + "<Capability><Request><GetMap><Format>image/png</Format><DCPType><HTTP><Get>"
                + "<OnlineResource xlink:href=\"" + url + "\"/></Get></HTTP></DCPType></GetMap></Request>"
                + "<Layer><Title>Local layers</Title><CRS>EPSG:4326</CRS><CRS>EPSG:3857</CRS>"
                + "<EX_GeographicBoundingBox><westBoundLongitude>12</westBoundLongitude><eastBoundLongitude>19</eastBoundLongitude>"
                + "<southBoundLatitude>47</southBoundLatitude><northBoundLatitude>51</northBoundLatitude></EX_GeographicBoundingBox>"
                + "<Layer queryable=\"1\"><Name>roads</Name><Title>Roads</Title><Abstract>Road network</Abstract>"
                + "<Style><Name>default</Name><Title>Default</Title></Style></Layer>"
                + "<Layer queryable=\"1\"><Name>rivers</Name><Title>Rivers</Title><Abstract>Water courses</Abstract>"
                + "<Style><Name>default</Name><Title>Default</Title></Style></Layer>"
                + "</Layer></Capability></WMS_Capabilities>";
    }

    private String wmtsCapabilities() {
        String template = baseUrl() + "/wmts/tile/{TileMatrixSet}/{TileMatrix}/{TileRow}/{TileCol}.png";
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<Capabilities version=\"1.0.0\" xmlns=\"http://www.opengis.net/wmts/1.0\" xmlns:ows=\"http://www.opengis.net/ows/1.1\">"
                + "<ows:ServiceIdentification><ows:Title>Local WMTS</ows:Title><ows:ServiceType>OGC WMTS</ows:ServiceType>"
                + "<ows:ServiceTypeVersion>1.0.0</ows:ServiceTypeVersion></ows:ServiceIdentification>"
                + "<Contents>"
                + "<Layer><ows:Title>Orthophoto</ows:Title><ows:WGS84BoundingBox><ows:LowerCorner>12 47</ows:LowerCorner>"
                + "<ows:UpperCorner>19 51</ows:UpperCorner></ows:WGS84BoundingBox><ows:Identifier>ortho</ows:Identifier>"
                + "<Style isDefault=\"true\"><ows:Identifier>default</ows:Identifier></Style><Format>image/png</Format>"
                + "<TileMatrixSetLink><TileMatrixSet>GoogleMapsCompatible</TileMatrixSet></TileMatrixSetLink>"
                + "<ResourceURL format=\"image/png\" resourceType=\"tile\" template=\"" + template + "\"/></Layer>"
                + "<Layer><ows:Title>Local grid</ows:Title><ows:Identifier>grid</ows:Identifier>"
                + "<Style isDefault=\"true\"><ows:Identifier>default</ows:Identifier></Style><Format>image/png</Format>"
                + "<TileMatrixSetLink><TileMatrixSet>LocalGrid</TileMatrixSet></TileMatrixSetLink>"
                + "<ResourceURL format=\"image/png\" resourceType=\"tile\" template=\"" + template + "\"/></Layer>"
                + "<TileMatrixSet><ows:Identifier>GoogleMapsCompatible</ows:Identifier>"
                + "<ows:SupportedCRS>urn:ogc:def:crs:EPSG::3857</ows:SupportedCRS>"
                + "<WellKnownScaleSet>urn:ogc:def:wkss:OGC:1.0:GoogleMapsCompatible</WellKnownScaleSet></TileMatrixSet>"
                + "<TileMatrixSet><ows:Identifier>LocalGrid</ows:Identifier>"
                + "<ows:SupportedCRS>urn:ogc:def:crs:EPSG::5514</ows:SupportedCRS></TileMatrixSet>"
                + "</Contents></Capabilities>";
    }

    private String wfsCapabilities() {
        StringBuilder types = new StringBuilder();
        synchronized (featureTypes) {
            for (String name : featureTypes.keySet()) {
                double[] box = extent(name);
                types.append("<FeatureType><Name>").append(name).append("</Name><Title>").append(name)
                        .append("</Title><Abstract>").append(name).append(" features</Abstract>")
                        .append("<DefaultCRS>urn:ogc:def:crs:EPSG::4326</DefaultCRS>")
                        .append("<ows:WGS84BoundingBox><ows:LowerCorner>").append(box[0]).append(' ').append(box[1])
                        .append("</ows:LowerCorner><ows:UpperCorner>").append(box[2]).append(' ').append(box[3])
                        .append("</ows:UpperCorner></ows:WGS84BoundingBox></FeatureType>");
            }
        }
        String url = baseUrl() + "/wfs";
        // no white space between elements: the reader takes the Parameter's first child as its
        // AllowedValues element
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<wfs:WFS_Capabilities version=\"2.0.0\" xmlns:wfs=\"http://www.opengis.net/wfs/2.0\" xmlns=\"http://www.opengis.net/wfs/2.0\""
                + " xmlns:ows=\"http://www.opengis.net/ows/1.1\" xmlns:xlink=\"http://www.w3.org/1999/xlink\">"
                + "<ows:ServiceIdentification><ows:Title>Local WFS</ows:Title><ows:Abstract>Features kept in memory</ows:Abstract>"
                + "<ows:ServiceType>WFS</ows:ServiceType><ows:ServiceTypeVersion>2.0.0</ows:ServiceTypeVersion></ows:ServiceIdentification>"
                + "<ows:OperationsMetadata><ows:Operation name=\"GetFeature\"><ows:DCP><ows:HTTP><ows:Get xlink:href=\"" + url + "\"/></ows:HTTP></ows:DCP>"
                + "<ows:Parameter name=\"outputFormat\"><ows:AllowedValues><ows:Value>application/gml+xml; version=3.2</ows:Value>"
                + "<ows:Value>json</ows:Value></ows:AllowedValues></ows:Parameter></ows:Operation></ows:OperationsMetadata>"
                + "<FeatureTypeList>" + types + "</FeatureTypeList></wfs:WFS_Capabilities>";
    }

    private double[] extent(String typeName) {
        double[] box = {180, 90, -180, -90};
        boolean any = false;
        synchronized (features) {
            for (Feature f : features) {
                if (!f.typeName.equals(typeName)) {
                    continue;
                }
                for (int i = 0; i < f.coordinates.length; i += 2) {
                    box[0] = Math.min(box[0], f.coordinates[i]);
                    box[1] = Math.min(box[1], f.coordinates[i + 1]);
                    box[2] = Math.max(box[2], f.coordinates[i]);
                    box[3] = Math.max(box[3], f.coordinates[i + 1]);
                    any = true;
                }
            }
        }
        return any ? box : new double[]{-180, -90, 180, 90};
    }

    private String describeFeatureType(String typeName) {
        String geometryType = featureTypes.get(typeName);
        if (geometryType == null) {
            // The resulting exception becomes a 400 plain-text reply in handle. A real WFS reports
            // an unknown type with an OWS ExceptionReport XML document instead.
            throw new IllegalArgumentException("unknown type " + typeName);
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:gml=\"http://www.opengis.net/gml/3.2\">"
                + "<xsd:complexType name=\"" + typeName + "Type\"><xsd:complexContent><xsd:extension base=\"gml:AbstractFeatureType\"><xsd:sequence>"
                + "<xsd:element name=\"name\" type=\"xsd:string\"/>"
                + "<xsd:element name=\"geom\" type=\"gml:" + geometryType + "PropertyType\"/>"
                + "</xsd:sequence></xsd:extension></xsd:complexContent></xsd:complexType>"
                + "<xsd:element name=\"" + typeName + "\" type=\"" + typeName + "Type\" substitutionGroup=\"gml:AbstractFeature\"/>"
                + "</xsd:schema>";
    }

    /** GeoJSON of the kept features of the type, inside BBOX (south,west,north,east[,crs]), at most COUNT. */
    private String getFeature(Request request) {
        String typeName = request.param("typeNames") != null ? request.param("typeNames") : request.param("typeName");
        if (typeName == null || !featureTypes.containsKey(typeName)) {
            throw new IllegalArgumentException("unknown type " + typeName);
        }
        String countText = request.param("count") != null ? request.param("count") : request.param("maxfeatures");
        int count = countText == null ? Integer.MAX_VALUE : Integer.parseInt(countText);
        double[] bbox = null;
        if (request.param("bbox") != null) {
            String[] p = request.param("bbox").split(",");
            // The four numbers are always read as south, west, north, east. A fifth CRS part,
            // which a real WFS uses to set the axis order and coordinate system, is dropped. For
            // example, bbox=49,14,50,15 keeps features with a vertex between longitudes 14 and 15
            // and latitudes 49 and 50.
            bbox = new double[]{Double.parseDouble(p[0]), Double.parseDouble(p[1]), Double.parseDouble(p[2]), Double.parseDouble(p[3])};
        }
        StringBuilder json = new StringBuilder("{\"type\":\"FeatureCollection\",\"features\":[");
        int written = 0;
        synchronized (features) {
            for (Feature f : features) {
                if (written >= count || !f.typeName.equals(typeName)
                        || (bbox != null && !f.within(bbox[0], bbox[1], bbox[2], bbox[3]))) {
                    continue;
                }
                if (written > 0) {
                    json.append(',');
                }
                // Ids are numbered by position within this one reply, starting at 1, so the same
                // feature can get a different id under another bbox or count. This differs from
                // the stable ids a real WFS gives.
                json.append("{\"type\":\"Feature\",\"id\":\"").append(typeName).append('.').append(written + 1)
                        .append("\",\"properties\":{\"name\":\"").append(f.name).append("\"},\"geometry\":")
                        .append(geometry(f)).append('}');
                written++;
            }
        }
        return json.append("]}").toString();
    }

    private static String geometry(Feature f) {
        StringBuilder coordinates = new StringBuilder();
        for (int i = 0; i < f.coordinates.length; i += 2) {
            if (i > 0) {
                coordinates.append(',');
            }
            coordinates.append('[').append(f.coordinates[i]).append(',').append(f.coordinates[i + 1]).append(']');
        }
        if (f.geometryType.equals("Point")) {
            return "{\"type\":\"Point\",\"coordinates\":" + coordinates + "}";
        }
        return "{\"type\":\"Polygon\",\"coordinates\":[[" + coordinates + "]]}";
    }

    // ---- PNG ----

    /** A width x height PNG (8-bit RGB) of one colour. */
    private static byte[] png(int width, int height, int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream deflater = new DeflaterOutputStream(raw)) {
                byte[] row = new byte[1 + width * 3];
                for (int x = 0; x < width; x++) {
                    row[1 + x * 3] = (byte) (rgb >> 16);
                    row[2 + x * 3] = (byte) (rgb >> 8);
                    row[3 + x * 3] = (byte) rgb;
                }
                for (int y = 0; y < height; y++) {
                    deflater.write(row);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            writeInt(header, width);
            writeInt(header, height);
            header.write(new byte[]{8, 2, 0, 0, 0});
            chunk(out, "IHDR", header.toByteArray());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        writeInt(out, data.length);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "MapServicesServer(%s)", baseUrl());
    }
}
