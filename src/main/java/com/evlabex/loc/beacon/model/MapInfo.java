/*
 * Describes one map by its id, its width and height in map units, and the scale BeaconLocator
 * divides scanned distances by.
 */
package com.evlabex.loc.beacon.model;

public class MapInfo {
    private long id;
    private float width;
    private float height;
    private float scale;

    public MapInfo(
            long i,
            float w,
            float h,
            float s) {
        id = i;
        width = w;
        height = h;
        scale = s;
    }

    public long getId() {
        return id;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public float getScale() {
        return scale;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null || !(other instanceof MapInfo)) {
            return false;
        }

        MapInfo otherInfo = (MapInfo) other;
        return id == otherInfo.getId();
    }

    @Override
    public String toString() {
        return "MAP<" + id + ", " + width + "x" + height + ", " + scale + ">";
    }
}
