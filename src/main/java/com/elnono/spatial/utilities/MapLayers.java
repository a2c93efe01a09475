/*
 * Registers a fixed set of online map service definitions and one WFS layer with GeoPackageStore.
 * addDefaultLayers picks regional WMS layers by the app language setting, Polish services for 'pl'
 * and Czech ones otherwise, then adds the worldwide tile services in every case. addWfsLayer
 * stores a single roads layer.
 */
package com.elnono.spatial.utilities;

import com.elnono.spatial.MapitApp;
import com.elnono.spatial.geo.WFS.WFSLayerInfo;
import com.elnono.spatial.geopackages.GeoPackageStore;
import com.elnono.spatial.tiles.ServiceDefinition;

/**
 * Registers the default map service layers.
 */
public class MapLayers
{

    /**
     * Both methods are static, so no instance is needed to call them.
     */
    public MapLayers() { }

    public static void addDefaultLayers()
    {
        ServiceDefinition sd;

        // The language is lowercased before comparing, and this check and the next one are
        // opposites, so exactly one regional group is inserted.
        if (!MapitApp.accessors.getMapSettings().getLanguage().toLowerCase().equals("pl")) {

            // Each WMS entry uses type 100, SRID 3857 and version 1.3.0. The params template keeps
            // four %f placeholders in bbox for coordinates filled in elsewhere, asks for 256 by
            // 256 transparent PNG images, and requests EPSG:3857 to match the SRID.
            sd = new ServiceDefinition();
            sd.setName("Orthophoto - Czech Republic");
            sd.setType(100);
            sd.setSrid(3857);
            sd.setVersion("1.3.0");
            sd.setUrl("http://geoportal.cuzk.cz/WMS_ORTOFOTO_PUB/WMService.aspx?");
            sd.setParams("VERSION=1.3.0&REQUEST=GetMap&CRS=EPSG:3857&bbox=%f,%f,%f,%f&WIDTH=256&HEIGHT=256&LAYERS=GR_ORTFOTORGB&STYLES=&EXCEPTIONS=XML&FORMAT=image/png&BGCOLOR=0xFEFFFF&TRANSPARENT=TRUE");
            GeoPackageStore.insertOnlineService(sd);

            sd = new ServiceDefinition();
            sd.setName("Base Map 10K - Czech Republic");
            sd.setType(100);
            sd.setSrid(3857);
            sd.setVersion("1.3.0");
            sd.setUrl("http://geoportal.cuzk.cz/WMS_ZM10_PUB/WMService.aspx?");
            sd.setParams("VERSION=1.3.0&REQUEST=GetMap&CRS=EPSG:3857&bbox=%f,%f,%f,%f&WIDTH=256&HEIGHT=256&LAYERS=GR_ZM10&STYLES=&EXCEPTIONS=XML&FORMAT=image/png&BGCOLOR=0xFEFFFF&TRANSPARENT=TRUE");
            GeoPackageStore.insertOnlineService(sd);

            sd = new ServiceDefinition();
            sd.setName("Cadastral Parcels - Czech Republic");
            sd.setType(100);
            sd.setSrid(3857);
            sd.setVersion("1.3.0");
            sd.setUrl("http://services.cuzk.cz/wms/wms.asp?");
            // Two layers are listed, and the single comma in STYLES gives one empty style per
            // layer, keeping the two lists the same length.
            sd.setParams("VERSION=1.3.0&REQUEST=GetMap&CRS=EPSG:3857&bbox=%f,%f,%f,%f&WIDTH=256&HEIGHT=256&LAYERS=parcelni_cisla_i,hranice_parcel_i&STYLES=,&EXCEPTIONS=XML&FORMAT=image/png&BGCOLOR=0xFEFFFF&TRANSPARENT=TRUE");
            GeoPackageStore.insertOnlineService(sd);
        }

        if (MapitApp.accessors.getMapSettings().getLanguage().toLowerCase().equals("pl")) {

            // The Polish entries list several layers with an empty STYLES value, which in WMS asks
            // for the default style of every listed layer.
            sd = new ServiceDefinition();
            sd.setName("Bank Danych o Lasach - Polska");
            sd.setType(100);
            sd.setSrid(3857);
            sd.setVersion("1.3.0");
            sd.setUrl("https://mapserver.bdl.lasy.gov.pl/ArcGIS/services/WMS_BDL/mapserver/WMSServer?");
            sd.setParams("VERSION=1.3.0&REQUEST=GetMap&bbox=%f,%f,%f,%f&WIDTH=256&HEIGHT=256&EXCEPTIONS=XML&FORMAT=image/png&TRANSPARENT=TRUE&CRS=EPSG:3857&LAYERS=0,1,2,3,4,5&STYLES=");
            GeoPackageStore.insertOnlineService(sd);

            sd = new ServiceDefinition();
            sd.setName("Krajowa Ewidencja Gruntów - Polska");
            sd.setType(100);
            sd.setSrid(3857);
            sd.setVersion("1.3.0");
            sd.setUrl("https://integracja.gugik.gov.pl/cgi-bin/KrajowaIntegracjaEwidencjiGruntow?");
            sd.setParams("VERSION=1.3.0&REQUEST=GetMap&bbox=%f,%f,%f,%f&WIDTH=256&HEIGHT=256&EXCEPTIONS=XML&FORMAT=image/png&TRANSPARENT=TRUE&CRS=EPSG:3857&LAYERS=zsin,obreby,dzialki,geoportal,numery_dzialek,budynki&STYLES=");
            GeoPackageStore.insertOnlineService(sd);

        }

        // Added whatever the language. These entries set only a name, type 101 and a service root
        // URL, with no SRID, version or params.
        sd = new ServiceDefinition();
        sd.setName("Esri - World Topo Map");
        sd.setType(101);
        sd.setUrl("http://services.arcgisonline.com/ArcGIS/rest/services/World_Topo_Map/MapServer");
        GeoPackageStore.insertOnlineService(sd);

        sd = new ServiceDefinition();
        sd.setName("Esri - US Topo Map");
        sd.setType(101);
        sd.setUrl("http://services.arcgisonline.com/ArcGIS/rest/services/USA_Topo_Maps/MapServer");
        GeoPackageStore.insertOnlineService(sd);

        sd = new ServiceDefinition();
        sd.setName("Esri - Ocean Base Map");
        sd.setType(101);
        sd.setUrl("http://services.arcgisonline.com/ArcGIS/rest/services/Ocean_Basemap/MapServer");
        GeoPackageStore.insertOnlineService(sd);

        sd = new ServiceDefinition();
        sd.setName("Esri - World Street Map");
        sd.setType(101);
        sd.setUrl("http://services.arcgisonline.com/ArcGIS/rest/services/World_Street_Map/MapServer");
        GeoPackageStore.insertOnlineService(sd);

        // Uses type 103 and a bare host address instead of a service path.
        sd = new ServiceDefinition();
        sd.setName("New Zeland - Topographic Map");
        sd.setType(103);
        sd.setUrl("http://nz1.nztopomaps.com");
        GeoPackageStore.insertOnlineService(sd);
    }

    /**
     * Builds a WFSLayerInfo from an endpoint and a namespaced feature type name, then sets the
     * label, layer id, geometry type code and bounding box before storing it.
     */
    public static void addWfsLayer()
    {
        WFSLayerInfo worldPostalInfo = new WFSLayerInfo("https://demo-geoserver.example/geoserver/wfs", "ne:ne_10m_roads");

        worldPostalInfo.setLabel("Basic roads from CEC North America Environmental Atlas");
        worldPostalInfo.setLayerId("World Major Roads");
        worldPostalInfo.setGeometryType(1);
        // The bounding box is passed as a single comma-separated string of four numbers rather
        // than as separate values.
        worldPostalInfo.setBoundingBox("-89.99892578124998,-180.0,83.59960937500006,180.00000000000003");
        GeoPackageStore.insertWfsLayer(worldPostalInfo);
    }

}
