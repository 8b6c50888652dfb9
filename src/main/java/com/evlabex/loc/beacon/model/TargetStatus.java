/*
 * Pairs a map id with a position on that map for TargetListener; position(x, y) replaces the
 * stored point with a new one.
 */
package com.evlabex.loc.beacon.model;

import android.graphics.PointF;

public class TargetStatus {

    private long mapId;
    private PointF position;

    public TargetStatus(long m, PointF p) {
        mapId = m;

        position = p;
    }

    public TargetStatus position(float x, float y) {
        position = new PointF(x, y);
        return this;
    }

    public long getMapId() {
        return mapId;
    }

    public PointF getPosition() {
        return position;
    }
}
