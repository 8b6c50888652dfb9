/*
 * Mutable record of a tag's position: the uMapId with x and y coordinates, the mapId that
 * fetchMapInfo fills in after a map server lookup, and an info-area flag that starts false.
 */
package com.evlabex.loc.uradiosys.model;

import android.graphics.PointF;

public class TagStatus {

    /**
     * fetchMapInfo and getAreaInfo both send this value; a value of zero or less makes
     * fetchMapInfo report null.
     */
    private long uMapId;

    // map id from the map server's maps.json response
    private long mapId;

    private float x;

    private float y;

    private boolean infoAreaEntered = false;

    public void setUMapId(long uMapId) {
        this.uMapId = uMapId;
    }

    public void setMapId(long mapId) {
        this.mapId = mapId;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    public void enterInfoArea(boolean entered) {
        infoAreaEntered = entered;
    }

    public long getUMapId() {
        return uMapId;
    }

    public long getMapId() {
        return mapId;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public PointF getLocation() {
        // A new PointF is built on each call, so changing it leaves x and y unchanged.
        return new PointF(x, y);
    }

    public boolean isEnterInfoArea() {
        return infoAreaEntered;
    }

    @Override
    public String toString() {
        // Prints as map<uMapId->mapId>, (x, y), for example map<12->3>, (4.5, 6.0).
        return ("map<" + uMapId + "->" + mapId + ">, " + "(" + x + ", " + y + ")");
    }
}
