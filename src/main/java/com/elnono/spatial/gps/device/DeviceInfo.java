/*
 * Holds a device's display name and address as a mutable pair, set through the two-argument
 * constructor or through setters after the empty one.
 */
package com.elnono.spatial.gps.device;

public class DeviceInfo {
    private String name;
    private String address;

    public DeviceInfo(){
    }


    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DeviceInfo(String name, String address){
        this.setName(name);
        this.setAddress(address);
    }
}
