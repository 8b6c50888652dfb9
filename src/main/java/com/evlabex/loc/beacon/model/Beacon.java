/*
 * Holds a beacon's uuid, major, minor and map position; getId builds the key BeaconLocator uses to
 * look up positions.
 */
package com.evlabex.loc.beacon.model;

import android.graphics.PointF;

public class Beacon {

    private String uuid;
    private int major;
    private int minor;

    private PointF position;

    public Beacon(
            String u,
            int ma,
            int mi) {
        // The uuid is upper-cased, so ids do not depend on the input's case.
        uuid = u.toUpperCase();
        major = ma;
        minor = mi;

        position = new PointF();
    }

    public Beacon position(PointF point) {
        position.set(point);
        return this;
    }

    public String getUuid() {
        return uuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public String getId() {
        return uuid + "_" + major + "_" + minor;
    }

    public PointF getPosition() {
        return position;
    }

    @Override
    public String toString() {
        return "Beacon<" + getId() + "> @(" + position.x + ", " + position.y + ")";
    }
}
