/*
 * Holds one beacon's identifiers, tx power and RSSI as seen in a scan cycle, and turns a smoothed
 * RSSI into metres. BeaconIdentity builds a Beacon from an advertisement. The scanning service
 * then sets the running average before regions and notifiers see it.
 */
package com.evlabex.sdk.beacon;

/**
 * A beacon seen in one scan cycle. An app or a test may make one itself and hand it in through a
 * {@link com.evlabex.sdk.beacon.simulator.BeaconSource}.
 */
public class Beacon {
    /**
     * path-loss exponent of the log-distance model, 2 in free space
     */
    private static final double PATH_LOSS_EXPONENT = 2.0;

    private final Identifier uuid;
    private final Identifier major;
    private final Identifier minor;
    private final int txPower;
    private final int rssi;
    /**
     * This starts at the raw RSSI, so getDistance gives a usable value even when no average has
     * been set.
     */
    private double averageRssi;

    /**
     * @param txPower the signal strength at one metre, in dBm
     * @param rssi the received signal strength, in dBm
     */
    public Beacon(Identifier uuid, Identifier major, Identifier minor, int txPower, int rssi) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.txPower = txPower;
        this.rssi = rssi;
        this.averageRssi = rssi;
    }

    public Identifier getUuid() {
        return uuid;
    }

    public Identifier getMajor() {
        return major;
    }

    public Identifier getMinor() {
        return minor;
    }

    public int getRssi() {
        return rssi;
    }

    public int getTxPower() {
        return txPower;
    }

    /**
     * The distance follows the RSSI averaged over recent samples, which the scanning service sets.
     */
    public void setRunningAverageRssi(double averageRssi) {
        this.averageRssi = averageRssi;
    }

    /**
     * Log-distance path loss: txPower is the RSSI at one metre. Equal values give 1 m, and each
     * further 20 dB gives ten times the distance.
     */
    public double getDistance() {
        // Worked example: txPower -59 and averageRssi -76 give 10^(17 / 20) ≈ 7.1 m; an average of
        // -59 gives exactly 1 m.
        return Math.pow(10.0, (txPower - averageRssi) / (10.0 * PATH_LOSS_EXPONENT));
    }

    /**
     * uuid_major_minor, as SimpleBeacon's id
     */
    public String getKey() {
        // Identifier.toString gives a hyphenated uuid and decimal major and minor, so a key reads
        // like "<uuid>_1_2". The service uses it both as the map key of a cycle and as the RSSI
        // history key.
        return uuid + "_" + major + "_" + minor;
    }

    @Override
    public String toString() {
        return getKey() + " rssi: " + rssi + " txPower: " + txPower;
    }
}
