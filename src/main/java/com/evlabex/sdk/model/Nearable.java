/*
 * Plain data holder for one nearable parsed from the content API, with its pins; toString prints
 * the id and name.
 */
package com.evlabex.sdk.model;

import java.util.List;

public class Nearable {
    public long id;
    public String name;
    public String webpage;
    public String description;
    public String audio;
    public String coverUrl;
    public List<Pin> pins;

    @Override
    public String toString() {
        return id + ", " + name;
    }
}
