/*
 * Holds the message, image and link that getAreaInfo passes to its callback, set through setters
 * and compared field by field.
 */
package com.evlabex.loc.uradiosys.model;

import java.util.Objects;

public class AreaInfo {

    private String message;

    private String image;

    private String link;

    public void setMessage(String message) {
        this.message = message;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getMessage() {
        return message;
    }

    public String getImage() {
        return image;
    }

    public String getLink() {
        return link;
    }

    @Override
    public boolean equals(Object info) {
        // A null argument fails the instanceof test and returns false; null fields count as equal
        // to each other.
        if (!(info instanceof AreaInfo))
            return false;
        return Objects.equals(message, ((AreaInfo) info).getMessage())
                && Objects.equals(image, ((AreaInfo) info).getImage())
                && Objects.equals(link, ((AreaInfo) info).getLink());
    }

    @Override
    public String toString() {
        // Null fields print as "null".
        return message + ", " + image + ", " + link;
    }
}
