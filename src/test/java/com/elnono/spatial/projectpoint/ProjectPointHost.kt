package com.elnono.spatial.projectpoint

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.elnono.spatial.R
import com.elnono.spatial.geo.Point
import mil.nga.sf.geojson.Feature

/** A screen hosting the project-point dialog, keeping the point it hands back. */
class ProjectPointHost : AppCompatActivity(), ProjectPointDialog.PointSelectListener, ProjectPointDialog.FeatureSaveListener {
    var chosen: Point? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme_NoActionBar)
        super.onCreate(savedInstanceState)
    }

    override fun onPointChosen(point: Point?) {
        chosen = point
    }

    override fun onFeatureSaved(feature: Feature?, point: Point?) {
        chosen = point
    }
}
