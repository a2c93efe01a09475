/*
 * Static helpers for a Google Map screen that cover styling, camera moves, geometry conversion,
 * tile overlay setup, control placement and toolbar menu state. Feature rows from a GeoPackage
 * become LatLng values or bounds through ShapeConverter, built for the projection named by each
 * row's SRS id, and zoomToRow chains that conversion into a camera move. The class holds no
 * fields; shared state lives in MapitApp.accessors, which supplies the cached tile overlay list,
 * the WFS layers, the map activity, the auto-save flag and the styles directory. Toolbar methods
 * only toggle menu items and set the toolbar width in dp from the flags passed in.
 */
package com.elnono.spatial.utilities;

import android.content.Context;
import android.location.Location;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.elnono.spatial.MapitApp;
import com.elnono.spatial.R;
import com.elnono.spatial.geo.WFS.WFSLayerManager;
import com.elnono.spatial.geo.models.MapFeature;
import com.elnono.spatial.geopackages.GeoPackageStore;
import com.elnono.spatial.maps.shapes.ShapeConverter;
import com.elnono.spatial.tiles.MapitTileProvider;
import com.elnono.spatial.tiles.ServiceDefinition;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mil.nga.geopackage.BoundingBox;
import mil.nga.geopackage.features.user.FeatureRow;
import mil.nga.geopackage.map.geom.GoogleMapShape;
import mil.nga.sf.Geometry;
import mil.nga.sf.GeometryType;
import mil.nga.proj.ProjectionFactory;

public class MapHelper {
    /**
     * Returns what setMapStyle reports; any exception, including the NullPointerException from a
     * null currentMap, is printed and reported as false.
     */
    public static boolean applyMapStyle(GoogleMap currentMap, String styleJson) {
            boolean replacedStyle = true;
            try {
                replacedStyle = currentMap.setMapStyle(new MapStyleOptions(styleJson));
            } catch (Exception e) {
                e.printStackTrace();
                replacedStyle = false;

            }
            return replacedStyle;
    }
    /**
     * Converts the row's geometry with a projection chosen from its SRS id, then spans the
     * converted shape's bounding box with its south-west and north-east corners; a box with zero
     * extent gives bounds that collapse to one point.
     */
    public static LatLngBounds toBounds(FeatureRow row) {
        Integer srsId = row.getGeometry().getSrsId();
        ShapeConverter shapeConverter = new ShapeConverter(ProjectionFactory.getProjection(srsId.longValue()));

        GoogleMapShape shape = shapeConverter.toShape(row.getGeometry().getGeometry());
        BoundingBox shapeBox = shape.boundingBox();

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(new LatLng(shapeBox.getMinLatitude(), shapeBox.getMinLongitude()));
        builder.include(new LatLng(shapeBox.getMaxLatitude(), shapeBox.getMaxLongitude()));

        return builder.build();
    }
    /**
     * Only POINT and MULTIPOINT geometries are converted, and only a converted shape that is
     * itself a LatLng is returned; every other case, including any other geometry type, gives
     * null.
     */
    public static LatLng toLatLng(FeatureRow row) {
        Integer srsId = row.getGeometry().getSrsId();
        ShapeConverter shapeConverter = new ShapeConverter(ProjectionFactory.getProjection(srsId.longValue()));

        Geometry geometry = row.getGeometry().getGeometry();

        GoogleMapShape shape;
        if(geometry.getGeometryType() == GeometryType.POINT || geometry.getGeometryType() == GeometryType.MULTIPOINT ) {
            shape = shapeConverter.toShape(geometry);
            if(shape.getShape() instanceof LatLng) {
                return (LatLng) shape.getShape();
            }
        }

        return null;
    }

    /**
     * Returns the center of the rectangle enclosing all points, not their average: for (0,0),
     * (10,0) and (0,2) it gives (5,1), where the mean would be about (3.33,0.67). An empty list
     * makes LatLngBounds.Builder.build throw IllegalStateException.
     */
    public static LatLng centerOf(List<LatLng> points)
    {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (int i = 0; i < points.size(); i++) {
            builder.include(points.get(i));
        }

        return builder.build().getCenter();
    }

    /**
     * Two points give the average of their coordinates, so (10,20) and (30,40) give (20,30); three
     * or more give the stored point at index size / 2, the third of four or five points; an empty
     * or one-point list gives null.
     */
    public static LatLng midpointOf(List<LatLng> points)
    {
        LatLng midpoint = null;
        if(points.size() == 2)
        {
            double dx = (points.get(0).longitude + points.get(1).longitude) / 2;
            double dy = (points.get(0).latitude + points.get(1).latitude) / 2;
            midpoint = new LatLng(dy, dx);
        }


        if(points.size() >=3)
        {
            int midpos = points.size() / 2;
            midpoint = points.get(midpos);
        }

        return midpoint;
    }

    /**
     * Refreshes WFS layers only when the view has changed enough: it compares the length in meters
     * of each bounds' north-east to south-west diagonal, and the distance between the two centers,
     * and refreshes if either value is strictly above changeInMetersForUpdate. With a threshold of
     * 500, diagonals of 10,000 and 10,300 m differ by 300 and do not trigger, but a center shift
     * of 600 m does.
     */
    public static void updateIfChanged(WFSLayerManager wfsLayerManager, LatLngBounds oldBounds, LatLngBounds currentBounds, int changeInMetersForUpdate)
    {
        // The provider strings only label these Location objects; distanceTo works from the
        // latitude and longitude set on them.
        Location oldLocation1 = new Location("A");
        oldLocation1.setLatitude(oldBounds.northeast.latitude);
        oldLocation1.setLongitude(oldBounds.northeast.longitude);
        Location oldLocation2 = new Location("B");
        oldLocation2.setLatitude(oldBounds.southwest.latitude);
        oldLocation2.setLongitude(oldBounds.southwest.longitude);

        float boundsDistance = oldLocation1.distanceTo(oldLocation2);
        Location currentLocation1 = new Location("A1");
        currentLocation1.setLatitude(currentBounds.northeast.latitude);
        currentLocation1.setLongitude(currentBounds.northeast.longitude);
        Location currentLocation2 = new Location("B1");
        currentLocation2.setLatitude(currentBounds.southwest.latitude);
        currentLocation2.setLongitude(currentBounds.southwest.longitude);

        double boundsDifference = Math.abs(currentLocation1.distanceTo(currentLocation2) - boundsDistance);
        LatLng oboundsCenter = oldBounds.getCenter();
        Location location1 = new Location("C");
        location1.setLatitude(oboundsCenter.latitude);
        location1.setLongitude(oboundsCenter.longitude);

        LatLng cboundsCenter = currentBounds.getCenter();
        Location location2 = new Location("C1");
        location2.setLatitude(cboundsCenter.latitude);
        location2.setLongitude(cboundsCenter.longitude);

        float distance = location1.distanceTo(location2);

        if(boundsDifference > changeInMetersForUpdate || distance > changeInMetersForUpdate)
        {
            // Layers are shown for the live map's visible region read through MapitApp.accessors,
            // not for the currentBounds argument, so the map activity and its map must exist at
            // this point.
            wfsLayerManager.showLayers(MapitApp.accessors.getWfsLayers(), MapitApp.accessors.getMapActivity().getGoogleMap().getProjection().getVisibleRegion().latLngBounds);
        }
    }

    /**
     * Copies the current camera and changes only its bearing, so target, zoom and tilt stay put;
     * moveCamera applies it at once with no animation, and any failure, such as a null map, is
     * printed and ignored.
     */
    public static void setBearing(float bearing, GoogleMap currentMap)
    {
        try {
            CameraPosition oldPosition = currentMap.getCameraPosition();

            CameraPosition position = CameraPosition.builder(oldPosition).bearing(bearing).build();

            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(position);

            currentMap.moveCamera(cameraUpdate);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds every tile overlay from scratch: overlays cached by the previous call are removed
     * from the map and the shared list is emptied, then the services from four getOnlineServices
     * queries are each wrapped in a MapitTileProvider and added. A null map returns before
     * anything is removed.
     */
    public static void addTileOverlays(Context context, GoogleMap currentMap) {
        if(currentMap == null)
            return;

        List<TileOverlay> tileOverlays = MapitApp.accessors.getCachedOverlays();

        // Removing before clearing matters: clearing alone would drop the handles while their
        // tiles stayed on the map, and repeat calls would stack duplicate overlays.
        for(TileOverlay tileOverlay : tileOverlays)
        {
            tileOverlay.remove();
        }
        tileOverlays.clear();


        // Each of the four loops counts i from zero, so z-indexes restart at 200 in every group:
        // the first service of every group gets 200, and within a group a later service is drawn
        // above an earlier one.
        int priority = 200;
        TileOverlay tileOverlay;



        ArrayList<ServiceDefinition> onlineServices = GeoPackageStore.getOnlineServices(100, true);

        for(int i = 0; i < onlineServices.size(); i++)
        {
            ServiceDefinition onlineService = onlineServices.get(i);
            TileProvider tileProvider;
            tileProvider = new MapitTileProvider(context, onlineService);
            TileOverlayOptions tileOverlayOptions = new TileOverlayOptions()
                    .tileProvider(tileProvider).zIndex(priority + i);


            tileOverlay = currentMap.addTileOverlay(tileOverlayOptions);

            // The new overlay joins the shared cached list so the next call can remove it.
            MapitApp.accessors.getCachedOverlays().add(tileOverlay);
        }

        // The remaining three loops repeat the first one for other query arguments, in this order,
        // over the same z-index range.
        ArrayList<ServiceDefinition> maxarServices = GeoPackageStore.getOnlineServices(108, true);

        for(int i = 0; i < maxarServices.size(); i++)
        {
            ServiceDefinition onlineService = maxarServices.get(i);
            TileProvider tileProvider;
            tileProvider = new MapitTileProvider(context, onlineService);
            TileOverlayOptions tileOverlayOptions = new TileOverlayOptions()
                    .tileProvider(tileProvider).zIndex(priority + i);


            tileOverlay = currentMap.addTileOverlay(tileOverlayOptions);

            MapitApp.accessors.getCachedOverlays().add(tileOverlay);
        }




        ArrayList<ServiceDefinition> wmsServices = GeoPackageStore.getOnlineServices(101, true);

        for(int i = 0; i < wmsServices.size(); i++)
        {
            ServiceDefinition wmsService = wmsServices.get(i);
            TileProvider tileProvider;
            tileProvider = new MapitTileProvider(context, wmsService);
            TileOverlayOptions tileOverlayOptions = new TileOverlayOptions()
                    .tileProvider(tileProvider).zIndex(priority + i);


            tileOverlay = currentMap.addTileOverlay(tileOverlayOptions);

            MapitApp.accessors.getCachedOverlays().add(tileOverlay);
        }

        ArrayList<ServiceDefinition> esriServices = GeoPackageStore.getOnlineServices(103, true);

        for(int i = 0; i < esriServices.size(); i++)
        {
            ServiceDefinition esriService = esriServices.get(i);
            TileProvider tileProvider;
            tileProvider = new MapitTileProvider(context, esriService);
            TileOverlayOptions tileOverlayOptions = new TileOverlayOptions()
                    .tileProvider(tileProvider).zIndex(priority + i);


            tileOverlay = currentMap.addTileOverlay(tileOverlayOptions);

            MapitApp.accessors.getCachedOverlays().add(tileOverlay);
        }
    }
    /**
     * Moves map controls by editing their RelativeLayout rules: the my-location button is found by
     * its view tag, and its parent's children are re-anchored inside a block posted to that
     * parent, which runs later on its message queue rather than during this call. If the fragment
     * has no view yet or the tag is not found, the exception is printed and nothing moves.
     */
    public static void positionLocationButton(SupportMapFragment mapFragment, GoogleMap currentMap, int topLeftMargin, int topMargin)
    {
        try {
            SupportMapFragment f = mapFragment;
            View mapView = f.getView();

            //mapView is the GoogleMap view. We will need to use findViewWithTag to find the "myLocation" button from it
            View locationButton = mapView.findViewWithTag("GoogleMapMyLocationButton");



            //The parent of the location button holds the map's control views
            ViewGroup rootView = (ViewGroup) locationButton.getParent();


            rootView.post(  () -> {
                try {

                    //Move every child after the first three to the top left corner
                    int count = ((ViewGroup) rootView).getChildCount();
                    for (int i = 0; i < count; i++) {

                        // Children at indexes 0 to 2 keep their rules; each later child is
                        // anchored to the top left. A child whose params are not
                        // RelativeLayout.LayoutParams throws ClassCastException, which ends the
                        // whole block, so the later steps and the button disabling are skipped.
                        if (i > 2) {
                            View v = ((View) rootView.getChildAt(i));

                            //This is the layout that holds the rules for this button
                            RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) v.getLayoutParams();


                            //Remove previous rules...
                            rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                            rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);

                            //Align to the left
                            rl.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

                            //Align to the top
                            rl.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                            // These margins are applied as raw pixels with no dp conversion,
                            // unlike the margins set below.
                            rl.leftMargin = topLeftMargin;
                            rl.topMargin = topMargin;


                            //Ask to redraw the button in the new position.
                            v.requestLayout();
                        }
                    }

                    // If no view has id 0x1, or its params are not RelativeLayout.LayoutParams,
                    // this step is skipped and the rest still runs.
                    View zoomControl = f.getView().findViewById(0x1);
                    if (zoomControl != null && zoomControl.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) zoomControl.getLayoutParams();

                        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);


                        // Move the zoom controls to the top right
                        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,0);
                        // ALIGN_PARENT_LEFT and ALIGN_PARENT_BOTTOM were cleared first, so the new
                        // anchors are not combined with the old ones.
                        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        // 185dp from the top, 15dp from the right
                        params.setMargins(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                185,
                                MapitApp.accessors.getMapActivity().getApplicationContext().getResources().getDisplayMetrics()),
                                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                        15,
                                        MapitApp.accessors.getMapActivity().getApplicationContext().getResources().getDisplayMetrics()),
                                0
                        );
                    }

                    // Runs last, and only when nothing earlier in the posted block has thrown.
                    currentMap.getUiSettings().setMyLocationButtonEnabled(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * currentMap must not be null, as there is no null check here. Turning rotation off also
     * resets the bearing to 0 through setBearing, so the map is not left turned once the gestures
     * and compass are disabled.
     */
    public static void setRotationEnabled(GoogleMap currentMap, boolean enabled)
    {
        if(enabled) {
            currentMap.getUiSettings().setRotateGesturesEnabled(true);
            currentMap.getUiSettings().setCompassEnabled(true);
        }
        else
        {
            currentMap.getUiSettings().setRotateGesturesEnabled(false);
            currentMap.getUiSettings().setCompassEnabled(false);
            setBearing(0.0f, currentMap);
        }
    }

    public static void setZoomControls(GoogleMap currentMap, boolean visible)
    {
        if(currentMap == null)
            return;

        currentMap.getUiSettings().setZoomControlsEnabled(visible);
    }

    /**
     * Reads a style file from the styles directory under the external storage root and applies it;
     * a null map returns early, and the true or false result of applyMapStyle is not passed on.
     */
    public static void loadStyleFromFile(GoogleMap currentMap, String fileName)
    {
        if(currentMap == null)
            return;

        String path = Environment.getExternalStorageDirectory() + "/" + MapitApp.accessors.getGoogleStylesDir() + "/" + fileName;
        String style = FileUtils.readFileContents(new File(path));

        applyMapStyle(currentMap, style);
    }

    /**
     * Sets menu item visibility and toolbar width for the mode: -1 hides the toolbar, 0 and 3
     * share one layout, 1 and 4 another, 2 and 5 a third, and any other value changes nothing
     * beyond clearing title and subtitle. Widths are dp converted by AppUtils.dpToPx: 60 in the
     * basic state, 120 in intermediate mode, 185 while editing and 230 when vertex editing adds
     * removeVertex.
     */
    public static void updateToolbarForMode(int mode, Toolbar toolbar, Button trackRecordingButton, boolean isEditing, boolean intermediateMode, boolean isVertexEdit)
    {
        int optionsWidth;
        toolbar.setTitle("");
        toolbar.setSubtitle("");

        // The track recording button is shown only while editing in modes 1, 2, 4 or 5 with this
        // preference on, true by default; mode -1 leaves the button as it was.
        boolean recordTrack = PreferenceStore.Companion.getBooleanPref(R.string.showTrackRecording, true);

        switch (mode)
        {
            case -1:
            {
                toolbar.setVisibility(View.GONE);
                break;
            }
            case 0:
            case 3:
            {
                if(intermediateMode)
                {
                    optionsWidth = 120;
                    toolbar.getLayoutParams().width = (int) AppUtils.dpToPx(optionsWidth, toolbar.getContext());
                    toolbar.getMenu().findItem(R.id.back).setVisible(true);
                }
                else {
                    optionsWidth = 60;
                    toolbar.getLayoutParams().width = (int) AppUtils.dpToPx(optionsWidth, toolbar.getContext());
                    toolbar.getMenu().findItem(R.id.back).setVisible(false);
                }
                toolbar.getMenu().findItem(R.id.add_point).setVisible(true);
                toolbar.getMenu().findItem(R.id.add_line).setVisible(false);
                toolbar.getMenu().findItem(R.id.add_poly).setVisible(false);
                toolbar.getMenu().findItem(R.id.stopEditing).setVisible(false);
                toolbar.getMenu().findItem(R.id.editFeature).setVisible(false);
                toolbar.getMenu().findItem(R.id.removeVertex).setVisible(false);
                toolbar.setVisibility(View.VISIBLE);
                trackRecordingButton.setVisibility(View.GONE);
                break;
            }
            case 1:
            case 4:
            {

                toolbar.getMenu().findItem(R.id.add_poly).setVisible(false);
                // Editing branch: for mode 4 with isVertexEdit true the width goes from 185 to 230
                // dp and removeVertex is shown; the width is applied only after that choice is
                // made.
                if(isEditing)
                {


                    optionsWidth = 185;
                    toolbar.getMenu().findItem(R.id.navigateToWaze).setVisible(false);
                    toolbar.getMenu().findItem(R.id.navigateToFeature).setVisible(false);
                    toolbar.getMenu().findItem(R.id.add_line).setVisible(false);
                    toolbar.getMenu().findItem(R.id.add_point).setVisible(true);
                    toolbar.getMenu().findItem(R.id.back).setVisible(true);
                    toolbar.getMenu().findItem(R.id.stopEditing).setVisible(true);
                    toolbar.getMenu().findItem(R.id.editFeature).setVisible(false);

                    if(isVertexEdit) {
                        optionsWidth = 230;
                        toolbar.getMenu().findItem(R.id.removeVertex).setVisible(true);
                    }
                    else
                    {
                        toolbar.getMenu().findItem(R.id.removeVertex).setVisible(false);
                    }

                    if(recordTrack)
                        trackRecordingButton.setVisibility(View.VISIBLE);
                    else
                        trackRecordingButton.setVisibility(View.GONE);

                    toolbar.getLayoutParams().width = (int) AppUtils.dpToPx(optionsWidth, toolbar.getContext());
                }
                else
                {
                    // Not editing: the toolbar narrows to 60 dp and only add_line remains among
                    // the add, back, stop and vertex items.
                    optionsWidth = 60;
                    toolbar.getMenu().findItem(R.id.editFeature).setVisible(false);
                    toolbar.getMenu().findItem(R.id.add_line).setVisible(true);
                    toolbar.getMenu().findItem(R.id.add_point).setVisible(false);
                    toolbar.getMenu().findItem(R.id.back).setVisible(false);
                    toolbar.getMenu().findItem(R.id.stopEditing).setVisible(false);
                    toolbar.getMenu().findItem(R.id.removeVertex).setVisible(false);
                    toolbar.getLayoutParams().width = (int) AppUtils.dpToPx(optionsWidth, toolbar.getContext());
                    trackRecordingButton.setVisibility(View.GONE);
                }


                toolbar.setVisibility(View.VISIBLE);

                break;
            }
            case 2:
            case 5:
            {
                toolbar.getMenu().findItem(R.id.add_line).setVisible(false);
                if(isEditing)
                {
                    optionsWidth = 185;
                    toolbar.getMenu().findItem(R.id.navigateToWaze).setVisible(false);
                    toolbar.getMenu().findItem(R.id.navigateToFeature).setVisible(false);
                    toolbar.getMenu().findItem(R.id.add_poly).setVisible(false);
                    toolbar.getMenu().findItem(R.id.add_point).setVisible(true);
                    toolbar.getMenu().findItem(R.id.stopEditing).setVisible(true);
                    toolbar.getMenu().findItem(R.id.back).setVisible(true);
                    toolbar.getMenu().findItem(R.id.editFeature).setVisible(false);
                    if(isVertexEdit) {
                        optionsWidth = 230;
                        toolbar.getMenu().findItem(R.id.removeVertex).setVisible(true);
                    }
                    else
                    {
                        toolbar.getMenu().findItem(R.id.removeVertex).setVisible(false);
                    }
                    if(recordTrack)
                        trackRecordingButton.setVisibility(View.VISIBLE);
                    else
                        trackRecordingButton.setVisibility(View.GONE);
                    toolbar.getLayoutParams().width = (int) AppUtils.dpToPx(optionsWidth, toolbar.getContext());
                }

                else{
                    // Not editing: only add_poly is shown among the add, back, stop and vertex
                    // items, and the width is 60 dp.
                    toolbar.getMenu().findItem(R.id.add_poly).setVisible(true);
                    toolbar.getMenu().findItem(R.id.add_point).setVisible(false);
                    toolbar.getMenu().findItem(R.id.stopEditing).setVisible(false);
                    toolbar.getMenu().findItem(R.id.back).setVisible(false);
                    optionsWidth = 60;
                    toolbar.getLayoutParams().width = (int) AppUtils.dpToPx(optionsWidth, toolbar.getContext());
                    toolbar.getMenu().findItem(R.id.editFeature).setVisible(false);
                    toolbar.getMenu().findItem(R.id.removeVertex).setVisible(false);
                    trackRecordingButton.setVisibility(View.GONE);
                }
                toolbar.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    /**
     * Adjusts the toolbar after a selection change, and does nothing while isEditing is true.
     * Width starts at 60 dp, or 120 with auto-save, and a selected Marker sets it to 180 with
     * auto-save or 120 without; the chosen width is used only when isFeatureSelected is true, else
     * 60. So auto-save on with a marker gives 180, while auto-save off with a non-marker feature
     * stays at 60.
     */
    public static void updateToolbarForFeature(Toolbar toolbar, boolean isFeatureSelected, boolean isEditing, MapFeature feature)
    {
        Log.d("SELECTED", "FEATURE IS SELECTED: " + isFeatureSelected);
        int optionsWidth;
        if(!isEditing) {
            optionsWidth = 60;

            if (MapitApp.accessors.isAutoSave())
                optionsWidth = 120;

            toolbar.getMenu().findItem(R.id.editFeature).setVisible(isFeatureSelected);
            // navigateToFeature follows the auto-save flag, not the selection.
            toolbar.getMenu().findItem(R.id.navigateToFeature).setVisible(MapitApp.accessors.isAutoSave());

            // A null feature takes the non-marker branch.
            if (feature != null && feature.getGoogleMapShape().getShape() instanceof Marker) {
                if (MapitApp.accessors.isAutoSave()) {
                    optionsWidth = 180;
                    // navigateToWaze is only ever set visible here; no branch of this method hides
                    // it, so otherwise it keeps its previous state.
                    toolbar.getMenu().findItem(R.id.navigateToWaze).setVisible(MapitApp.accessors.isAutoSave());
                } else {
                    optionsWidth = 120;
                }


                // parcelaLink (the ZBGIS cadastre) is offered for a selected line or polygon,
                // not for a marker.
                toolbar.getMenu().findItem(R.id.parcelaLink).setVisible(false);
                toolbar.getMenu().findItem(R.id.add_point).setVisible(true);
            } else {
                toolbar.getMenu().findItem(R.id.parcelaLink).setVisible(isFeatureSelected);
                toolbar.getMenu().findItem(R.id.add_point).setVisible(false);
            }

            if (isFeatureSelected) {
                toolbar.getMenu().findItem(R.id.add_line).setVisible(false);
                toolbar.getMenu().findItem(R.id.add_poly).setVisible(false);
                toolbar.getMenu().findItem(R.id.back).setVisible(false);
                toolbar.getMenu().findItem(R.id.stopEditing).setVisible(false);
                toolbar.getLayoutParams().width = (int) AppUtils.dpToPx(optionsWidth, toolbar.getContext());
            }
            else {
                toolbar.getLayoutParams().width = (int) AppUtils.dpToPx(60, toolbar.getContext());
            }
            toolbar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the camera at once to fit the row's bounds with 20 pixels of padding; newLatLngBounds
     * without a size needs the map to have been laid out, so call this only after the map view has
     * its size.
     */
    public static void zoomToRow(GoogleMap map, FeatureRow row) {
        LatLngBounds bounds = MapHelper.toBounds(row);
        CameraUpdate zoom = CameraUpdateFactory.newLatLngBounds(bounds, 20);
        map.moveCamera(zoom);
    }
}
