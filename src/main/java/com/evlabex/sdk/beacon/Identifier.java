/*
 * Stores a beacon identifier as a private copy of its bytes, compared and hashed by content so
 * that it can key maps and match regions. parse builds the 16-byte uuid form from text, and
 * toString renders it back. Shorter values, such as the major and minor, read and print as
 * unsigned integers.
 */
package com.evlabex.sdk.beacon;

import java.util.Arrays;

/**
 * One identifier of a beacon, as the big-endian bytes of its advertisement: a 16-byte uuid, or a
 * 2-byte major or minor.
 */
public class Identifier {
    private final byte[] value;

    public Identifier(byte[] value) {
        // The copy keeps a later change to the caller's array from altering the identifier or its
        // hash code.
        this.value = value.clone();
    }

    /**
     * Reads a uuid string, with or without hyphens.
     * @throws IllegalArgumentException when it is not 32 hex digits
     */
    public static Identifier parse(String uuid) {
        String hex = uuid.trim().replace("-", "");
        // Hyphens are removed first, so both the 36-character and the 32-character form pass, but
        // any other character fails.
        if (!hex.matches("[0-9a-fA-F]{32}")) {
            throw new IllegalArgumentException("invalid uuid: " + uuid);
        }
        byte[] bytes = new byte[16];
        for (int i = 0; i < bytes.length; i++) {
            // Each pair of hex digits becomes one byte; "e2" becomes (byte) 0xE2, stored as -30.
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return new Identifier(bytes);
    }

    /**
     * The unsigned big-endian value, e.g. a major or minor.
     */
    public int toInt() {
        int result = 0;
        for (byte b : value) {
            // The mask keeps bytes unsigned: {0x01, 0x02} gives 258 and {0xFF, 0xFF} gives 65535.
            result = (result << 8) | (b & 0xFF);
        }
        return result;
    }

    /**
     * A 16-byte identifier gives the lower-case hyphenated uuid, any other its decimal value.
     */
    @Override
    public String toString() {
        if (value.length != 16) {
            return String.valueOf(toInt());
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length; i++) {
            // Hyphens before bytes 4, 6, 8 and 10 give the 8-4-4-4-12 digit grouping.
            if (i == 4 || i == 6 || i == 8 || i == 10) {
                sb.append('-');
            }
            sb.append(String.format("%02x", value[i] & 0xFF));
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object other) {
        // Content equality, with the matching hashCode below, lets equal uuids from different
        // advertisements compare as one.
        return other instanceof Identifier && Arrays.equals(value, ((Identifier) other).value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }
}
