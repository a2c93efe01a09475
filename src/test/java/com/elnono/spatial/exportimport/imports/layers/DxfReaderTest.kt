/*
 * Feeds DxfReader.readFeatures a LINE and two POINT entities and checks the GeoJSON geometries it
 * returns. The LINE keeps its start and end heights 3.0 and 6.0, and a POINT comes back as a
 * MultiPoint with height 9.0. The POINT without group code 30 still yields a feature, which makes
 * three.
 */
package com.elnono.spatial.exportimport.imports.layers

import mil.nga.sf.geojson.LineString
import mil.nga.sf.geojson.MultiPoint
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.BufferedReader
import java.io.StringReader

// heights as the DXF reader hands them to the layer import, which stores S-JTSK input in 2D
@RunWith(RobolectricTestRunner::class)
class DxfReaderTest {
    @Test fun keepsTheEndHeightOfALineAndTheHeightOfAPoint() {
        val dxf = "0\nSECTION\n2\nENTITIES\n0\nLINE\n8\n0\n10\n1.0\n20\n2.0\n30\n3.0\n11\n4.0\n21\n5.0\n31\n6.0\n" +
            "0\nPOINT\n8\n0\n10\n7.0\n20\n8.0\n30\n9.0\n0\nPOINT\n8\n0\n10\n7.5\n20\n8.5\n0\nENDSEC\n0\nEOF\n"
        val geometries = DxfReader.readFeatures(BufferedReader(StringReader(dxf))).features.map { it.geometry }
        assertEquals(3, geometries.size)
        assertEquals(listOf(3.0, 6.0), (geometries[0] as LineString).coordinates.map { it.z })
        assertEquals(9.0, (geometries[1] as MultiPoint).coordinates[0].z, 0.0)
    }
}
