/*
 * Decides whether the link-field dialog for a FieldInfo can open. It needs at least one attribute
 * set and, once GeoPackageStore has loaded their fields, at least one set that has fields. The ids
 * of those sets go to LinkFieldDialog as its only targets; otherwise a warning dialog names the
 * condition that failed.
 */
package com.elnono.spatial.geopackages.layers

import androidx.appcompat.app.AppCompatActivity
import com.elnono.spatial.R
import com.elnono.spatial.geo.models.FieldInfo
import com.elnono.spatial.geopackages.GeoPackageStore
import com.elnono.spatial.geopackages.layers.fields.LinkFieldDialog
import com.elnono.spatial.utilities.AppUtils
import com.elnono.spatial.utilities.IconProvider

object LinkFieldHelper {
    fun showLinkFieldDialog(activity: AppCompatActivity, fi: FieldInfo) {
        val sets = GeoPackageStore.getAttributeSets()
        if (sets.size == 0) {
            AppUtils.showIconDialog(
                activity,
                activity.getString(R.string.geopackageNoAttributeSets),
                activity.getString(R.string.warning),
                IconProvider.getDialogIcon(activity)
            )
            return
        }
        //Show dialog to select an attributeSetId to link to
        val targetAttributeSets = ArrayList<Int>()
        // load all fields for attribute sets
        GeoPackageStore.loadFieldsForSets(sets, false)
        // add any sets that have fields
        for (s in sets) {
            // The id is narrowed with toInt for the dialog's Int list. For example, a set with id
            // 3 and two fields adds 3, while a set with no fields is left out.
            if (s.fields.size > 0) targetAttributeSets.add(s.id.toInt())
        }
        if (targetAttributeSets.size > 0) {
            val frag = LinkFieldDialog.newInstance(targetAttributeSets, fi)
            frag.show(activity.supportFragmentManager, "LinkField")
        } else {
            AppUtils.showIconDialog(
                activity,
                activity.getString(R.string.geopackageAttributeSetsNoFields),
                activity.getString(R.string.warning),
                IconProvider.getDialogIcon(activity)
            )
        }
    }
}
