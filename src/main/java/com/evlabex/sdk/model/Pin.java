/*
 * Plain data holder for a pin: its id, description and image url.
 */
package com.evlabex.sdk.model;

public class Pin {
    public long id;
    public String description;
    public String url;

    @Override
    public String toString() {
        return id + ", " + url;
    }
}
