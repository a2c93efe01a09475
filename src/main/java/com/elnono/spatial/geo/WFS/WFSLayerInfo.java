/*
 * Carries the connection settings and map styling of one WFS layer and lets it travel through a
 * Bundle as a Parcelable. WFSClient reads the URL, version, type name, feature limit and
 * credentials to build its request. WFSLayerManager reads the colours, stroke width, shape, icon
 * size, layer id and z-index to draw the result. writeToParcel and the Parcel constructor must
 * handle the fields in the same order.
 */
package com.elnono.spatial.geo.WFS;

import android.graphics.Color;
import android.os.Parcel;

/**
 * Data object which encapsulates basic WFS layer info
 */
public class WFSLayerInfo implements android.os.Parcelable {
    /**
     * Must contain "://" with a scheme before it, or WFSClient gives up and returns an empty
     * object.
     */
    private String url = "";
    /**
     * Used as the GeoJsonLayer id; WFSLoader fetches only when this is not null.
     */
    private String layerId = "";
    /**
     * Sent as maxfeatures or count depending on the version; 0 or below sends no limit.
     */
    private int maxFeatures = 250;
    /**
     * WFSClient matches this exactly against "1.0.0", "1.1.0" and "2.0.0"; other values get no
     * type name or feature limit in the request.
     */
    private String version = "2.0.0";
    /**
     * Basic authentication is added only when both username and password are non-empty.
     */
    private String username = "";
    private String password = "";
    private int fillColor = Color.BLUE;
    /**
     * Colour of lines, polygon outlines and point markers.
     */
    private int strokeColor = Color.RED;
    private float strokeWidth = 3;
    private String typeName = "";
    private String label = "";
    /**
     * Passed to MarkerIcon as the marker shape; 1 is the value Bit.MarkerShapeType.SQUARE holds.
     */
    private int shape = 1;
    /**
     * Marker size in dp, converted to pixels when the layer is styled.
     */
    private int iconSize=10;
    private int minZoomLevel=16;
    /**
     * Passed to addLayerToMap to order this layer against the others.
     */
    private int zIndex = 0;
    private String boundingBox = "";
    private int visible = 0;
    private int geometryType = -1;
    /**
     * Stays 0 unless setId or the Parcel constructor sets it.
     */
    private long id;

    public WFSLayerInfo(String url,String typeName){
        this.url = url;
        this.typeName = typeName;
    }
    public void setLayerId(String layerId) {
        this.layerId = layerId;
    }
    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }
    public void setShape(int shape) {
        this.shape = shape;
    }

    public void setIconSize(int iconSize) {
        this.iconSize = iconSize;
    }


    public void setMaxFeatures(int maxFeatures) {
        this.maxFeatures = maxFeatures;
    }

    public void setMinZoomLevel(int minZoomLevel) {
        this.minZoomLevel = minZoomLevel;
    }

    public void setZIndex(int zIndex) {
        this.zIndex = zIndex;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }

    public String getBoundingBox() {
        return boundingBox;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getFillColor() {
        return fillColor;
    }

    public int getGeometryType() {
        return geometryType;
    }

    public long getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getLayerId() {
        return layerId;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public int getShape() {
        return shape;
    }
    public int getIconSize() {
        return iconSize;
    }

    public int getMaxFeatures() {
        return maxFeatures;
    }

    public int getMinZoomLevel() {
        return minZoomLevel;
    }
    public int getZIndex() {
        return zIndex;
    }

    public String getPassword() {
        return password;
    }

    public String getUrl() {
        return url;
    }

    public String getUsername() {
        return username;
    }

    public String getVersion() {
        return version;
    }

    public int getVisible() {
        return visible;
    }

    public void setBoundingBox(String boundingBox) {
        this.boundingBox = boundingBox;
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    public void setGeometryType(int geometryType) {
        this.geometryType = geometryType;
    }


    /**
     * No file descriptors are written, so no content flags are set.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Adding a field means writing it here and reading it at the same position in the Parcel
     * constructor; a mismatch shifts every later value.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(url);
        parcel.writeString(typeName);
        parcel.writeInt(strokeColor);
        parcel.writeInt(fillColor);
        parcel.writeFloat(strokeWidth);
        parcel.writeInt(maxFeatures);
        parcel.writeString(username);
        parcel.writeString(password);
        parcel.writeString(version);
        parcel.writeString(layerId);
        parcel.writeInt(shape);
        parcel.writeInt(iconSize);
        parcel.writeInt(minZoomLevel);
        parcel.writeInt(zIndex);
        parcel.writeString(boundingBox);
        parcel.writeInt(visible);
        parcel.writeString(label);
        parcel.writeInt(geometryType);
        parcel.writeLong(id);
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    /**
     * Rebuilds instances when a Parcel holding them is read, as happens when a Bundle carrying one
     * has been parcelled.
     */
    public static final Creator<WFSLayerInfo> CREATOR = new Creator<WFSLayerInfo>() {
        @Override
        public WFSLayerInfo createFromParcel(Parcel in) {
            return new WFSLayerInfo(in);
        }

        @Override
        public WFSLayerInfo[] newArray(int size) {
            return new WFSLayerInfo[size];
        }
    };

    /**
     * Reads the fields in writeToParcel's order; the width is a float and the id a long, so the
     * read calls must match those types too.
     */
    protected WFSLayerInfo(Parcel in) {
        url = in.readString();
        typeName = in.readString();
        strokeColor = in.readInt();
        fillColor = in.readInt();
        strokeWidth = in.readFloat();
        maxFeatures = in.readInt();
        username = in.readString();
        password = in.readString();
        version = in.readString();
        layerId = in.readString();
        shape = in.readInt();
        iconSize = in.readInt();
        minZoomLevel = in.readInt();
        zIndex = in.readInt();
        boundingBox = in.readString();
        visible = in.readInt();
        label = in.readString();
        geometryType = in.readInt();
        id = in.readLong();
    }
}
