package com.elnono.spatial.simplegeotools.utils.coordinates

/**
 * One cell of the S-JTSK shift grid (a row of table sjtsk_grid): the cell's northing and easting,
 * and the shift applied there in the northing (y) and easting (x) direction.
 */
data class GridCell(val northing: Double, val easting: Double, val shiftY: Double, val shiftX: Double)
