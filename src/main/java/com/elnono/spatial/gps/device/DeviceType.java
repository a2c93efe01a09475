/*
 * Base for device kinds: subclasses supply a description, which also sets their sort order, and
 * inherit a connection UUID parsed from a fixed string.
 */
package com.elnono.spatial.gps.device;

import java.util.UUID;

public abstract class DeviceType implements Comparable {
    public abstract String getDescription();

    protected String getSppUuidString(){
        return "00001101-0000-1000-8000-00805F9B34FB";
    }

    /**
     * Parsed anew on each call; subclasses change it by overriding getSppUuidString.
     */
    public UUID getUuid() {
        return UUID.fromString(getSppUuidString());
    }

    @Override
    public int compareTo(Object other) {
        // Orders alphabetically by description; a non-DeviceType argument throws
        // ClassCastException.
        String otherName = ((DeviceType) other).getDescription();
        return this.getDescription().compareTo(otherName);
    }
}
