/*
 * Holds one attribute of a shapefile record: its name, an integer type code and a value of
 * whatever runtime type the constructor or the last setter stored. The typed getters read that
 * value back; the numeric ones return -99999, and getBytesArrayValue returns null, when the stored
 * type does not match. Shp2geojson reads the name, type and raw value to build GeoJSON properties.
 */
package com.elnono.nativebridge;

public class ShpField {

    private String fieldName;
    private int type;
    /**
     * The last setter called decides the runtime type, e.g. setDoubleValue followed by
     * setStringValue leaves a String.
     */
    private Object fieldValue;

    public ShpField(){

    }

    /**
     * type is unboxed, so passing a null type throws NullPointerException.
     */
    public ShpField(String fieldName,Integer type, Object value){
        this.fieldName=fieldName;
        this.type=type;
        fieldValue=value;
    }

    public void setFieldName(String fieldName){
        this.fieldName=fieldName;
    }

    public void setStringValue(String value){
        this.fieldValue=value;
    }

    /**
     * If decoding throws, e.g. on a null array, the error is printed and the previous value is
     * kept.
     */
    public void setByteArrayValue(byte[] value){
        try {
            setStringValue(new String(value,"UTF-8"));
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public byte[] getBytesArrayValue(){
        byte[] bytes=null;
        if(fieldValue instanceof String) {
            String str = (String) fieldValue;
            try {
               bytes= str.getBytes("UTF-8");
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return bytes;
    }

    public void setDoubleValue(double value){
        this.fieldValue=value;
    }

    public void setIntegerValue(int value){
        this.fieldValue=(int)value;
    }

    public void setFieldType(int type){
        this.type=type;
    }

    /**
     * Only an Integer counts, so a stored Double 3.0 returns -99999, which cannot be told apart
     * from a stored -99999.
     */
    public int getIntegerFieldValue(){
        if(fieldValue != null && fieldValue instanceof Integer){
            return Long.valueOf((int)fieldValue).intValue();
        }else{
            return -99999;
        }
    }

    /**
     * Accepts any of the four numeric box types; a String such as "5", or null, returns -99999.
     */
    public double getDoubleFieldValue(){
        double num=-99999;
        if(fieldValue instanceof Double){
            num= (double)fieldValue;
        }else if(fieldValue instanceof Long){
            num= Long.valueOf((long)fieldValue).doubleValue();
        }else if(fieldValue instanceof Float){
            num= Float.valueOf((float)fieldValue).doubleValue();
        }else if(fieldValue instanceof Integer){
            num= Integer.valueOf((int)fieldValue).doubleValue();
        }
        return num;
    }

    /**
     * A null value gives the string "null", never null.
     */
    public String getStringFieldValue(){
        return String.valueOf(fieldValue);
    }

    public Object getFieldValue(){
        return fieldValue;
    }

    public int getType(){
        return type;
    }

    public String getFieldName(){
        return fieldName;
    }
}
