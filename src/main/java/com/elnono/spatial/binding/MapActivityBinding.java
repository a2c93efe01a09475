/*
 * Binds the map screen's layout into one object after checking that thirty-one required view ids
 * are present under a LinearLayout root. inflate builds the tree and bind searches the ids in a
 * fixed order, stopping at the first one that is missing. Three of those ids root included
 * layouts: as soon as each is found it is wrapped in NavigationBinding, GpsStatusBinding or
 * ToolbarBinding. Callers keep the binding and use getRoot plus the five public fields for the
 * drawer, coordinate row, scale view, navigation menu and record button.
 */
package com.elnono.spatial.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.navigation.NavigationView;
import com.elnono.spatial.R;
import com.elnono.spatial.sensors.Arrow;
import com.elnono.spatial.views.mapscaleview.MapScaleView;
import com.getbase.floatingactionbutton.FloatingActionButton;

public final class MapActivityBinding implements ViewBinding {
  /**
   * The LinearLayout handed to bind; getRoot returns it so the activity can install it as its
   * content.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * The public fields are assigned only in the private constructor, after bind has confirmed that
   * each view exists, so none of them is null on a returned binding.
   */
  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final LinearLayout layoutCords;

  @NonNull
  public final MapScaleView mapScaleView;

  @NonNull
  public final NavigationView navigationView;

  @NonNull
  public final Button recordOnOff;

  /**
   * Receives every view in bind's lookup order; for the three included layouts it gets the nested
   * binding objects, not their raw root views.
   */
  private MapActivityBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout GNSSInfoOnMap, @NonNull Arrow arrow, @NonNull ImageView bingmaplogo,
      @NonNull ImageView bluetoothConnected, @NonNull RelativeLayout buttonsContainer,
      @NonNull FrameLayout container, @NonNull DrawerLayout drawerLayout,
      @NonNull Button gpsFollowOnOff, @NonNull LinearLayout layerInfo,
      @NonNull LinearLayout layoutCords, @NonNull LinearLayout layoutMeasure,
      @NonNull LinearLayout layoutSpeed, @NonNull RelativeLayout mapContainer,
      @NonNull MapScaleView mapScaleView, @NonNull Toolbar maptoolbar,
      @NonNull FloatingActionButton measureMode, @NonNull NavigationBinding navigateTo,
      @NonNull NavigationView navigationView, @NonNull RelativeLayout noGPSView,
      @NonNull Button recordOnOff, @NonNull GpsStatusBinding slidingPanel,
      @NonNull ToolbarBinding toolbar, @NonNull TextView tvAccuracy, @NonNull TextView tvAltitude,
      @NonNull TextView tvCords, @NonNull TextView tvLayerInfo, @NonNull TextView tvOne,
      @NonNull TextView tvQuality, @NonNull TextView tvSpeed, @NonNull TextView tvSr,
      @NonNull TextView tvTwo) {
    this.rootView = rootView;
    this.drawerLayout = drawerLayout;
    this.layoutCords = layoutCords;
    this.mapScaleView = mapScaleView;
    this.navigationView = navigationView;
    this.recordOnOff = recordOnOff;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MapActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so nothing is attached and the caller installs getRoot
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MapActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so the root takes layout parameters from parent, then added by hand if
    // requested; attachToParent set to true with a null parent makes addView throw a
    // NullPointerException.
    View root = inflater.inflate(R.layout.activity_map, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MapActivityBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so the id of the failed lookup is still available after
    // the break.
    int id;
    missingId: {
      id = R.id.GNSSInfoOnMap;
      LinearLayout GNSSInfoOnMap = rootView.findViewById(id);
      if (GNSSInfoOnMap == null) {
        break missingId;
      }

      id = R.id.arrow;
      Arrow arrow = rootView.findViewById(id);
      if (arrow == null) {
        break missingId;
      }

      id = R.id.bingmaplogo;
      ImageView bingmaplogo = rootView.findViewById(id);
      if (bingmaplogo == null) {
        break missingId;
      }

      id = R.id.bluetoothConnected;
      ImageView bluetoothConnected = rootView.findViewById(id);
      if (bluetoothConnected == null) {
        break missingId;
      }

      id = R.id.buttonsContainer;
      RelativeLayout buttonsContainer = rootView.findViewById(id);
      if (buttonsContainer == null) {
        break missingId;
      }

      id = R.id.container;
      FrameLayout container = rootView.findViewById(id);
      if (container == null) {
        break missingId;
      }

      id = R.id.drawerLayout;
      DrawerLayout drawerLayout = rootView.findViewById(id);
      if (drawerLayout == null) {
        break missingId;
      }

      id = R.id.gps_follow_on_off;
      Button gpsFollowOnOff = rootView.findViewById(id);
      if (gpsFollowOnOff == null) {
        break missingId;
      }

      id = R.id.layer_info;
      LinearLayout layerInfo = rootView.findViewById(id);
      if (layerInfo == null) {
        break missingId;
      }

      id = R.id.layout_cords;
      LinearLayout layoutCords = rootView.findViewById(id);
      if (layoutCords == null) {
        break missingId;
      }

      id = R.id.layout_measure;
      LinearLayout layoutMeasure = rootView.findViewById(id);
      if (layoutMeasure == null) {
        break missingId;
      }

      id = R.id.layout_speed;
      LinearLayout layoutSpeed = rootView.findViewById(id);
      if (layoutSpeed == null) {
        break missingId;
      }

      id = R.id.mapContainer;
      RelativeLayout mapContainer = rootView.findViewById(id);
      if (mapContainer == null) {
        break missingId;
      }

      id = R.id.mapScaleView;
      MapScaleView mapScaleView = rootView.findViewById(id);
      if (mapScaleView == null) {
        break missingId;
      }

      id = R.id.maptoolbar;
      Toolbar maptoolbar = rootView.findViewById(id);
      if (maptoolbar == null) {
        break missingId;
      }

      id = R.id.measureMode;
      FloatingActionButton measureMode = rootView.findViewById(id);
      if (measureMode == null) {
        break missingId;
      }

      id = R.id.navigateTo;
      // The include's root is looked up as a plain View because only its presence is checked here;
      // it is then handed to NavigationBinding.bind.
      View navigateTo = rootView.findViewById(id);
      if (navigateTo == null) {
        break missingId;
      }
      // The nested binding is built right after its root is found and before later ids such as
      // navigationView are checked, so any failure inside NavigationBinding.bind comes ahead of a
      // later missing id.
      NavigationBinding navigateToBinding = NavigationBinding.bind(navigateTo);

      id = R.id.navigationView;
      NavigationView navigationView = rootView.findViewById(id);
      if (navigationView == null) {
        break missingId;
      }

      id = R.id.no_GPS_View;
      RelativeLayout noGPSView = rootView.findViewById(id);
      if (noGPSView == null) {
        break missingId;
      }

      id = R.id.record_on_off;
      Button recordOnOff = rootView.findViewById(id);
      if (recordOnOff == null) {
        break missingId;
      }

      id = R.id.slidingPanel;
      View slidingPanel = rootView.findViewById(id);
      if (slidingPanel == null) {
        break missingId;
      }
      // Same pattern for the slidingPanel include: its root is wrapped in a GpsStatusBinding,
      // which the constructor receives in place of the raw view.
      GpsStatusBinding slidingPanelBinding = GpsStatusBinding.bind(slidingPanel);

      id = R.id.toolbar;
      View toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }
      // R.id.toolbar names an included layout wrapped in ToolbarBinding, separate from maptoolbar,
      // which was bound directly as a Toolbar widget.
      ToolbarBinding toolbarBinding = ToolbarBinding.bind(toolbar);

      id = R.id.tv_accuracy;
      TextView tvAccuracy = rootView.findViewById(id);
      if (tvAccuracy == null) {
        break missingId;
      }

      id = R.id.tv_altitude;
      TextView tvAltitude = rootView.findViewById(id);
      if (tvAltitude == null) {
        break missingId;
      }

      id = R.id.tv_cords;
      TextView tvCords = rootView.findViewById(id);
      if (tvCords == null) {
        break missingId;
      }

      id = R.id.tv_layerInfo;
      TextView tvLayerInfo = rootView.findViewById(id);
      if (tvLayerInfo == null) {
        break missingId;
      }

      id = R.id.tv_one;
      TextView tvOne = rootView.findViewById(id);
      if (tvOne == null) {
        break missingId;
      }

      id = R.id.tv_quality;
      TextView tvQuality = rootView.findViewById(id);
      if (tvQuality == null) {
        break missingId;
      }

      id = R.id.tv_speed;
      TextView tvSpeed = rootView.findViewById(id);
      if (tvSpeed == null) {
        break missingId;
      }

      id = R.id.tv_sr;
      TextView tvSr = rootView.findViewById(id);
      if (tvSr == null) {
        break missingId;
      }

      id = R.id.tv_two;
      TextView tvTwo = rootView.findViewById(id);
      if (tvTwo == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after all lookups and nested binds have succeeded,
      // so a missing id is reported before any ClassCastException from a wrong root type.
      return new MapActivityBinding((LinearLayout) rootView, GNSSInfoOnMap, arrow, bingmaplogo,
          bluetoothConnected, buttonsContainer, container, drawerLayout, gpsFollowOnOff, layerInfo,
          layoutCords, layoutMeasure, layoutSpeed, mapContainer, mapScaleView, maptoolbar,
          measureMode, navigateToBinding, navigationView, noGPSView, recordOnOff, slidingPanelBinding,
          toolbarBinding, tvAccuracy, tvAltitude, tvCords, tvLayerInfo, tvOne, tvQuality, tvSpeed,
          tvSr, tvTwo);
    }
    // For example, if tv_quality is missing, the twenty-seven lookups before it succeed, all three
    // nested bindings have already been built, and the message names tv_quality's resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
