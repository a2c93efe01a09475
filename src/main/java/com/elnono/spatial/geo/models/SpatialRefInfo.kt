/*
 * A spatial reference record. Its constructor copies the numeric id, the authority name and code,
 * and the reference and proj4 texts into mutable properties, so the property defaults never
 * survive construction.
 */
package com.elnono.spatial.geo.models

/**
 * Stores the details of a spatial reference system.
 */
class SpatialRefInfo(
    mSrid: Int,
    mAuthName: String,
    mAuthSrid: Int,
    mSRText: String,
    mPrj4Text: String
) {
    var authName: String = ""
    var authSrid: Int = 0
    var srText: String = ""
    var proj4Text: String = ""
    var srid: Int = 0

    init {
        srid = mSrid
        authName = mAuthName
        authSrid = mAuthSrid
        srText = mSRText
        proj4Text = mPrj4Text
    }
}
