/*
 * Parses a comma-separated layout into byte ranges and then uses them to cut advertisements into
 * Beacons. fromScanRecord reads each listed company's manufacturer data, checks the match bytes,
 * and copies three identifiers and a signed tx power out of it. The layout offsets include the
 * 2-byte company id, which Android strips from the data, so every read subtracts 2.
 */
package com.evlabex.sdk.beacon;

import android.bluetooth.le.ScanRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes one beacon frame layout, and turns matching advertisements into Beacons.
 * Offsets count from the start of the manufacturer-specific data, whose company id is bytes 0-1.
 */
public class BeaconIdentity {
    /**
     * iBeacon frames come under Apple's company id.
     */
    private static final int[] MANUFACTURER_IDS = {0x004C};

    /**
     * These offsets are inclusive byte ranges; they are set only by setLayout, and fromScanRecord
     * relies on them.
     */
    private int matchStart;
    private int matchEnd;
    private long matchValue;
    private final List<int[]> identifierRanges = new ArrayList<>();
    private int powerStart;
    private int powerEnd;

    /**
     * Reads a layout such as "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24": m gives the matching
     * bytes and their hex value, each i the bytes of one identifier, and p the signed tx power.
     */
    public BeaconIdentity setLayout(String layout) {
        // Only the identifier list is cleared. A layout without an m or p term keeps the match or
        // power range of an earlier call.
        identifierRanges.clear();
        for (String term : layout.split(",")) {
            // Splitting on ':', '=' and '-' turns "m:2-3=0215" into {"m", "2", "3", "0215"}. A
            // term with fewer parts, or a non-numeric offset, throws out of the parse calls.
            String[] parts = term.trim().split("[:=-]");
            int start = Integer.parseInt(parts[1]);
            int end = Integer.parseInt(parts[2]);
            switch (parts[0]) {
                case "m":
                    matchStart = start;
                    matchEnd = end;
                    // The value is hex, so "0215" becomes 0x0215 = 533.
                    matchValue = Long.parseLong(parts[3], 16);
                    break;
                case "i":
                    identifierRanges.add(new int[]{start, end});
                    break;
                case "p":
                    powerStart = start;
                    powerEnd = end;
                    break;
                default:
                    throw new IllegalArgumentException("unknown layout term: " + term);
            }
        }
        return this;
    }

    public int[] getManufacturerIds() {
        return MANUFACTURER_IDS;
    }

    public long getMatchValue() {
        return matchValue;
    }

    public int getStartOffset() {
        return matchStart;
    }

    public int getEndOffset() {
        return matchEnd;
    }

    /**
     * Big-endian: toByteArray(0x0215, 2) gives {0x02, 0x15}.
     */
    public static byte[] toByteArray(long value, int length) {
        byte[] bytes = new byte[length];
        for (int i = length - 1; i >= 0; i--) {
            bytes[i] = (byte) (value & 0xFF);
            value >>= 8;
        }
        return bytes;
    }

    /**
     * @return the beacon in the advertisement, or null when no frame of this layout is in it
     */
    public Beacon fromScanRecord(ScanRecord record, int rssi) {
        if (record == null) {
            return null;
        }
        for (int companyId : MANUFACTURER_IDS) {
            byte[] data = record.getManufacturerSpecificData(companyId);
            // the data leaves out the 2-byte company id that the offsets count
            if (data == null || data.length < Math.max(powerEnd, lastIdentifierEnd()) - 1) {
                continue;
            }
            // The match bytes are rebuilt big-endian at the range's width: m:2-3=0215 gives {0x02,
            // 0x15}, which are compared with data[0] and data[1].
            byte[] match = toByteArray(matchValue, matchEnd - matchStart + 1);
            boolean matched = true;
            for (int i = 0; i < match.length; i++) {
                matched &= data[matchStart - 2 + i] == match[i];
            }
            if (!matched) {
                continue;
            }
            List<Identifier> ids = new ArrayList<>();
            for (int[] range : identifierRanges) {
                byte[] id = new byte[range[1] - range[0] + 1];
                System.arraycopy(data, range[0] - 2, id, 0, id.length);
                ids.add(new Identifier(id));
            }
            // A Java byte is signed, so a stored 0xC5 reads as -59 dBm, as a tx power should. Only
            // the first byte of the p range is used.
            int txPower = data[powerStart - 2];
            // This needs at least three i terms; with fewer, ids.get throws.
            return new Beacon(ids.get(0), ids.get(1), ids.get(2), txPower, rssi);
        }
        return null;
    }

    /**
     * The result includes matchEnd, so the length check in fromScanRecord also covers the match
     * bytes.
     */
    private int lastIdentifierEnd() {
        int end = matchEnd;
        for (int[] range : identifierRanges) {
            end = Math.max(end, range[1]);
        }
        return end;
    }
}
