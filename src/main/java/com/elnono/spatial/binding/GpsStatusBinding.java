/*
 * Verifies that an inflated layout holds every view it needs and wraps its root. bind tries
 * nineteen child ids in a fixed order and builds the binding only when all of them resolve. If any
 * lookup fails, control leaves the labeled block with that id and a NullPointerException names it.
 * The instance keeps only the root LinearLayout, which getRoot hands back, so the child views are
 * reachable only by searching that root again.
 */
package com.elnono.spatial.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.elnono.spatial.R;
import com.elnono.spatial.gps.views.SatellitePositionView;
import com.elnono.spatial.gps.views.SatelliteSignalView;

/**
 * Holds only the root of the inflated layout. An instance is created only by bind(), after every
 * required child has been found.
 */
public final class GpsStatusBinding implements ViewBinding {
    /**
     * The only state the binding holds. It is assigned once in the constructor and never changes,
     * so getRoot returns the same object on every call.
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * Private, so bind is the only way in. It takes the root, the nineteen children and view2, and
     * it stores only the root. The other twenty arguments are dropped. Their non-null annotations
     * hold because bind passes only views it has checked.
     */
    private GpsStatusBinding(@NonNull LinearLayout rootView, @NonNull TextView GDOP,
            @NonNull TextView HDOP, @NonNull TextView PDOP, @NonNull LinearLayout RTKInfo,
            @NonNull TextView TDOP, @NonNull TextView VDOP,
            @NonNull TextView correctionAgeId, @NonNull TextView correctionStationId,
            @NonNull TextView fixTypeID, @NonNull TextView gpsStatus,
            @NonNull TextView horizontalAccuracy, @NonNull TextView info1,
            @NonNull TextView info2, @NonNull TextView info3,
            @NonNull SatellitePositionView positionview,
            @NonNull LinearLayout positionviewHolder, @NonNull TextView satellitesInfo,
            @NonNull SatelliteSignalView signalview, @NonNull LinearLayout view2,
            @NonNull TextView verticalAccuracy) {
        // This is the root that bind received, cast to LinearLayout. view2 refers to this same
        // object.
        this.rootView = rootView;
    }

    /**
     * ViewBinding declares getRoot as returning View. This override narrows it to LinearLayout, so
     * callers get the concrete type without a cast.
     */
    @Override
    @NonNull
    public LinearLayout getRoot() {
        // No lookup or copying happens here. It returns the root given to bind.
        return rootView;
    }

    /**
     * Binds an already inflated view. The root must be a LinearLayout, or the casts below throw
     * ClassCastException. A missing child throws NullPointerException naming its resource, in the
     * form package:id/HDOP.
     */
    @NonNull
    public static GpsStatusBinding bind(@NonNull View rootView) {
        // Looks up every required child view; the id of the first missing one is reported.
        int id;
        // Each lookup is nested inside the previous one's success. Any null breaks out of this
        // block with id still holding the view just searched. Only the first missing view is
        // reported, and the later ones are never looked up.
        missingId: {
            // id is assigned before each lookup, not after, because the error path reads it to
            // name the missing view. Reordering these lookups changes which id is reported when
            // several are absent.
            id = R.id.GDOP;
            // findViewById searches the root and its descendants and returns null when nothing has
            // the id. The assignment also casts to TextView, so a view of another type under this
            // id throws ClassCastException here rather than reaching the null branch.
            TextView GDOP = rootView.findViewById(id);
            if (GDOP != null) {
                id = R.id.HDOP;
                TextView HDOP = rootView.findViewById(id);
                if (HDOP != null) {
                    id = R.id.PDOP;
                    TextView PDOP = rootView.findViewById(id);
                    if (PDOP != null) {
                        id = R.id.RTKInfo;
                        // The RTKInfo id must belong to a LinearLayout. A TextView or other view
                        // under this id fails the cast here, ahead of any later lookup.
                        LinearLayout RTKInfo = rootView.findViewById(id);
                        if (RTKInfo != null) {
                            id = R.id.TDOP;
                            TextView TDOP = rootView.findViewById(id);
                            if (TDOP != null) {
                                id = R.id.VDOP;
                                TextView VDOP = rootView.findViewById(id);
                                if (VDOP != null) {
                                    id = R.id.correctionAgeId;
                                    TextView correctionAgeId = rootView.findViewById(id);
                                    if (correctionAgeId != null) {
                                        id = R.id.correctionStationId;
                                        TextView correctionStationId = rootView.findViewById(id);
                                        if (correctionStationId != null) {
                                            id = R.id.fixTypeID;
                                            TextView fixTypeID = rootView.findViewById(id);
                                            if (fixTypeID != null) {
                                                id = R.id.gpsStatus;
                                                TextView gpsStatus = rootView.findViewById(id);
                                                if (gpsStatus != null) {
                                                    id = R.id.horizontalAccuracy;
                                                    TextView horizontalAccuracy = rootView.findViewById(id);
                                                    if (horizontalAccuracy != null) {
                                                        id = R.id.info1;
                                                        TextView info1 = rootView.findViewById(id);
                                                        if (info1 != null) {
                                                            id = R.id.info2;
                                                            TextView info2 = rootView.findViewById(id);
                                                            if (info2 != null) {
                                                                id = R.id.info3;
                                                                TextView info3 = rootView.findViewById(id);
                                                                if (info3 != null) {
                                                                    id = R.id.positionview;
                                                                    // The assignment casts to SatellitePositionView, so
                                                                    // this id must sit on that exact view class or one
                                                                    // derived from it, not just on any View.
                                                                    SatellitePositionView positionview = rootView.findViewById(id);
                                                                    if (positionview != null) {
                                                                        id = R.id.positionviewHolder;
                                                                        LinearLayout positionviewHolder = rootView.findViewById(id);
                                                                        if (positionviewHolder != null) {
                                                                            id = R.id.satellitesInfo;
                                                                            TextView satellitesInfo = rootView.findViewById(id);
                                                                            if (satellitesInfo != null) {
                                                                                id = R.id.signalview;
                                                                                // As with positionview, a view under this id that is
                                                                                // not a SatelliteSignalView fails with
                                                                                // ClassCastException rather than being reported as
                                                                                // missing.
                                                                                SatelliteSignalView signalview = rootView.findViewById(id);
                                                                                if (signalview != null) {
                                                                                    // view2 is the root itself rather than a child, so
                                                                                    // it has no lookup and no null check. If the root is
                                                                                    // not a LinearLayout, this cast fails with
                                                                                    // ClassCastException rather than the missing-view
                                                                                    // error.
                                                                                    LinearLayout view2 = (LinearLayout) rootView;

                                                                                    // The last lookup runs after the root cast above. So
                                                                                    // a root that is not a LinearLayout throws
                                                                                    // ClassCastException once the first eighteen
                                                                                    // children are found, even if verticalAccuracy is
                                                                                    // missing too.
                                                                                    id = R.id.verticalAccuracy;
                                                                                    TextView verticalAccuracy = rootView.findViewById(id);
                                                                                    if (verticalAccuracy != null) {
                                                                                        // Reached only when all nineteen child lookups
                                                                                        // returned non-null views.
                                                                                        return new GpsStatusBinding((LinearLayout) rootView, GDOP, HDOP,
                                                                                                PDOP, RTKInfo, TDOP, VDOP, correctionAgeId,
                                                                                                correctionStationId, fixTypeID, gpsStatus,
                                                                                                horizontalAccuracy, info1, info2, info3, positionview,
                                                                                                positionviewHolder, satellitesInfo, signalview,
                                                                                                view2, verticalAccuracy);
                                                                                    }
                                                                                    // Reached when verticalAccuracy is null. id still
                                                                                    // equals R.id.verticalAccuracy, so the message names
                                                                                    // it.
                                                                                    break missingId;
                                                                                }
                                                                                // Reached when signalview is null; id is
                                                                                // R.id.signalview.
                                                                                break missingId;
                                                                            }
                                                                            // Reached when satellitesInfo is null; id is
                                                                            // R.id.satellitesInfo.
                                                                            break missingId;
                                                                        }
                                                                        // Reached when positionviewHolder is null; id is
                                                                        // R.id.positionviewHolder.
                                                                        break missingId;
                                                                    }
                                                                    // Reached when positionview is null; id is
                                                                    // R.id.positionview.
                                                                    break missingId;
                                                                }
                                                                // Reached when info3 is null. info1 and info2 were
                                                                // found, but the later ids were never tried.
                                                                break missingId;
                                                            }
                                                            // Reached when info2 is null. For example, a layout
                                                            // lacking only info2 and info3 reports info2,
                                                            // because info3 is never looked up.
                                                            break missingId;
                                                        }
                                                        break missingId;
                                                    }
                                                    // Reached when horizontalAccuracy is null; id is
                                                    // R.id.horizontalAccuracy.
                                                    break missingId;
                                                }
                                                break missingId;
                                            }
                                            break missingId;
                                        }
                                        break missingId;
                                    }
                                    // Reached when correctionAgeId is null; id is
                                    // R.id.correctionAgeId.
                                    break missingId;
                                }
                                break missingId;
                            }
                            break missingId;
                        }
                        // Reached when RTKInfo is null; id is R.id.RTKInfo.
                        break missingId;
                    }
                    break missingId;
                }
                // Reached when HDOP is null. Only GDOP had been found.
                break missingId;
            }
            // Reached when GDOP, the first lookup, is null. id was set to R.id.GDOP before that
            // lookup, so a layout with no required views at all reports GDOP.
            break missingId;
        }
        // getResourceName throws Resources.NotFoundException if id has no resource name. In that
        // case that exception escapes instead of the NullPointerException below.
        String missingId = rootView.getResources().getResourceName(id);
        // The exception is thrown explicitly rather than arising from a null dereference. The
        // resource name is appended with String.concat, so the text reads "Missing required view
        // with ID: " followed by that name.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
