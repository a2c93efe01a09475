package com.elnono.nativebridge.rtklib.constants;

import android.content.res.Resources;

import com.elnono.spatial.R;

/**
 * Geoid models for orthometric heights, each with the model id the RTKLIB geoid lookup takes and
 * its display name. The preference stores the constant's name.
 */
public enum GeoidModel {
    EMBEDDED(0, R.string.geoid_model_embedded),
    EGM2008_M25(2, R.string.geoid_egm2008_m25),
    RAF09_M15x20(5, R.string.geoid_model_raf09),
    GEOIDSLO(6, R.string.geoid_model_geoidslo),
    HT2(7, R.string.geoid_model_ht2),
    RAF18(8, R.string.geoid_model_raf18),
    CHGEO04(9, R.string.geoid_model_chgeo04),
    OSGM15_GBR(10, R.string.geoid_model_osgm15),
    DVRM05_ASCII(11, R.string.geoid_model_dvrm05),
    PLGEO11(12, R.string.geoid_model_plgeo11),
    G2012BU0(13, R.string.geoid_model_g2012bu0),
    LOCAL_GEOID(14, R.string.geoid_custom),
    PL_EVRF2007_NH(15, R.string.geoid_model_pl_evrf2007);

    private final int rtklibId;
    private final int nameId;

    GeoidModel(int rtklibId, int nameId) {
        this.rtklibId = rtklibId;
        this.nameId = nameId;
    }

    public int getRtklibId() {
        return rtklibId;
    }

    /** String resource naming this model. */
    public int getNameId() {
        return nameId;
    }

    /** Display names, in the order of getEntryValues(). */
    public static CharSequence[] getEntries(Resources res) {
        GeoidModel[] models = values();
        CharSequence[] entries = new CharSequence[models.length];
        for (int i = 0; i < models.length; i++) entries[i] = res.getString(models[i].nameId);
        return entries;
    }

    public static CharSequence[] getEntryValues() {
        GeoidModel[] models = values();
        CharSequence[] values = new CharSequence[models.length];
        for (int i = 0; i < models.length; i++) values[i] = models[i].name();
        return values;
    }
}
