/*
 * Holds one beacon sighting: uuid, major, minor, signal readings and battery, with the distance
 * kept both as given and as a whole-number bucket. The constructor upper-cases the uuid and
 * converts the raw distance once through toDistance. getDistance returns that bucket, while
 * getDistanceF returns the raw value as a float. getId joins uuid, major and minor with
 * underscores, the same shape ProtocolHelper.beaconKey builds, and compareTo orders beacons by the
 * bucket.
 */
package com.evlabex.sdk.model;

public class SimpleBeacon implements Comparable{

    protected String uuid;
    protected int major;
    protected int minor;
    protected int rssi;
    protected int distance;
    protected int battery = -1;
    protected int txPower;

    private double rawDistance;

    public SimpleBeacon(String uuid, int major, int minor, double distance, int txPower, int rssi, int batteryPower) {
        // A null uuid throws NullPointerException here, so callers must always pass one.
        this.uuid = uuid.toUpperCase();
        this.major = major;
        this.minor = minor;
        rawDistance = distance;
        this.distance = toDistance(rawDistance);
        this.txPower = txPower;
        this.rssi = rssi;
        battery = batteryPower;
    }

    public String getUuid() {
        return uuid;
    }

    public int getDistance() {
        return distance;
    }

    public float getDistanceF() {
        return (float)rawDistance;
    }

    public int getBattery() {
        return battery;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getTxPower() {
        return txPower;
    }

    public int getRssi() {
        return rssi;
    }

    public String getId() {
        return uuid + "_" + major + "_" + minor;
    }

    /**
     * Worked values: 2.7 truncates to 2 and becomes 3, and 0.0 becomes 1. -0.5 truncates to 0 and
     * gives 1, then is forced to 0 because the input is negative.
     */
    private static int toDistance(double distanceInDouble) {

        // truncate and add one, so any non-negative distance is at least 1
        int distanceInInt = (int) distanceInDouble + 1;

        if (distanceInDouble < 0) {
            distanceInInt = 0;
        }

        return distanceInInt;
    }

    @Override
    public int compareTo(Object another) {
        // Beacons in the same bucket compare equal. The argument must be a SimpleBeacon, or the
        // cast throws ClassCastException.
        return Integer.compare(distance, ((SimpleBeacon)another).distance);
    }

    @Override
    public String toString() {
        return "uuid: " + uuid
                + " major: " + getMajor()
                + " minor: " + getMinor()
                + " txPower: " + getTxPower()
                + " rssi: " + getRssi()
                + " distance: " + getDistance();
    }
}
