/*
 * Holds one position fix. MainActivity copies it field by field from each good map-location report
 * and stores it on the application, replacing the previous fix. Only latitude, longitude and
 * address can be read back through getters; the shown code only writes the other fields.
 */
package com.velvinex.tongchengservice.model;

/** The driver's last position fix, as the map screens keep it. */
public class ChuxingLocation {
    private String province;
    private float speed;
    private float bearing;
    private float accuracy;
    /**
     * Degrees. MainActivity stores only fixes whose latitude is above 0, so a stored lat is never
     * 0 or negative.
     */
    private double lat;
    private double lng;
    /**
     * Filled from the location report; MainActivity asks the location client to include addresses.
     */
    private String address;
    private double altitude;
    private String city;
    private String citycode;
    private String district;
    private String streetnumber;
    private String street;
    /**
     * MainActivity always sets this to 0.
     */
    private int istrace;

    public void setProvince(String province) {
        this.province = province;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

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

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCitycode(String citycode) {
        this.citycode = citycode;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public void setStreetnumber(String streetnumber) {
        this.streetnumber = streetnumber;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setIstrace(int istrace) {
        this.istrace = istrace;
    }
}
