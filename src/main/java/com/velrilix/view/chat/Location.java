/*
 * Holds a latitude and a longitude as doubles, as the serializable payload of a chat Message's
 * location; both read 0.0 until set.
 */
package com.velrilix.view.chat;

import java.io.Serializable;

/**
 * A position sent in the chat.
 */
public class Location implements Serializable {

    private static final long serialVersionUID = 1L;

    private double lat;
    private double lng;

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }
}
