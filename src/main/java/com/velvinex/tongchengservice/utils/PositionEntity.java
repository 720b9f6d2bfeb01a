/*
 * Plain holder for a geographic point with its address and city, filled directly through its
 * public fields or by the four-argument constructor.
 */
package com.velvinex.tongchengservice.utils;

public class PositionEntity {
    public double longitude;
    public double latitue;
    public String address;
    public String city;

    public PositionEntity() {
    }

    /**
     * Takes latitude first, which is stored in latitue, then longitude.
     */
    public PositionEntity(double latitude, double longitude, String address, String city) {
        this.latitue = latitude;
        this.longitude = longitude;
        this.address = address;
        this.city = city;
    }
}
