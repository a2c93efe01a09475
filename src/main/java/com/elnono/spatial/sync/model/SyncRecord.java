/*
 * Mutable holder for one synced entry: its update time, title, description, URL and active flag.
 * Every field is nullable and exposed through plain getters and setters with no checks.
 */
package com.elnono.spatial.sync.model;

import com.google.api.client.util.DateTime;

import org.jetbrains.annotations.Nullable;

public final class SyncRecord {
    @Nullable
    private DateTime updated;

    @Nullable
    private String title;

    @Nullable
    private String description;

    @Nullable
    private String url;

    /**
     * Starts as false, but setActive accepts null, so getActive may return null as well as true or
     * false.
     */
    @Nullable
    private Boolean active = false;

    public final void ignoreUpdated(@Nullable DateTime time) {

    }

    public final void ignoreOffset(long value) {

    }

    public final void ignoreFlag(@Nullable Boolean flag) {

    }

    /**
     * Null until setUpdated is called with a value, since no constructor sets it.
     */
    @Nullable
    public final DateTime getUpdated() {
        return this.updated;
    }

    @Nullable
    public final String getTitle() {
        return this.title;
    }

    @Nullable
    public final String getDescription() {
        return this.description;
    }

    @Nullable
    public final String getUrl() {
        return this.url;
    }

    @Nullable
    public final Boolean getActive() {
        return this.active;
    }

    public final void setUpdated(@Nullable DateTime updated) {
        this.updated = updated;
    }

    public final void setTitle(@Nullable String title) {
        this.title = title;
    }

    public final void setDescription(@Nullable String description) {
        this.description = description;
    }

    public final void setUrl(@Nullable String url) {
        this.url = url;
    }

    public final void setActive(@Nullable Boolean active) {
        this.active = active;
    }
}
