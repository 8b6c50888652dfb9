/*
 * Pairs a unique id with up to three identifiers. It filters beacons in matches and is itself
 * identified only by that id. BeaconService uses matches to pick beacons for notifiers, and
 * BeaconManager's lists rely on the id-based equality.
 */
package com.evlabex.sdk.beacon;

/**
 * The beacons that match the given identifiers. A null identifier matches any value.
 */
public class Region {
    private final String uniqueId;
    private final Identifier id1;
    private final Identifier id2;
    private final Identifier id3;

    public Region(String uniqueId, Identifier id1, Identifier id2, Identifier id3) {
        this.uniqueId = uniqueId;
        this.id1 = id1;
        this.id2 = id2;
        this.id3 = id3;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    /**
     * The identifiers are compared with uuid, major and minor in that order; a region with all
     * three null matches every beacon.
     */
    public boolean matches(Beacon beacon) {
        return (id1 == null || id1.equals(beacon.getUuid()))
                && (id2 == null || id2.equals(beacon.getMajor()))
                && (id3 == null || id3.equals(beacon.getMinor()));
    }

    /**
     * Regions are told apart by their unique id, so starting one again replaces it.
     */
    @Override
    public boolean equals(Object other) {
        // Two regions with the same id but different identifiers are equal, and a null uniqueId
        // throws here and in hashCode.
        return other instanceof Region && uniqueId.equals(((Region) other).uniqueId);
    }

    @Override
    public int hashCode() {
        return uniqueId.hashCode();
    }
}
